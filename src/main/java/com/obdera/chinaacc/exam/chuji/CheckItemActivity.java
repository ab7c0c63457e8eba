/*
 * Builds a read-only review of answered questions, one ViewPager page per question. Each page
 * shows the result, the time spent against the average, the stem (with any parent stem), the
 * options, the answer and the analysis. onCreate binds views and listeners, then runs
 * ItemDataCallback on the same thread. That callback reads the AnswerBundle from the intent,
 * builds every page through addItemView, picks the start page, and queues message 1. ItemHandler
 * then attaches the adapter and jumps to that page. The nested helpers hold a reference to the
 * activity and share its fields directly.
 */
package com.obdera.chinaacc.exam.chuji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.exam.chuji.adapter.ExamViewPageAdapter;
import com.obdera.chinaacc.exam.chuji.adapter.OptionListAdapter;
import com.obdera.chinaacc.exam.chuji.bean.AnswerBundle;
import com.obdera.chinaacc.exam.chuji.config.AppConfig;
import com.obdera.chinaacc.exam.chuji.db.QuestionDao;
import com.obdera.chinaacc.exam.chuji.util.DataCallback;
import com.obdera.chinaacc.exam.chuji.entity.Question;
import com.obdera.chinaacc.exam.chuji.entity.QuestionOption;
import com.obdera.chinaacc.exam.chuji.loader.DataLoader;
import com.obdera.chinaacc.exam.chuji.ui.CardPanel;
import com.obdera.chinaacc.exam.chuji.ui.ExamView;
import com.obdera.chinaacc.exam.chuji.ui.ExamDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckItemActivity extends BaseActivity implements View.OnClickListener {
	Context context = CheckItemActivity.this;
	
	ViewPager viewPager;
	Map answerMap;
	/**
	 * Question ids in page order; its size is the total in the page counter. It starts empty so
	 * the counter never reads null.
	 */
	List items = new ArrayList();
	/**
	 * Created on first use by addItemView; it holds one inflated page per question, in the same
	 * order as items.
	 */
	ArrayList pageViews;
	CardPanel pageHolder;
	ExamDialog examDialog;
	ExamViewPageAdapter pagerAdapter;
	TextView countView;
	
	/**
	 * Zero-based pager index; set from the intent before the pages are shown, then kept current by
	 * PageChangeListener.
	 */
	int currentPage;
	/**
	 * This field and the view fields below hold the views of the most recently built page only,
	 * because addItemView reassigns them for each question.
	 */
	private ListView listView;
	private ImageView markIcon;
	private TextView resultText;
	private OptionListAdapter listAdapter;
	protected int currentIndex;
	/**
	 * Set by addItemView to the mark flag of the last question built.
	 */
	protected boolean isAnswerCorrect;
	/**
	 * Running 1-based question number shown in each page header; reset to 1 before the pages are
	 * built and incremented once per page.
	 */
	int itemNumber;
	private QuestionDao questionDao;
	
	
	Handler handler = new ItemHandler(this);
	private DataCallback dataLoader = new ItemDataCallback(this);
	Html.ImageGetter imageGetter = new HtmlImageGetter(this);
	private ViewPager.OnPageChangeListener pageChangeListener = new PageChangeListener(this);
    
	View.OnClickListener clickListener = new ItemClickListener(this);
	private TextView timeText;
	private TextView elapsedText;
	private ImageButton backButton;

	/**
	 * Splits seconds into whole minutes and leftover seconds: 125 gives 2 '5'' and 45 gives 0
	 * '45''.
	 */
	private String formatDuration(long duration) {
		int min = 0;
		int second = 0;
		if (duration < 60) {
			second = (int) duration;
		} else {
			// Integer division already drops the remainder, so the floor does not change the
			// value.
			min = (int) Math.floor((int) duration / 60);
			second = (int) (duration % 60l);
		}
		StringBuilder sb = new StringBuilder();
		sb.append(min).append(" '").append(second).append("''");
		return sb.toString();
	}

	private void bindViews() {
		countView = (TextView)findViewById(R.id.count_text);
		backButton = (ImageButton)findViewById(R.id.back_btn);
		viewPager = (ViewPager)findViewById(R.id.panelHolder);
	}
	
	/**
	 * Inflates one review page for the question and appends it to pageViews. Calls must follow
	 * page order, because each call takes the next itemNumber.
	 */
	private void addItemView(Question question){
		if(pageViews == null){
			pageViews = new ArrayList();
		}
		
		View view = View.inflate(context, R.layout.item_list, null);
		listView = (ListView) view.findViewById(R.id.optionList);
		listView.setDivider(null);
		ImageView explain = (ImageView)view.findViewById(R.id.menu_btn);
		
		resultText = (TextView) view.findViewById(R.id.result);
		markIcon = (ImageView)view.findViewById(R.id.markIcon);
		
		explain.setOnClickListener(new ExplainClickListener(this, question, explain));
		// With no user answer, the "favorite" extra shows a blank result instead of 未做. Parsing isRight
		// yields false for anything but "true", ignoring case, so that shows 错误.
		if(TextUtils.isEmpty(question.getUserAnswer())){
			if("favorite".equals(getIntent().getStringExtra("favorite"))){
				resultText.setText("");
			}else{
				resultText.setText("未做");
			}
		}else if(!question.getIsRight().equals("")){
			if(Boolean.parseBoolean(question.getIsRight())){
				resultText.setText("正确");
			}else{
				resultText.setText("错误");
			}
		}
		// A marked question shows menu_btn_normal and an unmarked one shows menu_mark;
		// ExplainClickListener switches between the same two drawables.
		if(question.isMark()){
			explain.setBackgroundResource(R.drawable.menu_btn_normal);
			isAnswerCorrect = true;
		}else{
			explain.setBackgroundResource(R.drawable.menu_mark);
			isAnswerCorrect = false;
		}
		timeText = (TextView)view.findViewById(R.id.timeText);
		timeText.setText(formatDuration(question.getSpendTime()));
		elapsedText = (TextView)view.findViewById(R.id.elapsedText);
		// parseLong throws NumberFormatException if getAverageTime() is null or not a whole number.
		elapsedText.setText(formatDuration(Long.parseLong(question.getAverageTime())));
		
		View head = View.inflate(context, R.layout.item_head, null);
		TextView typeText = (TextView)head.findViewById(R.id.typeText);
		TextView questionText = (TextView)head.findViewById(R.id.question);
		
		typeText.setText(itemNumber++ + "");
		
		String parentHtml = "";
		// A parentId of "0" means no parent. Otherwise the parent's content is put before this
		// question's content with a break tag; if no parent is found, only the question's own
		// content is shown.
		if(!"0".equals(question.getParentId())){
			questionDao = new QuestionDao(context);
			Question parentQuestion = questionDao.getQuestion(question.getParentId());
			if(parentQuestion != null){
				parentHtml = parentQuestion.getContent() + "</br>";
			}
		}
		
		LinearLayout parentView = (LinearLayout)head.findViewById(R.id.parent_layout);
		String questionHtml = parentHtml + question.getContent();
		// HTML with tables or images goes to an ExamView, which replaces the children of the
		// parent layout. Other HTML is rendered as styled text, with images fetched through
		// imageGetter. Only "<table", "<TABLE" and "<img" are detected.
		if(questionHtml.contains("<table") || questionHtml.contains("<img") || questionHtml.contains("<TABLE")){
			ExamView examView = new ExamView(context);
			examView.loadParent(questionHtml);
			parentView.removeAllViews();
			parentView.addView(examView);
		}else{
			questionText.setText(Html.fromHtml(questionHtml, imageGetter, null));
		}
		
		// The header and footer are added before setAdapter, because older ListView versions
		// reject addHeaderView once an adapter is set.
		listView.addHeaderView(head);
		listAdapter = new OptionListAdapter(context,question);
		View listFooter = View.inflate(context, R.layout.list_footer, null);
		LinearLayout optionLayout = (LinearLayout)listFooter.findViewById(R.id.optLayout);
		LinearLayout explainLayout = (LinearLayout)listFooter.findViewById(R.id.explainLayout);
		explainLayout.setVisibility(View.VISIBLE);
		TextView explainText = (TextView)listFooter.findViewById(R.id.explainText);
		TextView answerText = (TextView)listFooter.findViewById(R.id.answerText);
		
		List<QuestionOption> optionList = question.getOptions();
		if(optionList != null && optionList.size() > 0){
			int count = optionList.size();
			// each row holds up to two options
			for(int i = 0; i < count; i++){
				View childView = View.inflate(context, R.layout.option_item, null);
				Button button = (Button) childView.findViewById(R.id.op1);
				QuestionOption option = optionList.get(i);
				button.setText(option.getText());
				button.setOnClickListener(new OptionClickListener(this, option));
				// This extra step plus the loop's own step moves two options per row. With 5
				// options, the rows hold 0-1, 2-3 and 4, and the last row shows only op1.
				i++;
				
				if(i < count){
					Button button2 = (Button) childView.findViewById(R.id.op2);
					ImageView op2Icon = (ImageView)childView.findViewById(R.id.op2_icon);
					button2.setVisibility(View.VISIBLE);
					op2Icon.setVisibility(View.VISIBLE);
					button2.setText(optionList.get(i).getText());
					button2.setOnClickListener(new SecondOptionClickListener(this, optionList.get(i)));
				}
				optionLayout.addView(childView);
			}
		}
		
		explainText.setText(Html.fromHtml(question.getAnswer(), imageGetter, null));
		// The literal string "null" is treated the same as a missing analysis.
		if(question.getAnalysis() != null && !"null".equals(question.getAnalysis())){
			answerText.setText(Html.fromHtml(question.getAnalysis(), imageGetter, null));
		}else{
			answerText.setText("无答案解析");
		}
		
		listView.addFooterView(listFooter);
		listView.setAdapter(listAdapter);
		pageViews.add(view);
	}
	
	
	private void setListeners() {
    	backButton.setOnClickListener(this);
  		viewPager.setOnPageChangeListener(pageChangeListener);
  	}
	
	/**
	 * Runs the callback directly on the calling thread, so every page is built inside onCreate.
	 */
	private void loadData(){
	  dataLoader.execute();
  }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Views and listeners must be bound before loadData, because the handler and the page listener
	 * then use viewPager and countView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.items_view);
		bindViews();
		setListeners();
		loadData();
	}
	
	/** 1: the pages are built; shows them at the tapped question. */
	static final class ItemHandler extends Handler {
		private final CheckItemActivity activity;

		ItemHandler(CheckItemActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// This runs after onCreate returns, because the message is queued. onPageSelected is
			// called by hand so the counter is filled even for start page 0, where no page change
			// fires.
			if (msg.what == 1) {
				activity.pagerAdapter = new ExamViewPageAdapter(activity, activity.viewPager, activity.pageViews);
				activity.viewPager.setAdapter(activity.pagerAdapter);
				activity.viewPager.setCurrentItem(activity.currentPage);
				activity.pageChangeListener.onPageSelected(activity.currentPage);
			}
		}
	}

	/** Builds a page for each question of the AnswerBundle under "answer". */
	static final class ItemDataCallback implements DataCallback {
		private final CheckItemActivity activity;

		ItemDataCallback(CheckItemActivity activity) {
			this.activity = activity;
		}

		@Override
		public void execute() {
			// Throws NullPointerException if the intent has no "answer" extra. When the bundle
			// lists no ids, the map's key order is used.
			AnswerBundle bundle = (AnswerBundle) activity.getIntent().getSerializableExtra("answer");
			Map questions = bundle.getQuestionMap();
			List ids = bundle.getQuestionIds().isEmpty() ? new ArrayList(questions.keySet()) : bundle.getQuestionIds();
			activity.items = ids;
			activity.itemNumber = 1;
			// Each id is looked up in the map, so an id with no entry passes null to addItemView.
			for (Object id : ids) {
				activity.addItemView((Question) questions.get(id));
			}
			// questionIdIndex is 1-based and defaults to 1. For example, 3 opens page index 2,
			// while 0 or a missing extra opens the first page.
			activity.currentPage = Math.max(0, activity.getIntent().getIntExtra("questionIdIndex", 1) - 1);
			activity.handler.sendEmptyMessage(1);
		}
	}

	static final class HtmlImageGetter implements Html.ImageGetter {
		private final CheckItemActivity activity;

		HtmlImageGetter(CheckItemActivity activity) {
			this.activity = activity;
		}

		@Override
		public Drawable getDrawable(String source) {
			// Builds a new DataLoader for each image tag; Html.fromHtml calls this on the calling
			// thread while it parses.
			return new DataLoader(activity).loadImage(source);
		}
	}

	/** Shows which question of how many is on screen. */
	static final class PageChangeListener implements ViewPager.OnPageChangeListener {
		private final CheckItemActivity activity;

		PageChangeListener(CheckItemActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPageSelected(int position) {
			activity.currentPage = position;
			// Position 0 with 12 items shows 1/12.
			activity.countView.setText((position + 1) + "/" + activity.items.size());
		}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/** Moves on to the next question. */
	static final class ItemClickListener implements View.OnClickListener {
		private final CheckItemActivity activity;

		ItemClickListener(CheckItemActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Moves forward one page with smooth scrolling; ViewPager clamps a target past the
			// last page.
			activity.viewPager.setCurrentItem(activity.viewPager.getCurrentItem() + 1, true);
		}
	}

	/** Marks or unmarks the question for the user. */
	static final class ExplainClickListener implements View.OnClickListener {
		private final CheckItemActivity activity;
		private final Question question;
		private final ImageView explain;

		ExplainClickListener(CheckItemActivity activity, Question question, ImageView explain) {
			this.activity = activity;
			this.question = question;
			this.explain = explain;
		}

		@Override
		public void onClick(View v) {
			// Flips the in-memory flag first, then stores the new value for the current user, then
			// updates the icon to match.
			question.setMark(!question.isMark());
			new QuestionDao(activity).setMark(question.getQuestionId(), AppConfig.getUserId(activity), question.isMark());
			explain.setBackgroundResource(question.isMark() ? R.drawable.menu_btn_normal : R.drawable.menu_mark);
		}
	}

	/** Shows the tapped option in full. */
	static class OptionClickListener implements View.OnClickListener {
		private final CheckItemActivity activity;
		private final QuestionOption option;

		OptionClickListener(CheckItemActivity activity, QuestionOption option) {
			this.activity = activity;
			this.option = option;
		}

		@Override
		public void onClick(View v) {
			// Shows the option letter and text, for example "B. " followed by the text, as a short
			// toast.
			Toast.makeText(activity, option.getLetter() + ". " + option.getText(), Toast.LENGTH_SHORT).show();
		}
	}

	/** The right-hand option button of a row. */
	static final class SecondOptionClickListener extends OptionClickListener {
		/**
		 * Behaves exactly like OptionClickListener; it only gives the right-hand buttons a type of
		 * their own.
		 */
		SecondOptionClickListener(CheckItemActivity activity, QuestionOption option) {
			super(activity, option);
		}
	}
}
