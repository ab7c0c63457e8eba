/*
 * Robolectric tests for the answer card and the per-question review screen `CheckItemActivity`.
 * One test answers a knowledge session through the practice helpers, submits, opens the card and
 * follows it into review, checking each page's verdict, option colours, option toast and the mark
 * toggle saved in QuestionDao. The others build an AnswerBundle by hand to check time formatting
 * on a review page and how the card judges answers.
 */
package com.obdera.chinaacc.exam.chuji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.exam.chuji.bean.AnswerBundle;
import com.obdera.chinaacc.exam.chuji.db.QuestionDao;
import com.obdera.chinaacc.exam.chuji.entity.Question;
import com.obdera.chinaacc.exam.chuji.entity.QuestionOption;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void reviewJudgesEachAnswerAndTogglesTheMark() {
		// The mark is stored under this user id, which is read back from QuestionDao at the end.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit()
				.putString("userid", "rev1").commit();
		ExamActivity_New a = PracticeTest.practice("knowledge", "1", new QuestionOption("p121", "", "货币资金"));
		PracticeTest.options(a, 0).choose(2);
		PracticeTest.options(a, 1).choose(0);
		a.findViewById(R.id.submit_btn).performClick();
		ExerciseCardActivity card = Robolectric.buildActivity(ExerciseCardActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		// Option 2 on q1011 is judged right and option 0 on q1012 wrong, giving one of each.
		assertEquals("1", card.correctCountView.getText().toString());
		assertEquals("1", card.wrongCountView.getText().toString());

		card.questionCard.performItemClick(null, 1, 1);
		Intent review = shadowOf(card).getNextStartedActivity();
		CheckItemActivity check = Robolectric.buildActivity(CheckItemActivity.class, review).setup().get();
		// Card item 1 opens review at the second of four questions; the counter is 1-based.
		assertEquals("2/4", check.countView.getText().toString());
		View right = (View) check.pageViews.get(0), wrong = (View) check.pageViews.get(1);
		assertEquals("正确", text(right, R.id.result));
		assertEquals("错误", text(wrong, R.id.result));
		// The third question was never answered, so its verdict is "unanswered", not wrong.
		assertEquals("未做", text((View) check.pageViews.get(2), R.id.result));
		assertEquals("ABC", text(wrong, R.id.explainText));
		assertTrue(text(wrong, R.id.answerText).startsWith("银行汇票存款"));
		ListView options = (ListView) wrong.findViewById(R.id.optionList);
		int chosenRight = ((ColorDrawable) options.getAdapter().getView(1, null, options).getBackground()).getColor();
		int unchosenRight = ((ColorDrawable) options.getAdapter().getView(2, null, options).getBackground()).getColor();
		// Row 1 is a chosen option and row 2 is not, and their backgrounds must differ in colour.
		assertNotEquals(chosenRight, unchosenRight);
		ListAdapter rows = options.getAdapter();
		// The last row holds buttons; its op2 button shows a toast starting with that option's
		// letter, "B. ".
		rows.getView(rows.getCount() - 1, null, options).findViewById(R.id.op2).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("B. "));

		wrong.findViewById(R.id.menu_btn).performClick();
		// The menu button toggles the mark: the first press saves it and the second clears it.
		assertTrue(new QuestionDao(check).getMark("q1012", "rev1"));
		wrong.findViewById(R.id.menu_btn).performClick();
		assertEquals(false, new QuestionDao(check).getMark("q1012", "rev1"));
	}

	@Test
	public void timesShowMinutesAndSeconds() {
		Question q = new Question("q9", "0", 1, "题干", "A", "解析");
		q.setSpendTime(125);
		q.setAverageTime("45");
		Map questions = new HashMap();
		questions.put("q9", q);
		AnswerBundle bundle = new AnswerBundle();
		bundle.setQuestionMap(questions);
		CheckItemActivity check = Robolectric.buildActivity(CheckItemActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CheckItemActivity.class).putExtra("answer", bundle))
				.setup().get();
		View page = (View) check.pageViews.get(0);
		// 125 seconds spent shows as 125 / 60 = 2 minutes and 125 % 60 = 5 seconds.
		assertEquals("2 '5''", text(page, R.id.timeText));
		// The average time is a string of seconds; "45" shows as 0 minutes 45 seconds.
		assertEquals("0 '45''", text(page, R.id.elapsedText));
	}

	@Test
	public void answerCheckingComparesTheChosenLettersInOrder() {
		ExamActivity_New a = PracticeTest.practice("knowledge", "1", new QuestionOption("p121", "", "货币资金"));
		Map answers = new HashMap();
		answers.put("q1011", Arrays.asList(2));
		// The chosen indexes are compared in the order given, so 1, 0, 2 (letters B, A, C) counts
		// as wrong here.
		answers.put("q1012", Arrays.asList(1, 0, 2));
		answers.put("q1013", Arrays.asList(0));
		AnswerBundle bundle = new AnswerBundle();
		bundle.setAnswerMap(answers);
		bundle.setQuestionIds(a.questionIds);
		bundle.setQuestionMap(a.questionMap);
		ExerciseCardActivity card = Robolectric.buildActivity(ExerciseCardActivity.class,
				new Intent(a, ExerciseCardActivity.class).putExtra("optionMap", bundle).putExtra("flag", "exercise"))
				.setup().get();
		// doneCount is 1 because only q1011 is judged right; q1012 and q1013 make up the two wrong
		// answers.
		assertEquals(1, card.doneCount);
		assertEquals(2, card.wrongCount);
		assertEquals(Boolean.FALSE, card.correctAnswers.get("q1012"));
		// q1032 has no answer, so it gets no verdict at all, neither true nor false.
		assertEquals(null, card.correctAnswers.get("q1032"));
	}
}
