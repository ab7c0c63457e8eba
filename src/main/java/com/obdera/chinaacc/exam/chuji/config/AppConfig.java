package com.obdera.chinaacc.exam.chuji.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdera.chinaacc.exam.chuji.R;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * The signed-in user and the chosen course, as LoginActivity and SubjectActivity store them in
 * the "userInfo" preferences, and the signature of requests to the exam server.
 */
public class AppConfig {

	private static SharedPreferences userInfo(Context context) {
		return context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
	}

	public static String getUserId(Context context) {
		return userInfo(context).getString("userid", "");
	}

	public static String getSiteCourseId(Context context) {
		return userInfo(context).getString("siteCourseID", "");
	}

	public static String getAppKey(Context context) {
		return context.getString(R.string.app_key);
	}

	public static String getTimestamp() {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * The request signature: the MD5 of the app key followed by the timestamp sent with it.
	 */
	public static String getPkey(Context context, String time) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					(getAppKey(context) + time).getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Records when the user last handed the answers to the answer card.
	 */
	public static void refresh(Context context) {
		userInfo(context).edit().putLong("updateTime", System.currentTimeMillis()).commit();
	}
}
