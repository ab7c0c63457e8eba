/*
 * Runs a question screen in an exam mode, where center is "exam" and one paper is used, and in
 * practice modes that load a knowledge point's questions or a random set for a course. onCreate
 * binds views, and initData reads the intent and runs PaperLoadCallback: practice loads at once on
 * a background thread through PaperLoader, while an exam first checks for a saved state file. The
 * loaded question ids come back to the UI thread as message 100 on ExamHandler, which fills
 * questionMap and builds the pager pages through showPages and buildPageView. PageChangeListener
 * keeps currentQuestion, the type label, the progress popup and endTime in step with the pager.
 * answerMap is shared with each page's OptionAdapter, and saveExamState writes it to a per-paper,
 * per-user file so that a later visit can resume.
 */
package com.obdera.chinaacc.exam.chuji;

import android.app.AlertDialog;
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
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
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
import com.obdera.chinaacc.exam.chuji.config.AppConfig;
import com.obdera.chinaacc.exam.chuji.bean.AnswerBundle;
import com.obdera.chinaacc.exam.chuji.bean.AnswerRecord;
import com.obdera.chinaacc.exam.chuji.db.ExamDbHelper;
import com.obdera.chinaacc.exam.chuji.db.ExamRecordDao;
import com.obdera.chinaacc.exam.chuji.db.QuestionDao;
import com.obdera.chinaacc.exam.chuji.entity.PassageItem;
import com.obdera.chinaacc.exam.chuji.entity.Paper;
import com.obdera.chinaacc.exam.chuji.entity.Question;
import com.obdera.chinaacc.exam.chuji.entity.QuestionOption;
import com.obdera.chinaacc.exam.chuji.entity.SiteCourse;
import com.obdera.chinaacc.exam.chuji.loader.DataLoader;
import com.obdera.chinaacc.exam.chuji.ui.CardPanel;
import com.obdera.chinaacc.exam.chuji.ui.CardPopup;
import com.obdera.chinaacc.exam.chuji.ui.ConfirmDialog;
import com.obdera.chinaacc.exam.chuji.ui.ExamDialog;
import com.obdera.chinaacc.exam.chuji.ui.ExamDialog2;
import com.obdera.chinaacc.exam.chuji.ui.ExamView;
import com.obdera.chinaacc.exam.chuji.ui.ExitPopup;
import com.obdera.chinaacc.exam.chuji.ui.MyViewPager;
import com.obdera.chinaacc.exam.chuji.util.DataCallback;
import com.obdera.chinaacc.exam.chuji.util.DisplayUtil;
import com.obdera.chinaacc.exam.chuji.util.LogUtil;
import com.obdera.chinaacc.exam.chuji.util.LoginHelper;
import com.obdera.lib.util.NetUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExamActivity_New extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Used as the Context for inflation, dialogs, toasts and the data classes throughout.
	 */
	Context context = this;
	private ProgressBar progressBar;
	ImageView favoriteButton;
	private ImageButton backButton;
	private RelativeLayout topBarLayout;
	RelativeLayout contentContainer;
	private RelativeLayout bottomBarLayout;
	private ImageView cardButton;
	ImageView submitButton;
	private ImageView expandButton;
	private LinearLayout reportLayout;
	private LinearLayout popLayout;
	private LinearLayout footerLayout;

	private TextView pageNumberView;
	private TextView contentView;
	TextView leftCountView;
	TextView rightCountView;
	private LinearLayout pageAnswerLayout;
	ExitPopup exitPopup;
	CardPanel examToolbar;
	private TextView titleTextView;
	private TextView popCurrentText;
	private TextView popTotalText;
	private PopupWindow progressPopup;
	ImageView progressThumb;
	/**
	 * Raw y at ACTION_DOWN on the last page, compared at ACTION_UP so that only a mostly
	 * horizontal swipe counts.
	 */
	private float touchDownY;
	private OptionAdapter optionAdapter;
	MyViewPager questionPager;
	ExamViewPageAdapter pagerAdapter;
	private ListView listView;
	/**
	 * The pager's pages in build order, so a page's index here is its pager position; exam mode
	 * mixes passage pages with question pages.
	 */
	ArrayList pageViews;
	SiteCourse siteCourse;
	Question currentQuestion;
	Paper paper;
	protected AnswerRecord examRecord;
	QuestionOption point;
	ArrayList pendingIds;
	ArrayList pendingItems;
	File examFile;
	/**
	 * Captured in beginPractice together with bottomOffset and thumbWidth, while the container is
	 * still laid out.
	 */
	int containerWidth;
	ExamDialog examPopup;
	CardPopup cardPopup;

	/**
	 * Container height read in beginPractice; showProgressPopup places the popup this many pixels
	 * above the thumb.
	 */
	int bottomOffset;
	int thumbWidth;
	/**
	 * Reset to false on every page change, so the icon starts unfilled on each question whatever
	 * the server holds.
	 */
	boolean favorited;

	/**
	 * Gates the exam exit popup. onStart and onResume set it, and onPause, onStop, showing the
	 * popup or opening a card clear it.
	 */
	boolean exitEnabled;

	int pageCount;

	/**
	 * Cleared by the first back key; after that beginPractice does nothing.
	 */
	boolean backEnabled = true;
	String center;
	String flagCenter;

	/**
	 * startTime and endTime are set together when questions arrive, and endTime moves on each page
	 * change. endTime - startTime is the elapsed time saved and sent to the exam card.
	 */
	long startTime = 0L;
	long elapsedMs = 0L;
	long endTime = 0L;
	/**
	 * Ids of questions whose answer panel was toggled with the expand button; each tap adds again,
	 * so an id can repeat.
	 */
	private List viewedIds = new ArrayList();
	/**
	 * One answer panel per built question page, in build order; the expand button picks one by
	 * pager position.
	 */
	private List answerLayouts = new ArrayList();
	/**
	 * Question id to Question, filled from QuestionDao on message 100 or replaced by a resumed
	 * AnswerBundle.
	 */
	Map questionMap = new HashMap();

	String currentChapterId = "-1";

	/**
	 * Number of questions (not pages), set in showPages; it is the progress bar's maximum.
	 */
	int questionTotal = 0;
	int pageNumber = 0;

	/**
	 * Question ids in answer order. In exam mode showPages replaces the list with the
	 * passage-grouped order.
	 */
	ArrayList questionIds = new ArrayList();
	/**
	 * Answered questions; its size is the answered count used for the submit prompt and the saved
	 * percentage.
	 */
	Map answerMap = new HashMap();
	/**
	 * Exam mode only: pager position to index in questionIds. A passage page maps to the index of
	 * its first question.
	 */
	Map questionIndexMap = new HashMap();
	/**
	 * Exam mode only: 1-based question number to pager position, with 0 mapped to page 0.
	 */
	Map pageIndexMap = new HashMap();
	Handler uiHandler = new ExamHandler(this);
	ExamDialog2 examDialog;
	ConfirmDialog confirmDialog;
	private View.OnClickListener exitDialogListener = new ExitClickListener(this);
	private DataCallback loadCallback = new PaperLoadCallback(this);
	Runnable paperLoader = new PaperLoader(this);
	View.OnClickListener continueListener = new ContinueClickListener(this);
	View.OnClickListener reviewListener = new ReviewClickListener(this);
	View.OnClickListener restartListener = new RestartClickListener(this);
	View.OnClickListener resumeListener = new ResumeClickListener(this);
	DataCallback submitCallback = new SubmitCallback(this);

	boolean started;

	/**
	 * Splits seconds into minutes and leftovers. For example, 125 becomes 2 and 5, giving "2 '5''"
	 * in practice and "2 '" in an exam. 45 gives 0 and 45, and the exam form is then "45''".
	 */
	private String formatDuration(long seconds) {
		int minutes;
		int remainSeconds;
		if (seconds < 60) {
			remainSeconds = (int) seconds;
			minutes = 0;
		} else {
			minutes = (int) Math.floor((int) seconds / 60);
			remainSeconds = (int) (seconds % 60);
		}
		// exams show only minutes (or seconds under a minute), practice shows both
		return !"exam".equals(center) ? new StringBuilder(String.valueOf(minutes)).append(" '").append(remainSeconds).append("''").toString()
				: minutes < 1 ? new StringBuilder(String.valueOf(remainSeconds)).append("''").toString()
				: new StringBuilder(String.valueOf(minutes)).append(" '").toString();
	}

	/**
	 * Needs setContentView first, and must run before initData, which writes to titleTextView and
	 * questionPager.
	 */
	private void bindViews() {
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		progressThumb = (ImageView) findViewById(R.id.progress_thumb);
		favoriteButton = (ImageView) findViewById(R.id.favorite_btn);
		backButton = (ImageButton) findViewById(R.id.back_btn);
		questionPager = (MyViewPager) findViewById(R.id.question_pager);
		topBarLayout = (RelativeLayout) findViewById(R.id.top_bar_layout);
		contentContainer = (RelativeLayout) findViewById(R.id.content_container);
		bottomBarLayout = (RelativeLayout) findViewById(R.id.bottom_bar_layout);
		cardButton = (ImageView) findViewById(R.id.card_btn);
		submitButton = (ImageView) findViewById(R.id.submit_btn);
		expandButton = (ImageView) findViewById(R.id.expand_btn);
		reportLayout = (LinearLayout) findViewById(R.id.report_layout);
		popLayout = (LinearLayout) findViewById(R.id.pop_layout);
		footerLayout = (LinearLayout) findViewById(R.id.footer_layout);
		leftCountView = (TextView) findViewById(R.id.left_count);
		rightCountView = (TextView) findViewById(R.id.right_count);
		popCurrentText = (TextView) findViewById(R.id.current_num_text);
		popTotalText = (TextView) findViewById(R.id.total_num_text);
		titleTextView = (TextView) findViewById(R.id.title_textview);
	}

	/**
	 * Replaces any open popup, then sets the bar and moves the thumb in proportion to progress.
	 * For example, with questionTotal 20 and progress 5, offset is a quarter of the screen width
	 * less 50dp.
	 */
	private void showProgressPopup(int progress) {
		if (progressPopup != null) {
			progressPopup.dismiss();
			progressPopup = null;
		}
		int width = getWindowManager().getDefaultDisplay().getWidth()
				- DisplayUtil.dip2px(context, 50.0F);
		progressBar.setMax(questionTotal);
		progressBar.setProgress(progress);
		int offset = (int) (width * ((float) progress / questionTotal));
		progressThumb.setPadding(offset, 0, 0, 0);
		View popupView = View.inflate(context,
				R.layout.popup_display_answer_card_hand, null);
		TextView currentText = (TextView) popupView
				.findViewById(R.id.pop_currentnum_text);
		TextView totalText = (TextView) popupView
				.findViewById(R.id.pop_totalnum_text);
		currentText.setText(String.valueOf(progress));
		totalText.setText(String.valueOf(questionTotal));
		popCurrentText.setText(String.valueOf(progress));
		popTotalText.setText(String.valueOf(questionTotal));
		progressPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		progressPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The popup's x is the thumb's window x plus offset less 25dp; its y is bottomOffset above
		// the thumb.
		int[] location = new int[2];
		progressThumb.getLocationInWindow(location);
		// TOP|LEFT, so the x and y below are offsets from the window's top-left corner.
		progressPopup.showAtLocation(progressThumb, Gravity.TOP | Gravity.LEFT, offset
				+ location[0]
				- DisplayUtil.dip2px(context, 25.0F), location[1] - bottomOffset);
	}

	/**
	 * Appends a page showing the passage's title and content as plain text; the caller records its
	 * position first.
	 */
	private void addPassageView(PassageItem passage) {
		if (pageViews == null)
			pageViews = new ArrayList();
		View passageView = View.inflate(context,
				R.layout.view_display_card_hand, null);
		TextView titleView = (TextView) passageView
				.findViewById(R.id.card_question_type);
		TextView contentView = (TextView) passageView
				.findViewById(R.id.hours_paging4);
		titleView.setText(passage.getTitle());
		contentView.setText(passage.getContent());
		pageViews.add(passageView);
	}

	private void syncRecordAsync(String center) {
		new RecordSyncTask(this, center).start();
	}

	/**
	 * Chooses the title from flagCenter, which must be a number string because parseInt throws on
	 * null or other text before the try below. Other values keep the layout's title. In an exam it
	 * also names the state file.
	 */
	private void initData() {
		questionPager.setScrollDurationFactor(1.0D);
		center = getIntent().getStringExtra("center");
		flagCenter = getIntent().getStringExtra("flagCenter");
		switch (Integer.parseInt(flagCenter)) {
			case 1:
				titleTextView.setText("知识点练习");
				break;
			case 2:
				titleTextView.setText("网校模拟题");
				break;
			case 3:
				titleTextView.setText("历年真题");
				break;
			case 4:
				titleTextView.setText("智能组卷");
				break;
			case 5:
				titleTextView.setText("随手练练");
			default:
				break;
		}
		if ("exam".equals(center)) {
			// Exam mode needs a Paper in the extras. The file name, paperViewId followed by the
			// user id and ".txt", is the one saveExamState writes.
			paper = (Paper) getIntent().getExtras().getSerializable("paper");
			examFile = new File(getFilesDir(), String.valueOf(paper.getPaperViewId()) + AppConfig.getUserId(context) + ".txt");
		}
		try {
			loadCallback.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Posts message 200 with the type label, which the handler puts in leftCountView. Unknown type
	 * ids post nothing, so the previous label stays.
	 */
	final void showQuestionType(int type) {
		Message message = new Message();
		switch (type) {
			case 1:
				message.obj = "单选题";
				message.what = 200;
				uiHandler.sendMessage(message);
				break;
			case 2:
				message.obj = "多选题";
				message.what = 200;
				uiHandler.sendMessage(message);
				break;
			case 3:
				message.obj = "判断题";
				message.what = 200;
				uiHandler.sendMessage(message);
				break;
			case 4:
				message.obj = "简答题";
				message.what = 200;
				uiHandler.sendMessage(message);
				break;
			default:
				break;
			case 21:
				message.obj = "不定项选择题";
				message.what = 200;
				uiHandler.sendMessage(message);
		}
	}

	/**
	 * Practice runs this from message 100 after pages exist; an exam runs it from
	 * PaperLoadCallback before any load. A saved file leads to the resume dialog (600), otherwise
	 * the paper is fetched.
	 */
	final void beginPractice() {
		if (backEnabled) {
			if ("exam".equals(center)) {
				reportLayout.setVisibility(View.GONE);
				footerLayout.setVisibility(View.GONE);
				// a saved exam state is restored through the handler, otherwise the paper is loaded
				if (examFile.exists()) {
					// This sleeps the calling thread, which is the UI thread when reached from
					// onCreate.
					SystemClock.sleep(500L);
					uiHandler.sendEmptyMessage(600);
				} else {
					loadPaperAsync();
				}
			} else {
				// Sizes are read before the container is set to GONE, because a gone view
				// reports zero after its next layout.
				containerWidth = contentContainer.getWidth();
				bottomOffset = contentContainer.getHeight();
				thumbWidth = progressThumb.getWidth();
				contentContainer.setVisibility(View.GONE);
				// Each practice visit starts with no answers; the sync below sends answers already
				// stored in the database.
				answerMap.clear();
				exitEnabled = true;
				started = true;
				if (questionIds != null && questionIds.size() > 0) {
					syncRecordAsync(center);
				}
				showProgressPopup(1);
			}
		}
	}

	/**
	 * Runs after initData, so the first page selection from showPages is already done by direct
	 * call rather than through this listener.
	 */
	private void bindListeners() {
		favoriteButton.setOnClickListener(this);
		expandButton.setOnClickListener(this);
		cardButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		questionPager.setOnPageChangeListener(pageChangeListener);
	}

	/**
	 * Set as a field initializer, so it exists before onCreate and before showPages calls
	 * onPageSelected on it directly.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new PageChangeListener(this);

	/**
	 * Builds one question page from currentQuestion, which the caller must set first. The page is
	 * a ListView with a header holding the number and text, OptionAdapter rows, and a footer
	 * holding the option buttons, the answer and the analysis.
	 */
	final void buildPageView() {
		if (pageViews == null)
			pageViews = new ArrayList();
		View listContainer = View.inflate(context,R.layout.prompt_pagerlist, null);
		listView = (ListView) listContainer.findViewById(R.id.hours_listview);
		listView.setDivider(null);
		listView.setOnItemClickListener(this);
		View headerView = View.inflate(context,R.layout.prompt_paging1, null);
		pageNumberView = (TextView) headerView.findViewById(R.id.hours_paging1);
		contentView = (TextView) headerView.findViewById(R.id.hours_paging3);
		// pageNumber is pre-incremented, so pages are numbered 1, 2, 3… in the order they are
		// built, not by question index.
		pageNumberView.setText(String.valueOf(++pageNumber));
		String passageHtml;
		// a child question shows its parent's text above its own
		if (!"0".equals(currentQuestion.getParentId())) {
			// Stores a new DAO in the shared field that ExamHandler also uses.
			questionDao = new QuestionDao(context);
			Question question = questionDao.getQuestion(currentQuestion.getParentId());
			if (question != null) {
				// Spaces are stripped from the parent text, and "</br>" separates it from the
				// child's own text.
				passageHtml = new StringBuilder(String.valueOf(question
						.getContent().replace(" ", ""))).append("</br>").toString();
			} else {
				passageHtml = "";
			}
		} else {
			passageHtml = "";
		}
		LinearLayout passageLayout = (LinearLayout) headerView.findViewById(R.id.ll_questioncontainer);
		String fullHtml = new StringBuilder(String.valueOf(passageHtml))
				.append(currentQuestion.getContent().replace(" ", "")).toString();
		// Tables and images go into an ExamView instead of the TextView. The test is
		// case-sensitive, so "<TABLE" matches but "<IMG" takes the TextView path.
		if (fullHtml.contains("<table") || fullHtml.contains("<img") || fullHtml.contains("<TABLE")) {
			ExamView examView = new ExamView(context);
			examView.loadParent(fullHtml);
			passageLayout.removeAllViews();
			passageLayout.addView(examView);
		} else {
			// Html.fromHtml calls imageGetter for each img tag while it runs.
			contentView.setText(Html.fromHtml(fullHtml, imageGetter, null));
		}
		listView.addHeaderView(headerView);
		optionAdapter = new OptionAdapter(context, currentQuestion, answerMap, questionPager, uiHandler);
		View footer = View.inflate(context, R.layout.view_display_card_viewanswer, null);
		LinearLayout optionLayout = (LinearLayout) footer.findViewById(R.id.ll_option_container);
		pageAnswerLayout = (LinearLayout) footer.findViewById(R.id.ll_item_viewanswer);
		if (!answerLayouts.contains(pageAnswerLayout)) {
			answerLayouts.add(pageAnswerLayout);
		}
		TextView answerView = (TextView) footer.findViewById(R.id.answer_textview);
		TextView answerText = (TextView) footer.findViewById(R.id.answeranalysis_textview);
		// Options are laid two per row with i stepping by 2. For example, 5 options give rows
		// (0,1), (2,3) and (4), and the last row's right button keeps its inflated visibility.
		List options = currentQuestion.getOptions();
		if (options != null && options.size() > 0) {
			int size = options.size();
			int i = 0;
			// two options per row
			while (i < size) {
				View optionRow = View.inflate(context,
						R.layout.view_display_card_hand_options, null);
				Button leftBtn = (Button) optionRow.findViewById(R.id.btn_option_left);
				QuestionOption option = (QuestionOption) options.get(i);
				leftBtn.setText(((QuestionOption) options.get(i)).getText());
				// The left and right buttons get different listener classes, but both run
				// OptionButtonListener's choose logic.
				leftBtn.setOnClickListener(new OptionButtonListener(this, option));
				if (i + 1 < size) {
					Button rightBtn = (Button) optionRow.findViewById(R.id.btn_option_right);
					ImageView dividerView = (ImageView) optionRow.findViewById(R.id.iv_options_divider_right);
					rightBtn.setVisibility(View.VISIBLE);
					dividerView.setVisibility(View.VISIBLE);
					rightBtn.setText(((QuestionOption) options.get(i + 1)).getText());
					rightBtn.setOnClickListener(new OptionClickListener(this, (QuestionOption) options.get(i + 1)));
				}
				optionLayout.addView(optionRow);
				i += 2;
			}
		}
		answerView.setText(Html.fromHtml(currentQuestion.getAnswer(), imageGetter, null));
		// A null analysis and the literal text "null" both show the placeholder.
		if (currentQuestion.getAnalysis() != null && !"null".equals(currentQuestion.getAnalysis())) {
			answerText.setText(Html.fromHtml(currentQuestion.getAnalysis(), imageGetter, null));
		} else {
			answerText.setText("无答案解析");
		}
		// Header and footer are added before setAdapter, so the ListView wraps OptionAdapter in a
		// HeaderViewListAdapter, which OptionButtonListener unwraps.
		listView.addFooterView(footer);
		listView.setAdapter(optionAdapter);
		pageViews.add(listContainer);
	}

	/**
	 * The result reaches the UI thread only as message 100 or 300 on uiHandler.
	 */
	private void loadPaperAsync() {
		new Thread(paperLoader).start();
	}

	/**
	 * Writes the exam's answers, questions, ids, pager position, paper and times to the file
	 * examFile points to, then records progress in the database. Errors are printed and dropped,
	 * so leaving still proceeds.
	 */
	final void saveExamState() {
		File saveFile = new File(getFilesDir(),
				String.valueOf(paper.getPaperViewId()) + AppConfig.getUserId(context) + ".txt");
		try (FileOutputStream fos = new FileOutputStream(saveFile)) {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			AnswerBundle answerBundle = new AnswerBundle();
			answerBundle.setAnswerMap(answerMap);
			answerBundle.setQuestionMap(questionMap);
			answerBundle.setQuestionIds(questionIds);
			answerBundle.setCurrentIndex(questionPager.getCurrentItem());
			answerBundle.setPaperViewId(paper.getPaperViewId());
			answerBundle.setPaperName(paper.getPaperName());
			answerBundle.setStartTime(startTime);
			answerBundle.setEndTime(endTime);
			oos.writeObject(answerBundle);
			oos.close();
			SQLiteDatabase db = new ExamDbHelper(context).getWritableDatabase();
			// Progress is answered over total times 100 as text. For example, 15 of 20 gives
			// "75.0".
			ExamRecordDao.saveRecord(db, AppConfig.getSiteCourseId(context),
					paper.getPaperViewId(), paper.getPaperName(), String.valueOf((float) answerMap.size() / questionIds.size() * 100.0F), AppConfig.getUserId(context));
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Html.ImageGetter imageGetter = new ImageLoader(this);
	QuestionDao questionDao;

	float touchDownX = 0.0F;

	/**
	 * Watches gestures only on the last page and always passes the event on, so the pager still
	 * scrolls. In an exam the last position is taken from questionIndexMap, which counts passage
	 * pages too.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int lastIndex = "exam".equals(center) ? questionIndexMap.size() - 1 : questionIds.size() - 1;
		// a left swipe on the last page offers to submit
		if (questionPager.getCurrentItem() == lastIndex) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchDownX = event.getRawX();
					touchDownY = event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					// A left swipe is more than 30px of leftward travel with under 60px vertical
					// drift. For example, down at x 500 and up at x 450 is 50px, so it counts.
					if (touchDownX - event.getRawX() > 30.0F
							&& Math.abs(touchDownY - event.getRawY()) < 60.0F) {
						if (answerMap != null && answerMap.size() != 0) {
							if (NetUtil.isNetworkAvailable(context)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								// The prompt differs when some questions are still unanswered;
								// either way confirming runs submitCallback.
								if (answerMap.size() != questionIds.size()) {
									builder.setMessage("您还有未完成的试题，是否确定提交？");
								} else {
									builder.setMessage("是否确认提交？");
								}
								builder.setNegativeButton("是", new ConfirmSubmitListener(this));
								builder.setPositiveButton("否", new CancelSubmitListener(this));
								builder.show();
							} else {
								Toast.makeText(context, "网络连接中断，请连接网络后重试",Toast.LENGTH_LONG).show();
							}
						} else {
							AlertDialog.Builder builder = new
									AlertDialog.Builder(context);
							builder.setMessage("您还没有答题，做几道再来试试吧");
							builder.setNegativeButton("去答题", new
									GoAnswerListener(this));
							builder.show();
						}
					}
			}
		}

		return super.dispatchTouchEvent(event);
	}

	/**
	 * Handles results of the card screens started with request 1000. 2000 jumps to a question,
	 * 3000 closes, and 4000 closes and opens a fresh session of the same kind.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1000&&resultCode == 2000) {
			if (data != null) {
				String qid = data.getStringExtra("questionid");
				int index = questionIds.indexOf(qid);
				if ("exam".equals(center)) {
					// In an exam a question's 1-based number is mapped to its page. For example,
					// index 4 becomes key 5; an unknown id gives index -1, key 0 and so page 0.
					questionPager.setCurrentItem((Integer) pageIndexMap.get(Integer.valueOf(1 + index)));
				} else {
					questionPager.setCurrentItem(index);
				}
			}
		} else if (requestCode == 1000&&resultCode == 3000) {
			finish();
		} else if (requestCode == 1000&&resultCode == 4000) {
			finish();
			// A knowledge session restarts on the same point with flagCenter "1"; every other mode
			// restarts as "exercise" with flagCenter "5".
			if ("knowledge".equals(center)) {
				Intent intent = new Intent(context, ExamActivity_New.class);
				intent.putExtra("center", "knowledge");
				intent.putExtra("siteCourse", getIntent().getExtras().getSerializable("siteCourse"));
				intent.putExtra("point", getIntent().getExtras().getSerializable("point"));
				intent.putExtra("flagCenter", "1");
				startActivity(intent);
			} else {
				Intent intent = new Intent(context, ExamActivity_New.class);
				intent.putExtra("flagCenter", "5");
				intent.putExtra("center", "exercise");
				intent.putExtra("siteCourse", getIntent().getExtras().getSerializable("siteCourse"));
				startActivity(intent);
			}
		}
	}

	/**
	 * Back follows the same rules as the back key but leaves backEnabled set. Card and submit hand
	 * a snapshot of the answers to a card screen.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.back_btn:
				if (!started) {
					finish();
				} else if (exitEnabled && "exam".equals(center)) {
					exitPopup = new ExitPopup(context, exitDialogListener);
					// the popup sits at the bottom center
					exitPopup.showAtLocation((View) findViewById(R.id.fl_layout),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					exitEnabled = false;
				} else {
					finish();
				}
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				break;
			case R.id.favorite_btn:
				// The icon and flag change at once and the server call runs on its own thread. The
				// toast shows whatever the call's outcome, since CollectTask only prints its
				// errors.
				if (NetUtil.isNetworkAvailable(context)) {
					if (!favorited) {
						favoriteButton.setBackgroundResource(R.drawable.keeptoolbar1);
						favorited = true;
						new CollectTask(this).start();
						Toast.makeText(context, "收藏成功", Toast.LENGTH_SHORT).show();
					} else {
						favoriteButton.setBackgroundResource(R.drawable.keeptoolbar11);
						favorited = false;
						new CancelCollectTask(this).start();
						Toast.makeText(context, "已取消收藏", Toast.LENGTH_SHORT).show();
					}
				} else {
					LoginHelper.showNoNetwork(context);
				}
				break;
			case R.id.expand_btn:
				// The panel is taken by pager position, and the page's first child is taken as its
				// ListView. Scrolling to the last item brings the footer with the answer into
				// view.
				View answerLayout = (View) answerLayouts.get(questionPager.getCurrentItem());
				ListView answersView = (ListView) ((LinearLayout) pageViews.get(questionPager.getCurrentItem())).getChildAt(0);
				if (answerLayout.getVisibility() == View.GONE)
					answerLayout.setVisibility(View.VISIBLE);
				else
					answerLayout.setVisibility(View.GONE);
				viewedIds.add((String) questionIds.get(questionPager.getCurrentItem()));
				answersView.smoothScrollToPosition(answersView.getCount() - 1);
				break;
			case R.id.card_btn:
				exitEnabled = false;
                if (center.equals("exam")) {
                    Intent intent = new Intent(context, ExamCardActivity.class);
                    AnswerBundle answerBundle = new AnswerBundle();
                    answerBundle.setAnswerMap(answerMap);
                    answerBundle.setQuestionMap(questionMap);
                    answerBundle.setQuestionIds(questionIds);
                    intent.putExtra("optionMap", answerBundle);
                    intent.putExtra("paperid", paper.getPaperId());
                    intent.putExtra("flag", "exam");
                    intent.putExtra("paperviewid", paper.getPaperViewId());
                    intent.putExtra("siteCourseid", siteCourse.getSiteCourseId());
                    intent.putExtra("flagCenter", flagCenter);
                    // The elapsed time, endTime - startTime, is passed to the exam card.
                    intent.putExtra("timer", endTime - startTime);
					AppConfig.refresh(context);
                    startActivityForResult(intent, 1000);
                    overridePendingTransition(R.anim.card_in, R.anim.card_out);
                } else {
					Intent intent = new Intent(context, ExerciseCardActivity.class);
					AnswerBundle answerBundle = new AnswerBundle();
					answerBundle.setAnswerMap(answerMap);
					answerBundle.setQuestionIds(questionIds);
					answerBundle.setMarkedIds(viewedIds);
					answerBundle.setQuestionMap(questionMap);
					intent.putExtra("optionMap", answerBundle);
					intent.putExtra("siteCourse", siteCourse);
					intent.putExtra("flag", "exercise");
					intent.putExtra("center", center);
					startActivityForResult(intent, 1000);
					overridePendingTransition(R.anim.card_in, R.anim.card_out);
				}
                break;
			// This activity finishes before the card opens with flag "over". Here timer carries
			// startTime, a timestamp, not a duration.
			case R.id.submit_btn:
				exitEnabled = false;
				finish();
				Intent intent = new Intent(context, ExerciseCardActivity.class);
				AnswerBundle answerBundle = new AnswerBundle();
				answerBundle.setAnswerMap(answerMap);
				answerBundle.setQuestionIds(questionIds);
				answerBundle.setMarkedIds(viewedIds);
				answerBundle.setQuestionMap(questionMap);
				intent.putExtra("optionMap", answerBundle);
				intent.putExtra("siteCourse", siteCourse);
				intent.putExtra("flag", "over");
				intent.putExtra("center", center);
				intent.putExtra("point", point);
				intent.putExtra("flagCenter", flagCenter);
				intent.putExtra("chapterid", getIntent().getStringExtra("chapterid"));
				intent.putExtra("timer", startTime);
				startActivityForResult(intent, 1000);
				overridePendingTransition(R.anim.card_in, R.anim.card_out);
				break;
		}
	}

	/**
	 * The order matters: views are bound before initData uses them, and listeners are set last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.log("onCreate", "onCreate");
		setContentView(R.layout.activity_display_page_hand_exercise_test1);
		bindViews();
		initData();
		bindListeners();
	}

	/**
	 * No action on row taps from this class.
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
	}

	/**
	 * Back clears backEnabled for good, so a beginPractice that has not run yet does nothing. It
	 * then closes the screen or, in a started exam, shows the exit popup once until exitEnabled is
	 * set again.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean handled = false;
		// A held key repeats with a count above zero, and those repeats fall
		// through to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
			backEnabled = false;
			if (!started) {
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			} else if (exitEnabled && "exam".equals(center)) {
				exitPopup = new ExitPopup(context, exitDialogListener);
				exitPopup.showAtLocation((View) findViewById(R.id.fl_layout),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				exitEnabled = false;
			} else {
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, keyEvent);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.log("onPause", "onPause");
		exitEnabled = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.log("onResume", "onResume");
		exitEnabled = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogUtil.log("onStart", "onStart");
		exitEnabled = true;
	}

	/**
	 * Closes every popup and dialog, so none stays attached to a window that is no longer shown.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		LogUtil.log("onStop", "onStop");
		exitEnabled = false;
		if (progressPopup != null) {
			progressPopup.dismiss();
			progressPopup = null;
		}
		if (examDialog != null) {
			examDialog.dismiss();
			examDialog = null;
		}
		if (confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}
	}

	/**
	 * The screen's messages: 100 the questions are stored (obj: their ids), 200 the question
	 * type label, 300 loading failed, 600 a saved exam is found.
	 */
	static final class ExamHandler extends Handler {
		private final ExamActivity_New activity;

		ExamHandler(ExamActivity_New activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				// The ids are those QuestionDao.saveQuestions returned; each Question is then read
				// from the database on the UI thread.
				activity.questionIds = (ArrayList) msg.obj;
				activity.questionDao = new QuestionDao(activity);
				for (Object id : activity.questionIds) {
					activity.questionMap.put(id, activity.questionDao.getQuestion((String) id));
				}
				activity.startTime = System.currentTimeMillis();
				activity.endTime = activity.startTime;
				// showPages returns false on an empty list. Practice starts only when there are
				// pages, while an exam marks itself started inside showPages.
				if (showPages(0) && !"exam".equals(activity.center)) {
					activity.beginPractice();
				}
				break;
			case 200:
				activity.leftCountView.setText((String) msg.obj);
				break;
			case 300:
				Toast.makeText(activity, "试题加载失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
				break;
			case 600:
				// The resume dialog offers resumeListener to continue and restartListener to start
				// again.
				activity.examDialog = new ExamDialog2(activity, "您上次的答题尚未完成，是否继续？", "继续答题",
						activity.resumeListener, "重新开始", activity.restartListener);
				activity.examDialog.show();
				break;
			}
		}

		/**
		 * One page per question from questionMap; in exam mode each passage's page comes before its
		 * questions, and the questions follow the passages' order.
		 */
		boolean showPages(int currentIndex) {
			// With no ids nothing is built and no adapter is set.
			if (activity.questionIds.isEmpty()) {
				Toast.makeText(activity, "暂无试题", Toast.LENGTH_SHORT).show();
				return false;
			}
			if ("exam".equals(activity.center)) {
				ArrayList ordered = new ArrayList();
				// Key 0 catches a lookup of question number 0, which onActivityResult makes from
				// an unknown id.
				activity.pageIndexMap.put(0, 0);
				// Each passage's ids are cut to the loaded ones, and passages left empty get no
				// page. Keys are taken from pageViews.size() before the page is added, so they are
				// the new page's position.
				for (PassageItem passage : new QuestionDao(activity).getPassages(activity.paper.getPaperId())) {
					ArrayList ids = new QuestionDao(activity).getQuestionIds(activity.paper.getPaperId(), passage.getTextureId());
					ids.retainAll(activity.questionIds);
					if (ids.isEmpty()) {
						continue;
					}
					// For example, passages A (q1, q2) and B (q3) give questionIndexMap 0:0, 1:0,
					// 2:1, 3:2, 4:2 and pageIndexMap 1:1, 2:2, 3:4.
					activity.questionIndexMap.put(activity.pageViews == null ? 0 : activity.pageViews.size(), ordered.size());
					activity.addPassageView(passage);
					for (Object id : ids) {
						ordered.add(id);
						activity.questionIndexMap.put(activity.pageViews.size(), ordered.size() - 1);
						activity.pageIndexMap.put(ordered.size(), activity.pageViews.size());
						activity.currentQuestion = (Question) activity.questionMap.get(id);
						activity.buildPageView();
					}
				}
				// Ids not under any passage of the paper are dropped from questionIds here.
				activity.questionIds = ordered;
				activity.contentContainer.setVisibility(View.GONE);
				activity.started = true;
			} else {
				for (Object id : activity.questionIds) {
					activity.currentQuestion = (Question) activity.questionMap.get(id);
					activity.buildPageView();
				}
			}
			activity.questionTotal = activity.questionIds.size();
			activity.pagerAdapter = new ExamViewPageAdapter(activity, activity.questionPager, activity.pageViews);
			activity.questionPager.setAdapter(activity.pagerAdapter);
			activity.questionPager.setCurrentItem(currentIndex);
			// Called directly so that currentQuestion, the label and the progress are set for the
			// first page even when the pager reports no selection.
			activity.pageChangeListener.onPageSelected(currentIndex);
			return true;
		}
	}

	/** Takes the course and point from the intent, then loads (practice) or starts (exam). */
	static final class PaperLoadCallback implements DataCallback {
		private final ExamActivity_New activity;

		PaperLoadCallback(ExamActivity_New activity) {
			this.activity = activity;
		}

		/**
		 * Runs on the UI thread during onCreate, after center and flagCenter are read.
		 */
		@Override
		public void execute() {
			activity.siteCourse = (SiteCourse) activity.getIntent().getSerializableExtra("siteCourse");
			activity.point = (QuestionOption) activity.getIntent().getSerializableExtra("point");
			if ("exam".equals(activity.center)) {
				activity.beginPractice();
			} else {
				activity.loadPaperAsync();
			}
		}
	}

	/**
	 * Fetches the questions (the paper's in exam mode, the point's in knowledge mode, a random
	 * set of the course's otherwise), stores them and posts 100, or 300 on failure.
	 */
	static final class PaperLoader implements Runnable {
		private final ExamActivity_New activity;

		PaperLoader(ExamActivity_New activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			load(activity, activity.center, activity.paper, activity.point, activity.siteCourse, activity.uiHandler);
		}

		/** Also ExamActivity's loader. */
		static void load(Context context, String center, Paper paper, QuestionOption point, SiteCourse siteCourse,
				Handler uiHandler) {
			// Runs off the UI thread. A non-zero code, a missing array or a null paper, point or
			// course all end in message 300.
			try {
				DataLoader loader = new DataLoader(context);
				String uid = AppConfig.getUserId(context);
				JSONObject result;
				if ("exam".equals(center)) {
					result = loader.post("paper", DataLoader.params("paperid", paper.getPaperId(), "uid", uid));
				} else if ("knowledge".equals(center)) {
					result = loader.post("questions/point", DataLoader.params("pointid", point.getId(), "uid", uid));
				} else {
					result = loader.post("questions/random", DataLoader.params("courseid",
							siteCourse.getSiteCourseId(), "uid", uid));
				}
				if (result.optInt("code") != 0) {
					throw new IllegalStateException(result.optString("msg"));
				}
				QuestionDao dao = new QuestionDao(context);
				if ("exam".equals(center)) {
					// Passages are stored only for exams, since showPages reads them only in exam
					// mode.
					dao.savePassages(paper.getPaperId(), result.getJSONArray("passages"));
				}
				// Parent questions are stored before the questions, so buildPageView can read a
				// parent's text.
				dao.saveQuestions(result.getJSONArray("parents"));
				// obtainMessage targets uiHandler, so the ids reach handleMessage on the UI thread
				// as message 100.
				uiHandler.obtainMessage(100, dao.saveQuestions(result.getJSONArray("questions"))).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
				uiHandler.sendEmptyMessage(300);
			}
		}
	}

	/** Follows the pager: the current question, its type, the progress and the favourite icon. */
	static final class PageChangeListener implements ViewPager.OnPageChangeListener {
		private final ExamActivity_New activity;

		PageChangeListener(ExamActivity_New activity) {
			this.activity = activity;
		}

		/**
		 * Maps the page to a question index; in an exam a passage page shows its first question.
		 * For example, page 3 in the trace above gives index 2 and progress 3. endTime becomes the
		 * time of the latest page change.
		 */
		@Override
		public void onPageSelected(int position) {
			int index = "exam".equals(activity.center) ? (Integer) activity.questionIndexMap.get(position) : position;
			activity.currentQuestion = (Question) activity.questionMap.get(activity.questionIds.get(index));
			activity.showQuestionType(activity.currentQuestion.getTypeId());
			activity.showProgressPopup(index + 1);
			activity.endTime = System.currentTimeMillis();
			activity.favorited = false;
			activity.favoriteButton.setBackgroundResource(R.drawable.keeptoolbar11);
		}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/** An option button under a question: chooses that option, as a tap on its row does. */
	static class OptionButtonListener implements View.OnClickListener {
		private final QuestionOption option;

		OptionButtonListener(Context activity, QuestionOption option) {
			this.option = option;
		}

		/**
		 * Climbs from the button to the page's ListView and unwraps its adapter. It matches the
		 * option by reference, not equals, then chooses each matching row.
		 */
		@Override
		public void onClick(View v) {
			ViewParent parent = v.getParent();
			while (!(parent instanceof ListView)) {
				parent = parent.getParent();
			}
			OptionAdapter adapter = (OptionAdapter) ((HeaderViewListAdapter) ((ListView) parent).getAdapter())
					.getWrappedAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getItem(i) == option) {
					adapter.choose(i);
				}
			}
		}
	}

	/** The right-hand option button of a row. */
	static final class OptionClickListener extends OptionButtonListener {
		OptionClickListener(ExamActivity_New activity, QuestionOption option) {
			super(activity, option);
		}
	}

	/** Images in answers and analyses, fetched from the server. */
	static final class ImageLoader implements Html.ImageGetter {
		private final ExamActivity_New activity;

		ImageLoader(ExamActivity_New activity) {
			this.activity = activity;
		}

		/**
		 * Html.fromHtml calls this for each image while it builds text, so the fetch happens in
		 * that call.
		 */
		@Override
		public Drawable getDrawable(String source) {
			return new DataLoader(activity).loadImage(source);
		}
	}

	/** Adds (or, as CancelCollectTask, removes) the current question to the user's favourites. */
	static class CollectTask extends Thread {
		private final Context context;
		private final String questionId;
		private final String path;

		/**
		 * Adds the current question to favourites; the two-argument form lets CancelCollectTask
		 * use the remove path.
		 */
		CollectTask(ExamActivity_New activity) {
			this(activity, "favorite/add");
		}

		CollectTask(ExamActivity_New activity, String path) {
			// The question id is fixed when the task is built, so later page changes do not affect
			// it.
			this(activity, activity.currentQuestion.getQuestionId(), path);
		}

		CollectTask(Context activity, String questionId, String path) {
			// Holds the application context, not the activity, while the thread runs.
			context = activity.getApplicationContext();
			this.questionId = questionId;
			this.path = path;
		}

		@Override
		public void run() {
			try {
				new DataLoader(context).post(path, DataLoader.params("uid", AppConfig.getUserId(context),
						"questionid", questionId));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static final class CancelCollectTask extends CollectTask {
		CancelCollectTask(ExamActivity_New activity) {
			super(activity, "favorite/remove");
		}
	}

	/** Sends the user's practice answers that have not reached the server yet. */
	static final class RecordSyncTask extends Thread {
		private final Context context;
		private final String center;

		RecordSyncTask(ExamActivity_New activity, String center) {
			context = activity.getApplicationContext();
			this.center = center;
		}

		@Override
		public void run() {
			send(context, center);
		}

		/**
		 * Joins pending answers as id:answer:time separated by ";". For example, q1 "A" in 12 and
		 * q2 "BC" in 30 give "q1:A:12;q2:BC:30". An empty uid or no pending answers sends nothing.
		 */
		static void send(Context context, String center) {
			String uid = AppConfig.getUserId(context);
			QuestionDao dao = new QuestionDao(context);
			ArrayList<Question> answers = dao.getUnsyncedAnswers(uid);
			if (uid.length() == 0 || answers.isEmpty()) {
				return;
			}
			StringBuilder form = new StringBuilder();
			for (Question q : answers) {
				form.append(form.length() > 0 ? ";" : "").append(q.getQuestionId()).append(':')
						.append(q.getUserAnswer()).append(':').append(q.getSpendTime());
			}
			try {
				JSONObject result = new DataLoader(context).post("practice/save",
						DataLoader.params("uid", uid, "center", center, "answers", form.toString()));
				// Answers are marked synced only on code 0, so any other outcome leaves them for
				// the next sync.
				if (result.optInt("code") == 0) {
					dao.markSynced(uid, answers);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Submits: in practice the answer card's result, in an exam the exam card. */
	static final class SubmitCallback implements DataCallback {
		private final ExamActivity_New activity;

		SubmitCallback(ExamActivity_New activity) {
			this.activity = activity;
		}

		/**
		 * Goes through onClick with the button itself, so the same card path runs as for a tap.
		 */
		@Override
		public void execute() {
			activity.onClick("exam".equals(activity.center) ? activity.cardButton : activity.submitButton);
		}
	}

	/** The exit popup: save and leave, or go on answering. */
	static final class ExitClickListener implements View.OnClickListener {
		private final ExamActivity_New activity;

		ExitClickListener(ExamActivity_New activity) {
			this.activity = activity;
		}

		/**
		 * The exit label saves the exam state and leaves; any other view in the popup re-enables
		 * the popup.
		 */
		@Override
		public void onClick(View v) {
			activity.exitPopup.dismiss();
			if (v.getId() == R.id.exit_label_view) {
				activity.saveExamState();
				activity.finish();
				activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			} else {
				activity.exitEnabled = true;
			}
		}
	}

	/** Closes the dialog and goes on answering. */
	static final class ContinueClickListener implements View.OnClickListener {
		private final ExamActivity_New activity;

		ContinueClickListener(ExamActivity_New activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.examDialog.dismiss();
			activity.exitEnabled = true;
		}
	}

	/** Closes the dialog and opens the answer card. */
	static final class ReviewClickListener implements View.OnClickListener {
		private final ExamActivity_New activity;

		ReviewClickListener(ExamActivity_New activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.examDialog.dismiss();
			activity.onClick(activity.cardButton);
		}
	}

	/** Drops the saved exam and loads the paper afresh. */
	static final class RestartClickListener implements View.OnClickListener {
		private final ExamActivity_New activity;

		RestartClickListener(ExamActivity_New activity) {
			this.activity = activity;
		}

		/**
		 * The file is deleted before loading, so the fresh load does not offer to resume again.
		 */
		@Override
		public void onClick(View v) {
			activity.examDialog.dismiss();
			activity.examFile.delete();
			activity.loadPaperAsync();
		}
	}

	/** Restores the saved exam: answers, questions, page and times. */
	static final class ResumeClickListener implements View.OnClickListener {
		private final ExamActivity_New activity;

		ResumeClickListener(ExamActivity_New activity) {
			this.activity = activity;
		}

		/**
		 * Shifts startTime so that the saved elapsed time carries on. For example, a saved start
		 * of 1000 and end of 61000 give 60000 ms, so startTime becomes now minus 60000. A file
		 * that cannot be read is deleted and the paper is loaded afresh.
		 */
		@Override
		public void onClick(View v) {
			activity.examDialog.dismiss();
			try {
				AnswerBundle saved = AnswerBundle.read(activity.examFile);
				activity.answerMap = saved.getAnswerMap();
				activity.questionMap = saved.getQuestionMap();
				activity.questionIds = (ArrayList) saved.getQuestionIds();
				activity.endTime = System.currentTimeMillis();
				activity.startTime = activity.endTime - (saved.getEndTime() - saved.getStartTime());
				((ExamHandler) activity.uiHandler).showPages(saved.getCurrentIndex());
			} catch (Exception e) {
				e.printStackTrace();
				activity.examFile.delete();
				activity.loadPaperAsync();
			}
		}
	}

	/** "是" on the submit question. */
	static final class ConfirmSubmitListener implements DialogInterface.OnClickListener {
		private final ExamActivity_New activity;

		ConfirmSubmitListener(ExamActivity_New activity) {
			this.activity = activity;
		}

		/**
		 * Runs the same submit path as the answer card.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.submitCallback.execute();
		}
	}

	/** "否" on the submit question: stays. */
	static final class CancelSubmitListener implements DialogInterface.OnClickListener {
		CancelSubmitListener(ExamActivity_New activity) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** "去答题" when nothing is answered yet: back to the questions. */
	static final class GoAnswerListener implements DialogInterface.OnClickListener {
		GoAnswerListener(ExamActivity_New activity) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
}
