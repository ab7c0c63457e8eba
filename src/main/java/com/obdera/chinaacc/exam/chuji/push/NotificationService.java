/*
 * Android service that owns a static PushManager and ties broadcast receivers and a phone-state
 * listener to it, so that the push connection follows the network. onCreate builds the manager and
 * posts InitTask, which registers the notification, connectivity and stop receivers, initialises
 * the manager and then posts a connect. Connect, release and restart are each posted as Runnables
 * to a main-looper handler, while ConnectivityReceiver also replaces the public executor. shutdown
 * and onDestroy undo the registrations and release the manager.
 */
package com.obdera.chinaacc.exam.chuji.push;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.obdera.chinaacc.exam.chuji.util.LogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NotificationService extends Service {
	/**
	 * Every init, connect, release and restart task is posted to this handler, so they run one at
	 * a time on the main thread, in posting order.
	 */
	private WorkerHandler taskHandler = new WorkerHandler(this, this);
	private ConnectionHandler connectionHandler = new ConnectionHandler(this, this);
	/**
	 * Public and reassigned by ConnectivityReceiver and restartExecutor, so code should read the
	 * field each time instead of keeping a reference to an instance that may already be shut down.
	 */
	public ExecutorService executor = Executors.newSingleThreadExecutor();

	private BroadcastReceiver notificationReceiver = new NotificationReceiver();

	private BroadcastReceiver stopConnectionReceiver = new StopConnectionReceiver(this);
	private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
	private PhoneStateListener phoneStateListener = new PhoneStateWatcher(this);

	private TelephonyManager telephonyManager;
	private SharedPreferences preferences;

	/**
	 * Static so that isRunning can answer without a service instance; each onCreate replaces it
	 * with a new manager.
	 */
	static PushManager pushManager;

	private static final String logTag = LogUtil.getTag(NotificationService.class);

	/**
	 * Returns false before the first onCreate; after that it returns whatever the current manager
	 * reports.
	 */
	public static boolean isRunning() {
		return (pushManager != null) ? pushManager.isActive() : false;
	}

	// registers the notification receiver for the show, clicked and cleared actions
	private void registerNotificationReceiver() {
		IntentFilter filter = new IntentFilter();

		// The package name comes from the push manager's context, so onCreate must have created
		// pushManager before this runs.
		String pkg = pushManager.getContext().getPackageName();
		filter.addAction(pkg + ".push.SHOW_NOTIFICATION");
		filter.addAction(pkg + ".push.NOTIFICATION_CLICKED");
		filter.addAction(pkg + ".push.NOTIFICATION_CLEARED");
		registerReceiver(notificationReceiver, filter);
	}

	private void unregisterNotificationReceiver() {
		unregisterReceiver(notificationReceiver);
	}

	private void registerConnectivityReceiver() {
		// Telephony data-connection changes go to PhoneStateWatcher, which restarts the
		// connection; network broadcasts go to ConnectivityReceiver.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, filter);
	}

	private void unregisterConnectivityReceiver() {
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		unregisterReceiver(connectivityReceiver);
	}

	/**
	 * The receivers are registered before pushManager.init, and InitTask posts startConnection
	 * afterwards, so connect always runs after init.
	 */
	final void registerReceivers() {
		registerNotificationReceiver();
		registerConnectivityReceiver();
		registerStopReceiver();
		pushManager.init();
	}

	private void registerStopReceiver() {
		IntentFilter filter = new IntentFilter();

		String pkg = pushManager.getContext().getPackageName();
		filter.addAction(pkg + ".push.STOP_CONN_NOTIFICATION");

		registerReceiver(stopConnectionReceiver, filter);
	}

	/**
	 * Only onDestroy calls this; shutdown leaves the stop receiver registered, so a STOP_CONN
	 * broadcast still reaches stopConnection after shutdown.
	 */
	private void unregisterStopReceiver() {
		unregisterReceiver(stopConnectionReceiver);
	}

	/**
	 * Replaces the executor reference and posts RestartTask, which releases the manager and then
	 * connects it again.
	 */
	public void restartExecutor() {
		executor = Executors.newSingleThreadExecutor();
		taskHandler.post(new RestartTask(this));
	}

	public WorkerHandler getTaskHandler() {
		return taskHandler;
	}

	public ConnectionHandler getConnectionHandler() {
		return connectionHandler;
	}

	public PushManager getPushManager() {
		return pushManager;
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}

	/**
	 * Posting instead of calling connect directly queues the connect behind any earlier release or
	 * restart on the main looper.
	 */
	public void startConnection() {
		taskHandler.post(new StartConnectionTask(this));
	}

	public void stopConnection() {
		taskHandler.post(new StopConnectionTask(this));
	}

	/**
	 * Unregistering a receiver that was never registered throws IllegalArgumentException, so this
	 * relies on InitTask having already run registerReceivers.
	 */
	public void shutdown() {
		unregisterNotificationReceiver();
		unregisterConnectivityReceiver();
		pushManager.release();
		executor.shutdown();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind and can only start the service.
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}

	@Override
	public void onRebind(Intent intent) {}

	@Override
	public void onCreate() {
		// telephonyManager and pushManager must be set before InitTask runs, because registering
		// the receivers uses both of them.
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		preferences = getSharedPreferences("client_preferences", MODE_PRIVATE);
		pushManager = new PushManager(this);

		// Registration is posted rather than done inline, so it runs only after onCreate has
		// returned.
		taskHandler.post(new InitTask(this));
	}

	@Override
	public void onDestroy() {
		shutdown();
		unregisterStopReceiver();
	}

	@Override
	public void onStart(Intent intent, int startId) {}

	/** The main-thread handler the service posts its tasks on (callers pass the service twice). */
	class WorkerHandler extends Handler {
		WorkerHandler(Context context, NotificationService service) {
			super(Looper.getMainLooper());
		}
	}

	/** The main-thread handler the push manager posts received notifications on. */
	class ConnectionHandler extends Handler {
		ConnectionHandler(Context context, NotificationService service) {
			super(Looper.getMainLooper());
		}
	}

	/** Registers the receivers and starts the connection. */
	class InitTask implements Runnable {
		private final NotificationService service;

		InitTask(NotificationService service) {
			this.service = service;
		}

		public void run() {
			service.registerReceivers();
			service.startConnection();
		}
	}

	class StartConnectionTask implements Runnable {
		private final NotificationService service;

		StartConnectionTask(NotificationService service) {
			this.service = service;
		}

		public void run() {
			service.getPushManager().connect();
		}
	}

	class StopConnectionTask implements Runnable {
		private final NotificationService service;

		StopConnectionTask(NotificationService service) {
			this.service = service;
		}

		public void run() {
			service.getPushManager().release();
		}
	}

	/** Drops the connection, if any, and connects again on the new executor. */
	class RestartTask implements Runnable {
		private final NotificationService service;

		RestartTask(NotificationService service) {
			this.service = service;
		}

		public void run() {
			service.getPushManager().release();
			service.getPushManager().connect();
		}
	}

	/** Stops the connection on the STOP_CONN action. */
	class StopConnectionReceiver extends BroadcastReceiver {
		private final NotificationService service;

		StopConnectionReceiver(NotificationService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The release is posted like every other connection task, so it waits its turn behind
			// any pending connect.
			service.stopConnection();
		}
	}

	/** Connects again when the data connection comes back. */
	class PhoneStateWatcher extends PhoneStateListener {
		private final NotificationService service;

		PhoneStateWatcher(NotificationService service) {
			this.service = service;
		}

		@Override
		public void onDataConnectionStateChanged(int state) {
			// Only DATA_CONNECTED triggers a restart; loss of the network is left to
			// ConnectivityReceiver.
			if (state == TelephonyManager.DATA_CONNECTED) {
				service.restartExecutor();
			}
		}
	}
}
