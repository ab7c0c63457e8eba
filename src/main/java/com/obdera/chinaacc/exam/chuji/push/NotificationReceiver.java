/*
 * Handles the package-scoped SHOW_NOTIFICATION broadcast by copying its five string extras and
 * passing them to a new NotificationDisplayer. The service also registers this receiver for the
 * clicked and cleared actions, but those fall through here and do nothing.
 */
package com.obdera.chinaacc.exam.chuji.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdera.chinaacc.exam.chuji.util.LogUtil;

public final class NotificationReceiver extends BroadcastReceiver {
	private static final String logTag = LogUtil.getTag(NotificationReceiver.class);

	public NotificationReceiver() {}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		String packageName = context.getPackageName();
		// The action is built from the package name, so a package com.x expects
		// com.x.push.SHOW_NOTIFICATION; calling equals on the built string means a null action
		// simply fails the test.
		if ((packageName + ".push.SHOW_NOTIFICATION").equals(action)) {

			// Any extra missing from the intent arrives as null and is passed on unchanged.
			String notificationId = intent.getStringExtra("NOTIFICATION_ID");
			String apiKey = intent.getStringExtra("NOTIFICATION_API_KEY");
			String title = intent.getStringExtra("NOTIFICATION_TITLE");
			String message = intent.getStringExtra("NOTIFICATION_MESSAGE");
			String uri = intent.getStringExtra("NOTIFICATION_URI");

			NotificationDisplayer displayer = new NotificationDisplayer(context);
			displayer.display(notificationId, apiKey, title, message, uri);
		}
	}
}
