/*
 * Robolectric tests of the history screen against the test server. Paper records list an
 * unfinished attempt and a graded one, and each reopens where it belongs. Practice records and
 * wrong answers are listed by knowledge point and open a review, the chosen tab survives a
 * restart, offline tab clicks only toast, and an unfinished generated paper reopens the
 * intelligent exam. Each test signs in a different user id so one test's records do not show in
 * another's lists.
 */
package com.obdera.chinaacc.exam.chuji;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.exam.chuji.bean.AnswerBundle;
import com.obdera.chinaacc.exam.chuji.db.ExamDbHelper;
import com.obdera.chinaacc.exam.chuji.db.ExamRecordDao;
import com.obdera.chinaacc.exam.chuji.db.QuestionDao;
import com.obdera.chinaacc.exam.chuji.entity.ExamRecord;
import com.obdera.chinaacc.exam.chuji.entity.Paper;
import com.obdera.chinaacc.exam.chuji.entity.Question;
import com.obdera.chinaacc.exam.chuji.entity.QuestionOption;
import com.obdera.chinaacc.exam.chuji.entity.SiteCourse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	private static void signIn(String uid) {
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit()
				.putString("userid", uid).putString("siteCourseID", "c1").commit();
	}

	/**
	 * Returns 0 while no adapter is set, so waitFor can poll before loading finishes.
	 */
	private static int count(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	/**
	 * Waits until an activity has been started, then takes it off the queue.
	 */
	private static Intent next(Activity a) {
		TestServer.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	private static String result(View page) {
		return ((TextView) page.findViewById(R.id.result)).getText().toString();
	}

	@Test
	public void paperRecordsListTheUnfinishedAndTheGradedAndReopenEach() {
		signIn("hist1");
		SimulationActivity sim = Robolectric.buildActivity(SimulationActivity.class, new Intent(RuntimeEnvironment
				.getApplication(), SimulationActivity.class).putExtra("siteCourse", new SiteCourse("c1", "初级会计实务"))).setup().get();
		TestServer.waitFor(() -> sim.listView.getAdapter() != null);
		// The first paper is left midway through the exit popup, which gives an unfinished record;
		// the second is submitted, which gives a graded one.
		ExamActivity_New left = ExamTest.exam((Paper) sim.papers.get(0));
		PracticeTest.options(left, 1).choose(1);
		left.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		left.exitPopup.getContentView().findViewById(R.id.exit_label_view).performClick();
		ExamActivity_New done = ExamTest.exam((Paper) sim.papers.get(1));
		PracticeTest.options(done, 1).choose(2);
		done.findViewById(R.id.card_btn).performClick();
		ExamCardActivity card = Robolectric.buildActivity(ExamCardActivity.class, next(done)).setup().get();
		card.findViewById(R.id.btnSubmit).performClick();
		TestServer.waitFor(card::isFinishing);

		HistoryActivity h = Robolectric.setupActivity(HistoryActivity.class);
		TestServer.waitFor(() -> count(h.firstList) == 2);
		// State -1 marks the unfinished attempt, which reopens the exam and offers to resume.
		assertEquals(-1, ((ExamRecord) h.firstItems.get(0)).getState());
		h.firstList.performItemClick(null, 0, 0);
		ExamActivity_New again = Robolectric.buildActivity(ExamActivity_New.class, next(h)).setup().get();
		TestServer.waitFor(() -> again.examDialog != null);
		again.examDialog.findViewById(R.id.dialog_left).performClick();
		assertEquals(Arrays.asList(1), again.answerMap.get("q1001"));

		h.firstList.performItemClick(null, 1, 1);
		// The graded record opens the result screen, showing the score 2 from the submission
		// above.
		ExamResultActivity graded = Robolectric.buildActivity(ExamResultActivity.class, next(h)).setup().get();
		assertEquals("2", ((TextView) graded.getWindow().getDecorView().findViewById(R.id.result_score)).getText().toString());
	}

	/**
	 * Runs a knowledge-point practice as uid: it picks option 2 on the first question and option 0
	 * on the second, submits through the card, then waits until QuestionDao has no unsynced
	 * answers for uid before opening history on the given tab.
	 */
	private static ActivityController<HistoryActivity> practised(String uid, int tab) {
		signIn(uid);
		ExamActivity_New a = PracticeTest.practice("knowledge", "1", new QuestionOption("p121", "", "货币资金"));
		PracticeTest.options(a, 0).choose(2);
		PracticeTest.options(a, 1).choose(0);
		a.findViewById(R.id.submit_btn).performClick();
		Robolectric.buildActivity(ExerciseCardActivity.class, shadowOf(a).getNextStartedActivity()).setup();
		// History lists come from the server, so the answers have to be uploaded first.
		TestServer.waitFor(() -> new QuestionDao(a).getUnsyncedAnswers(uid).isEmpty());
		ActivityController<HistoryActivity> history = Robolectric.buildActivity(HistoryActivity.class).setup();
		history.get().findViewById(tab).performClick();
		return history;
	}

	@Test
	public void practiceRecordsListThePointReviewTheAnswersAndKeepTheTab() {
		ActivityController<HistoryActivity> history = practised("hist2", R.id.tab_history_2);
		HistoryActivity h = history.get();
		TestServer.waitFor(() -> count(h.secondList) == 1);
		// Each practice item's text is the knowledge point's name.
		assertEquals("货币资金", h.secondItems.get(0).toString());
		h.secondList.performItemClick(null, 0, 0);
		Intent review = next(h);
		Question given = (Question) ((AnswerBundle) review.getSerializableExtra("answer")).getQuestionMap().get("q1012");
		// The review carries the user's answer as an option letter.
		assertEquals("A", given.getUserAnswer());
		CheckItemActivity check = Robolectric.buildActivity(CheckItemActivity.class, review).setup().get();
		// The counter shows "1/2" on the first of two questions; the first was judged right and
		// the second wrong.
		assertEquals("1/2", check.countView.getText().toString());
		assertEquals("正确", result((View) check.pageViews.get(0)));
		assertEquals("错误", result((View) check.pageViews.get(1)));

		ListAdapter shown = h.secondList.getAdapter();
		// Runs the screen through stop and restart; a new adapter shows the list was reloaded, and
		// the second tab is still the visible one.
		history.pause().stop().restart().start().resume();
		TestServer.waitFor(() -> h.secondList.getAdapter() != shown);
		assertEquals(View.VISIBLE, h.findViewById(R.id.tab_history_2_layout).getVisibility());

		// Offline, each of the three tab clicks only toasts; the selected tab and the list's
		// content stay as they were.
		shadowOf((ConnectivityManager) h.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		int toasts = ShadowToast.shownToastCount();
		for (int tab : new int[] { R.id.tab_history_1, R.id.tab_history_2, R.id.tab_error }) {
			h.findViewById(tab).performClick();
		}
		assertEquals(toasts + 3, ShadowToast.shownToastCount());
		assertEquals("当前网络中断，请检查网络后重试", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, h.findViewById(R.id.tab_history_2_layout).getVisibility());
		assertEquals(1, count(h.secondList));
	}

	@Test
	public void wrongAnswersListThePointAndReviewJustThoseJudgedWrong() {
		HistoryActivity h = practised("hist3", R.id.tab_error).get();
		TestServer.waitFor(() -> count(h.thirdList) == 1);
		h.thirdList.performItemClick(null, 0, 0);
		CheckItemActivity check = Robolectric.buildActivity(CheckItemActivity.class, next(h)).setup().get();
		// The wrong-answer review shows only the question judged wrong.
		assertEquals(1, check.pageViews.size());
		assertEquals("错误", result((View) check.pageViews.get(0)));
	}

	@Test
	public void anUnfinishedGeneratedPaperReopensTheIntelligentExam() {
		signIn("hist4");
		// Writes an unfinished "智能组卷" record for hist4 directly into the database, then closes the
		// database before the screen opens.
		SQLiteDatabase db = new ExamDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ExamRecordDao.saveRecord(db, "c1", "0", "智能组卷", "50.0", "hist4");
		db.close();
		HistoryActivity h = Robolectric.setupActivity(HistoryActivity.class);
		TestServer.waitFor(() -> count(h.firstList) == 1);
		h.firstList.performItemClick(null, 0, 0);
		Intent open = shadowOf(h).getNextStartedActivity();
		// A generated paper reopens the intelligent exam screen with flagCenter "4" instead of the
		// plain exam screen.
		assertEquals(IntelligentExamActivity_New.class.getName(), open.getComponent().getClassName());
		assertEquals("4", open.getStringExtra("flagCenter"));
	}
}
