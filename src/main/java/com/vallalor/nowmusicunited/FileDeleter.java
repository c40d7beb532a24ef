/*
 * doInBackground deletes only paths[0], and onPostExecute passes the result to the listener, which
 * may be null.
 */
package com.vallalor.nowmusicunited;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file off the main thread and reports on the main thread whether it is gone.
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteListener {
		void onDeleted(boolean success);
	}

	private final DeleteListener listener;

	public FileDeleter(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		// delete() runs first; when it fails, a file that no longer exists still counts as
		// success.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (listener != null) {
			listener.onDeleted(success);
		}
	}
}
