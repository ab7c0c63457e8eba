/*
 * Saves the message first, then posts a status-bar notification whose id is the id that save
 * returns, so each stored message gets its own notification.
 */
package com.obdera.chinaacc.exam.chuji.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.obdera.chinaacc.exam.chuji.push.data.MessageRepository;

/**
 * Shows a received notification in the status bar and stores it as an unread message.
 */
public class NotificationDisplayer {

	private final Context context;

	public NotificationDisplayer(Context context) {
		this.context = context;
	}

	public void display(String notificationId, String apiKey, String title, String message, String uri) {
		long id = new MessageRepository(context).save(title, message);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context);
		// Android 8.0 and later drop notifications that have no channel; creating a channel that
		// already exists does not add a second one.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel("push", "消息", NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId("push");
		}
		builder.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(title)
				.setContentText(message).setAutoCancel(true);
		// The long id is narrowed to int for notify, and setAutoCancel removes the notification
		// when it is tapped.
		manager.notify((int) id, builder.getNotification());
	}
}
