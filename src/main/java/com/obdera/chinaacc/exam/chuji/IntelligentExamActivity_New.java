/*
 * Runs a generated practice paper as a swipeable list of question pages and keeps its progress
 * across visits. On start it either offers to resume a paper serialized in a per-course, per-user
 * file or asks the server for a new one on a background thread. Results come back through
 * QuestionMessageHandler, which builds one page per question id and opens the pager. Answers,
 * questions, ids, page and start time live in shared fields that the pages, the answer card, the
 * exit popup and the saved file all read. Leaving after paging saves that state, and reaching the
 * answer card leads to submission.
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
import android.support.v4.view.ViewPager;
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
import com.obdera.chinaacc.exam.chuji.config.AppConfig;
import com.obdera.chinaacc.exam.chuji.db.ExamDbHelper;
import com.obdera.chinaacc.exam.chuji.db.ExamRecordDao;
import com.obdera.chinaacc.exam.chuji.db.QuestionDao;
import com.obdera.chinaacc.exam.chuji.bean.AnswerBundle;
import com.obdera.chinaacc.exam.chuji.util.DataCallback;
import com.obdera.chinaacc.exam.chuji.util.DisplayUtil;
import com.obdera.chinaacc.exam.chuji.util.LogUtil;
import com.obdera.chinaacc.exam.chuji.util.LoginHelper;
import com.obdera.chinaacc.exam.chuji.entity.Question;
import com.obdera.chinaacc.exam.chuji.entity.QuestionOption;
import com.obdera.chinaacc.exam.chuji.entity.SiteCourse;
import com.obdera.chinaacc.exam.chuji.loader.DataLoader;
import com.obdera.chinaacc.exam.chuji.ui.CardPanel;
import com.obdera.chinaacc.exam.chuji.ui.CardPopup;
import com.obdera.chinaacc.exam.chuji.ui.ConfirmDialog;
import com.obdera.chinaacc.exam.chuji.ui.ExamDialog2;
import com.obdera.chinaacc.exam.chuji.ui.ExamView;
import com.obdera.chinaacc.exam.chuji.ui.ExitPopup;
import com.obdera.chinaacc.exam.chuji.ui.MyViewPager;
import com.obdera.lib.util.NetUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IntelligentExamActivity_New extends BaseActivity implements
		View.OnClickListener {
	private ProgressBar progressBar;
	/**
	 * Ordered question ids; a pager position is an index into this list, and its size is the
	 * paper's length.
	 */
	ArrayList questionIds = new ArrayList();
	private ExamViewPageAdapter pagerAdapter;
	ImageView progressThumb;
	private PopupWindow popupWindow;
	Question currentQuestion;
	MyViewPager viewPager;
	private RelativeLayout topBar;
	private float touchStartX;
	private TextView typeText;
	private RelativeLayout progressContainer;
	RelativeLayout sliderContainer;
	TextView progressLabel;
	private TextView pageNumberText;
	private TextView questionContentText;
	ImageView favoriteButton;
	private RelativeLayout answerCardButton;
	private ImageButton backButton;
	private RelativeLayout submitButton;
	protected int examType;
	private LinearLayout loadingLayout;
	private LinearLayout emptyLayout;
	private LinearLayout bottomLayout;
	protected AnswerBundle examSession;
	private ImageView cardButton;
	/**
	 * Answers given so far, shared with every page's OptionAdapter; its size is the answered count
	 * used for the submit prompt and the saved percentage.
	 */
	Map answerMap = new HashMap();
	private List answeredList = new ArrayList();
	private List optionContainers = new ArrayList();
	boolean isFavorite = false;
	/**
	 * Question by id, filled from the database for a new paper or read back from the saved file.
	 */
	Map questionMap = new HashMap();
	private LinearLayout optionsContainer;
	ConfirmDialog menuDialog;
	ExamDialog2 examDialog;
	boolean isActive;
	ArrayList pageViews;
	private ListView questionList;
	private OptionAdapter listAdapter;
	SiteCourse examPaper;
	CardPopup typeSelectPopup;
	ExitPopup exitPopup;
	CardPanel moreMenu;
	int answerCount;
	/**
	 * Set once pages are shown; from then on back asks through the exit popup instead of closing
	 * at once.
	 */
	boolean isModified = false;
	ArrayList pendingList;
	/**
	 * Saved-paper file; its name must match the one saveExamState writes, or a saved paper is
	 * never offered.
	 */
	File cacheFile;
	/**
	 * Start of the attempt in milliseconds, kept across resumes so the timer sent to the answer
	 * card counts the whole attempt.
	 */
	long startTime = 0L;
	long pauseTime = 0L;
	/**
	 * Time of the last page change; the answer card gets this minus startTime, not the time of the
	 * click.
	 */
	long currentTime = 0L;
	Handler handler = new QuestionMessageHandler(this);
	private TextView currentIndexText;
	String centerId;
	String centerFlag;
	private TextView totalCountText;
	private TextView titleText;
	private TextView optionCountText;
	int totalCount = 0;
	/**
	 * Running page number for the header of each built page, increased once for each page.
	 */
	int displayCount = 0;
	private DataCallback dataListener = new DataCallbackImpl(this);
	int statusBarHeight;
	Runnable loadTask = new LoadTask(this);
	int marginTop;
	View.OnClickListener resultClickListener = new ResultClickListener(this);
	View.OnClickListener doneClickListener = new DoneClickListener(this);
	private View.OnClickListener popupClickListener = new PopupClickListener(
			this);
	View.OnClickListener cardClickListener = new CardClickListener(this);
	private ViewPager.OnPageChangeListener pageChangeListener = new PageChangeListener(
			this);
	Html.ImageGetter imageGetter = new HtmlImageGetter(this);
	DataCallback stateListener = new StateListener(this);
	QuestionDao questionDao;
	Context context = this;

	/**
	 * Only the minutes are returned: 150 seconds gives minutes 2 and seconds 30, but the result is
	 * "2 '".
	 */
	private String formatDuration(long duration) {
		int seconds = (int) duration;
		int minutes = 0;
		if (duration >= 60L) {
			minutes = (int) Math.floor((int) duration / 60);
			seconds = (int) (duration % 60L);
		}
		return new StringBuilder(String.valueOf(minutes)).append(" '").toString();
	}

	private void initViews() {
		this.progressBar = ((ProgressBar) this.findViewById(R.id.progress_bar));
		this.progressThumb = ((ImageView) this.findViewById(R.id.progress_thumb));
		this.backButton = ((ImageButton) this.findViewById(R.id.back_btn));
		this.viewPager = ((MyViewPager) this.findViewById(R.id.question_pager));
		this.progressContainer = ((RelativeLayout) this.findViewById(R.id.bottom_bar_layout));
		this.sliderContainer = ((RelativeLayout) this.findViewById(R.id.content_container));
		this.topBar = ((RelativeLayout) this.findViewById(R.id.top_bar_layout));
		this.favoriteButton = ((ImageView) this.findViewById(R.id.favorite_btn));
		this.cardButton = ((ImageView) this.findViewById(R.id.card_btn));
		this.submitButton = ((RelativeLayout) this.findViewById(R.id.submit_layout));
		this.answerCardButton = ((RelativeLayout) this.findViewById(R.id.answer_card_layout));
		this.loadingLayout = ((LinearLayout) this.findViewById(R.id.report_layout));
		this.bottomLayout = ((LinearLayout) this.findViewById(R.id.pop_layout));
		this.emptyLayout = ((LinearLayout) this.findViewById(R.id.footer_layout));
		this.typeText = ((TextView) findViewById(R.id.type_textview));
		this.optionCountText = ((TextView) findViewById(R.id.left_count));
		this.progressLabel = ((TextView) this.findViewById(R.id.right_count));
		this.currentIndexText = ((TextView) findViewById(R.id.current_num_text));
		this.totalCountText = ((TextView) findViewById(R.id.total_num_text));
		this.titleText = ((TextView) findViewById(R.id.title_textview));
	}

	/**
	 * Moves the slider thumb to the page's share of availableWidth and shows a small popup above
	 * it with "progress / total". With a width of 1080 and a dip2px value of 150 for 50,
	 * availableWidth is 930; page 5 of 20 gives a padding of 930 * 5 / 20 = 232. Any earlier popup
	 * is dismissed first so only one is ever showing.
	 */
	private void showProgressPopup(int progress) {
		if (this.popupWindow != null) {
			this.popupWindow.dismiss();
			this.popupWindow = null;
		}
		int availableWidth = getWindowManager().getDefaultDisplay().getWidth() - DisplayUtil.dip2px(this.context, 50.0F);
		this.progressBar.setMax(this.totalCount);
		this.progressBar.setProgress(progress);
		// Float division; an int division here would put every page but the last at zero.
		int thumbLeft = (int) (availableWidth * ((float) progress / (float) this.totalCount));
		this.progressThumb.setPadding(thumbLeft, 0, 0, 0);
		View popupView = View.inflate(this.context, R.layout.popup_display_answer_card_hand, null);
		TextView currentText = (TextView) popupView.findViewById(R.id.pop_currentnum_text);
		TextView totalText = (TextView) popupView.findViewById(R.id.pop_totalnum_text);
		currentText.setText(String.valueOf(progress));
		totalText.setText(String.valueOf(this.totalCount));
		this.currentIndexText.setText(String.valueOf(progress));
		this.totalCountText.setText(String.valueOf(this.totalCount));
		this.popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		int[] location = new int[2];
		this.progressThumb.getLocationInWindow(location);
		// The popup's x is the thumb's window x plus its padding, moved left by the dip2px value
		// for 25, so it sits over the thumb; y subtracts statusBarHeight.
		this.popupWindow.showAtLocation(this.progressThumb, Gravity.TOP | Gravity.LEFT, thumbLeft + location[0] - DisplayUtil.dip2px(this.context, 25.0F), location[1] - this.statusBarHeight);
	}

	private void loadDataFromNetwork(String url) {
		Thread thread = new DataLoadThread(this);
		thread.start();
	}

	/**
	 * cacheFile has to be set before dataListener runs, because checkCacheOrLoad tests whether
	 * that file exists.
	 */
	private void initData() {
		this.centerId = this.getIntent().getStringExtra("center");
		this.titleText.setText("智能组卷");
		this.getIntent().getExtras();
		this.cacheFile = new File(this.getFilesDir(), new StringBuilder(String.valueOf(AppConfig.getSiteCourseId(this.context))).append(
				AppConfig.getUserId(this.context)).append(".txt").toString());
		this.dataListener.execute();
	}

	/**
	 * Posts the label for a type id as message 200, which sets typeText. Only the ids 1 to 5 and
	 * 21 have labels; any other id posts nothing and the label of the previous page stays.
	 */
	final void sendQuestionTypeMessage(int questionType) {
		Message message = new Message();
		String typeName = String.valueOf(questionType);
		LogUtil.log("quesTypeID", typeName);
		switch (questionType) {
			case 1 :
				message.obj = "单选题";
				message.what = 200;
				this.handler.sendMessage(message);
				break;
			case 2 :
				message.obj = "多选题";
				message.what = 200;
				this.handler.sendMessage(message);
				break;
			case 3 :
				message.obj = "判断题";
				message.what = 200;
				this.handler.sendMessage(message);
				break;
			case 4 :
				message.obj = "简答题";
				message.what = 200;
				this.handler.sendMessage(message);
				break;
			case 5 :
				message.obj = "材料题";
				message.what = 200;
				this.handler.sendMessage(message);
				break;
			case 21 :
				message.obj = "不定项选择题";
				message.what = 200;
				this.handler.sendMessage(message);
		}
	}

	/**
	 * Both the empty and the loading layout are hidden before deciding; an existing file leads to
	 * the resume dialog (600), otherwise a fresh paper is requested.
	 */
	final void checkCacheOrLoad() {
		this.emptyLayout.setVisibility(View.GONE);
		this.loadingLayout.setVisibility(View.GONE);
		if (this.cacheFile.exists()) {
			this.handler.sendEmptyMessage(600);
		} else {
			this.startLoading();
		}
	}

	private void bindListeners() {
		this.favoriteButton.setOnClickListener(this);
		this.answerCardButton.setOnClickListener(this);
		this.cardButton.setOnClickListener(this);
		this.submitButton.setOnClickListener(this);
		this.backButton.setOnClickListener(this);
		this.viewPager.setOnPageChangeListener(this.pageChangeListener);
	}

	/**
	 * Builds the page for currentQuestion and appends it to pageViews, so the caller must set
	 * currentQuestion first and call this in id order. Each page is a ListView whose header holds
	 * the number and stem, whose body is the OptionAdapter, and whose footer shows the options,
	 * answer and analysis. questionList, listAdapter and optionsContainer are overwritten on each
	 * call, so after a full build they belong to the last page.
	 */
	final void addQuestionPage() {
		if (this.pageViews == null) {
			this.pageViews = new ArrayList();
		}

		View pageView = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.prompt_pagerlist, null);
		this.questionList = (ListView) pageView.findViewById(R.id.hours_listview);
		this.questionList.setDivider(null);
		View headerView = View.inflate(this.context, R.layout.prompt_paging1, null);
		this.pageNumberText = (TextView) headerView.findViewById(R.id.hours_paging1);
		this.questionContentText = (TextView) headerView.findViewById(R.id.hours_paging3);
		// Pre-increment, so the first page reads "1".
		this.pageNumberText.setText(String.valueOf(++this.displayCount));
		String parentStem = "";
		// A parent id of "0" marks a standalone question; otherwise the parent's content is loaded
		// from QuestionDao and put before the stem, followed by a break tag.
		if (!"0".equals(this.currentQuestion.getParentId())) {
			this.questionDao = new QuestionDao(this.context);
			Question parentQuestion = this.questionDao.getQuestion(this.currentQuestion.getParentId());
			if (parentQuestion != null) {
				parentStem = (new StringBuilder(String.valueOf(parentQuestion.getContent()))).append("</br>").toString();
			}
		}
		LinearLayout contentLayout = (LinearLayout) headerView.findViewById(R.id.ll_questioncontainer);
		String content = (new StringBuilder(String.valueOf(parentStem))).append(this.currentQuestion.getContent()).toString();
		// Stems with a table or image go into an ExamView that replaces the container's children;
		// anything else is rendered as HTML into the header's text view, with images from
		// imageGetter.
		if (content.contains("<table") || content.contains("<img") || content.contains("<TABLE")) {
			ExamView examView = new ExamView(this.context);
			examView.loadParent(content);
			contentLayout.removeAllViews();
			contentLayout.addView(examView);
		} else {
			android.text.Spanned spannedContent = Html.fromHtml(content, this.imageGetter, null);
			this.questionContentText.setText(spannedContent);
		}

		this.questionList.addHeaderView(headerView);
		this.listAdapter = new OptionAdapter(this.context, this.currentQuestion, this.answerMap, this.viewPager, this.handler);
		View footerView = View.inflate(this.context, R.layout.view_display_card_viewanswer, null);
		LinearLayout optionsLayout = (LinearLayout) footerView.findViewById(R.id.ll_option_container);
		this.optionsContainer = (LinearLayout) footerView.findViewById(R.id.ll_item_viewanswer);
		// optionContainers collects the answer-view container of every page, one for each built
		// page.
		if (!this.optionContainers.contains(this.optionsContainer)) {
			this.optionContainers.add(this.optionsContainer);
		}

		TextView answerText = (TextView) footerView.findViewById(R.id.answer_textview);
		TextView analysisText = (TextView) footerView.findViewById(R.id.answeranalysis_textview);
		List options = this.currentQuestion.getOptions();
		int i;
		// Options are placed two per row by advancing i inside the loop. With 5 options the rows
		// are (0,1), (2,3) and (4); in the last row ++i gives 5, which is not below 5, so the
		// right button and its divider stay as the layout has them.
		if (options != null && options.size() > 0) {
			int optionCount = options.size();

			// two options per row
			for (i = 0; i < optionCount; ++i) {
				View optionView = View.inflate(this.context, R.layout.view_display_card_hand_options, null);
				Button optionLabel1 = (Button) optionView.findViewById(R.id.btn_option_left);
				QuestionOption option = (QuestionOption) options.get(i);
				optionLabel1.setText(option.getText());
				if (++i < optionCount) {
					Button optionLabel2 = (Button) optionView.findViewById(R.id.btn_option_right);
					ImageView optionIcon = (ImageView) optionView.findViewById(R.id.iv_options_divider_right);
					optionLabel2.setVisibility(View.VISIBLE);
					optionIcon.setVisibility(View.VISIBLE);
					QuestionOption nextOption = (QuestionOption) options.get(i);
					optionLabel2.setText(nextOption.getText());
				}

				optionsLayout.addView(optionView);
			}
		}

		android.text.Spanned spannedAnswer = Html.fromHtml(this.currentQuestion.getAnswer(), this.imageGetter, null);
		answerText.setText(spannedAnswer);
		// A missing analysis and the literal text "null" both get the fixed "no analysis" text.
		if (this.currentQuestion.getAnalysis() != null && !"null".equals(this.currentQuestion.getAnalysis())) {
			android.text.Spanned spannedAnalysis = Html.fromHtml(this.currentQuestion.getAnalysis(), this.imageGetter, null);
			analysisText.setText(spannedAnalysis);
		} else {
			analysisText.setText("无答案解析");
		}

		// Header and footer are added before setAdapter, so the list is built with them in place.
		this.questionList.addFooterView(footerView);
		this.questionList.setAdapter(this.listAdapter);
		this.pageViews.add(pageView);
	}

	private void startLoading() {
		Thread loadingThread = new Thread(this.loadTask);
		loadingThread.start();
	}

	/**
	 * Serializes answers, questions, ids, current page and start time to the same file name that
	 * initData checks, then records the answered share in the exam record table. The share is
	 * computed in float, so 3 of 12 answered is stored as "25.0", and an empty id list gives NaN
	 * instead of throwing. Any failure is only printed, and leaving still goes ahead.
	 */
	final void saveExamState() {
		File file = new File(this.getFilesDir(), new StringBuilder(String.valueOf(AppConfig.getSiteCourseId(this.context))).append(
				AppConfig.getUserId(this.context)).append(".txt").toString());

		try (FileOutputStream stream = new FileOutputStream(file)) {
			AnswerBundle answerBundle = new AnswerBundle();
			answerBundle.setAnswerMap(this.answerMap);
			answerBundle.setQuestionMap(this.questionMap);
			answerBundle.setQuestionIds(this.questionIds);
			answerBundle.setCurrentIndex(this.viewPager.getCurrentItem());
			answerBundle.setStartTime(this.startTime);
			// The bundle is written to the stream opened above; closing it also closes that stream
			// before the database record is written.
			ObjectOutputStream out = new ObjectOutputStream(stream);
			out.writeObject(answerBundle);
			out.close();
			SQLiteDatabase db = (new ExamDbHelper(this.context)).getWritableDatabase();
			ExamRecordDao.saveRecord(db, AppConfig.getSiteCourseId(this.context), "0", "智能组卷", String.valueOf((float) this.answerMap.size() / this.questionIds.size() * 100.0F), AppConfig.getUserId(this.context));
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Watches touches only on the last page: a left swipe of more than 30 raw pixels between down
	 * and up asks about submitting. For example, down at 500 and up at 460 is 40 and triggers; up
	 * at 480 is 20 and does not. Every event still goes to super, so the pager also gets the
	 * swipe.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (this.viewPager.getCurrentItem() == this.questionIds.size() - 1) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN :
					this.touchStartX = event.getRawX();
					break;
				case MotionEvent.ACTION_UP :
					if (this.touchStartX - event.getRawX() > 30.0F) {
						// With nothing answered the user is only sent back; with answers, a
						// network connection is needed before the submit dialog is shown.
						if (this.answerMap != null && this.answerMap.size() != 0) {
							if (NetUtil.isNetworkAvailable(this.context)) {
								AlertDialog.Builder dialog = new AlertDialog.Builder(this.context);
								// The dialog's wording differs when some questions are still
								// unanswered.
								if (this.answerMap.size() != this.questionIds.size()) {
									dialog.setMessage("您还有未完成的试题，是否确定提交？");
								} else {
									dialog.setMessage("是否确认提交？");
								}

								// The confirming "是" is put on the negative button and "否" on the
								// positive one; the listeners, not the button roles, decide what
								// each does.
								dialog.setNegativeButton("是", new SubmitConfirmListener(this));
								dialog.setPositiveButton("否", new SubmitCancelListener(this));
								dialog.show();
							} else {
								Toast.makeText(this.context, "网络连接中断，请连接网络后重试", Toast.LENGTH_LONG).show();
							}
						} else {
							AlertDialog.Builder dialog = new AlertDialog.Builder(this.context);
							dialog.setMessage("您还没有答题，做几道再来试试吧");
							dialog.setNegativeButton("去答题", new GoAnswerListener(this));
							dialog.show();
						}
					}
				default :
			}
		}

		return super.dispatchTouchEvent(event);
	}

	/**
	 * Request 1000 is the answer card. Result 2000 carries a question id to jump to, and its index
	 * in questionIds becomes the pager position; result 3000 closes this screen too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		int questionIndex;
		if (requestCode == 1000 && resultCode == 2000) {
			if (data != null) {
				questionIndex = this.questionIds.indexOf(data.getStringExtra("questionid"));
				this.viewPager.setCurrentItem(questionIndex);
			}
		} else if (requestCode == 1000 && resultCode == 3000) {
			this.finish();
			return;
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.back_btn :
				// Before any page is built, back just closes; afterwards the exit popup decides
				// between saving and staying, and isActive is cleared while it shows.
				if (!this.isModified) {
					this.finish();
				} else {
					this.exitPopup = new ExitPopup(this.context, this.popupClickListener);
					this.exitPopup.showAtLocation((View) this.findViewById(R.id.fl_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					this.isActive = false;
				}

				this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
			case R.id.favorite_btn :
				// The icon and isFavorite are flipped at once and the request runs on its own
				// thread; the toast is shown without waiting for the request, and its errors are
				// only printed.
				if (NetUtil.isNetworkAvailable(this.context)) {
					if (!this.isFavorite) {
						this.favoriteButton.setBackgroundResource(R.drawable.keeptoolbar1);
						this.isFavorite = true;
						Thread thread = new AddFavoriteThread(this);
						thread.start();
						Toast.makeText(this.context, "收藏成功", Toast.LENGTH_SHORT).show();
					} else {
						this.favoriteButton.setBackgroundResource(R.drawable.keeptoolbar11);
						this.isFavorite = false;
						Thread thread = new RemoveFavoriteThread(this);
						thread.start();
						Toast.makeText(this.context, "已取消收藏", Toast.LENGTH_SHORT).show();
					}
				} else {
					LoginHelper.showNoNetwork(this.context);
				}
				break;
			// Packs the answers, questions and ids into an AnswerBundle for the answer card,
			// together with the course, the center flag and the elapsed time, and waits for its
			// result under request 1000.
			case R.id.card_btn :
				this.isActive = false;
				Intent intent = new Intent(this.context, IntelligentCardActivity.class);
				AnswerBundle bundle = new AnswerBundle();
				bundle.setAnswerMap(this.answerMap);
				bundle.setQuestionMap(this.questionMap);
				bundle.setQuestionIds(this.questionIds);
				intent.putExtra("optionMap", bundle);
				intent.putExtra("flag", "exam");
				intent.putExtra("siteCourseid", AppConfig.getSiteCourseId(this.context));
				intent.putExtra("flagCenter", this.centerFlag);
				// Elapsed milliseconds up to the last page change, since currentTime is only
				// updated in onPageSelected.
				intent.putExtra("timer", this.currentTime - this.startTime);
				AppConfig.refresh(this.context);
				this.startActivityForResult(intent, 1000);
				this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}

	}

	/**
	 * initViews must come first, because initData writes to titleText and reads the layouts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.log("onCreate", "onCreate");
		this.setContentView(R.layout.activity_display_page_hand_exercise_test1);
		this.initViews();
		this.initData();
		this.bindListeners();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onDown = false;
		// Only the first back press is handled (repeat count 0), in the same way as the back
		// button; other keys go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (!this.isModified) {
				this.finish();
				this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			} else {
				this.exitPopup = new ExitPopup(this.context, this.popupClickListener);
				this.exitPopup.showAtLocation((View) this.findViewById(R.id.fl_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				this.isActive = false;
			}

			onDown = true;
		} else {
			onDown = super.onKeyDown(keyCode, event);
		}

		return onDown;
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.log("onPause", "onPause");
		this.isActive = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.log("onResume", "onResume");
		this.isActive = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogUtil.log("onStart", "onStart");
		this.isActive = true;
	}

	/**
	 * Open popups and dialogs are dismissed and dropped, so they are created again when next
	 * needed.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		LogUtil.log("onStop", "onStop");
		this.isActive = false;
		if (this.popupWindow != null) {
			this.popupWindow.dismiss();
			this.popupWindow = null;
		}

		if (this.examDialog != null) {
			this.examDialog.dismiss();
			this.examDialog = null;
		}

		if (this.menuDialog != null) {
			this.menuDialog.dismiss();
			this.menuDialog = null;
		}

	}

	/**
	 * The screen's messages: 100 the generated questions are stored (obj: their ids), 200 the
	 * question type label, 300 loading failed, 600 a saved paper is found.
	 */
	static final class QuestionMessageHandler extends Handler {
		private final IntelligentExamActivity_New activity;

		QuestionMessageHandler(IntelligentExamActivity_New activity) {
			this.activity = activity;
		}

		/**
		 * Runs on the thread that built the activity, so the load thread's results touch views
		 * only here. Message 100 replaces the id list, reads every question from the database,
		 * starts the clock and builds the pages at page 0.
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				activity.questionIds = (ArrayList) msg.obj;
				activity.questionDao = new QuestionDao(activity);
				for (Object id : activity.questionIds) {
					activity.questionMap.put(id, activity.questionDao.getQuestion((String) id));
				}
				activity.startTime = System.currentTimeMillis();
				showPages(0);
				break;
			case 200:
				activity.typeText.setText((String) msg.obj);
				break;
			case 300:
				Toast.makeText(activity, "试题加载失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
				break;
			case 600:
				activity.examDialog = new ExamDialog2(activity, "您上次的智能组卷尚未完成，是否继续？", "继续答题",
						activity.resultClickListener, "重新组卷", activity.doneClickListener);
				activity.examDialog.show();
				break;
			}
		}

		/** One page a question, opened at the index. */
		void showPages(int index) {
			activity.totalCount = activity.questionIds.size();
			for (Object id : activity.questionIds) {
				activity.currentQuestion = (Question) activity.questionMap.get(id);
				activity.addQuestionPage();
			}
			activity.pagerAdapter = new ExamViewPageAdapter(activity, activity.viewPager, activity.pageViews);
			activity.viewPager.setAdapter(activity.pagerAdapter);
			activity.viewPager.setCurrentItem(index);
			activity.pageChangeListener.onPageSelected(index);
			activity.sliderContainer.setVisibility(View.GONE);
			activity.isModified = true;
		}
	}

	/** Takes the flag from the intent, then offers the saved paper or generates one. */
	static final class DataCallbackImpl implements DataCallback {
		private final IntelligentExamActivity_New activity;

		DataCallbackImpl(IntelligentExamActivity_New activity) {
			this.activity = activity;
		}

		@Override
		public void execute() {
			activity.centerFlag = activity.getIntent().getStringExtra("flagCenter");
			activity.checkCacheOrLoad();
		}
	}

	/** The server generates a paper for the user and course; stored, then 100 (or 300). */
	static final class LoadTask implements Runnable {
		private final IntelligentExamActivity_New activity;

		LoadTask(IntelligentExamActivity_New activity) {
			this.activity = activity;
		}

		/**
		 * Posts user and course to the "intelligent" request; a code other than 0 is thrown as the
		 * message text. Parents are saved before the questions so that building a page can find a
		 * question's parent in the database. The ids returned by saving the questions become
		 * message 100. Any failure, including a missing array, sends 300 instead.
		 */
		@Override
		public void run() {
			try {
				JSONObject result = new DataLoader(activity).post("intelligent", DataLoader.params("uid",
						AppConfig.getUserId(activity), "courseid", AppConfig.getSiteCourseId(activity)));
				if (result.optInt("code") != 0) {
					throw new IllegalStateException(result.optString("msg"));
				}
				QuestionDao dao = new QuestionDao(activity);
				dao.saveQuestions(result.getJSONArray("parents"));
				activity.handler.obtainMessage(100, dao.saveQuestions(result.getJSONArray("questions"))).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
				activity.handler.sendEmptyMessage(300);
			}
		}
	}

	/** The LoadTask on a thread of its own. */
	static final class DataLoadThread extends Thread {
		DataLoadThread(IntelligentExamActivity_New activity) {
			super(activity.loadTask);
		}
	}

	/** Follows the pager: the current question, its type, the progress and the favourite icon. */
	static final class PageChangeListener implements ViewPager.OnPageChangeListener {
		private final IntelligentExamActivity_New activity;

		PageChangeListener(IntelligentExamActivity_New activity) {
			this.activity = activity;
		}

		/**
		 * Keeps the shared current question in step with the pager. Every newly selected page
		 * starts as not favourite, whatever it was before. The position is shown counting from 1.
		 */
		@Override
		public void onPageSelected(int position) {
			activity.currentQuestion = (Question) activity.questionMap.get(activity.questionIds.get(position));
			activity.sendQuestionTypeMessage(activity.currentQuestion.getTypeId());
			activity.showProgressPopup(position + 1);
			activity.currentTime = System.currentTimeMillis();
			activity.isFavorite = false;
			activity.favoriteButton.setBackgroundResource(R.drawable.keeptoolbar11);
		}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/** Images in questions, answers and analyses, fetched from the server. */
	static final class HtmlImageGetter implements Html.ImageGetter {
		private final IntelligentExamActivity_New activity;

		HtmlImageGetter(IntelligentExamActivity_New activity) {
			this.activity = activity;
		}

		@Override
		public Drawable getDrawable(String source) {
			return new DataLoader(activity).loadImage(source);
		}
	}

	/** Restores the saved paper: answers, questions, page and start time. */
	static final class StateListener implements DataCallback {
		private final IntelligentExamActivity_New activity;

		StateListener(IntelligentExamActivity_New activity) {
			this.activity = activity;
		}

		/**
		 * Called from the resume dialog's click, on the UI thread. Restores the saved maps, ids
		 * and start time and opens the pages at the saved index. If reading or building fails, the
		 * file is deleted and a new paper is requested, so a broken file is never offered again.
		 */
		@Override
		public void execute() {
			try {
				AnswerBundle saved = AnswerBundle.read(activity.cacheFile);
				activity.answerMap = saved.getAnswerMap();
				activity.questionMap = saved.getQuestionMap();
				activity.questionIds = (ArrayList) saved.getQuestionIds();
				activity.startTime = saved.getStartTime();
				((QuestionMessageHandler) activity.handler).showPages(saved.getCurrentIndex());
			} catch (Exception e) {
				e.printStackTrace();
				activity.cacheFile.delete();
				activity.startLoading();
			}
		}
	}

	/** "继续答题": goes on with the saved paper. */
	static final class ResultClickListener implements View.OnClickListener {
		private final IntelligentExamActivity_New activity;

		ResultClickListener(IntelligentExamActivity_New activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The dialog is dismissed before the restore so it is not left open over the pages.
			activity.examDialog.dismiss();
			activity.stateListener.execute();
		}
	}

	/** "重新组卷": drops the saved paper and has a new one generated. */
	static final class DoneClickListener implements View.OnClickListener {
		private final IntelligentExamActivity_New activity;

		DoneClickListener(IntelligentExamActivity_New activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.examDialog.dismiss();
			// Deleting first means the next visit cannot offer the paper being replaced.
			activity.cacheFile.delete();
			activity.startLoading();
		}
	}

	/** The exit popup: save and leave, or go on answering. */
	static final class PopupClickListener implements View.OnClickListener {
		private final IntelligentExamActivity_New activity;

		PopupClickListener(IntelligentExamActivity_New activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.exitPopup.dismiss();
			// Only the exit label saves and closes; any other view in the popup resumes answering
			// and sets isActive again.
			if (v.getId() == R.id.exit_label_view) {
				activity.saveExamState();
				activity.finish();
				activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			} else {
				activity.isActive = true;
			}
		}
	}

	/** Opens the answer card, where the paper is submitted. */
	static final class CardClickListener implements View.OnClickListener {
		private final IntelligentExamActivity_New activity;

		CardClickListener(IntelligentExamActivity_New activity) {
			this.activity = activity;
		}

		/**
		 * Goes through the activity's own click handling with the card button, so the card is
		 * opened with the same extras.
		 */
		@Override
		public void onClick(View v) {
			activity.onClick(activity.cardButton);
		}
	}

	/** "是" on the submit question: the answer card. */
	static final class SubmitConfirmListener implements DialogInterface.OnClickListener {
		private final IntelligentExamActivity_New activity;

		SubmitConfirmListener(IntelligentExamActivity_New activity) {
			this.activity = activity;
		}

		/**
		 * Opens the answer card through cardClickListener.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.cardClickListener.onClick(activity.cardButton);
		}
	}

	/** "否" on the submit question: stays. */
	static final class SubmitCancelListener implements DialogInterface.OnClickListener {
		SubmitCancelListener(IntelligentExamActivity_New activity) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** "去答题" when nothing is answered yet: back to the questions. */
	static final class GoAnswerListener implements DialogInterface.OnClickListener {
		GoAnswerListener(IntelligentExamActivity_New activity) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** Adds (or, as RemoveFavoriteThread, removes) the current question to the user's favourites. */
	static class AddFavoriteThread extends Thread {
		private final Context context;
		private final Map params;
		String path = "favorite/add";

		/**
		 * The question id and user id are read when the thread is made, on the UI thread, so the
		 * request concerns the question shown at the click even if the page changes before it
		 * runs. The application context is kept instead of the activity.
		 */
		AddFavoriteThread(IntelligentExamActivity_New activity) {
			context = activity.getApplicationContext();
			params = DataLoader.params("uid", AppConfig.getUserId(context), "questionid",
					activity.currentQuestion.getQuestionId());
		}

		@Override
		public void run() {
			try {
				new DataLoader(context).post(path, params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static final class RemoveFavoriteThread extends AddFavoriteThread {
		RemoveFavoriteThread(IntelligentExamActivity_New activity) {
			super(activity);
			// Set after the base constructor and before start, so run posts to the remove path.
			path = "favorite/remove";
		}
	}
}
