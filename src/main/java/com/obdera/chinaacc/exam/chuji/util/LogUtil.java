/*
 * Writes debug logs under the single tag "chuji" as "key: value" lines and builds per-class tag
 * strings.
 */
package com.obdera.chinaacc.exam.chuji.util;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {

	private static final String TAG = "chuji";

	public static void log(String key, String value) {
		Log.d(TAG, key + ": " + value);
	}

	public static String getTag(Class cls) {
		// For example, SettingMainActivity gives "chuji.SettingMainActivity".
		return TAG + "." + cls.getSimpleName();
	}
}
