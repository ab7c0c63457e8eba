package com.obdera.chinaacc.exam.chuji.push;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.obdera.chinaacc.exam.chuji.config.AppConfig;
import com.obdera.chinaacc.exam.chuji.loader.DataLoader;
import com.obdera.chinaacc.exam.chuji.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The push server's client: while connected it long-polls push/poll under the server_url setting
 * on the service's executor and broadcasts each notification it receives as SHOW_NOTIFICATION.
 */
public class PushManager {

	private static final String logTag = LogUtil.getTag(PushManager.class);

	private final NotificationService service;
	private DataLoader loader;
	/** The running poll loop's token; null when not connected. */
	private volatile Object session;

	public PushManager(NotificationService service) {
		this.service = service;
	}

	public void init() {
		loader = new DataLoader(service);
	}

	public boolean isActive() {
		return session != null;
	}

	public Context getContext() {
		return service;
	}

	/** Starts polling on the service's executor; a loop whose session was replaced ends. */
	void connect() {
		final Object current = new Object();
		session = current;
		service.executor.execute(new Runnable() {
			@Override
			public void run() {
				while (session == current) {
					try {
						JSONArray list = loader.post("push/poll", DataLoader.params())
								.getJSONArray("notifications");
						for (int i = 0; i < list.length(); i++) {
							deliver(list.getJSONObject(i));
						}
					} catch (Exception e) {
						Log.w(logTag, "push/poll failed", e);
						SystemClock.sleep(5000);
					}
				}
			}
		});
	}

	private void deliver(final JSONObject notification) {
		service.getConnectionHandler().post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(service.getPackageName() + ".push.SHOW_NOTIFICATION");
				intent.putExtra("NOTIFICATION_ID", notification.optString("id"));
				intent.putExtra("NOTIFICATION_API_KEY", AppConfig.getAppKey(service));
				intent.putExtra("NOTIFICATION_TITLE", notification.optString("title"));
				intent.putExtra("NOTIFICATION_MESSAGE", notification.optString("message"));
				intent.putExtra("NOTIFICATION_URI", notification.optString("uri"));
				service.sendBroadcast(intent);
			}
		});
	}

	/** Disconnects: the poll loop ends after its current poll. */
	public void release() {
		session = null;
	}
}
