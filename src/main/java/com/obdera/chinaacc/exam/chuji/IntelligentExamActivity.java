/*
 * Runs a generated practice paper as a ViewPager with one page per question. initData builds the
 * cache file name from the site course id and the user id. checkCache then either posts code 600
 * to uiHandler, which restores a saved AnswerBundle and builds the pages, or starts loadTask on a
 * background thread. answerMap, scoreMap and questionIds are shared with OptionAdapter, the answer
 * card screen and saveAnswers. saveAnswers writes them back to the same file and records the share
 * of answered questions. Page changes update the title and send code 400 to redraw the progress
 * popup. The answer card is started with request 1000: result 2000 jumps to a chosen question and
 * 3000 closes this screen.
 */
package com.obdera.chinaacc.exam.chuji;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.exam.chuji.adapter.ExamViewPageAdapter;
import com.obdera.chinaacc.exam.chuji.adapter.OptionAdapter;
import com.obdera.chinaacc.exam.chuji.db.ExamRecordDao;
import com.obdera.chinaacc.exam.chuji.db.QuestionDao;
import com.obdera.chinaacc.exam.chuji.util.DataCallback;
import com.obdera.chinaacc.exam.chuji.util.DisplayUtil;
import com.obdera.chinaacc.exam.chuji.util.LogUtil;
import com.obdera.chinaacc.exam.chuji.util.LoginHelper;
import com.obdera.chinaacc.exam.chuji.ui.ExamView;
import com.obdera.chinaacc.exam.chuji.ui.CardPopup;
import com.obdera.chinaacc.exam.chuji.ui.ExamDialog2;
import com.obdera.chinaacc.exam.chuji.ui.ConfirmDialog;
import com.obdera.chinaacc.exam.chuji.ui.ExitPopup;
import com.obdera.chinaacc.exam.chuji.entity.Question;
import com.obdera.chinaacc.exam.chuji.entity.SiteCourse;
import com.obdera.chinaacc.exam.chuji.entity.QuestionOption;
import com.obdera.chinaacc.exam.chuji.config.AppConfig;
import com.obdera.chinaacc.exam.chuji.db.ExamDbHelper;
import com.obdera.chinaacc.exam.chuji.bean.AnswerBundle;
import com.obdera.chinaacc.exam.chuji.bean.AnswerRecord;
import com.obdera.lib.util.NetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IntelligentExamActivity extends BaseActivity implements
		View.OnClickListener {
	/** 进度条 */
	private ProgressBar progressBar;
	private RelativeLayout progressContainer;
	/** 进度小圆点 */
	ImageView progressThumb;
	private ImageButton backButton;
	ViewPager viewPager;
	RelativeLayout pageBar;
	/** 答案面板 */
	private RelativeLayout answerPanel;
	/** 收藏按钮图标 */
	ImageView collectIcon;
	private RelativeLayout collectButton;
	/** 答题卡按钮图标 */
	private ImageView cardIcon;
	private RelativeLayout cardButton;
	/** 加载布局 */
	private LinearLayout loadingLayout;
	private LinearLayout analysisLayout;
	private LinearLayout controlBar;
	private LinearLayout emptyLayout;
	/** 表头 */
	private TextView titleText;
	/** 题目ListView */
	private ListView answerList;
	/** 题号 */
	private TextView indexText;
	/** 题干 */
	private TextView contentText;
	/** 题型 */
	TextView typeText;
	/** 计时器 */
	TextView timeView;
	ExamDialog2 reportDialog;
	ConfirmDialog confirmDialog;
	CardPopup loadingDialog;
	/** 退出Popup */
	ExitPopup exitPopup;
	private PopupWindow progressPopup;
	ProgressDialog loadingProgress;
	ExamViewPageAdapter pageAdapter;
	private OptionAdapter listAdapter;
	QuestionDao questionDao;
	private List pendingList = new ArrayList();
	private List footerList = new ArrayList();
	/** 题目列表集合 */
	ArrayList views;
	/** 题目id集合 */
	ArrayList questionIds = new ArrayList();
	/** 题目选项map<题题目号,答案选项> */
	Map answerMap = new HashMap();
	/**
	 * Maps each question id to its Question; the restore path reads each page's question from
	 * here.
	 */
	Map scoreMap = new HashMap();
	/** 当前题目 */
	Question currentQuestion;
	String paperId;
	int currentIndex;
	SiteCourse paper;
	/**
	 * Read by the title and the progress popup; codes 400 and 600 reset it from
	 * questionIds.size().
	 */
	int totalCount = 0;
	/**
	 * Counts the pages built so far; addQuestionPage pre-increments it, so the labels read 1, 2, 3
	 * and so on.
	 */
	int viewCount = 0;
	String centerId;
	ArrayList historyList;
	/** 是否被收藏 */
	boolean favorited = false;
	/** 页面是否处于前台 */
	boolean resumed;
	/** 是否提交 */
	boolean submitted = false;
	/**
	 * Time base for elapsed time: the card button sends the current time minus this value, and
	 * saveAnswers stores it for a later restore.
	 */
	long startTime = 0l;
	long pauseTime = 0l;
	long timer = 0l;
	Context context = this;

	/**
	 * Created during activity construction, so it is bound to the main looper and every case below
	 * runs on the UI thread. Overriding dispatchMessage handles every message here directly.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void dispatchMessage(Message message) {
			int value = message.what;
			switch (value) {
			case 200:
				typeText.setText((String) message.obj);
				break;
			case 400:
				// totalCount is re-read from questionIds on every page change, so questionIds must
				// be set before the first one. The popup then shows the selected page's position.
				totalCount = questionIds.size();
				showProgressPopup(viewPager.getCurrentItem() + 1);
				break;
			case 600:
				// The saved paper is opened again, one page a question, at the page it was left on.
				try {
					// Any read or cast failure in this block is only printed, and the pager is
					// then left without an adapter.
					AnswerBundle saved = AnswerBundle.read(cacheFile);
					answerMap = saved.getAnswerMap();
					scoreMap = saved.getQuestionMap();
					questionIds = (ArrayList) saved.getQuestionIds();
					startTime = saved.getStartTime();
					totalCount = questionIds.size();
					// currentQuestion must be set before each addQuestionPage call, because that
					// method builds its page only from that field.
					for (Object id : questionIds) {
						currentQuestion = (Question) scoreMap.get(id);
						addQuestionPage();
					}
					pageAdapter = new ExamViewPageAdapter(context, viewPager, views);
					viewPager.setAdapter(pageAdapter);
					viewPager.setCurrentItem(saved.getCurrentIndex());
					// Called directly so that the title and the progress popup reflect the
					// restored index.
					pageChangeListener.onPageSelected(saved.getCurrentIndex());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	private float downX;
	/** 接口开始回调 */
	private DataCallback dataListener = new DataCallback() {
		@Override
		public void execute() {
			checkCache();
		}
	};

	/*
	 * 读取缓存的文件获取上次答题的信息
	 */
	File cacheFile;

	/**
	 * Only the minutes are appended, e.g. 125 seconds gives "2 '" and 45 seconds gives "0 '".
	 */
	private String formatTime(long time) {
		int minute = 0;
		int second = 0;
		if (time < 60) {
			second = (int) time;
		} else {
			minute = (int) Math.floor((int) time / 60);
			second = (int) (time % 60);
		}
		StringBuilder out = new StringBuilder();
		out.append(String.valueOf(minute)).append(" '");
		return out.toString();
	}

	/**
	 * 查找视图ID
	 */
	private void initViews() {
		progressBar = (ProgressBar) findViewById(R.id.page_progressbar);
		progressThumb = (ImageView) findViewById(R.id.page_progress_thumb);
		backButton = (ImageButton) findViewById(R.id.action_back);
		viewPager = (ViewPager) findViewById(R.id.page_viewpager);
		progressContainer = (RelativeLayout) findViewById(R.id.page_progress_container);
		pageBar = (RelativeLayout) findViewById(R.id.page_bar_top);
		answerPanel = (RelativeLayout) findViewById(R.id.answer_panel);
		collectIcon = (ImageView) findViewById(R.id.bottom_collect_icon);
		cardIcon = (ImageView) findViewById(R.id.bottom_card_icon);
		cardButton = (RelativeLayout) findViewById(R.id.bottom_card_button);
		collectButton = (RelativeLayout) findViewById(R.id.bottom_collect_button);
		loadingLayout = (LinearLayout) findViewById(R.id.loading_index_area);
		controlBar = (LinearLayout) findViewById(R.id.page_bar_bottom);
		emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
		titleText = (TextView) findViewById(R.id.pager_title);
		typeText = (TextView) findViewById(R.id.type_text);
		timeView = (TextView) findViewById(R.id.timer_text);
	}

	/**
	 * 显示拖动进度条(Popup)
	 */
	private void showProgressPopup(int progress) {
		// Any earlier popup is dismissed first, so only one progress popup is on screen at a time.
		if (progressPopup != null) {
			progressPopup.dismiss();
			progressPopup = null;
		}
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();

		int availableWidth = screenWidth - DisplayUtil.dip2px(context, 50);
		progressBar.setMax(totalCount);
		progressBar.setProgress(progress);
		// The thumb offset is proportional to progress/totalCount. E.g. a 1080 px screen at density
		// 3 loses 150 px, so availableWidth = 930, and progress 3 of 10 gives a 279 px offset.
		int thumbLeft = (int) (availableWidth * ((float) progress / (float) totalCount));
		progressThumb.setPadding(thumbLeft, 0, 0, 0);

		View popupView = View.inflate(context, R.layout.exam_dialog_progress_dialog,
				null);
		/** 当前进度数字 */
		TextView progressText = (TextView) popupView
				.findViewById(R.id.current_progress);
		/** 总的进度数字 */
		TextView allText = (TextView) popupView.findViewById(R.id.all_progress);
		progressText.setText(String.valueOf(progress));
		allText.setText(String.valueOf(totalCount));
		progressPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		progressPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		int[] location = new int[2];
		progressThumb.getLocationInWindow(location);
		// The popup's left edge is the thumb offset plus the thumb's window x, less 25 dp; its top
		// is the thumb's window y less popupOffset.
		progressPopup
				.showAtLocation(
						progressThumb,
						Gravity.TOP | Gravity.LEFT,
						thumbLeft
								+ location[0]
								- DisplayUtil.dip2px(context, 25), location[1]
								- popupOffset);
	}

	int popupOffset;

	private void syncData(final String siteCourseId) {
		new Thread() {
			@Override
			public void run() {

			}
		}.start();
		return;
	}

	int scrollOffset;

	/** 题目类型 */
	protected int questionType;
	/** 答案记录 */
	protected AnswerRecord answerRecord;

	/** 初始化数据 */
	private void initData() {
		// 取出传递过来的数据
		centerId = getIntent().getStringExtra("center");
		getIntent().getExtras();
		// cacheFile must exist before dataListener runs, because checkCache tests it; saveAnswers
		// uses the same name.
		cacheFile = new File(getFilesDir(), new StringBuilder(
				String.valueOf(AppConfig.getSiteCourseId(context))).append(
				AppConfig.getUserId(context)).append(".txt").toString());

		dataListener.execute();

	}

	/** 显示题型 */
	final void showQuestionType(int type) {
		// Only type codes 1, 2, 3, 4, 5 and 21 send a label via code 200; any other code sends
		// nothing and the old label stays.
		Message msg = new Message();
		LogUtil.log("quesTypeID", String.valueOf(type));
		switch (type) {
		case 1:
			msg.obj = "\u5355\u9009\u9898";
			msg.what = 200;
			uiHandler.sendMessage(msg);
			break;
		case 2:
			msg.obj = "\u591a\u9009\u9898";
			msg.what = 200;
			uiHandler.sendMessage(msg);
			break;
		case 3:
			msg.obj = "\u5224\u65ad\u9898";
			msg.what = 200;
			uiHandler.sendMessage(msg);
			break;
		case 4:
			msg.obj = "\u7b80\u7b54\u9898";
			msg.what = 200;
			uiHandler.sendMessage(msg);
			break;
		case 5:
			msg.obj = "\u6750\u6599\u9898";
			msg.what = 200;
			uiHandler.sendMessage(msg);
			break;
		case 21:
			msg.obj = "\u4e0d\u5b9a\u9879\u9009\u62e9\u9898";
			msg.what = 200;
			uiHandler.sendMessage(msg);
			break;
		}
	}

	/**
	 * 判断缓存是否存在
	 * 
	 */
	final void checkCache() {
		emptyLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		// A cached file sends code 600 to uiHandler, which opens it. Without one, loading runs on a
		// background thread.
		if (cacheFile.exists()) {
			uiHandler.sendEmptyMessage(600);
		} else {
			loadFromServer();
		}
	}

	/** 初始化监听 */
	private void bindListeners() {
		collectIcon.setOnClickListener(this);
		collectButton.setOnClickListener(this);
		cardIcon.setOnClickListener(this);
		cardButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		viewPager.setOnPageChangeListener(pageChangeListener);
	}

	/** 答题列表布局 */
	final void addQuestionPage() {
		if (null == views) {
			views = new ArrayList();
		}
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewLayout = inflater.inflate(R.layout.exam_listview_layout, null);
		answerList = (ListView) viewLayout.findViewById(R.id.answer_list);
		answerList.setDivider(null);

		View headerLayout = View.inflate(context, R.layout.exam_list_header,
				null);
		indexText = (TextView) headerLayout.findViewById(R.id.question_label);
		contentText = (TextView) headerLayout
				.findViewById(R.id.question_content);
		indexText.setText(String.valueOf(++viewCount));

		String parentStem = "";
		// A parent id other than "0" marks a sub-question: the parent's content is looked up and
		// placed before the question text, followed by "</br>".
		if (!"0".equals(currentQuestion.getParentId())) {
			questionDao = new QuestionDao(context);
			Question question = questionDao.getQuestion(currentQuestion
					.getParentId());
			if (null != question) {
				parentStem = (new StringBuilder(String.valueOf(question.getContent())))
						.append("</br>").toString();
			}
		}
		LinearLayout headContent = (LinearLayout) headerLayout
				.findViewById(R.id.linear_header_content);
		String content = (new StringBuilder(String.valueOf(parentStem)))
				.append(currentQuestion.getContent()).toString();
		// 如果有图片
		if (content.contains("<table") || content.contains("<img")
				|| content.contains("<TABLE")) {
			ExamView viewContent = new ExamView(context);
			viewContent.loadParent(content);
			headContent.removeAllViews();
			headContent.addView(viewContent);
		} else {
			contentText.setText(Html.fromHtml(content, imageGetter, null));
		}

		answerList.addHeaderView(headerLayout);
		listAdapter = new OptionAdapter(context, currentQuestion, answerMap,
				viewPager, uiHandler);

		View footerLayout = View.inflate(context, R.layout.exam_list_footer,
				null);
		/** 答案选项 */
		LinearLayout optionLayout = (LinearLayout) footerLayout
				.findViewById(R.id.option_button_layout);
		analysisLayout = (LinearLayout) footerLayout
				.findViewById(R.id.analysis_layout);

		boolean mark = footerList.contains(analysisLayout);
		if (mark != true) {
			footerList.add(analysisLayout);
		}

		TextView answerText = (TextView) footerLayout
				.findViewById(R.id.answer_text);
		TextView analysisText = (TextView) footerLayout
				.findViewById(R.id.analysis_text);
		List options = currentQuestion.getOptions();
		if (options != null && options.size() > 0) {
			int opSize = options.size();
			// Each inflated row holds two options: i is advanced inside the body as well as by the
			// loop. For example, 5 options give the rows (0,1), (2,3) and (4), and the second
			// button of the last row stays hidden.
			for (int i = 0; i < opSize; i++) {
				View option = View.inflate(context,
						R.layout.exam_list_footer_options, null);
				Button textButton = (Button) option
						.findViewById(R.id.text_button);
				QuestionOption option2 = (QuestionOption) options.get(i);
				textButton.setText(((QuestionOption) options.get(i)).getText());
				++i;
				if (i < opSize) {
					Button textButton2 = (Button) option
							.findViewById(R.id.two_text_button);
					ImageView icon = (ImageView) option
							.findViewById(R.id.two_text_silit);
					textButton2.setVisibility(View.VISIBLE);
					icon.setVisibility(View.VISIBLE);
					textButton2.setText(((QuestionOption) options.get(i)).getText());
				}
				optionLayout.addView(option);
			}
		}
		answerText.setText(Html.fromHtml(currentQuestion.getAnswer(), imageGetter,
				null));

		// A null analysis and the literal text "null" both count as missing and show the fixed
		// fallback text.
		if (null != currentQuestion.getAnalysis()
				&& !"null".equals(currentQuestion.getAnalysis())) {
			analysisText.setText(Html.fromHtml(currentQuestion.getAnalysis(),
					imageGetter, null));
		} else {
			analysisText.setText("\u65e0\u7b54\u6848\u89e3\u6790");
		}
		// The header and footer are added before setAdapter, which ListView required before
		// Android 4.4.
		answerList.addFooterView(footerLayout);
		answerList.setAdapter(listAdapter);
		views.add(viewLayout);
	}

	/** 开启线程加载数据 */
	private void loadFromServer() {
		new Thread(loadTask).start();
	}

	/** 加载数据的线程 */
	Runnable loadTask = new Runnable() {
		@Override
		public void run() {
		}
	};

	/** 切换监听 */
	private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// The selected page's list goes back to its top. The title shows a 1-based position,
			// e.g. index 2 of 10 reads "3/10". Code 400 then redraws the progress popup.
			((ListView) ((View) views.get(position)).findViewById(R.id.answer_list)).setSelection(0);
			int page = position + 1;
			titleText.setText(page + "/" + totalCount);
			uiHandler.sendEmptyMessage(400);
		}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	/** 图片加载适配器 */
	Html.ImageGetter imageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String url) {
			return null;
		}
	};

	/** 上一题按钮 */
	View.OnClickListener prevClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// On the first page a toast is shown in place of moving.
			if (viewPager.getCurrentItem() == 0) {
				Toast.makeText(context, "已经是第一道了", Toast.LENGTH_SHORT).show();
			} else {
				int current = viewPager.getCurrentItem();
				viewPager.setCurrentItem(current - 1, true);
			}
		}
	};

	/**
	 * 下一题按钮
	 */
	View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// With no answers yet, a dialog appears, but its only button still moves to the next
			// page.
			if (answerMap == null || answerMap.size() == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("\u60a8\u8fd8\u6ca1\u6709\u7b54\u9898\uff0c\u505a\u51e0\u9053\u518d\u6765\u8bd5\u8bd5\u5427");
				builder.setNegativeButton("\u53bb\u7b54\u9898",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								int index = viewPager.getCurrentItem();
								viewPager.setCurrentItem(index + 1, true);
							}
						});
				builder.show();
			} else {
				int current = viewPager.getCurrentItem();
				viewPager.setCurrentItem(current + 1, true);
				// After moving, the current item is the new index; reaching the last page with
				// some questions unanswered shows a hint toast.
				if (viewPager.getCurrentItem() == questionIds.size() - 1
						&& answerMap.size() != questionIds.size()) {
					Toast.makeText(context, "最后一道优上划交卷", Toast.LENGTH_SHORT)
							.show();
				}

			}
		}
	};

	/**
	 * 退出按钮监听
	 */
	private View.OnClickListener exitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The exit label closes the screen; any other view in the popup only dismisses it and
			// marks the screen as active again.
			if (v.getId() == R.id.exit_label_view) {
				finish();
				overridePendingTransition(R.anim.fade, R.anim.hold);
			} else {
				if (exitPopup != null) {
					exitPopup.dismiss();
					resumed = true;
				}
			}
		}
	};

	/** 报告弹窗按钮监听 */
	View.OnClickListener reportClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (reportDialog != null) {
				reportDialog.dismiss();
			}
		}
	};

	/**
	 * 交卷回调
	 */
	DataCallback gradingListener = new DataCallback() {
		@Override
		public void execute() {
			Intent result = new Intent(context, ExamResultActivity.class);
			result.putExtra("flag", "inteligent");
			result.putExtra("siteCourseid", AppConfig.getSiteCourseId(context));
			result.putExtra("examResultBean", answerRecord);
			startActivity(result);
			finish();
		}
	};

	/** 保存答题记录 */
	final void saveAnswers() {
		File file = new File(getFilesDir(), new StringBuilder(String.valueOf(
				AppConfig.getSiteCourseId(context))).append(AppConfig.getUserId(context))
				.append(".txt").toString());
		try (FileOutputStream out = new FileOutputStream(file)) {
			AnswerBundle optionBundle = new AnswerBundle();
			optionBundle.setAnswerMap(answerMap);
			optionBundle.setQuestionMap(scoreMap);
			optionBundle.setQuestionIds(questionIds);
			// The current index and startTime are stored so that the code 600 restore can reopen
			// the same page and keep the elapsed time.
			optionBundle.setCurrentIndex(viewPager.getCurrentItem());
			optionBundle.setStartTime(startTime);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(out);
			objectOutputStream.writeObject(optionBundle);
			SQLiteDatabase db = new ExamDbHelper(context).getWritableDatabase();
			// The answered share is saved as a percentage string, e.g. 3 of 10 answered gives 0.3,
			// stored as roughly "30".
			float answeredShare = (float) answerMap.size() / (float) questionIds.size();// 百分比
			ExamRecordDao.saveRecord(db, AppConfig.getSiteCourseId(context), "0",
					"\u667a\u80fd\u7ec4\u5377", String.valueOf(answeredShare * 100),
					AppConfig.getUserId(context));
			db.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 在最后一题向左滑动时提示交卷
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Only on the last page is a leftward swipe treated as a request to submit. Every event
		// still reaches super, so the pager and the lists receive it as usual.
		if (viewPager.getCurrentItem() == (questionIds.size() - 1)) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getRawX();
				break;
			case MotionEvent.ACTION_UP:
				float rawX = event.getRawX();
				// Raw x coordinates are compared, so a press at 500 released at 450 (50 px to the
				// left) qualifies, while a 30 px move does not.
				if (downX - rawX > 30) {
					// With no answers, the same prompt as the next button appears instead of the
					// submit question.
					if (answerMap == null || answerMap.size() == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setMessage("\u60a8\u8fd8\u6ca1\u6709\u7b54\u9898\uff0c\u505a\u51e0\u9053\u518d\u6765\u8bd5\u8bd5\u5427");
						builder.setNegativeButton("\u53bb\u7b54\u9898",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										int index = viewPager.getCurrentItem();
										viewPager.setCurrentItem(index + 1,
												true);
									}
								});
						builder.show();
						break;
					}
					boolean netAvailable = NetUtil.isNetworkAvailable(context);
					if (netAvailable) {// 联网成功
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						// The confirmation text depends on whether every question id has an
						// answer.
						if (answerMap.size() != questionIds.size()) {
							builder.setMessage("\u60a8\u8fd8\u6709\u672a\u5b8c\u6210\u7684\u8bd5\u9898\uff0c\u662f\u5426\u786e\u5b9a\u63d0\u4ea4\uff1f");
						} else {
							builder.setMessage("\u662f\u5426\u786e\u8ba4\u63d0\u4ea4\uff1f");
						}
						// This button opens the result screen with flag "inteligent". The other
						// button does nothing.
						builder.setNegativeButton("\u662f",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent(
												IntelligentExamActivity.this,
												ExamResultActivity.class);
										intent.putExtra("flag", "inteligent");
										intent.putExtra("examResultBean",
												answerRecord);
										startActivity(intent);
										finish();
									}

								});
						builder.setPositiveButton("\u5426",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								});
						builder.show();
						break;
					} else {
						// Alert的吐司
						Toast.makeText(context, "\u7f51\u7edc\u8fde\u63a5\u4e2d\u65ad\uff0c\u8bf7\u8fde\u63a5\u7f51\u7edc\u540e\u91cd\u8bd5",
								Toast.LENGTH_LONG).show();
						break;
					}
				}
				break;
			}
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * activity回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 2000 carries the chosen question id, and the pager jumps to that id's position in
		// questionIds.
		if (requestCode == 1000 && resultCode == 2000) {
			if (data != null) {
				String questionId = data.getStringExtra("questionid");
				int questionIndex = questionIds.indexOf(questionId);
				viewPager.setCurrentItem(questionIndex);
			}
		} else if (requestCode == 1000 && resultCode == 3000) {
			finish();
		}
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bottom_collect_icon:
			boolean netAvailable = NetUtil.isNetworkAvailable(context);
			if (netAvailable) {// 联网成功
				// favorited only toggles the icon and the toast text; the network check above
				// decides whether either happens.
				if (!favorited) {
					collectIcon.setBackgroundResource(R.drawable.exam_collect);
					favorited = true;
					new Thread() {
						@Override
						public void run() {

						}
					}.start();
					Toast.makeText(context, "\u6536\u85cf\u6210\u529f", Toast.LENGTH_SHORT).show();
				} else {
					collectIcon
							.setBackgroundResource(R.drawable.exam_not_collect);
					favorited = false;
					new Thread() {
						@Override
						public void run() {

						}
					}.start();
					Toast.makeText(context, "\u5df2\u53d6\u6d88\u6536\u85cf", Toast.LENGTH_SHORT).show();
				}
			} else {
				LoginHelper.showNoNetwork(context);

			}
			break;

		case R.id.bottom_card_icon: {
			// 跳转到答题卡activity
			resumed = false;
			Intent intent = new Intent(IntelligentExamActivity.this,
					IntelligentCardActivity.class);
			// This bundle carries no current index or start time; elapsed time is sent separately
			// as "timer" in milliseconds.
			AnswerBundle optionBundle = new AnswerBundle();
			optionBundle.setAnswerMap(answerMap);// 答题卡选项
			optionBundle.setQuestionMap(scoreMap);// 答题卡分数
			optionBundle.setQuestionIds(questionIds);// 题目id
			intent.putExtra("optionMap", optionBundle);
			intent.putExtra("flag", "exam");
			intent.putExtra("siteCourseid", AppConfig.getSiteCourseId(context));
			intent.putExtra("flagCenter", paperId);
			timer = System.currentTimeMillis();
			intent.putExtra("timer", (timer - startTime));
			AppConfig.refresh(context);
			// Request code 1000 is what onActivityResult matches to handle results 2000 and 3000.
			startActivityForResult(intent, 1000);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		}

		case R.id.action_back:
			// While submitted is false the back button closes at once; otherwise the exit popup is
			// shown and the screen stays open.
			if (!submitted) {
				finish();
			} else {
				// 点击储存退出,弹出退出的pop
				exitPopup = new ExitPopup(context, exitClickListener);
				// 默认出现位置
				exitPopup.showAtLocation((View) findViewById(R.id.root_layout),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

				resumed = false;
			}
			// 添加渐变
			overridePendingTransition(R.anim.fade, R.anim.hold);

			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.log("onCreate", "onCreate");
		// initViews must run before initData, because checkCache touches the empty and loading
		// layouts. The pager listener is bound after initData, but code 600 is only handled once
		// the message queue runs, after onCreate returns.
		setContentView(R.layout.exam_activity_view);
		// 查找视图
		initViews();
		// 取出传递过来的数据
		initData();
		// 初始化监听
		bindListeners();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 acts on the first press only, so holding the key does not open
		// several popups; returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (!submitted) {
				finish();
				// 更换渐变
				overridePendingTransition(R.anim.fade, R.anim.hold);
			} else {
				exitPopup = new ExitPopup(context, exitClickListener);
				exitPopup.showAtLocation((View) findViewById(R.id.root_layout),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				resumed = false;
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.log("onPause", "onPause");
		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.log("onResume", "onResume");
		resumed = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogUtil.log("onStart", "onStart");
		resumed = true;

	}

	@Override
	protected void onStop() {
		super.onStop();
		LogUtil.log("onStop", "onStop");
		// The progress popup and both dialogs are dismissed and cleared here, so that none of them
		// outlives the window once the screen stops.
		resumed = false;
		if (progressPopup != null) {
			progressPopup.dismiss();
			progressPopup = null;
		}
		if (reportDialog != null) {
			reportDialog.dismiss();
			reportDialog = null;
		}
		if (confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}
	}
}
