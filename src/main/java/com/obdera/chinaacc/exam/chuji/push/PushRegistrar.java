package com.obdera.chinaacc.exam.chuji.push;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the push service, which keeps the connection to the push server.
 */
public class PushRegistrar {

	public static void register(Context context) {
		context.startService(new Intent(context, NotificationService.class));
	}
}
