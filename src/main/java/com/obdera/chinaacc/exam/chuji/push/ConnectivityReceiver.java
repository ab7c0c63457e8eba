/*
 * Reacts to connectivity broadcasts on behalf of a NotificationService. When a network is active
 * and connected but the push manager is not active, it replaces the service's executor with a
 * fresh single-thread one and asks the service to connect. When no network is active, it stops the
 * connection and shuts the executor down. It reads and reassigns the service's public executor
 * field directly, so the receiver and the service share that state.
 */
package com.obdera.chinaacc.exam.chuji.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obdera.chinaacc.exam.chuji.util.LogUtil;

import java.util.concurrent.Executors;

/**
 * This <code>BroadcastReceiver</code> listens for changes to the system's
 * connectivity, specifically whether it is connected or not.
 * 
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	/**
	 * The service that creates and registers this receiver; its push manager, executor and
	 * connection calls are what this receiver drives.
	 */
	private NotificationService service;
	private static final String logTag = LogUtil.getTag(ConnectivityReceiver.class);

	public ConnectivityReceiver(NotificationService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.getAction();

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			// If the network is connected and the manager is already active, nothing happens, so a
			// repeated broadcast does not start a second connection.
			if (info.isConnected() && !service.getPushManager().isActive()) {
				// A shut-down executor accepts no new tasks, so a new one must be in place before
				// the service connects again.
				service.executor.shutdown();
				service.executor = Executors.newSingleThreadExecutor();
				service.startConnection();
			}
		}
		else {
			// getActiveNetworkInfo returned null, meaning no network; the release is posted
			// through the service, and the next connected broadcast creates a new executor.
			service.stopConnection();
			service.executor.shutdown();
		}
	}
}
