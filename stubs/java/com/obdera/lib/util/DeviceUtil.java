package com.obdera.lib.util;

import android.content.Context;
import android.os.Build;

/**
 * Stand-in for the maker's com.obdera.lib.util.DeviceUtil (not served): the device and app the
 * library reports, as "key=value" pairs joined by ";".
 */
public class DeviceUtil {

	public static String getUserInfo(Context context) {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "model=" + Build.MODEL + ";os=" + Build.VERSION.RELEASE + ";package="
				+ context.getPackageName() + ";version=" + version;
	}
}
