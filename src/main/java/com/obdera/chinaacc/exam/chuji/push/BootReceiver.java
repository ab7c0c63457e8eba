/*
 * Handles each broadcast it receives by reading the shared client preferences and then passing the
 * receiving context to PushRegistrar.register.
 */
package com.obdera.chinaacc.exam.chuji.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sp=context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		String XMPPUserName=sp.getString("XMPP_USERNAME","");
		PushRegistrar.register(context);
	}
}
