/*
 * Builds a three-page ability report by chaining four server requests: scores, then ability, then
 * prediction, then recommendations. Each ReportTask sends the same signed parameters off the main
 * thread and hands the JSON result to ReportHandler, which fills one shared AbilityReport and
 * starts the next fetch. After the fourth result it fills the pages and makes them visible, and a
 * null result at any step ends the chain with a failure toast. Title arrows and page swipes move
 * the ViewPager and refresh the three page indicators.
 */
package com.obdera.chinaacc.exam.chuji.report;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.frame.util.ToastHelper;
import com.obdera.chinaacc.exam.chuji.BaseActivity;
import com.obdera.chinaacc.exam.chuji.R;
import com.obdera.chinaacc.exam.chuji.config.AppConfig;
import com.obdera.chinaacc.exam.chuji.adapter.ExamViewPageAdapter;
import com.obdera.chinaacc.exam.chuji.entity.AbilityReport;
import com.obdera.chinaacc.exam.chuji.entity.QuestionOption;
import com.obdera.chinaacc.exam.chuji.loader.DataLoader;
import com.obdera.chinaacc.exam.chuji.ui.CardPanel;
import com.obdera.chinaacc.exam.chuji.ui.PointMasterPieView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**能力评估报告
 * 
 */
public class AbilityReportActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * These pages are inflated without a parent, given to the pager adapter, and filled and
	 * revealed later by ReportHandler.
	 */
	View firstPage;
	View secondPage;
	View thirdPage;

	boolean flagOne = true;
	boolean flagTwo = true;
	boolean flagThree = true;
	boolean flagFour = true;

	ViewPager viewPager;
	View contentView;

	private TextView titleView;
	private ImageView prevButton;
	private ImageView nextButton;
	private ImageView indicatorOne;
	private ImageView indicatorTwo;
	private ImageView indicatorThree;
	private Button closeButton;

	/**
	 * Set to this in initPager; the fetch, toast and dialog methods use it, so none of them may
	 * run before initPager.
	 */
	AbilityReportActivity activity;
	private ExamViewPageAdapter pagerAdapter;
	Handler handler;

	/**
	 * The three pages in display order; its size bounds the forward button.
	 */
	private ArrayList pages;
	/**
	 * Filled in setupPages in the same order as pages, so index i of each list refers to the same
	 * page.
	 */
	private ArrayList indicators;

	/**弹出框*/
	private CardPanel loadingDialog;

	/**条目的点击事件*/
	private LinearLayout predictionEntry;
	private LinearLayout recommendationEntry;
	private LinearLayout paperEntry;

	/**
	 * 初始化界面
	 */
	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(this);
		firstPage = inflater.inflate(R.layout.report_first_page, null);
		secondPage = inflater.inflate(R.layout.report_second_page, null);
		thirdPage = inflater.inflate(R.layout.report_third_page, null);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// Keeps the indicators in step with swipes as well as with button taps.
		viewPager.setOnPageChangeListener(new PageChangeListener(this));
		contentView = findViewById(R.id.content);
		titleView = (TextView) findViewById(R.id.title_txtv);
		prevButton = (ImageView) findViewById(R.id.title_prev_btn);
		prevButton.setOnClickListener(this);
		nextButton = (ImageView) findViewById(R.id.title_forward_btn);
		nextButton.setOnClickListener(this);
		indicatorOne = (ImageView) findViewById(R.id.imgPage1);
		indicatorTwo = (ImageView) findViewById(R.id.imgPage2);
		indicatorThree = (ImageView) findViewById(R.id.imgPage3);
		closeButton = (Button) findViewById(R.id.back_btn);
		closeButton.setOnClickListener(this);

		// These three entries live in the third page's layout, so they are looked up in thirdPage
		// rather than in the activity's content view.
		paperEntry = (LinearLayout) thirdPage.findViewById(R.id.paper_div);
		paperEntry.setOnClickListener(this);
		predictionEntry = (LinearLayout) thirdPage.findViewById(R.id.prediction_div);
		predictionEntry.setOnClickListener(this);
		recommendationEntry = (LinearLayout) thirdPage.findViewById(R.id.recommendation_div);
		recommendationEntry.setOnClickListener(this);
	}

	/**
	 * 根据能力报告显示提示
	 */
	final void showPredictionHint(AbilityReport report) {
		// Called only when the prediction is empty: with some answered questions the hint asks for
		// more practice, and with none it says there is no prediction data.
		String text = "";
		if (report.getAnsweredQuestions().size() > 0) {
			text = "您所做的题目较少，请多多练习";
		}
		if (report.getAnsweredQuestions().size() == 0) {
			text = "暂无预测数据";
		}
		ToastHelper.showHint(activity, text);
	}

	/**
	 * 初始化显示界面
	 */
	private void initPager() {
		activity = this;

		indicators = new ArrayList();
		pages = new ArrayList();
		pages.add(firstPage);
		pages.add(secondPage);
		pages.add(thirdPage);

		pagerAdapter = new ExamViewPageAdapter(activity, viewPager, pages);
		viewPager.setAdapter(pagerAdapter);
	}

	/**
	 * 设置界面
	 */
	private void setupPages() {
		titleView.setText("能力评估报告");
		indicators.add(indicatorOne);
		indicators.add(indicatorTwo);
		indicators.add(indicatorThree);

		// The pages and the content stay hidden until showReport has filled them, so a half-filled
		// report is never shown.
		firstPage.setVisibility(View.GONE);
		secondPage.setVisibility(View.GONE);
		thirdPage.setVisibility(View.GONE);
		contentView.setVisibility(View.GONE);
	}

	/**
	 * 加载数据
	 */
	private void reloadData() {
		// The dialog opens first so that it covers the whole four-request chain, which starts with
		// scores; ReportHandler closes it on the last step or on failure.
		showLoadingDialog();
		fetchScores();
	}

	/**
	 * 初始化消息机制
	 */
	private void initHandler() {
		// Created on the main thread, so messages are handled there; it must exist before
		// reloadData, because every task posts its result to it.
		handler = new ReportHandler(this);
	}

	/**
	 * 更新导航
	 */
	final void updateIndicators() {
		// With three pages the index is 0 to 2; the current page gets the focus drawable and every
		// other page the plain one.
		int index = viewPager.getCurrentItem();
		for (int i = 0; i < indicators.size(); i++) {
			ImageView currentImage = (ImageView) indicators.get(i);
			if (i == index) {
				currentImage.setImageResource(R.drawable.pic_forward_focus);
				continue;
			}
			currentImage.setImageResource(R.drawable.pic_forward);
		}
	}

	/**
	 * 获取能力评估报告
	 */
	final void fetchAbilityReport() {
		// The same timestamp is passed to getPkey and also sent as the time parameter; the other
		// three fetch methods build identical parameters.
		String time = AppConfig.getTimestamp();
		Map map = new HashMap();
		map.put("pkey", AppConfig.getPkey(activity, time));
		map.put("courseid", AppConfig.getSiteCourseId(activity));
		map.put("time", time);
		map.put("uid", AppConfig.getUserId(activity));

		// The result comes back to ReportHandler as ABILITY, and success there starts
		// fetchPrediction.
		new AbilityReportTask(this, handler).execute(new Map[] { map });
	}

	/**
	 * 获取预测
	 */
	final void fetchPrediction() {
		String time = AppConfig.getTimestamp();
		Map map = new HashMap();
		map.put("pkey", AppConfig.getPkey(activity, time));
		map.put("courseid", AppConfig.getSiteCourseId(activity));
		map.put("time", time);
		map.put("uid", AppConfig.getUserId(activity));

		// Comes back as PREDICTION, and success there starts fetchRecommendations.
		new PredictionTask(this, handler).execute(new Map[] { map });
	}

	/**
	 * 获取成绩
	 */
	final void fetchScores() {
		String time = AppConfig.getTimestamp();
		Map map = new HashMap();
		map.put("pkey", AppConfig.getPkey(activity, time));
		map.put("courseid", AppConfig.getSiteCourseId(activity));
		map.put("time", time);
		map.put("uid", AppConfig.getUserId(activity));

		// Comes back as SCORES, the first step of the chain, and success there starts
		// fetchAbilityReport.
		new ScoreTask(this, handler).execute(new Map[] { map });
	}
	
	/**
	 * 获取推荐
	 */
	final void fetchRecommendations() {
		String time = AppConfig.getTimestamp();
		Map map = new HashMap();
		map.put("pkey", AppConfig.getPkey(activity, time));
		map.put("courseid", AppConfig.getSiteCourseId(activity));
		map.put("time", time);
		map.put("uid", AppConfig.getUserId(activity));

		// Comes back as RECOMMENDATION, the last step, after which the report is shown.
		new RecommendationTask(this, handler).execute(new Map[] { map });
	}

	/**
	 * 显示提示，数据获取失败
	 */
	final void showLoadFailed() {
		ToastHelper.show(activity, "数据加载失败");
	}

	/**
	 * 显示加载提示框
	 */
	final void showLoadingDialog() {
		// A dialog that is still showing is dismissed and replaced, so only one is ever on screen.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}

		loadingDialog = CardPanel.create(activity);
		loadingDialog.setMessage("正在加载中....");
		// The back key may close the dialog but outside touches may not; closing it does not stop
		// the requests, which carry on in the background.
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();
	}

	/**
	 * 关闭提示框
	 */
	final void dismissLoadingDialog() {
		// Does nothing when the dialog is absent or already closed, so both the failure path and
		// the success path can call it.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.cancel();
			loadingDialog = null;
		}
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			activity.finish();
			overridePendingTransition(R.anim.animal_match_back_in, R.anim.animal_match_back_out);
			break;
		case R.id.title_prev_btn:
			int index = viewPager.getCurrentItem();

			// On the first page, index 0, the pager stays where it is and a toast says it is the
			// first page.
			if (index > 0)
				viewPager.setCurrentItem(index - 1);
			else
				ToastHelper.show(this, "已是最前一页");

			updateIndicators();
			break;
		case R.id.title_forward_btn:
			index = viewPager.getCurrentItem();
			// index is at most pages.size() - 1, so this always asks for the next page; on the
			// last page, index 2, ViewPager clamps item 3 back to the last page and the toast
			// below reports it.
			if (index < pages.size()) {
				viewPager.setCurrentItem(index + 1);
			}
			if (index == pages.size() - 1)
				ToastHelper.show(this, "已是最后一页");
			updateIndicators();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ability_report);
		initViews();
		initPager();
		setupPages();
		initHandler();
		// Runs last because it needs the handler and the activity reference set by the earlier
		// steps.
		reloadData();
	}

	@Override
	protected void onResume() {
		// Refreshed on every resume so the indicators match the pager's current page.
		updateIndicators();
		super.onResume();
	}

	/**
	 * 四个任务的结果：依次填入报告并请求下一个，最后显示页面
	 */
	static class ReportHandler extends Handler {
		/**
		 * These codes are the what values the four tasks send; each one is a step in the request
		 * chain.
		 */
		static final int SCORES = 1, ABILITY = 2, PREDICTION = 3, RECOMMENDATION = 4;

		private final AbilityReportActivity activity;
		/**
		 * One report per handler, filled step by step across the four messages.
		 */
		private final AbilityReport report = new AbilityReport();

		ReportHandler(AbilityReportActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			JSONObject json = (JSONObject) msg.obj;
			// A null result means the request threw or returned a non-zero code; the chain stops
			// here and no later fetch is started.
			if (json == null) {
				activity.dismissLoadingDialog();
				activity.showLoadFailed();
				return;
			}
			switch (msg.what) {
			case SCORES:
				addGroups(json.optJSONArray("scores"), "papername", "score", report.getPaperScores());
				activity.fetchAbilityReport();
				break;
			case ABILITY:
				addGroups(json.optJSONArray("chapters"), "name", "mastery", report.getChapters());
				// Each question id is stored as a string; their count is the answered total used
				// for accuracy and for the prediction hint.
				JSONArray ids = json.optJSONArray("questions");
				for (int i = 0; i < ids.length(); i++) {
					report.getAnsweredQuestions().add(ids.optString(i));
				}
				// optInt yields 0 when the key is absent.
				report.setRightCount(json.optInt("right"));
				activity.fetchPrediction();
				break;
			case PREDICTION:
				// optString yields an empty string when the key is absent, which showReport
				// displays as -- and follows with the hint.
				report.setPrediction(json.optString("score"));
				activity.fetchRecommendations();
				break;
			case RECOMMENDATION:
				addGroups(json.optJSONArray("points"), "name", "rate", report.getRecommendations());
				showReport();
			}
		}

		/**
		 * For each object, builds a QuestionOption from the value under nameKey, sets its score
		 * from the value under scoreKey as a string, and appends it to the given list.
		 */
		private static void addGroups(JSONArray array, String nameKey, String scoreKey, List<QuestionOption> into) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				QuestionOption group = new QuestionOption(null, null, item.optString(nameKey));
				group.setScore(item.optString(scoreKey));
				into.add(group);
			}
		}

		private void showReport() {
			// Accuracy is an integer percentage truncated toward zero: 7 right out of 9 answered
			// gives 700 / 9 = 77%, and no answers gives 0% rather than a division by zero.
			int answered = report.getAnsweredQuestions().size();
			((TextView) activity.firstPage.findViewById(R.id.accuracy_txtv)).setText(
					(answered == 0 ? 0 : report.getRightCount() * 100 / answered) + "%");
			((TextView) activity.firstPage.findViewById(R.id.answered_txtv)).setText(
					"已做 " + answered + " 题，答对 " + report.getRightCount() + " 题");

			LinearLayout masteryList = (LinearLayout) activity.secondPage.findViewById(R.id.mastery_list);
			// Each ring is a square, 180 dip converted to pixels.
			int size = PointMasterPieView.dipToPx(activity, 180);
			for (QuestionOption chapter : report.getChapters()) {
				// Mastery must parse as an integer; for mastery 40 the progresses are {40, 60},
				// the start points {-90, 54} and the pop values {20, 0}.
				int mastery = Integer.parseInt(chapter.getScore());
				TextView name = new TextView(activity);
				name.setText(chapter.getText());
				masteryList.addView(name);
				PointMasterPieView pie = new PointMasterPieView(activity);
				pie.setColors(new int[] { R.color.color_1ad565, R.color.color_dddddd });
				pie.setProgresses(new int[] { mastery, 100 - mastery });
				pie.setStartPoints(new float[] { -90, mastery * 3.6F - 90 });
				pie.setPopProgresses(new int[] { mastery / 2, 0 });
				pie.setPadding(30);
				pie.setRingWidthDip(16);
				masteryList.addView(pie, new LinearLayout.LayoutParams(size, size));
			}

			// One line per paper: name, two spaces, score and 分; trim removes the last newline.
			StringBuilder papers = new StringBuilder();
			for (QuestionOption paper : report.getPaperScores()) {
				papers.append(paper.getText()).append("  ").append(paper.getScore()).append("分\n");
			}
			((TextView) activity.thirdPage.findViewById(R.id.paper_txtv)).setText(papers.toString().trim());
			String prediction = report.getPrediction();
			((TextView) activity.thirdPage.findViewById(R.id.prediction_txtv)).setText(
					prediction.length() == 0 ? "--" : prediction + "分");
			StringBuilder points = new StringBuilder();
			for (QuestionOption point : report.getRecommendations()) {
				points.append(point.getText()).append("  正确率 ").append(point.getScore()).append("%\n");
			}
			((TextView) activity.thirdPage.findViewById(R.id.recommendation_txtv)).setText(points.toString().trim());

			// The dialog closes and every page appears only after all fields are filled, and an
			// empty prediction gets its hint last.
			activity.dismissLoadingDialog();
			activity.firstPage.setVisibility(View.VISIBLE);
			activity.secondPage.setVisibility(View.VISIBLE);
			activity.thirdPage.setVisibility(View.VISIBLE);
			activity.contentView.setVisibility(View.VISIBLE);
			if (prediction.length() == 0) {
				activity.showPredictionHint(report);
			}
		}
	}

	/**
	 * 把请求参数提交到报告接口，结果（失败时为 null）交给 handler
	 */
	static class ReportTask extends AsyncTask<Map, Void, JSONObject> {
		private final AbilityReportActivity activity;
		private final Handler handler;
		private final String path;
		private final int what;

		ReportTask(AbilityReportActivity activity, Handler handler, String path, int what) {
			this.activity = activity;
			this.handler = handler;
			this.path = path;
			this.what = what;
		}

		@Override
		protected JSONObject doInBackground(Map... params) {
			try {
				JSONObject json = new DataLoader(activity).post(path, params[0]);
				// code defaults to 1 when it is absent, so only an explicit code 0 counts as
				// success; any other code, or an exception, yields null.
				return json.optInt("code", 1) == 0 ? json : null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Runs on the main thread and sends the result, null or not, under this task's what
			// code, so all failure handling happens in ReportHandler.
			handler.obtainMessage(what, result).sendToTarget();
		}
	}

	static class ScoreTask extends ReportTask {
		ScoreTask(AbilityReportActivity activity, Handler handler) {
			super(activity, handler, "report/scores", ReportHandler.SCORES);
		}
	}

	static class AbilityReportTask extends ReportTask {
		AbilityReportTask(AbilityReportActivity activity, Handler handler) {
			super(activity, handler, "report/ability", ReportHandler.ABILITY);
		}
	}

	static class PredictionTask extends ReportTask {
		PredictionTask(AbilityReportActivity activity, Handler handler) {
			super(activity, handler, "report/prediction", ReportHandler.PREDICTION);
		}
	}

	static class RecommendationTask extends ReportTask {
		RecommendationTask(AbilityReportActivity activity, Handler handler) {
			super(activity, handler, "report/recommend", ReportHandler.RECOMMENDATION);
		}
	}

	static class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		private final AbilityReportActivity activity;

		PageChangeListener(AbilityReportActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPageSelected(int position) {
			// Called for both swipes and button-driven page changes, which keeps the indicators
			// current.
			activity.updateIndicators();
		}
	}
}
