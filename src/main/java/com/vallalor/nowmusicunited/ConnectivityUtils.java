/*
 * isConnected reads the context set in MainApplication.onCreate. Without that context, the
 * connectivity service or an active network, it returns false.
 */
package com.vallalor.nowmusicunited;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Whether the device is online, as Android's ConnectivityManager tells it. MainApplication hands
// it the application context when the app starts.
public class ConnectivityUtils {

	/**
	 * Holds the application context, so keeping it in a static field keeps no activity alive.
	 */
	static Context context;

	public static boolean isConnected() {
		ConnectivityManager manager = context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
		NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
		return network != null && network.isConnected();
	}
}
