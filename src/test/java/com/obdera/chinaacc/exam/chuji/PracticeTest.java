/*
 * Robolectric tests for the practice screen `ExamActivity_New` and the answer card it opens.
 * `practice` starts a session from the center and flagCenter extras, an optional point and course
 * c1, then waits for the questions to load. `options` reaches the option adapter of a page, and
 * other test classes reuse both helpers. The tests cover answering, jumping through the card,
 * submitting, favourites on the server, continuing a knowledge point and how single and multiple
 * choices are recorded.
 */
package com.obdera.chinaacc.exam.chuji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.exam.chuji.adapter.OptionAdapter;
import com.obdera.chinaacc.exam.chuji.entity.QuestionOption;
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

@RunWith(RobolectricTestRunner.class)
public class PracticeTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	static ExamActivity_New practice(String center, String flagCenter, QuestionOption point) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExamActivity_New.class)
				.putExtra("center", center).putExtra("flagCenter", flagCenter)
				.putExtra("siteCourse", new SiteCourse("c1", "初级会计实务")).putExtra("point", point);
		ExamActivity_New a = Robolectric.buildActivity(ExamActivity_New.class, intent).setup().get();
		// `started` turns true only after the server's questions arrive; before that `questionIds`
		// and `pageViews` may be empty.
		TestServer.waitFor(() -> a.started);
		return a;
	}

	static OptionAdapter options(ExamActivity_New a, int page) {
		// Each page is a LinearLayout whose first child is the option list. The list has header
		// views, so its adapter is a HeaderViewListAdapter and must be unwrapped to reach the
		// OptionAdapter.
		ListView list = (ListView) ((LinearLayout) a.pageViews.get(page)).getChildAt(0);
		return (OptionAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void randomPracticeAnswersAndSubmits() {
		// Center "exercise" with flagCenter "5" asks for five random questions and needs no point.
		ExamActivity_New a = practice("exercise", "5", null);
		assertEquals("随手练练", ((TextView) a.findViewById(R.id.title_textview)).getText().toString());
		assertEquals(5, a.questionIds.size());
		View page = (View) a.pageViews.get(0);
		assertEquals("1", ((TextView) page.findViewById(R.id.hours_paging1)).getText().toString());
		assertTrue(((TextView) page.findViewById(R.id.hours_paging3)).getText().toString()
				.endsWith(a.currentQuestion.getContent()));

		options(a, 0).getView(1, null, null).performClick();
		// Answers are kept per question id as a list of option indexes, so clicking option 1
		// stores [1].
		assertEquals(1, ((java.util.List) a.answerMap.get(a.questionIds.get(0))).get(0));
		a.findViewById(R.id.expand_btn).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.ll_item_viewanswer).getVisibility());

		a.findViewById(R.id.card_btn).performClick();
		ExerciseCardActivity during = Robolectric.buildActivity(ExerciseCardActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("exercise", during.flag);
		during.questionCard.performItemClick(null, 3, 3);
		// The two activities are built separately, so the card's result is fed back by hand with
		// request code 1000; the pager then moves to question 3.
		a.onActivityResult(1000, shadowOf(during).getResultCode(), shadowOf(during).getResultIntent());
		assertEquals(3, a.questionPager.getCurrentItem());

		a.findViewById(R.id.submit_btn).performClick();
		Intent card = shadowOf(a).getNextStartedActivity();
		assertEquals("over", card.getStringExtra("flag"));
		ExerciseCardActivity over = Robolectric.buildActivity(ExerciseCardActivity.class, card).setup().get();
		int right = Integer.parseInt(over.correctCountView.getText().toString());
		int wrong = Integer.parseInt(over.wrongCountView.getText().toString());
		// Only the first question was answered, so right plus wrong comes to 1 whichever way it
		// was judged.
		assertEquals(1, right + wrong);
	}

	@Test
	public void favouriteGoesToServerAndNeedsNetwork() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit()
				.putString("userid", "fav1").commit();
		ExamActivity_New a = practice("exercise", "5", null);
		a.findViewById(R.id.favorite_btn).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		DataLoader server = new DataLoader(a);
		// `count` adds its own favourite before reading and removes it afterwards, so 2 means the
		// screen's favourite is stored and 1 means it is gone.
		TestServer.waitFor(() -> count(server, "favorite/add") == 2);
		a.findViewById(R.id.favorite_btn).performClick();
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		TestServer.waitFor(() -> count(server, "favorite/add") == 1);

		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		a.findViewById(R.id.favorite_btn).performClick();
		// Offline, the favourite button shows a dialog instead of a toast.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/**
	 * Posts favorite/add for user fav1 and question q2022, reads the returned count, then removes
	 * the entry so the server is left as it was. Any failure is rethrown unchecked so it fails the
	 * test instead of being read as a count.
	 */
	private static int count(DataLoader server, String path) {
		try {
			int n = server.post(path, DataLoader.params("uid", "fav1", "questionid", "q2022")).getInt("count");
			server.post("favorite/remove", DataLoader.params("uid", "fav1", "questionid", "q2022"));
			return n;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void knowledgePracticeContinuesOnTheSamePoint() {
		QuestionOption point = new QuestionOption("p121", "", "货币资金");
		ExamActivity_New a = practice("knowledge", "1", point);
		assertEquals("知识点练习", ((TextView) a.findViewById(R.id.title_textview)).getText().toString());
		// Knowledge mode loads the point's questions in the server's order.
		assertEquals(java.util.Arrays.asList("q1011", "q1012", "q1013", "q1032"), a.questionIds);

		// Submitting with nothing answered still opens the card.
		a.findViewById(R.id.submit_btn).performClick();
		ExerciseCardActivity card = Robolectric.buildActivity(ExerciseCardActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		TextView next = (TextView) card.findViewById(R.id.btn_exam_next);
		assertEquals("继续练习", next.getText().toString());
		next.performClick();
		// "Continue" starts another session on the same point, still in knowledge mode.
		Intent again = shadowOf(card).getNextStartedActivity();
		assertEquals("knowledge", again.getStringExtra("center"));
		assertEquals("p121", ((QuestionOption) again.getSerializableExtra("point")).getId());
	}

	@Test
	public void optionsRecordOneForSingleChoiceAndSeveralInOrderForMultiple() {
		ExamActivity_New a = practice("knowledge", "1", new QuestionOption("p121", "", "货币资金"));
		OptionAdapter single = options(a, 0);
		single.choose(2);
		single.choose(0);
		// For a single-choice question a new choice replaces the old one: choosing 2 then 0 leaves
		// [0].
		assertEquals(java.util.Arrays.asList(0), a.answerMap.get("q1011"));
		ListView list = (ListView) ((LinearLayout) a.pageViews.get(0)).getChildAt(0);
		// The list is measured and laid out tall enough for its rows to be created, because
		// findViewById only finds views that exist.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 9000);
		list.findViewById(R.id.btn_option_right).performClick();
		assertEquals(java.util.Arrays.asList(1), a.answerMap.get("q1011"));
		OptionAdapter multiple = options(a, 1);
		multiple.choose(2);
		multiple.choose(0);
		multiple.choose(1);
		multiple.choose(1);
		// On a multiple-choice question each choice toggles: 1 is chosen twice and drops out, and
		// the rest are kept in ascending order, [0, 2], whatever the click order.
		assertEquals(java.util.Arrays.asList(0, 2), a.answerMap.get("q1012"));
		multiple.choose(0);
		multiple.choose(2);
		// Clearing the last choice removes the question's entry instead of leaving an empty list.
		assertEquals(null, a.answerMap.get("q1012"));
	}
}
