/*
 * Tests the ability report against the local exam server. Users are registered, answers are posted
 * for them, and each report is opened with the user and course stored in "userInfo". The test
 * waits for the loading dialog to close and then reads the report's three pages. Further tests
 * check paging between the pages with its indicators, and the pointer geometry of
 * PointMasterPieView.
 */
package com.obdera.chinaacc.exam.chuji.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.chinaacc.exam.chuji.R;
import com.obdera.chinaacc.exam.chuji.TestServer;
import com.obdera.chinaacc.exam.chuji.loader.DataLoader;
import com.obdera.chinaacc.exam.chuji.ui.PointMasterPieView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AbilityReportActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	private static String register(String name) throws Exception {
		// Each test registers its own name, so the reports start from that user's answers only.
		return new DataLoader(RuntimeEnvironment.getApplication()).post("register",
				DataLoader.params("username", name, "password", "secret1")).getString("userid");
	}

	/** Opens the report as the user in the course and waits until loading ends. */
	private static AbilityReportActivity open(String uid, String course) {
		// Stored before the activity is built, so the values are in place when it starts loading.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit()
				.putString("userid", uid).putString("siteCourseID", course).commit();
		AbilityReportActivity activity = Robolectric.setupActivity(AbilityReportActivity.class);
		// The latest dialog right after setup is the loading dialog; its closing marks the end of
		// loading.
		Dialog loading = ShadowDialog.getLatestDialog();
		TestServer.waitFor(() -> !loading.isShowing());
		return activity;
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static int mastery(AbilityReportActivity activity, int chapter) {
		ViewGroup list = (ViewGroup) activity.secondPage.findViewById(R.id.mastery_list);
		// The pies sit at every second child after the first two, so chapter 0 is child 2 and
		// chapter 1 is child 4; element 0 of the progresses is the value checked.
		return ((PointMasterPieView) list.getChildAt(2 + 2 * chapter)).getProgresses()[0];
	}

	@Test
	public void reportFromAnswersHintWithoutAnswersFailureOnRefusal() throws Exception {
		String uid = register("report_data");
		DataLoader server = new DataLoader(RuntimeEnvironment.getApplication());
		// Three practice answers plus five paper answers make the 8 answered questions reported
		// below.
		server.post("practice/save", DataLoader.params("uid", uid, "answers", "q1011:C:4;q1012:ABC:6;q1013:A:2"));
		server.post("paper/submit", DataLoader.params("uid", uid, "paperid", "pa101", "time", "120",
				"answers", "q1001:B:5;q1002:ABD:8;q1003:B:4;q1005:A:6;q1006:AB:7"));

		AbilityReportActivity report = open(uid, "c1");
		assertEquals(View.VISIBLE, report.contentView.getVisibility());
		// 6 correct out of 8 answered gives 75%.
		assertEquals("75%", text(report.firstPage, R.id.accuracy_txtv));
		assertEquals("已做 8 题，答对 6 题", text(report.firstPage, R.id.answered_txtv));
		assertEquals(33, mastery(report, 0));
		assertEquals(50, mastery(report, 1));
		assertEquals("初级会计实务模拟试卷（一）  8分", text(report.thirdPage, R.id.paper_txtv));
		assertEquals("75分", text(report.thirdPage, R.id.prediction_txtv));
		assertEquals("会计基本假设  正确率 0%\n货币资金  正确率 66%", text(report.thirdPage, R.id.recommendation_txtv));

		// A user with no answers gets a hint toast, zero values and "--" in place of a prediction.
		AbilityReportActivity none = open(register("report_none"), "c1");
		assertEquals("暂无预测数据", ShadowToast.getTextOfLatestToast());
		assertEquals("0%", text(none.firstPage, R.id.accuracy_txtv));
		assertEquals(0, mastery(none, 0));
		assertEquals("", text(none.thirdPage, R.id.paper_txtv));
		assertEquals("--", text(none.thirdPage, R.id.prediction_txtv));

		// Course "c9" is expected to be refused by the server, which hides the content and shows
		// the failure toast.
		AbilityReportActivity failed = open(uid, "c9");
		assertEquals("数据加载失败", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, failed.contentView.getVisibility());
	}

	private static int focused(AbilityReportActivity activity) {
		int[] ids = { R.id.imgPage1, R.id.imgPage2, R.id.imgPage3 };
		int page = -1;
		for (int i = 0; i < ids.length; i++) {
			ImageView indicator = (ImageView) activity.findViewById(ids[i]);
			if (shadowOf(indicator.getDrawable()).getCreatedFromResId() == R.drawable.pic_forward_focus) {
				// The result is the index of the one focused indicator, -1 if none is focused, and
				// -2 if several are, so two lit indicators fail the assertions.
				page = page == -1 ? i : -2;
			}
		}
		return page;
	}

	@Test
	public void pagingStopsAtEndsAndIndicatorsFollow() throws Exception {
		AbilityReportActivity activity = open(register("report_paging"), "c1");
		assertEquals(0, focused(activity));
		// On the first page, going back only shows a toast.
		activity.findViewById(R.id.title_prev_btn).performClick();
		assertEquals("已是最前一页", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.title_forward_btn).performClick();
		assertEquals(1, focused(activity));
		activity.findViewById(R.id.title_forward_btn).performClick();
		// From page 1, the first forward reaches page 2 and the second only shows the toast.
		activity.findViewById(R.id.title_forward_btn).performClick();
		assertEquals("已是最后一页", ShadowToast.getTextOfLatestToast());
		assertEquals(2, activity.viewPager.getCurrentItem());
		assertEquals(2, focused(activity));
		// Setting the page directly, as a swipe would, must also move the indicator.
		activity.viewPager.setCurrentItem(0);
		assertEquals(0, focused(activity));
	}

	/** Pointer angle = value * 360 / 100 truncated; the arrow sits on the ring's outer edge. */
	@Test
	public void pointerAngleChoosesArrowAndQuadrant() {
		PointMasterPieView pie = new PointMasterPieView(RuntimeEnvironment.getApplication());
		// Laying out and drawing the view once gives it its 400 by 400 size before the pointer is
		// placed.
		pie.layout(0, 0, 400, 400);
		pie.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
		int up = 0xFFFFECA0, down = 0xFFC8F0C8;
		// value, x, y, arrow colour; radius 200, padding 43, arrow 36x24
		double[][] cases = { { 12, 302.07, 61.18, up }, { 25, 352, 176, up }, { 33, 338.62, 249.71, up },
				{ 50, 164, 333, down }, { 60, 71.72, 303.02, down }, { 75, 12, 176, down },
				{ 90, 76.72, 48.98, down }, { 100, 76.72, 48.98, down } };
		for (double[] c : cases) {
			// For example value 25 gives 25 * 360 / 100 = 90 degrees, expected at (352, 176).
			pie.updatePointerPosition(200, (int) c[0]);
			String at = "value " + c[0];
			assertEquals(at, c[1], (float) ReflectionHelpers.getField(pie, "pointerX"), 0.01);
			assertEquals(at, c[2], (float) ReflectionHelpers.getField(pie, "pointerY"), 0.01);
			// Pixel (0, 0) of the arrow bitmap tells which of the two arrows was chosen: values up
			// to 33 expect the up arrow, values from 50 on the down arrow.
			assertEquals(at, (int) c[3], ((Bitmap) ReflectionHelpers.getField(pie, "pieBitmap")).getPixel(0, 0));
		}
	}
}
