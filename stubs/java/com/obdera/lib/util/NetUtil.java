package com.obdera.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stand-in for the maker's network helper com.obdera.lib.util.NetUtil (not served), read from
 * the system's ConnectivityManager.
 */
public class NetUtil {

	private static ConnectivityManager manager(Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = manager(context).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = manager(context).getActiveNetworkInfo();
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** True when the user has restricted background data (Data Saver). */
	public static boolean isRestricted(Context context) {
		return manager(context).getRestrictBackgroundStatus()
				== ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
	}
}
