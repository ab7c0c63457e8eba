/*
 * Robolectric tests for the knowledge-point screen against the local test server, plus unit checks
 * of the progress ring view. The helper `open` signs in a fixed user, starts the screen for one
 * course and waits until two knowledge groups have loaded. Each test then drives a tab, list or
 * lifecycle step and checks either the rows shown or the practice intent the screen launches. The
 * chapter test also runs a practice session and a result card so that the progress saved there
 * shows on return.
 */
package com.obdera.chinaacc.exam.chuji;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.obdera.chinaacc.exam.chuji.entity.QuestionOption;
import com.obdera.chinaacc.exam.chuji.entity.SiteCourse;
import com.obdera.chinaacc.exam.chuji.ui.PointExercPressView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KnowledgeActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * The user id goes into the "userInfo" preferences before the build because the screen reads
	 * it while loading. The controller is returned rather than the activity, so tests can later
	 * pause, stop, restart and resume it.
	 */
	static ActivityController<KnowledgeActivity> open() {
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit()
				.putString("userid", "kw1").commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), KnowledgeActivity.class)
				.putExtra("siteCourse", new SiteCourse("c1", "初级会计实务"));
		ActivityController<KnowledgeActivity> c = Robolectric.buildActivity(KnowledgeActivity.class, intent).setup();
		// setup() returns before the server reply arrives, so callers would otherwise see an empty
		// list; the expected count of 2 matches the two groups the server holds for course c1.
		TestServer.waitFor(() -> c.get().knowledgeItems.size() == 2);
		return c;
	}

	/** The point the screen asked to practise, in knowledge mode. */
	static Intent practice(KnowledgeActivity a, String pointId) {
		// getNextStartedActivity removes the intent it returns, so each call checks the next
		// launch, and a second call without a new click would get null.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals("knowledge", intent.getStringExtra("center"));
		assertEquals("1", intent.getStringExtra("flagCenter"));
		assertEquals("c1", ((SiteCourse) intent.getSerializableExtra("siteCourse")).getSiteCourseId());
		assertEquals(pointId, ((QuestionOption) intent.getSerializableExtra("point")).getId());
		return intent;
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(list.getItemAtPosition(i).toString());
		}
		return names;
	}

	/**
	 * Type rows are found through the list's parent, so an id is only found if its row shares that
	 * parent with `subjectList`.
	 */
	static void click(KnowledgeActivity a, int typeRow) {
		((View) a.subjectList.getParent()).findViewById(typeRow).performClick();
	}

	@Test
	public void chapterPointStartsPracticeAndShowsItsProgressOnReturn() {
		ActivityController<KnowledgeActivity> c = open();
		KnowledgeActivity a = c.get();
		ExpandableListView list = a.expandableList;
		assertEquals("第二章 资产", list.getExpandableListAdapter().getGroup(1).toString());
		list.expandGroup(1);
		// performItemClick takes a flat position, so the packed group 1, child 0 position is
		// converted first; that child is point p121.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);

		ExamActivity_New exam = Robolectric.buildActivity(ExamActivity_New.class, practice(a, "p121")).setup().get();
		TestServer.waitFor(() -> exam.started);
		assertEquals(4, exam.questionIds.size());
		PracticeTest.options(exam, 0).choose(0);
		exam.findViewById(R.id.submit_btn).performClick();
		// Building the result card completes the session, and the restart cycle then lets the
		// screen reload its points with the new counts.
		Robolectric.buildActivity(ExerciseCardActivity.class, shadowOf(exam).getNextStartedActivity()).setup();

		c.pause().stop().restart().resume();
		QuestionOption point = (QuestionOption) list.getExpandableListAdapter().getChild(1, 0);
		assertEquals(1, point.getDone());
		assertEquals(4, point.getTotal());
		PointExercPressView press = (PointExercPressView) list.getExpandableListAdapter()
				.getChildView(1, 0, false, null, list).findViewById(R.id.pv_point_press);
		// One answered question of four: the ring's progress is the count done, 1, and allProgress
		// is the total, 4.
		assertEquals(1f, (float) ReflectionHelpers.getField(press, "progress"), 0);
		assertEquals(4, (int) ReflectionHelpers.getField(press, "allProgress"));
	}

	@Test
	public void typeRowsListTheirPointsAndMarkTheChosenRow() {
		KnowledgeActivity a = open().get();
		a.findViewById(R.id.button2).performClick();
		click(a, R.id.rl_type_analyze);
		assertEquals(List.of("存货"), names(a.subjectList));
		// 0xff0095e7 marks the chosen row's label; choosing another row resets the previous label
		// to black, as the next assertions check.
		assertEquals(0xff0095e7, a.labelThree.getCurrentTextColor());
		click(a, R.id.rl_type_single);
		assertEquals(List.of("会计要素", "会计基本假设", "货币资金"), names(a.subjectList));
		assertEquals(0xff0095e7, a.labelOne.getCurrentTextColor());
		assertEquals(0xff000000, a.labelThree.getCurrentTextColor());
		// Row 2 of the single-choice list is the third point and opens practice for p121.
		a.subjectList.performItemClick(null, 2, 2);
		practice(a, "p121");
	}

	@Test
	public void searchListsPointsContainingTheText() {
		KnowledgeActivity a = open().get();
		a.findViewById(R.id.button3).performClick();
		EditText input = (EditText) a.findViewById(R.id.ed_search_input);
		input.setText("会计");
		// Only points whose names contain the typed text are listed; a text matching none leaves
		// the list empty rather than showing every point.
		assertEquals(List.of("会计要素", "会计基本假设"), names(a.searchResultList));
		a.searchResultList.performItemClick(null, 1, 1);
		practice(a, "p112");
		input.setText("税");
		assertEquals(0, a.searchResultList.getCount());
	}

	@Test
	public void onStartRestoresTheLastChosenPageOnce() {
		ActivityController<KnowledgeActivity> c = open();
		KnowledgeActivity a = c.get();
		a.findViewById(R.id.button3).performClick();
		// Moving the pager by hand does not replace the remembered choice, so the first restart
		// goes back to page 2.
		a.viewPager.setCurrentItem(0);
		c.pause().stop().restart().resume();
		assertEquals(2, a.viewPager.getCurrentItem());
		// The restored page is applied once; after it, a restart keeps the page the pager is on.
		c.pause().stop().restart().resume();
		assertEquals(0, a.viewPager.getCurrentItem());
		click(a, R.id.rl_type_multi);
		c.pause().stop().restart().resume();
		assertEquals(1, a.viewPager.getCurrentItem());
	}

	@Test
	public void pressViewTextAndAngles() {
		assertEquals(321f, PointExercPressView.progressToAngle(270, 1, 7), 0);
		// A zero last argument gives 0 degrees rather than a division by zero.
		assertEquals(0f, PointExercPressView.progressToAngle(270, 1, 0), 0);
		PointExercPressView v = new PointExercPressView(RuntimeEnvironment.getApplication());
		v.setProgress(42.7f);
		// The progress text drops the fraction, so 42.7 shows "42".
		assertEquals("42", ReflectionHelpers.getField(v, "progressText"));
		v.setProgress(-1);
		v.setProgress(101);
		// Values below 0 or above 101 are ignored, leaving the earlier 42.7 in place.
		assertEquals(42.7f, (float) ReflectionHelpers.getField(v, "progress"), 0);
		v.setAllProgress(3);
		v.setProgress(1);
		v.setPopProgress(1);
		v.layout(0, 0, 300, 300);
		v.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
		// Percent text is drawn from progress over allProgress: 1 of 3 is 33.3 and is shown as
		// 34%.
		assertEquals("34%", ReflectionHelpers.getField(v, "percentText"));
		// 1 of 3 is 120 degrees: mirrored to 60, below the ring's right half, the up image
		assertEquals(150 + 150 * Math.sin(Math.PI / 3), (float) ReflectionHelpers.getField(v, "popX"), 0.01);
		assertEquals(225 - 24, (float) ReflectionHelpers.getField(v, "popY"), 0.01);
		v.setAllProgress(100);
		// Exact percentages such as 7 and 29 of 100 must show unchanged, so the rounding that
		// turns 33.3 into 34 must not add a point to them.
		for (int done : new int[] { 7, 29 }) {
			v.setProgress(done);
			v.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
			assertEquals(done + "%", ReflectionHelpers.getField(v, "percentText"));
		}
	}
}
