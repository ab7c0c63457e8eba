package com.obdera.lib.core;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Stand-in for the maker's com.obdera.lib.core.UserInfoSync (not served): sends the device's
 * user info to the server and tells the handler: message 2, arg1 1 when the server took it.
 */
public class UserInfoSync {

	private final Context context;
	private final Handler handler;

	public UserInfoSync(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void sync(final String userInfo) {
		new Thread() {
			@Override
			public void run() {
				int taken = 0;
				try {
					JSONObject result = new JSONObject(VersionChecker.post(context, "userinfo",
							"&info=" + URLEncoder.encode(userInfo, "UTF-8")));
					taken = result.optInt("code", 1) == 0 ? 1 : 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.obtainMessage(2, taken, 0).sendToTarget();
			}
		}.start();
	}
}
