/*
 * Tests the settings screen. The wifi-only checkbox is saved through AppSettings and must be read
 * back after the screen is destroyed and AppSettings is released. Logging out must clear the
 * stored user, record the account switch time and hide the logout button.
 */
package com.obdera.chinaacc.exam.chuji.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import com.obdera.chinaacc.exam.chuji.R;
import com.obdera.chinaacc.exam.chuji.config.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingMainActivityTest {

	@Test
	public void wifiOnlySwitchIsReadBackAfterSaving() {
		ActivityController<SettingMainActivity> controller =
				Robolectric.buildActivity(SettingMainActivity.class).setup();
		((CheckBox) controller.get().findViewById(R.id.cb_wifi_only)).performClick();
		// The screen runs through pause, stop and destroy before AppSettings is released, so the
		// value must come back from storage rather than from the instance the click changed.
		controller.pause().stop().destroy();
		AppSettings.release();

		assertTrue(AppSettings.getInstance(RuntimeEnvironment.getApplication()).isWifiOnly());
		SettingMainActivity again = Robolectric.setupActivity(SettingMainActivity.class);
		assertTrue(((CheckBox) again.findViewById(R.id.cb_wifi_only)).isChecked());
	}

	@Test
	public void logoutClearsUserAndRecordsSwitchTime() {
		SharedPreferences userInfo = RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0);
		// A stored user id makes the logout button visible.
		userInfo.edit().putString("userid", "10001").putString("username", "someone").commit();
		SettingMainActivity activity = Robolectric.setupActivity(SettingMainActivity.class);
		View logout = activity.findViewById(R.id.btn_logout);
		assertEquals(View.VISIBLE, logout.getVisibility());

		// Taken just before the click, so a switch time at or after it proves the click recorded
		// the time.
		long before = System.currentTimeMillis();
		logout.performClick();

		assertEquals("", userInfo.getString("userid", ""));
		assertEquals("", userInfo.getString("username", ""));
		assertTrue(AppSettings.getInstance(activity).getAccountSwitchTime() >= before);
		// With the user gone, the logout button is hidden.
		assertEquals(View.GONE, logout.getVisibility());
	}
}
