/*
 * Drives the app's start and home screens under Robolectric against the local exam server, which
 * the class starts once. Three helpers do the work: leaveSplash runs the splash screen until it
 * finishes and returns the class it launched, home opens MainActivity for a fixed course, and next
 * reads which screen another screen started. Within a test, the "userInfo" preferences decide
 * where the splash screen leads (guide, course list or home) and whether home treats the user as
 * signed in. offline removes the active network so the no-network paths can be checked.
 */
package com.obdera.chinaacc.exam.chuji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.exam.chuji.config.AppSettings;
import com.obdera.chinaacc.exam.chuji.db.ExamDbHelper;
import com.obdera.chinaacc.exam.chuji.db.ExamRecordDao;
import com.obdera.chinaacc.exam.chuji.entity.SiteCourse;
import com.obdera.chinaacc.exam.chuji.push.data.MessageRepository;
import com.obdera.chinaacc.exam.chuji.setting.SettingStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartAndHomeTest {

	/**
	 * Course id "c2" is what the course list is expected to store when its second row is picked,
	 * and its title is what home shows in its title bar.
	 */
	private static final SiteCourse COURSE = new SiteCourse("c2", "经济法基础");

	@BeforeClass
	public static void startServer() throws Exception {
		// TestServer.start only starts the server when none is running, so every test class can
		// call it.
		TestServer.start();
	}

	private static SharedPreferences userInfo() {
		// Mode 0 is MODE_PRIVATE; this is the same preference file the app's screens read for the
		// guide flag, course id and signed-in user.
		return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0);
	}

	private static void offline() {
		Context app = RuntimeEnvironment.getApplication();
		// With no active network info, connectivity checks see no network; the guide and home
		// tests rely on this to reach their dialog paths.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Runs the start screen until it has left, and tells where it went. */
	private static String leaveSplash() throws InterruptedException {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		// Each round gives the main looper 50 ms of simulated time and background threads 10 ms of
		// real time to post back, for at most 300 rounds; the loop stops as soon as the splash is
		// finishing.
		for (int i = 0; i < 300 && !splash.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		// The splash's started intent is read after the loop, so if it never finished the result
		// is whatever it had started by then.
		return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
	}

	private static String next(Activity a) {
		// Each call takes the next recorded intent off the shadow's queue, so a loop of clicks
		// sees each click's intent in turn.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	private static MainActivity home() {
		// The course travels under "siteCourse", the same key the menu test reads back from the
		// intent that home starts.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("siteCourse", COURSE);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	@Test
	public void startGoesToGuideThenCoursesThenHomeAndCleansAfterASwitch() throws Exception {
		// No "guide" flag is stored on a fresh start, so the guide is expected first.
		assertEquals(GuideActivity.class.getName(), leaveSplash());
		// A "guide" value of "1" marks the guide as seen, after which the splash goes to the
		// course list.
		userInfo().edit().putString("guide", "1").commit();
		assertEquals(SubjectActivity.class.getName(), leaveSplash());

		SubjectActivity subjects = Robolectric.setupActivity(SubjectActivity.class);
		// The list is filled from the server in the background, so its adapter appears only after
		// the request returns.
		TestServer.waitFor(() -> subjects.listView.getAdapter() != null);
		assertEquals(2, subjects.listView.getCount());
		// Position 1 is the second of the two courses, which is expected to be "c2".
		subjects.listView.performItemClick(null, 1, 1);
		assertEquals("c2", userInfo().getString("siteCourseID", ""));
		Intent home = shadowOf(subjects).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		assertEquals("经济法基础", main.titleText.getText().toString());
		// Once a course id is stored, the splash goes straight to home.
		assertEquals(MainActivity.class.getName(), leaveSplash());

		Context app = RuntimeEnvironment.getApplication();
		// An answer file and a record row stand for data left by the previous account.
		File saved = new File(app.getFilesDir(), "v20110001.txt");
		new java.io.FileOutputStream(saved).close();
		SQLiteDatabase db = new ExamDbHelper(app).getWritableDatabase();
		ExamRecordDao.saveRecord(db, "c2", "v201", "经济法基础模拟试卷（一）", "20.0", "10001");
		db.close();
		// The switch time is set 1 ms after the file's modification time, so the file counts as
		// written before the switch and falls under the cleanup that the next splash run should
		// perform.
		AppSettings.getInstance(app).setAccountSwitchTime(saved.lastModified() + 1);
		leaveSplash();
		// After the cleanup the file, the stored switch time and every record row are expected to
		// be gone.
		assertFalse(saved.exists());
		assertEquals(0L, AppSettings.getInstance(app).getAccountSwitchTime());
		assertEquals(0, new ExamDbHelper(app).getReadableDatabase().rawQuery("SELECT * FROM record", null).getCount());
	}

	@Test
	public void guideHasThreePagesAndStartsOnlyWithNetwork() {
		GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
		android.support.v4.view.ViewPager pager = guide.findViewById(R.id.pager);
		// Index 2 is the last of the three pages, where the start button lives.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		View start = guide.findViewById(R.id.guide_start);
		offline();
		start.performClick();
		// Without a network the click is expected to show a dialog, leave the guide flag unset and
		// keep the guide open.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("", userInfo().getString("guide", ""));
		assertFalse(guide.isFinishing());

		GuideActivity online = Robolectric.setupActivity(GuideActivity.class);
		// A connected mobile network is enough for starting; the test does not need wifi.
		shadowOf((ConnectivityManager) online.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
						android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
						android.net.NetworkInfo.State.CONNECTED));
		// onClick is called directly with a null view, as the start button's click handler.
		online.onClick(null);
		assertEquals("1", userInfo().getString("guide", ""));
		assertEquals(SubjectActivity.class.getName(), next(online));
	}

	@Test
	public void signedOutHomeShowsHintsAndSendsIconsToLogin() {
		MainActivity main = home();
		// With no "userid" stored, home shows the sign-in hint instead of the welcome text.
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_login_hint_one).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.tv_welcome).getVisibility());
		// Each of these six icons is expected to send a signed-out user to the login screen.
		for (int id : new int[] { R.id.ib_knowledge, R.id.ib_simulation, R.id.ib_pastyear, R.id.ib_intelligent,
				R.id.ib_history, R.id.iv_report }) {
			main.findViewById(id).performClick();
			assertEquals(LoginActivity.class.getName(), next(main));
		}
	}

	@Test
	public void signedInHomeOpensEachScreenUnderTheNetworkAndWifiRules() {
		// Storing a user id and name is enough for home to treat the user as signed in and show
		// the name.
		userInfo().edit().putString("userid", "home1").putString("username", "home_user").commit();
		MainActivity main = home();
		assertEquals("home_user", main.accountText.getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_report).getVisibility());
		// Pairs of icon id and the screen that clicking it is expected to open.
		Object[][] icons = { { R.id.ib_exercise, ExamActivity_New.class }, { R.id.ib_knowledge, KnowledgeActivity.class },
				{ R.id.ib_simulation, SimulationActivity.class }, { R.id.ib_pastyear, PastYearActivity.class },
				{ R.id.ib_intelligent, IntelligentExamActivity_New.class }, { R.id.ib_history, HistoryActivity.class },
				{ R.id.iv_report, com.obdera.chinaacc.exam.chuji.report.AbilityReportActivity.class },
				{ R.id.ib_msgs, com.obdera.chinaacc.exam.chuji.push.ui.MsgActivity.class } };
		for (Object[] icon : icons) {
			main.findViewById((Integer) icon[0]).performClick();
			assertEquals(((Class) icon[1]).getName(), next(main));
		}
		// With wifi-only turned on, the intelligent exam icon is expected to show this toast
		// instead of opening its screen.
		AppSettings.getInstance(main).setWifiOnly(true);
		main.findViewById(R.id.ib_intelligent).performClick();
		assertEquals("您设置了wifi下做题,请先连接wifi", ShadowToast.getTextOfLatestToast());
		offline();
		main.findViewById(R.id.ib_history).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The loop above already drained the started intents, so null here shows that neither of
		// the last two clicks opened a screen.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void menuSlidesOpenAndShutAndPicksACourse() {
		// The course list is loaded from the server first, and only then does the test check the
		// menu's items.
		SubjectActivity subjects = Robolectric.setupActivity(SubjectActivity.class);
		TestServer.waitFor(() -> subjects.listView.getAdapter() != null);
		MainActivity main = home();
		int panel = main.findViewById(R.id.ll_menu_panel).getLayoutParams().width;
		// The menu starts pushed left by its own width, e.g. a width of 300 gives a margin of
		// -300, so it sits off screen.
		assertEquals(-panel, main.menuLayoutParams.leftMargin);
		main.findViewById(R.id.btn_menu).performClick();
		// One second of looper time lets the slide animation finish at margin 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, main.menuLayoutParams.leftMargin);
		ListView menu = main.findViewById(R.id.lv_menu_item);
		assertEquals(View.VISIBLE, menu.getVisibility());
		menu.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(-panel, main.menuLayoutParams.leftMargin);
		Intent picked = shadowOf(main).getNextStartedActivity();
		// Picking a menu row slides the menu shut and restarts home with that row's course.
		assertEquals(menu.getAdapter().getItem(0), picked.getSerializableExtra("siteCourse"));
	}

	@Test
	public void badgeCountsUnreadMessagesAndBackTwiceExits() throws Exception {
		MainActivity main = home();
		// The badge stays hidden while no unread messages are stored.
		assertEquals(View.GONE, main.findViewById(R.id.rl_msg_ico_flag).getVisibility());
		MessageRepository messages = new MessageRepository(main);
		messages.save("考试通知", "报名已开始");
		messages.save("成绩通知", "成绩已公布");
		// Home is rebuilt so it counts the two messages saved above.
		main = home();
		assertEquals(View.VISIBLE, main.findViewById(R.id.rl_msg_ico_flag).getVisibility());
		assertEquals("2", ((TextView) main.findViewById(R.id.tv_msg_count)).getText().toString());

		// Moving the start time 5000 ms into the past means the usage time recorded on exit should
		// be at least 5.
		SplashActivity.startTime = System.currentTimeMillis() - 5000;
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// After 2100 ms the first press has expired, so the next press only shows the hint again
		// and does not exit.
		Thread.sleep(2100);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(main.isFinishing());
		// A second press inside the window finishes home.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
		SettingStore.release();
		// Read after SettingStore.release; 5000 ms from the moved start time gives the expected
		// minimum of 5.
		assertTrue(main.getSharedPreferences("settings", 0).getLong("usageTime", 0) >= 5);
	}
}
