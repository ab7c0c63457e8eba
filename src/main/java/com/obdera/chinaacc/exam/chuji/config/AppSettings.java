package com.obdera.chinaacc.exam.chuji.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, held in memory while the app runs; SettingStore writes them out.
 */
public class AppSettings {

	private static AppSettings instance;

	private final Context appContext;
	private final SharedPreferences prefs;
	private boolean wifiOnly;
	private long usageTime;
	private long accountSwitchTime;

	private AppSettings(Context appContext) {
		this.appContext = appContext;
		prefs = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
		wifiOnly = prefs.getBoolean("wifiOnly", false);
		usageTime = prefs.getLong("usageTime", 0L);
		accountSwitchTime = prefs.getLong("accountSwitchTime", 0L);
	}

	public static synchronized AppSettings getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.appContext != app) {
			instance = new AppSettings(app);
		}
		return instance;
	}

	/** The settings in memory, or null when none are loaded. */
	public static synchronized AppSettings current() {
		return instance;
	}

	/** Drops the settings in memory; the next getInstance reads them again. */
	public static synchronized void release() {
		instance = null;
	}

	public void save() {
		prefs.edit().putBoolean("wifiOnly", wifiOnly).putLong("usageTime", usageTime)
				.putLong("accountSwitchTime", accountSwitchTime).commit();
	}

	public boolean isWifiOnly() {
		return wifiOnly;
	}

	public void setWifiOnly(boolean wifiOnly) {
		this.wifiOnly = wifiOnly;
	}

	/** Adds seconds of use to the total. */
	public void addUsageTime(long seconds) {
		usageTime += seconds;
	}

	public long getAccountSwitchTime() {
		return accountSwitchTime;
	}

	public void setAccountSwitchTime(long time) {
		accountSwitchTime = time;
	}
}
