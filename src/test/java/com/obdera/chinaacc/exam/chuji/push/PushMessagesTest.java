/*
 * Tests push messages from end to end against the local exam server. NotificationService's
 * PushManager connects, the server's "push/send" endpoint sends a message, and the message must
 * appear as a system notification and be stored in MessageRepository. The connection is also
 * expected to follow connectivity broadcasts and the telephony data-state callback. Further tests
 * cover MsgActivity's list, its empty case, and which actions NotificationReceiver accepts.
 */
package com.obdera.chinaacc.exam.chuji.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obdera.chinaacc.exam.chuji.R;
import com.obdera.chinaacc.exam.chuji.TestServer;
import com.obdera.chinaacc.exam.chuji.loader.DataLoader;
import com.obdera.chinaacc.exam.chuji.push.data.MessageRepository;
import com.obdera.chinaacc.exam.chuji.push.ui.MsgActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Built on the application context, so it reads and writes the same store that the service,
	 * receiver and message screen use.
	 */
	private final MessageRepository messages = new MessageRepository(app);

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	private void send(String title) throws Exception {
		// The body is always the title plus "内容", which is where the expected notification text
		// comes from.
		new DataLoader(app).post("push/send", DataLoader.params("title", title, "message", title + "内容", "uri", ""));
	}

	private void setNetwork(NetworkInfo info) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		// The broadcast is what tells listeners the network changed; setting the shadow alone
		// would go unnoticed.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void sentNotificationIsShownAndStoredAndConnectionFollowsNetwork() throws Exception {
		// The service is only created, not started with a command, and the test then waits for its
		// push connection to become active.
		ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create();
		PushManager push = controller.get().getPushManager();
		TestServer.waitFor(push::isActive);

		send("考试报名");
		// getMessageCount counts unread messages, so 1 means the pushed message was stored unread.
		TestServer.waitFor(() -> messages.getMessageCount() == 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("考试报名", shadowOf(shown).getContentTitle());
		assertEquals("考试报名内容", shadowOf(shown).getContentText());

		// The current network is kept so it can be restored after dropping it.
		NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		setNetwork(null);
		TestServer.waitFor(() -> !push.isActive());
		setNetwork(network);
		TestServer.waitFor(push::isActive);

		setNetwork(null);
		TestServer.waitFor(() -> !push.isActive());
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// With the network still gone, the telephony listener's data-connected callback alone is
		// expected to bring the connection back.
		shadowOf(tm).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
		TestServer.waitFor(push::isActive);
		send("成绩查询");
		TestServer.waitFor(() -> messages.getMessageCount() == 2);
		// One notification for each of the two sends.
		assertEquals(2, shadowOf(nm).size());
		controller.destroy();
	}

	@Test
	public void messageListShowsTitlesWithMessagesAndMarksThemRead() {
		messages.save("考试报名", "三月开始报名");
		messages.save("成绩查询", "五月可查成绩");
		MsgActivity activity = Robolectric.setupActivity(MsgActivity.class);
		ExpandableListView list = activity.findViewById(R.id.expandableListView);
		// Group 1 is the older message, because the list is expected newest first.
		list.expandGroup(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Laying the list out gives it a size, so it creates child views for the visible rows.
		list.layout(0, 0, 480, 800);

		List<String> shown = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			shown.add(((TextView) list.getChildAt(i)).getText().toString());
		}
		// Two group titles newest first, then the expanded group's body.
		assertEquals(List.of("成绩查询", "考试报名", "三月开始报名"), shown);
		// Opening the list is expected to mark every message read.
		assertEquals(0, messages.getMessageCount());

		activity.findViewById(R.id.back_btn).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emptyListSaysNoMessages() {
		Robolectric.setupActivity(MsgActivity.class);
		// An empty store makes the screen show this toast.
		assertEquals("没有消息", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void receiverShowsOnlyShowActionAndCountsUnread() {
		NotificationReceiver receiver = new NotificationReceiver();
		String pkg = app.getPackageName();
		// Only the third action, this package's SHOW_NOTIFICATION, should be handled; the clicked
		// action and another package's action are ignored.
		for (String action : new String[] { pkg + ".push.NOTIFICATION_CLICKED", "other.push.SHOW_NOTIFICATION", pkg + ".push.SHOW_NOTIFICATION" }) {
			receiver.onReceive(app, new Intent(action).putExtra("NOTIFICATION_TITLE", action));
		}
		assertEquals(1, messages.getMessages().size());
		assertEquals(1, messages.getMessageCount());

		messages.markAllRead();
		messages.save("新题", "题库更新");
		// After everything is marked read, only the new message counts as unread.
		assertEquals(1, messages.getMessageCount());
	}
}
