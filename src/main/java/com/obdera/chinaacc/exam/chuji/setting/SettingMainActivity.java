/*
 * Settings screen with a wifi-only checkbox and a logout button. onCreate reads the current
 * wifi-only value from AppSettings and the signed-in user id from the "userInfo" preferences, then
 * attaches the listeners. Checkbox changes go to AppSettings in memory, and onStop writes them out
 * through SettingStore.save. Logging out removes the user fields and records the time the account
 * changed.
 */
package com.obdera.chinaacc.exam.chuji.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Toast;

import com.obdera.chinaacc.exam.chuji.BaseActivity;
import com.obdera.chinaacc.exam.chuji.R;
import com.obdera.chinaacc.exam.chuji.config.AppSettings;

/**
 * 设置：仅在wifi下做题，退出登录
 */
public class SettingMainActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	private ImageButton backButton;
	private CheckBox wifiOnlyBox;
	private Button logoutButton;
	private SharedPreferences userPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		backButton = (ImageButton) findViewById(R.id.setting_back);
		wifiOnlyBox = (CheckBox) findViewById(R.id.cb_wifi_only);
		logoutButton = (Button) findViewById(R.id.btn_logout);
		userPrefs = getSharedPreferences("userInfo", MODE_PRIVATE);

		// Set before the listener is attached below, so the initial value does not trigger
		// onCheckedChanged.
		wifiOnlyBox.setChecked(AppSettings.getInstance(this).isWifiOnly());
		// An empty or missing userid means no one is signed in, so the logout button is hidden.
		logoutButton.setVisibility(TextUtils.isEmpty(userPrefs.getString("userid", ""))
				? View.GONE : View.VISIBLE);
		backButton.setOnClickListener(this);
		logoutButton.setOnClickListener(this);
		wifiOnlyBox.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		AppSettings.getInstance(this).setWifiOnly(isChecked);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_back:
			finish();
			// Replaces the default exit animation with a fade.
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			break;
		case R.id.btn_logout:
			// SplashActivity cleans the previous account's data on the next start.
			userPrefs.edit().remove("userid").remove("username").commit();
			// Held in AppSettings with the other settings and written out by SettingStore.save in
			// onStop.
			AppSettings.getInstance(this).setAccountSwitchTime(System.currentTimeMillis());
			logoutButton.setVisibility(View.GONE);
			Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	protected void onStop() {
		// Persists the wifi-only and account-switch changes made while this screen was open.
		SettingStore.save();
		super.onStop();
	}
}
