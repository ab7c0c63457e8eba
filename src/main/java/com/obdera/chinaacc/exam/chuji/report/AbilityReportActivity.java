package com.obdera.chinaacc.exam.chuji.report;

import android.os.Bundle;
import android.os.Handler;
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
import com.obdera.chinaacc.exam.chuji.ui.CardPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**能力评估报告
 * 
 */
public class AbilityReportActivity extends BaseActivity implements View.OnClickListener {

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

	AbilityReportActivity activity;
	private ExamViewPageAdapter pagerAdapter;
	Handler handler;

	private ArrayList pages;
	private ArrayList indicators;

	/**弹出框*/
	private CardPanel loadingDialog;

	/**条目的点击事件*/
	private LinearLayout firstEntry;
	private LinearLayout secondEntry;
	private LinearLayout thirdEntry;

	/**
	 * 初始化界面
	 */
	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(this);
		firstPage = inflater.inflate(R.layout.report_first_page, null);
		secondPage = inflater.inflate(R.layout.report_second_page, null);
		thirdPage = inflater.inflate(R.layout.report_third_page, null);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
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

		thirdEntry = (LinearLayout) thirdPage.findViewById(R.id.paper_div);
		thirdEntry.setOnClickListener(this);
		firstEntry = (LinearLayout) thirdPage.findViewById(R.id.prediction_div);
		firstEntry.setOnClickListener(this);
		secondEntry = (LinearLayout) thirdPage.findViewById(R.id.recommendation_div);
		secondEntry.setOnClickListener(this);
	}

	/**
	 * 根据能力报告显示提示
	 */
	final void showPredictionHint(AbilityReport report) {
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

		firstPage.setVisibility(View.GONE);
		secondPage.setVisibility(View.GONE);
		thirdPage.setVisibility(View.GONE);
		contentView.setVisibility(View.GONE);
	}

	/**
	 * 加载数据
	 */
	private void reloadData() {
		showLoadingDialog();
		fetchScores();
	}

	/**
	 * 初始化消息机制
	 */
	private void initHandler() {
		handler = new ReportHandler(this);
	}

	/**
	 * 更新导航
	 */
	final void updateIndicators() {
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
		String str = AppConfig.getTimestamp();
		Map map = new HashMap();
		map.put("pkey", AppConfig.getPkey(activity, str));
		map.put("courseid", AppConfig.getSiteCourseId(activity));
		map.put("time", str);
		map.put("uid", AppConfig.getUserId(activity));

		new AbilityReportTask(this, handler).execute(new Map[] { map });
	}

	/**
	 * 获取预测
	 */
	final void fetchPrediction() {
		String str = AppConfig.getTimestamp();
		Map map = new HashMap();
		map.put("pkey", AppConfig.getPkey(activity, str));
		map.put("courseid", AppConfig.getSiteCourseId(activity));
		map.put("time", str);
		map.put("uid", AppConfig.getUserId(activity));

		new PredictionTask(this, handler).execute(new Map[] { map });
	}

	/**
	 * 获取成绩
	 */
	final void fetchScores() {
		String str = AppConfig.getTimestamp();
		Map map = new HashMap();
		map.put("pkey", AppConfig.getPkey(activity, str));
		map.put("courseid", AppConfig.getSiteCourseId(activity));
		map.put("time", str);
		map.put("uid", AppConfig.getUserId(activity));

		new ScoreTask(this, handler).execute(new Map[] { map });
	}
	
	/**
	 * 获取推荐
	 */
	final void fetchRecommendations() {
		String str = AppConfig.getTimestamp();
		Map map = new HashMap();
		map.put("pkey", AppConfig.getPkey(activity, str));
		map.put("courseid", AppConfig.getSiteCourseId(activity));
		map.put("time", str);
		map.put("uid", AppConfig.getUserId(activity));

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
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}

		loadingDialog = CardPanel.create(activity);
		loadingDialog.setMessage("正在加载中....");
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();
	}

	/**
	 * 关闭提示框
	 */
	final void dismissLoadingDialog() {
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

			if (index > 0)
				viewPager.setCurrentItem(index - 1);
			else
				ToastHelper.show(this, "已是最前一页");

			updateIndicators();
			break;
		case R.id.title_forward_btn:
			index = viewPager.getCurrentItem();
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
		reloadData();
	}

	@Override
	protected void onResume() {
		updateIndicators();
		super.onResume();
	}
}
