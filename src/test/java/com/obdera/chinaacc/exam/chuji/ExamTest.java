/*
 * Robolectric tests of the exam-paper flow against a local test server that is started once for
 * the class. They check that paper lists open papers under the network and wifi-only rules, that
 * leaving a paper saves its answers to a file a later opening resumes, that the answer card jumps
 * to questions and submits for grading, and that submitting is refused without answers or network.
 * Each test first signs in as "exam1", opens papers through exam, and waits for background work
 * with TestServer.waitFor.
 */
package com.obdera.chinaacc.exam.chuji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.exam.chuji.bean.AnswerBundle;
import com.obdera.chinaacc.exam.chuji.config.AppSettings;
import com.obdera.chinaacc.exam.chuji.entity.Paper;
import com.obdera.chinaacc.exam.chuji.entity.SiteCourse;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ExamTest {

	/**
	 * Passed to every screen as the "siteCourse" extra; id c1 matches the siteCourseID written at
	 * sign-in.
	 */
	private static final SiteCourse COURSE = new SiteCourse("c1", "初级会计实务");

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Before
	public void signIn() {
		// Runs before each test so every screen sees a signed-in user; the keys are the ones
		// SettingMainActivity reads.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit()
				.putString("userid", "exam1").putString("siteCourseID", "c1").commit();
	}

	/**
	 * A negative type means no active network, so connectivity checks report offline. Any other
	 * value sets a connected network of that ConnectivityManager type.
	 */
	private static void network(int type) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
						true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Opens the exam screen for a paper with the extras it reads. It then waits until the exam has
	 * started or a dialog exists; the dialog is created when a saved attempt is found.
	 */
	static ExamActivity_New exam(Paper paper) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExamActivity_New.class)
				.putExtra("center", "exam").putExtra("flagCenter", paper.getFlagCenter())
				.putExtra("siteCourse", COURSE).putExtra("paper", paper);
		ExamActivity_New a = Robolectric.buildActivity(ExamActivity_New.class, intent).setup().get();
		TestServer.waitFor(() -> a.started || a.examDialog != null);
		return a;
	}

	@Test
	public void paperListsOpenPapersUnderTheNetworkAndWifiRules() {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), SimulationActivity.class).putExtra("siteCourse", COURSE);
		SimulationActivity sim = Robolectric.buildActivity(SimulationActivity.class, start).setup().get();
		TestServer.waitFor(() -> sim.listView.getAdapter() != null);
		assertEquals(2, sim.listView.getAdapter().getCount());
		// Wifi-only is turned on while no wifi network is set, so the first click only shows the
		// toast.
		AppSettings.getInstance(sim).setWifiOnly(true);
		sim.listView.performItemClick(null, 0, 0);
		assertEquals("您设置了wifi下做题,请先连接wifi", ShadowToast.getTextOfLatestToast());
		network(ConnectivityManager.TYPE_WIFI);
		// With wifi connected, the second item opens paper pa102 as an exam with flagCenter "2".
		sim.listView.performItemClick(null, 1, 1);
		Intent opened = shadowOf(sim).getNextStartedActivity();
		assertEquals("exam", opened.getStringExtra("center"));
		assertEquals("2", opened.getStringExtra("flagCenter"));
		assertEquals("pa102", ((Paper) opened.getSerializableExtra("paper")).getPaperId());

		// Uses the same extras with another class; past-year papers open with flagCenter "3".
		PastYearActivity past = Robolectric.buildActivity(PastYearActivity.class,
				new Intent(start).setClass(sim, PastYearActivity.class)).setup().get();
		TestServer.waitFor(() -> past.listView.getAdapter() != null);
		past.listView.performItemClick(null, 0, 0);
		assertEquals("3", shadowOf(past).getNextStartedActivity().getStringExtra("flagCenter"));
		// Offline, the past-year list refuses with the network toast.
		network(-1);
		past.listView.performItemClick(null, 0, 0);
		assertEquals("当前网络中断，请检查网络后重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingSavesTheAnswersAndReopeningResumesThem() {
		Paper paper = new Paper("pa101", "v101", "初级会计实务模拟试卷（一）", "2");
		ExamActivity_New a = exam(paper);
		// This paper has nine pages but five questions; page 0 carries a question-type title, so
		// the pager holds such title pages besides the questions.
		assertEquals(9, a.pageViews.size());
		assertEquals("一、单项选择题", ((TextView) ((View) a.pageViews.get(0)).findViewById(R.id.card_question_type)).getText().toString());
		a.questionPager.setCurrentItem(1);
		// Chooses option 1 on page 1, which comes back later as the answer [1] for q1001.
		PracticeTest.options(a, 1).choose(1);
		// The back key opens the exit popup instead of finishing, and exit_label_view saves the
		// attempt and leaves.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.exitPopup.getContentView().findViewById(R.id.exit_label_view).performClick();
		assertTrue(a.isFinishing());
		// The saved attempt's file name joins the paper version and the user id: "v101" + "exam1".
		assertTrue(new File(a.getFilesDir(), "v101exam1.txt").exists());

		// Reopening finds the file, so exam returns once the resume dialog exists; its left button
		// resumes the attempt.
		ExamActivity_New again = exam(paper);
		assertTrue(again.examDialog.isShowing());
		again.examDialog.findViewById(R.id.dialog_left).performClick();
		assertEquals(Arrays.asList(1), again.answerMap.get("q1001"));
		assertEquals(1, again.questionPager.getCurrentItem());
		// The resumed attempt keeps the chosen answer, the page and all five question ids.
		assertEquals(5, again.questionIds.size());
	}

	@Test
	public void cardJumpsByPassageAndSubmissionIsGraded() {
		ExamActivity_New a = exam(new Paper("pa101", "v101", "初级会计实务模拟试卷（一）", "2"));
		PracticeTest.options(a, 1).choose(1);
		PracticeTest.options(a, 3).choose(0);
		a.findViewById(R.id.card_btn).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		ExamCardActivity card = Robolectric.buildActivity(ExamCardActivity.class, open).setup().get();
		ListView grid = card.answerListView;
		// One card group for each of the paper's four question types.
		assertEquals(4, grid.getAdapter().getCount());
		ViewGroup second = (ViewGroup) grid.getAdapter().getView(1, null, grid);
		((ViewGroup) second.getChildAt(1)).getChildAt(0).performClick();
		a.onActivityResult(1000, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
		assertEquals(3, a.questionPager.getCurrentItem());

		// A new card from the same intent is used to submit.
		card = Robolectric.buildActivity(ExamCardActivity.class, open).setup().get();
		card.findViewById(R.id.btnSubmit).performClick();
		ExamCardActivity submitted = card;
		// Submission runs in the background; the card finishes after grading and starts the result
		// screen.
		TestServer.waitFor(submitted::isFinishing);
		ExamResultActivity result = Robolectric.buildActivity(ExamResultActivity.class,
				shadowOf(card).getNextStartedActivity()).setup().get();
		View overview = result.getWindow().getDecorView();
		// Two questions were answered, and the result shows a score of 2 with one wrong.
		assertEquals("2", ((TextView) overview.findViewById(R.id.result_score)).getText().toString());
		assertEquals("1", ((TextView) overview.findViewById(R.id.result_num_wrong)).getText().toString());
		ListView resultCard = (ListView) overview.findViewById(R.id.result_card_grid);
		StringBuilder cells = new StringBuilder();
		for (int i = 0; i < resultCard.getAdapter().getCount(); i++) {
			// each passage of this paper fits in one row of cells, below the passage's title
			ViewGroup row = (ViewGroup) ((ViewGroup) resultCard.getAdapter().getView(i, null, resultCard)).getChildAt(1);
			for (int cell = 0; cell < row.getChildCount(); cell++) {
				if (row.getChildAt(cell) instanceof TextView) {
					cells.append(((TextView) row.getChildAt(cell)).getText()).append(' ');
				}
			}
		}
		// Cells are numbered 1 to 5 across all passages, one cell per question.
		assertEquals("1 2 3 4 5 ", cells.toString());
		ListView types = (ListView) overview.findViewById(R.id.result_answer_list);
		// One list row per question type. The first row's review marks q1001 right, and the third
		// row's review carries an empty question map.
		assertEquals(4, types.getAdapter().getCount());
		types.performItemClick(null, 0, 0);
		AnswerBundle review = (AnswerBundle) shadowOf(result).getNextStartedActivity().getSerializableExtra("answer");
		assertEquals("true", ((com.obdera.chinaacc.exam.chuji.entity.Question) review.getQuestionMap().get("q1001")).getIsRight());
		types.performItemClick(null, 2, 2);
		review = (AnswerBundle) shadowOf(result).getNextStartedActivity().getSerializableExtra("answer");
		assertTrue(review.getQuestionMap().isEmpty());
	}

	@Test
	public void submitNeedsAnswersAndNetwork() {
		// Opens past-year paper pa103 and answers nothing.
		ExamActivity_New a = exam(new Paper("pa103", "v103", "2025年初级会计实务真题", "3"));
		a.findViewById(R.id.card_btn).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		ExamCardActivity card = Robolectric.buildActivity(ExamCardActivity.class, open).setup().get();
		card.findViewById(R.id.btnSubmit).performClick();
		// With no answers, submit shows an alert instead of sending anything.
		assertEquals("您还没有答题，做几道再来试试吧", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		network(-1);
		// Offline, the same click shows the network toast.
		card.findViewById(R.id.btnSubmit).performClick();
		assertEquals("当前网络中断，请检查网络后重试", ShadowToast.getTextOfLatestToast());
	}
}
