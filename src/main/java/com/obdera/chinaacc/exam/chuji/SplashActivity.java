/*
 * Serves as the start screen. It cleans old account data after an account switch, checks the
 * server version, and then moves on to the guide, the course list or the home screen. Control
 * passes through SplashHandler messages. checkForUpdate either starts VersionChecker, whose
 * message 1 leads to jumpToMain, or calls jumpToMain directly when there is no network or it is
 * restricted. jumpToMain posts 17 after 500 ms on an unrestricted network, and otherwise 7 after
 * 1000 ms. Both messages end in SplashLoadListener, and 17 first sends the user info through
 * UserInfoSync.
 */
package com.obdera.chinaacc.exam.chuji;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdera.chinaacc.exam.chuji.config.AppSettings;
import com.obdera.chinaacc.exam.chuji.db.QuestionDao;
import com.obdera.chinaacc.exam.chuji.entity.SiteCourse;
import com.obdera.chinaacc.exam.chuji.util.LogUtil;
import com.obdera.chinaacc.exam.chuji.util.DataCallback;
import com.obdera.lib.core.AccountDataCleaner;
import com.obdera.lib.core.UserInfoSync;
import com.obdera.lib.core.VersionChecker;
import com.obdera.lib.text.StringUtil;
import com.obdera.lib.util.DeviceUtil;
import com.obdera.lib.util.NetUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 启动页
 * 
 */
public class SplashActivity extends Activity {
	/**
	 * Reset in onCreate to the moment this screen is created. Because it is static, other classes
	 * can read it without an instance.
	 */
	public static long startTime = System.currentTimeMillis();

	private UserInfoSync userInfoSync;
	Context context = this;

	/**
	 * VersionChecker and UserInfoSync are both given this handler, so their reports arrive as
	 * messages in SplashHandler.
	 */
	Handler handler = new SplashHandler(this);

	DataCallback loadListener = new SplashLoadListener(this);

	/**
	 * 检查服务端的版本
	 */
	private void checkForUpdate() {

		// Only an available, unrestricted network triggers a version check; every other case goes
		// straight to jumpToMain.
		if (NetUtil.isNetworkAvailable(context)) {
			if (!NetUtil.isRestricted(context)) {
				VersionChecker versionChecker = new VersionChecker(context, handler);
				versionChecker.check();
			} else {
				jumpToMain();
			}
		} else {
			jumpToMain();
		}

	}

	/**
	 * 延时发送跳转消息
	 */
	final void jumpToMain() {
		if (NetUtil.isNetworkAvailable(context)) {
			if (!NetUtil.isRestricted(context)) {
				Message message = new Message();
				message.what = 17;
				handler.sendMessageDelayed(message, 500);
			} else {
				Message message = new Message();
				message.what = 7;
				handler.sendMessageDelayed(message, 1000);
			}

		} else {
			Message message = new Message();
			message.what = 7;
			handler.sendMessageDelayed(message, 1000);
		}

	}

	/**
	 * 同步用户信息
	 */
	final void syncUserInfo() {
		String userInfo = DeviceUtil.getUserInfo(context);

		// No sync happens when the device has no stored user info.
		if (StringUtil.isNotEmpty(userInfo)) {
			userInfoSync.sync(userInfo);

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		startTime = System.currentTimeMillis();

		long accountSwitchTime = AppSettings.getInstance(context)
				.getAccountSwitchTime();

		// A positive time means an account switch was recorded. Data is cleaned for that time, and
		// the time is reset to 0 so the cleaning runs only once.
		if (accountSwitchTime > 0) {
			new AccountDataCleaner(context).clean(
					accountSwitchTime);
			AppSettings.getInstance(context)
					.setAccountSwitchTime(0L);
		}

		// Created before checkForUpdate so that syncUserInfo, reached through message 17, finds it
		// set.
		userInfoSync = new UserInfoSync(context, handler);

		checkForUpdate();

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * 1: the server's version is known (VersionChecker); 2: the user info was sent
	 * (UserInfoSync); 7: go on; 17: send the user info, then go on.
	 */
	static final class SplashHandler extends Handler {
		private final SplashActivity activity;

		SplashHandler(SplashActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				LogUtil.log("server version", String.valueOf(msg.obj));
				activity.jumpToMain();
				break;
			case 2:
				LogUtil.log("user info taken", String.valueOf(msg.arg1));
				break;
			case 17:
				activity.syncUserInfo();
				activity.loadListener.execute();
				break;
			case 7:
				activity.loadListener.execute();
				break;
			}
		}
	}

	/**
	 * Leaves the start screen: the guide until it is done, then the home screen for the saved
	 * course, or the course list when none is saved.
	 */
	static final class SplashLoadListener implements DataCallback {
		private final SplashActivity activity;

		SplashLoadListener(SplashActivity activity) {
			this.activity = activity;
		}

		@Override
		public void execute() {
			SharedPreferences userInfo = activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
			SiteCourse course = new QuestionDao(activity).getSiteCourse(userInfo.getString("siteCourseID", ""));
			Intent intent;
			// The guide is shown until the "guide" preference equals "1"; a missing value counts
			// as not done, whatever course is saved.
			if (!"1".equals(userInfo.getString("guide", ""))) {
				intent = new Intent(activity, GuideActivity.class);
			} else if (course == null) {
				intent = new Intent(activity, SubjectActivity.class);
			} else {
				intent = new Intent(activity, MainActivity.class).putExtra("siteCourse", course);
			}
			activity.startActivity(intent);
			// Finishing removes the start screen, so pressing Back on the next screen does not
			// return here.
			activity.finish();
		}
	}
}
