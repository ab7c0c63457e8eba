package com.obdera.chinaacc.exam.chuji.setting;

import com.obdera.chinaacc.exam.chuji.config.AppSettings;

/**
 * Writes the settings held in memory to storage.
 */
public class SettingStore {

	public static void save() {
		AppSettings settings = AppSettings.current();
		if (settings != null) {
			settings.save();
		}
	}

	/** Saves the settings and frees them from memory. */
	public static void release() {
		save();
		AppSettings.release();
	}
}
