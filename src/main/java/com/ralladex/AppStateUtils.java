/*
 * Reports whether the device has an active network that is both available and connected, through
 * one instance shared by all callers. getInstance stores its context in a static field, but
 * isOnline queries the context passed to it.
 */
package com.ralladex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class AppStateUtils {

	private static Context context;
	private ConnectivityManager connectivityManager;
	private NetworkInfo networkInfo;
	private boolean connected = false;
	private static AppStateUtils instance = new AppStateUtils();

	public static AppStateUtils getInstance(Context context) {
		AppStateUtils.context = context;
		return instance;
	}

	public boolean isOnline(Context con) {
		try {
			connectivityManager = (ConnectivityManager) con
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			networkInfo = connectivityManager.getActiveNetworkInfo();
			connected = networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
			return connected;

		} catch (Exception e) {
			Log.v("connectivity", e.toString());
		}
		// If the lookup throws, the previous check's result is returned, false if none finished.
		return connected;
	}

}
