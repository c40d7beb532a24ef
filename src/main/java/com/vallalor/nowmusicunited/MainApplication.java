/*
 * Gives ConnectivityUtils the application context at startup; that context lives as long as the
 * process.
 */
package com.vallalor.nowmusicunited;

import android.app.Application;

// The app's Application, named in the manifest: Android creates it before any of the services.
public class MainApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ConnectivityUtils.context = getApplicationContext();
	}
}
