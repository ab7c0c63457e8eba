/*
 * Robolectric tests of the intelligent exam against the test server: paging, favourites, leaving
 * and resuming, the answer card, grading, swipe-to-submit on the last page, the minute format, and
 * the older screen reading the saved paper. open signs a user in and starts the screen; started
 * also waits for isModified. answer picks a right or wrong option by comparing with the question's
 * answer letter, and swipe sends a leftward touch gesture. Each test uses its own user id.
 */
package com.obdera.chinaacc.exam.chuji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdera.chinaacc.exam.chuji.adapter.OptionAdapter;
import com.obdera.chinaacc.exam.chuji.entity.Question;
import com.obdera.chinaacc.exam.chuji.entity.SiteCourse;
import com.obdera.chinaacc.exam.chuji.loader.DataLoader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class IntelligentExamTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	static IntelligentExamActivity_New open(String uid) {
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit()
				.putString("userid", uid).putString("siteCourseID", "c1").commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntelligentExamActivity_New.class)
				.putExtra("center", "intelligent").putExtra("flagCenter", "4")
				.putExtra("siteCourse", new SiteCourse("c1", "初级会计实务"));
		return Robolectric.buildActivity(IntelligentExamActivity_New.class, intent).setup().get();
	}

	static IntelligentExamActivity_New started(String uid) {
		IntelligentExamActivity_New a = open(uid);
		TestServer.waitFor(() -> a.isModified);
		return a;
	}

	/**
	 * Turns the first letter of the correct answer into an index, so "C" gives 2. A wrong pick
	 * takes 0, or 1 when the right index is 0. The list's adapter is wrapped because the list has
	 * header views, so it is unwrapped to reach the OptionAdapter.
	 */
	static void answer(IntelligentExamActivity_New a, int page, boolean right) {
		ListView list = (ListView) ((LinearLayout) a.pageViews.get(page)).getChildAt(0);
		Question q = (Question) a.questionMap.get(a.questionIds.get(page));
		int index = q.getAnswer().charAt(0) - 'A';
		((OptionAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).choose(right ? index : index == 0 ? 1 : 0);
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void examPagesFavouritesAndResumesWhereLeft() throws Exception {
		IntelligentExamActivity_New a = started("int1");
		assertEquals("智能组卷", text(a, R.id.title_textview));
		assertEquals(8, a.questionIds.size());
		// The type label is indexed by typeId - 1: 1 is single choice, 2 multiple choice, 3
		// true/false.
		assertEquals(new String[] { "单选题", "多选题", "判断题" }[a.currentQuestion.getTypeId() - 1], text(a, R.id.type_textview));
		assertEquals("1", text(a, R.id.current_num_text));
		assertEquals("8", text(a, R.id.total_num_text));

		// Favouriting reaches the server in the background. The probe sees the count go from 1 to
		// 2 after favouriting and back to 1 after unfavouriting.
		a.findViewById(R.id.favorite_btn).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		DataLoader server = new DataLoader(a);
		TestServer.waitFor(() -> favourites(server) == 2);
		a.findViewById(R.id.favorite_btn).performClick();
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		TestServer.waitFor(() -> favourites(server) == 1);

		answer(a, 0, true);
		a.viewPager.setCurrentItem(3);
		// The back button opens the exit popup; exit saves the paper, the answers and page 3.
		a.findViewById(R.id.back_btn).performClick();
		assertTrue(a.exitPopup.isShowing());
		a.exitPopup.getContentView().findViewById(R.id.exit_label_view).performClick();
		assertTrue(a.isFinishing());

		IntelligentExamActivity_New again = open("int1");
		TestServer.waitFor(() -> again.examDialog != null);
		again.examDialog.findViewById(R.id.dialog_left).performClick();
		assertEquals(a.questionIds, again.questionIds);
		assertEquals(a.answerMap, again.answerMap);
		// The resumed paper has the same question order and answers and returns to page 3.
		assertEquals(3, again.viewPager.getCurrentItem());
	}

	private static int favourites(DataLoader server) {
		try {
			// Adds q2022 for int1, reads the count the server returns, then removes it again, so
			// the probe leaves the favourites as it found them.
			int n = server.post("favorite/add", DataLoader.params("uid", "int1", "questionid", "q2022")).getInt("count");
			server.post("favorite/remove", DataLoader.params("uid", "int1", "questionid", "q2022"));
			return n;
		} catch (Exception e) {
			// Wraps post's checked exceptions so the probe can run inside a waitFor lambda.
			throw new RuntimeException(e);
		}
	}

	@Test
	public void cardReturnsToAQuestionAndSubmitShowsTheGradedAnswers() {
		IntelligentExamActivity_New a = started("int2");
		// Collects the pages of single-choice (1) and true/false (3) questions, where answer's one
		// pick decides right or wrong.
		java.util.List<Integer> single = new java.util.ArrayList<>();
		for (int i = 0; i < 8; i++) {
			int type = ((Question) a.questionMap.get(a.questionIds.get(i))).getTypeId();
			if (type == 1 || type == 3) {
				single.add(i);
			}
		}
		int first = single.get(0);
		a.findViewById(R.id.card_btn).performClick();
		Intent empty = shadowOf(a).getNextStartedActivity();
		IntelligentCardActivity card = Robolectric.buildActivity(IntelligentCardActivity.class, empty).setup().get();
		card.findViewById(R.id.card_bottom_submit_btn).performClick();
		// A card opened before any answer refuses to submit and shows an alert.
		assertEquals("您还没有答题，做几道再来试试吧", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		answer(a, first, true);
		answer(a, single.get(1), false);
		a.findViewById(R.id.card_btn).performClick();
		Intent cardIntent = shadowOf(a).getNextStartedActivity();
		card = Robolectric.buildActivity(IntelligentCardActivity.class, cardIntent).setup().get();
		ViewGroup group = (ViewGroup) card.cardList.getAdapter().getView(0, null, card.cardList);
		// One header child plus rows of five cells: eight questions need two rows, so three
		// children.
		assertEquals(3, group.getChildCount());
		assertEquals(0xff0095e7, colour(group, first));
		((ViewGroup) group.getChildAt(2)).getChildAt(2).performClick();
		// Passes the card's result back under request code 2000.
		shadowOf(a).receiveResult(cardIntent, 2000, shadowOf(card).getResultIntent());
		assertEquals(7, a.viewPager.getCurrentItem());

		IntelligentCardActivity submit = Robolectric.buildActivity(IntelligentCardActivity.class, cardIntent).setup().get();
		submit.findViewById(R.id.card_bottom_submit_btn).performClick();
		TestServer.waitFor(() -> shadowOf(submit).peekNextStartedActivity() != null);
		Intent shown = shadowOf(submit).getNextStartedActivity();
		// The flag value is compared exactly as the screen sends it.
		assertEquals("inteligent", shown.getStringExtra("flag"));
		ExamResultActivity result = Robolectric.buildActivity(ExamResultActivity.class, shown).setup().get();
		int type = ((Question) a.questionMap.get(a.questionIds.get(first))).getTypeId();
		// One right and one wrong answer: the score is 1 when the right question is true/false and
		// 2 when it is single choice.
		assertEquals(type == 3 ? "1" : "2", text(result, R.id.result_score));
		assertEquals("1", text(result, R.id.result_num_right));
		assertEquals("1", text(result, R.id.result_num_wrong));
		ListView graded = (ListView) result.findViewById(R.id.result_card_grid);
		assertEquals(0xff2e7d32, colour((ViewGroup) graded.getAdapter().getView(0, null, graded), first));
		// Receiving the submitting card's result code finishes the exam screen.
		shadowOf(a).receiveResult(cardIntent, shadowOf(submit).getResultCode(), null);
		assertTrue(a.isFinishing());
	}

	private static int colour(ViewGroup card, int question) {
		// Question i is in row i / 5 + 1, skipping the header, at cell i % 5; for example,
		// question 7 is in row 2, cell 2.
		View cell = ((ViewGroup) card.getChildAt(question / 5 + 1)).getChildAt(question % 5);
		return ((ColorDrawable) cell.getBackground()).getColor();
	}

	@Test
	public void swipeOnTheLastPageOffersToSubmitAndTimesShowWholeMinutes() throws Exception {
		IntelligentExamActivity_New a = started("int3");
		swipe(a);
		// Swiping on the first page offers nothing.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		a.viewPager.setCurrentItem(7);
		swipe(a);
		assertEquals("您还没有答题，做几道再来试试吧", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer(a, 7, true);
		swipe(a);
		assertEquals("您还有未完成的试题，是否确定提交？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The negative button of the unfinished-questions prompt opens the answer card instead of
		// submitting.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestServer.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(IntelligentCardActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		for (Object id : a.questionIds) {
			// Marks every question answered with option 0 directly in answerMap, so the next swipe
			// asks only for confirmation.
			a.answerMap.put(id, java.util.Arrays.asList(0));
		}
		swipe(a);
		assertEquals("是否确认提交？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		swipe(a);
		assertEquals("网络连接中断，请连接网络后重试", ShadowToast.getTextOfLatestToast());

		// formatDuration is private, so it is called through reflection.
		Method format = IntelligentExamActivity_New.class.getDeclaredMethod("formatDuration", long.class);
		format.setAccessible(true);
		// Seconds become whole minutes with the remainder dropped: 125 gives "2 '", and 45 gives
		// "0 '".
		assertEquals("2 '", format.invoke(a, 125L));
		assertEquals("0 '", format.invoke(a, 45L));
	}

	@Test
	public void olderScreenOpensTheSavedPaperAtItsPage() {
		IntelligentExamActivity_New saved = started("int4");
		Intent intent = saved.getIntent();
		// The older screen opens with the same intent and reads the paper the new screen saved.
		IntelligentExamActivity old = Robolectric.buildActivity(IntelligentExamActivity.class, intent).setup().get();
		swipe(old);
		answer(saved, 0, true);
		saved.viewPager.setCurrentItem(2);
		saved.saveExamState();
		old = Robolectric.buildActivity(IntelligentExamActivity.class, intent).setup().get();
		// After answering page 0, moving to page 2 and saving, the older screen shows all eight
		// questions, the same answers, "3/8" and progress 3: the page counted from 1.
		assertEquals(8, old.views.size());
		assertEquals(saved.answerMap, old.answerMap);
		assertEquals("3/8", text(old, R.id.pager_title));
		assertEquals(3, ((ProgressBar) old.findViewById(R.id.page_progressbar)).getProgress());
	}

	private static void swipe(android.app.Activity a) {
		// Down at x 300 and up 10 ms later at x 200 on the same y: a leftward move of 100 px.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 200, 300, 0));
	}
}
