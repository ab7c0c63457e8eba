/*
 * Runs a paged question screen in two modes, picked by the "center" intent extra: "exam", or any
 * other value for practice. onCreate finds the views and reads the intent through
 * ExamDataCallback. A worker thread (PaperLoader) then fetches the questions and reports back
 * through ExamHandler messages. Those messages fill questionMap, keyed by the ids in questionId,
 * whose order is the pager order, and build one page per question with addAnalysisPage. The same
 * answerMap object goes to every page's OptionAdapter and, inside an AnswerBundle, to the card
 * activities. In exam mode an unfinished attempt is written to a per-paper, per-user file on exit
 * and offered for resumption next time, and elapsed time is tracked as end minus start.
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
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

import com.obdera.chinaacc.exam.chuji.adapter.OptionAdapter;
import com.obdera.chinaacc.exam.chuji.adapter.ExamViewPageAdapter;
import com.obdera.chinaacc.exam.chuji.config.AppConfig;
import com.obdera.chinaacc.exam.chuji.bean.AnswerBundle;
import com.obdera.chinaacc.exam.chuji.bean.AnswerRecord;
import com.obdera.chinaacc.exam.chuji.db.ExamDbHelper;
import com.obdera.chinaacc.exam.chuji.db.ExamRecordDao;
import com.obdera.chinaacc.exam.chuji.db.QuestionDao;
import com.obdera.chinaacc.exam.chuji.entity.Paper;
import com.obdera.chinaacc.exam.chuji.entity.Question;
import com.obdera.chinaacc.exam.chuji.entity.QuestionOption;
import com.obdera.chinaacc.exam.chuji.entity.SiteCourse;
import com.obdera.chinaacc.exam.chuji.loader.DataLoader;
import com.obdera.chinaacc.exam.chuji.ui.CardPopup;
import com.obdera.chinaacc.exam.chuji.ui.ConfirmDialog;
import com.obdera.chinaacc.exam.chuji.ui.ExamDialog;
import com.obdera.chinaacc.exam.chuji.ui.ExamDialog2;
import com.obdera.chinaacc.exam.chuji.ui.ExamView;
import com.obdera.chinaacc.exam.chuji.ui.ExitPopup;
import com.obdera.chinaacc.exam.chuji.util.DataCallback;
import com.obdera.chinaacc.exam.chuji.util.DisplayUtil;
import com.obdera.chinaacc.exam.chuji.util.LogUtil;
import com.obdera.chinaacc.exam.chuji.util.LoginHelper;
import com.obdera.lib.util.NetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExamActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private TextView questionContentView;
    TextView tvTitle;
    TextView tvNo;
    private RelativeLayout progressLayout;
    RelativeLayout progressTipLayout;
    private RelativeLayout answerCardLayout;
    private ImageView analyzeBtn;
    private ImageView answerCardBtn;
    ImageView submitBtn;
    private LinearLayout analysisLayout;
    private LinearLayout contentLayout;
    ExamDialog2 answerPopup;
    ExamDialog submitPopup;
    CardPopup cardPopup;
    ExitPopup exitPopup;
    ConfirmDialog confirmDialog;
    private PopupWindow progressPopup;
    ProgressDialog progressDialog;
    ExamViewPageAdapter examViewPageAdapter;
    private OptionAdapter examListAdapter;
    QuestionDao questionDao;
    ArrayList pages;
    /**
     * Question ids in pager order: position i in the pager shows questionId.get(i), and
     * answerLayouts, pages and the card activities all rely on this order.
     */
    ArrayList questionId = new ArrayList();
    int answerWidth;
    Question question;
    SiteCourse siteCourse;
    Paper examPaper;
    QuestionOption knowledgePoint;
    String center;
    ArrayList questionList;
    File file;
    private float startY;
    int poHeight;
    int thumb_size;
    /**
     * True while the screen is started or resumed and no exit popup is up; the back handling only
     * offers the exit popup while it is true.
     */
    boolean isActive;
    String flagCenter;
    int version;
    protected AnswerRecord answerRecord;
    private ProgressBar progressBar;
    ImageView thumbView;
    ImageView questionFavorite;
    private ImageButton backButton;
    ViewPager examViewPage;
    private LinearLayout topLayout;
    private LinearLayout bottomLayout;
    private ListView answerListView;
    private TextView questionNumberView;
    Context context = this;
    /**
     * Answers keyed by question; the same instance is given to each page's OptionAdapter, so it is
     * cleared in place rather than replaced in practice mode.
     */
    Map answerMap = new HashMap<>();
    /**
     * Ids whose analysis was toggled; an id is appended on every toggle, so it can appear more
     * than once.
     */
    private List markedQuestions = new ArrayList<>();
    /**
     * One analysis footer per page, in page order, so the analyze button can look one up by pager
     * position.
     */
    private List answerLayouts = new ArrayList<>();
    Map questionMap = new HashMap<>();
    /**
     * Set in showPages to the number of questions; used as the progress bar maximum and as the
     * divisor for the thumb position.
     */
    int questionCount = 0;
    /**
     * Page-number counter, advanced once per built page, so numbers start at 1.
     */
    int positionCount = 0;
    boolean isFavoriteFlag = false;
    /**
     * Becomes true once questions are shown; until then back and exit simply finish the screen.
     */
    boolean isStart = false;
    /**
     * Cleared by the back key, after which startExam returns at once.
     */
    boolean allowStart = true;
    /**
     * Load (or adjusted resume) time in milliseconds; end is moved on every page change, so end -
     * start is the elapsed time up to the last page change.
     */
    long start = 0L;
    long seconds = 0L;
    long end = 0L;
    Handler handler = new ExamHandler(this);
    private DataCallback examCallback = new ExamDataCallback(this);
    Runnable paperLoader = new PaperLoader(this);
    View.OnClickListener cardClickListener = new CardClickListener(this);
    View.OnClickListener retryClickListener = new RetryClickListener(this);
    private View.OnClickListener continueClickListener = new ContinueClickListener(this);
    View.OnClickListener submitClickListener = new SubmitClickListener(this);
    View.OnClickListener dialogClickListener = new DialogClickListener(this);
    private ViewPager.OnPageChangeListener changeListener = new PageChangeListener(this);
    Html.ImageGetter imgGetter = new ImageGetterImpl(this);
    float startX = 0.0F;
    DataCallback pointCallback = new PointDataCallback(this);

    /**
     * Splits seconds into minutes and seconds, e.g. 125 gives m=2, s=5: exam mode shows only
     * minutes ("2 '") unless under a minute (45 gives "45''"), other modes show both ("2 '5''").
     */
    private String formatDuration(long seconds) {
        String hasTime = "";
        int m = 0;
        int s = 0;
        if (seconds < 60) {
            s = (int) seconds;
        } else {
            m = (int) Math.floor((int) seconds / 60);
            s = (int) (seconds % 60);
        }
        if ("exam".equals(center)) {
            if (m < 1) {
                hasTime = s + "\'\'";
            } else {
                hasTime = m + " '";
            }
        } else {
            hasTime = m + " '" + s + "\'\'";
        }
        return hasTime;
    }

    private void initFindViewById() {
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        thumbView = (ImageView) findViewById(R.id.progress_thumb);
        questionFavorite = (ImageView) findViewById(R.id.iv_exam_head_03_favorite);
        backButton = (ImageButton) findViewById(R.id.ibExit);
        examViewPage = (ViewPager) findViewById(R.id.vp_exam_body);
        progressLayout = (RelativeLayout) findViewById(R.id.bottom_bar_layout);
        progressTipLayout = (RelativeLayout) findViewById(R.id.content_container);
        answerCardLayout = (RelativeLayout) findViewById(R.id.top_bar_layout);
        answerCardBtn = (ImageView) findViewById(R.id.iv_exam_bottom_01_answer);
        submitBtn = (ImageView) findViewById(R.id.iv_exam_bottom_02_submit);
        analyzeBtn = (ImageView) findViewById(R.id.iv_exam_head_02_analyze);
        topLayout = (LinearLayout) findViewById(R.id.report_layout);
        contentLayout = (LinearLayout) findViewById(R.id.pop_layout);
        bottomLayout = (LinearLayout) findViewById(R.id.footer_layout);
        tvTitle = (TextView) findViewById(R.id.tvCurrentIndex);
        tvNo = (TextView) findViewById(R.id.tvTotalCount);
    }

    /**
     * Shows a small "current / total" bubble above the progress thumb, replacing any bubble
     * already shown so only one exists.
     */
    private void showProgressPopup(int progress) {
        if (progressPopup != null) {
            progressPopup.dismiss();
            progressPopup = null;
        }
        int width = getWindowManager().getDefaultDisplay().getWidth()
                - DisplayUtil.dip2px(context, 50.0F);
        // 设置进度
        progressBar.setMax(questionCount);
        progressBar.setProgress(progress);
        // The thumb is offset in proportion to progress over questionCount: with 1000 px usable
        // width, progress 5 of 20 gives thumbNow = 250.
        int thumbNow = (int) (width * ((float) progress / questionCount));
        thumbView.setPadding(thumbNow, 0, 0, 0);
        View view = View.inflate(context, R.layout.view_progress_popup, null);
        TextView tv_exam_progress_now_number = (TextView) view
                .findViewById(R.id.tv_exam_progress_now_number);
        TextView tv_exam_progress_all_number = (TextView) view
                .findViewById(R.id.tv_exam_progress_all_number);
        tv_exam_progress_now_number.setText(progress + "");
        tv_exam_progress_all_number.setText(questionCount + "");
        progressPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int[] location = new int[2];
        thumbView.getLocationInWindow(location);
        // Placed 25 dp left of the thumb and poHeight above it; poHeight is only measured on the
        // practice path of startExam and stays 0 before that.
        progressPopup.showAtLocation(thumbView, Gravity.LEFT | Gravity.TOP,
                thumbNow + location[0]
                        - DisplayUtil.dip2px(context, 25.0F),
                location[1] - poHeight);
    }

    /**
     * 把答案同步到服务器
     *
     * @param mode 做题模式
     */
    private void syncAnswers(String mode) {
        // Runs on its own thread with the application context, so the upload never blocks the UI
        // thread.
        new SyncAnswerThread(this, mode).start();
    }

    /**
     * Reads the mode; exam mode also needs the paper, whose view id plus the user id names the
     * save file that saveAnswers writes and ExamCardActivity deletes after a submit.
     */
    private void initData() {
        center = getIntent().getStringExtra("center");
        if ("exam".equals(center)) {
            examPaper = (Paper) getIntent().getExtras().getSerializable("paper");
            file = new File(getFilesDir(), String.valueOf(examPaper.getPaperViewId())
                    + AppConfig.getUserId(context) + ".txt");
        }
        // Any exception from the callback chain is printed and swallowed, so onCreate still goes
        // on to bind the listeners.
        try {
            examCallback.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a question type id to its label and posts it as message 200 so the handler sets
     * tvTitle; an unknown id posts nothing and the previous label stays.
     */
    final void sendTypeTitle(int tag) {
        Message message = new Message();
        switch (tag) {
            case 1:
                message.obj = "单选题";
                message.what = 200;
                handler.sendMessage(message);
                break;
            case 2:
                message.obj = "多选题";
                message.what = 200;
                handler.sendMessage(message);
                break;
            case 3:
                message.obj = "判断题";
                message.what = 200;
                handler.sendMessage(message);
                break;

            case 4:
                message.obj = "简答题";
                message.what = 200;
                handler.sendMessage(message);
                break;

            case 21:
                message.obj = "不定项选择题";
                message.what = 200;
                handler.sendMessage(message);
                break;

            default:
                break;
        }
    }

    /**
     * Exam mode branches on the save file: if it exists, message 600 asks whether to resume,
     * otherwise the paper is loaded. Practice mode reaches here from showPages after the pages
     * exist and finishes setting up the screen.
     */
    final void startExam() {
        if (!allowStart) {
            return;
        }
        if ("exam".equals(center)) {
            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            // 已有本地答题记录时直接加载，否则启动加载线程
            if (file.exists()) {
                SystemClock.sleep(500);
                handler.sendEmptyMessage(600);
            } else {
                startLoadingThread();
            }
        } else {
            // Sizes are read before progressTipLayout is hidden; poHeight later positions the
            // progress bubble.
            answerWidth = progressTipLayout.getWidth();
            poHeight = progressTipLayout.getHeight();
            thumb_size = thumbView.getWidth();
            progressTipLayout.setVisibility(View.GONE);
            // Cleared in place so the adapters, which hold this same map, see the empty state.
            answerMap.clear();
            isActive = true;
            isStart = true;
            if (questionId != null && questionId.size() > 0) {
                // Uploads are only attempted once there are loaded question ids.
                syncAnswers(center);
            }
            showProgressPopup(1);
        }
    }

    private void bindListeners() {// 监听
        questionFavorite.setOnClickListener(this);
        analyzeBtn.setOnClickListener(this); // 查看解析
        answerCardBtn.setOnClickListener(this); // 答题卡
        submitBtn.setOnClickListener(this);
        backButton.setOnClickListener(this);
        examViewPage.setOnPageChangeListener(changeListener);
    }

    /**
     * Builds one pager page for the current `question` field. positionCount is incremented on
     * every call, so page numbers are 1-based and follow call order. answerLayouts must receive its
     * entry in the same order as pages, because the analyze button indexes both with the current
     * pager item.
     */
    final void addAnalysisPage() {

        // Created lazily on the first page, then appended to for every question.
        if (pages == null) {
            pages = new ArrayList<>();
        }
        View page = View.inflate(context, R.layout.view_question_analysis, null);
        // Overwritten for every page, so after all pages are built these fields refer to the last
        // page's views.
        answerListView = (ListView) page.findViewById(R.id.lv_list_questions);
        answerListView.setDivider(null);
        answerListView.setOnItemClickListener(this);
        View header = View.inflate(context,
                R.layout.item_question_analysis_header, null);
        questionNumberView = (TextView) header
                .findViewById(R.id.tv_question_analysis_no);
        questionContentView = (TextView) header
                .findViewById(R.id.tv_question_analysis_content);

        questionNumberView.setText(String.valueOf(++positionCount));
        // 获取题干
        String passageHtml = "";
        // A parentId other than "0" means the question belongs to a passage; the parent's content
        // is prepended, and a missing parent adds nothing.
        if (!"0".equals(question.getParentId())) {
            questionDao = new QuestionDao(context);
            Question q = questionDao.getQuestion(question.getParentId());
            if (q != null) {
                passageHtml = q.getContent() + "</br>";
            } else {
                passageHtml = "";
            }
        }
        LinearLayout questionContainer = (LinearLayout) header.findViewById(R.id.linearLayout1);

        String fullHtml = passageHtml + question.getContent();

        // HTML with tables or images is rendered in an ExamView that replaces the container's
        // children; anything else becomes styled text, with images fetched through imgGetter.
        if (fullHtml.contains("<table") || fullHtml.contains("<img") || fullHtml.contains("<TABLE")) {
            ExamView webView = new ExamView(context);
            webView.loadParent(fullHtml);
            questionContainer.removeAllViews();
            questionContainer.addView(webView);
        } else {
            questionContentView.setText(Html.fromHtml(fullHtml, imgGetter, null));
        }
        answerListView.addHeaderView(header);
        examListAdapter = new OptionAdapter(context, question, answerMap,
                examViewPage, handler);
        View footer = View.inflate(context, R.layout.item_question_analysis,
                null);
        LinearLayout optionLayout = (LinearLayout) footer
                .findViewById(R.id.ll_question_option);
        analysisLayout = (LinearLayout) footer
                .findViewById(R.id.ll_question_analysis);
        // Each footer is freshly inflated, so it is normally new here and adds exactly one entry
        // per page, which keeps answerLayouts aligned with pages.
        if (!answerLayouts.contains(analysisLayout)) {
            answerLayouts.add(analysisLayout);
        }
        TextView answerText = (TextView) footer
                .findViewById(R.id.tv_question_analysis_question);
        TextView analysisText = (TextView) footer
                .findViewById(R.id.tv_question_analysis_answer);
        List questionOptionList = this.question.getOptions();
        // 给选择题options赋值
        if (questionOptionList != null && questionOptionList.size() > 0) {

            // Options are laid out two per row because i is also advanced inside the loop: 5
            // options give rows (0,1), (2,3) and (4), and the right button is only shown when a
            // second option exists.
            int size = questionOptionList.size();

            for (int i = 0; i < size; i++) {

                View v = View.inflate(context, R.layout.item_options_padding,
                        null);
                Button left = (Button) v.findViewById(R.id.left);

                QuestionOption answerOption = (QuestionOption) questionOptionList.get(i);
                left.setText(((QuestionOption) questionOptionList.get(i)).getText());
                // 左边的选项添加监听事件
                left.setOnClickListener(new OptionLeftListener(this, answerOption));

                if (++i < size) {
                    Button right = (Button) v.findViewById(R.id.right);
                    ImageView iv_optionRight_disParse = (ImageView) v
                            .findViewById(R.id.iv_optionRight_disParse);
                    right.setVisibility(View.VISIBLE);
                    iv_optionRight_disParse.setVisibility(View.VISIBLE);
                    right.setText(((QuestionOption) questionOptionList.get(i)).getText());
                    // 右边的选项添加监听事件
                    right.setOnClickListener(new OptionRightListener(this,
                            (QuestionOption) questionOptionList.get(i)));
                }
                optionLayout.addView(v);
            }
        }
        answerText.setText(Html.fromHtml(this.question.getAnswer(), imgGetter, null));
        // An analysis that is null or the literal string "null" is treated as missing.
        if (this.question.getAnalysis() != null
                && !"null".equals(this.question.getAnalysis())) {
            analysisText.setText(Html.fromHtml(this.question.getAnalysis(), imgGetter, null));
        } else {
            analysisText.setText("无答案解析");
        }
        // Header and footer are added before setAdapter, as ListView requires for the header rows.
        answerListView.addFooterView(footer);// 为ListView添加脚标
        answerListView.setAdapter(examListAdapter);
        pages.add(page);
    }

    private void startLoadingThread() {
        new Thread(paperLoader).start();
    }

    /**
     * Serializes answers, questions, current page and timestamps into the same file initData
     * names, then records the completion percentage in the database.
     */
    final void saveAnswers() {
        File file = new File(getFilesDir(), String.valueOf(examPaper.getPaperViewId())
                + AppConfig.getUserId(context) + ".txt");
        try (FileOutputStream fos = new FileOutputStream(file)) {

            AnswerBundle bundle = new AnswerBundle();
            bundle.setAnswerMap(answerMap);
            bundle.setQuestionMap(questionMap);
            bundle.setQuestionIds(questionId);
            bundle.setCurrentIndex(examViewPage.getCurrentItem());
            bundle.setPaperViewId(examPaper.getPaperViewId());
            bundle.setPaperName(examPaper.getPaperName());
            bundle.setStartTime(start);
            bundle.setEndTime(end);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(bundle);
            oos.close();
            SQLiteDatabase database = new ExamDbHelper(context).getWritableDatabase();
            // Percentage of questions answered as a float string: 7 answered of 20 gives "35.0".
            StringBuilder sb = new StringBuilder((float) answerMap.size()
                    / questionId.size() * 100.0F + "");
            ExamRecordDao.saveRecord(database,
                    AppConfig.getSiteCourseId(context), examPaper.getPaperViewId(),
                    examPaper.getPaperName(), sb.toString(),
                    AppConfig.getUserId(context));
            database.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Watches for a leftward swipe on the last page and turns it into a submit prompt; the
        // event is always passed on, so the pager still scrolls.
        if (examViewPage.getCurrentItem() == questionId.size() - 1) {// 当滑动到滑动页的最后一页时
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getRawX();
                    startY = event.getRawY();
                    break;

                case MotionEvent.ACTION_UP:
                    // 向左滑动超过30像素且纵向偏移小于60像素时提交
                    float x = startX - event.getRawX();
                    // Example: down at x=500, up at x=450 gives x=50; with a vertical drift of 20
                    // px this counts as a swipe.
                    if (x > 30 && Math.abs(startY - event.getRawY()) < 60) {
                        if (answerMap == null || answerMap.size() == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    context);
                            builder.setMessage("您还没有答题，做几道再来试试吧");

                            builder.setNegativeButton("去答题",
                                    new GoAnswerListener(this));

                            builder.show();
                        } else {
                            if (NetUtil.isNetworkAvailable(context)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        context);
                                // The wording differs only by whether every question has an
                                // answer; "是" (negative button) submits and "否" (positive button)
                                // dismisses.
                                if (answerMap.size() != questionId.size()) {
                                    builder.setMessage("您还有未完成的试题，是否确定提交？");
                                } else {
                                    builder.setMessage("是否确认提交？");
                                }

                                builder.setNegativeButton("是",
                                        new ConfirmSubmitListener(this));
                                builder.setPositiveButton("否",
                                        new CancelSubmitListener(this));
                                builder.show();
                            } else {
                                Toast.makeText(context, "网络连接中断，请连接网络后重试",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * 通过activity的返回结果，去viewPager上做跳转
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 is the request code used for both card activities: result 2000 carries the question
        // id to jump to, and 3000 is what ExamCardActivity sets after a successful submit.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000 && resultCode == 2000) {
            if (data != null) {
                String id = data.getStringExtra("questionid");
                int position = questionId.indexOf(id);
                examViewPage.setCurrentItem(position);
            }
        } else if (requestCode == 1000 && resultCode == 3000) {
            finish();
        }

    }

    @Override
    public void onClick(View v) {

        // Dispatches on the clicked view's id, which also lets the listener classes reuse this
        // method by passing a button.
        switch (v.getId()) {
            case R.id.ibExit: // 返回
                if (!isStart) {// 如果没有开始考试
                    finish();
                } else {// 如果已经开始考试
                    // The first back in a running exam shows the exit popup and clears isActive,
                    // so a second press finishes; the transition is applied in every case.
                    if (isActive && "exam".equals(center)) {
                        exitPopup = new ExitPopup(context,
                                continueClickListener);
                        exitPopup.showAtLocation(
                                (View) findViewById(R.id.exampager_ll_exam_end),
                                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                        isActive = false;
                    } else {
                        finish();
                    }
                }
                overridePendingTransition(R.anim.back_come_in, R.anim.back_go_out);
                break;
            case R.id.iv_exam_head_03_favorite:

                // The icon and flag change before the network task runs, so the UI shows the new
                // state whether or not the request succeeds.
                if (NetUtil.isNetworkAvailable(context)) {
                    if (isFavoriteFlag) {
                        questionFavorite
                                .setBackgroundResource(R.drawable.favorite_cancel_background);
                        isFavoriteFlag = false;
                        new FavoriteRemoveTask(this).start();
                        Toast.makeText(context, "已取消收藏", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        questionFavorite
                                .setBackgroundResource(R.drawable.favorite_in_background);
                        isFavoriteFlag = true;
                        new FavoriteAddTask(this).start();
                        Toast.makeText(context, "收藏成功", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    LoginHelper.showNoNetwork(context);
                }

                break;

            case R.id.iv_exam_head_02_analyze: { // 查看解析
                // answerLayouts and pages are indexed by the current pager item, so both must hold
                // exactly one entry per page in the same order.
                View analysisView = (View) answerLayouts.get(examViewPage
                        .getCurrentItem());
                LinearLayout pageLayout = (LinearLayout) pages.get(examViewPage
                        .getCurrentItem());
                ListView pageList = (ListView) pageLayout.getChildAt(0);
                if (analysisView.getVisibility() == View.GONE) {
                    analysisView.setVisibility(View.VISIBLE);
                } else {
                    analysisView.setVisibility(View.GONE);
                }
                // Recorded on every toggle, whether it shows or hides the analysis.
                markedQuestions.add((String) questionId.get(examViewPage
                        .getCurrentItem()));
                // Scrolls to the last row, the footer, so that the newly shown analysis comes into
                // view.
                pageList.smoothScrollToPosition(pageList.getCount() - 1);
                break;
            }
            case R.id.iv_exam_bottom_01_answer: { // 答题卡
                isActive = false;
                // Exam mode sends paper ids and elapsed time (end - start) to ExamCardActivity;
                // practice sends the course and marked ids to ExerciseCardActivity, with no submit
                // there.
                if (center.equals("exam")) {
                    Intent intent = new Intent(context, ExamCardActivity.class);
                    AnswerBundle bundle = new AnswerBundle();
                    bundle.setAnswerMap(answerMap);
                    bundle.setQuestionMap(questionMap);
                    bundle.setQuestionIds(questionId);
                    intent.putExtra("optionMap", bundle);
                    intent.putExtra("paperid", examPaper.getPaperId());
                    intent.putExtra("flag", "exam");
                    intent.putExtra("paperviewid", examPaper.getPaperViewId());
                    intent.putExtra("siteCourseid", siteCourse.getSiteCourseId());
                    intent.putExtra("flagCenter", flagCenter);
                    intent.putExtra("timer", (end - start));
                    AppConfig.refresh(context);
                    startActivityForResult(intent, 1000);
                    overridePendingTransition(
                            R.anim.splash_in2, R.anim.splash_out2);
                } else {
                    Intent intent = new Intent(context, ExerciseCardActivity.class);
                    AnswerBundle bundle = new AnswerBundle();
                    bundle.setAnswerMap(answerMap);
                    bundle.setQuestionIds(questionId);
                    bundle.setMarkedIds(markedQuestions);
                    bundle.setQuestionMap(questionMap);
                    intent.putExtra("optionMap", bundle);
                    intent.putExtra("siteCourse", siteCourse);
                    intent.putExtra("flag", "exercise");
                    startActivityForResult(intent, 1000);
                    overridePendingTransition(
                            R.anim.splash_in2, R.anim.splash_out2);
                }
                break;
            }
            case R.id.iv_exam_bottom_02_submit: { // 提交
                // Finishes this screen and opens the practice card in "over" mode with the mode,
                // knowledge point and chapter; timer here is start, the load timestamp in
                // milliseconds.
                isActive = false;
                finish();

                Intent intent = new Intent(context, ExerciseCardActivity.class);
                AnswerBundle bundle = new AnswerBundle();
                bundle.setAnswerMap(answerMap);
                bundle.setQuestionIds(questionId);
                bundle.setMarkedIds(markedQuestions);
                bundle.setQuestionMap(questionMap);
                intent.putExtra("optionMap", bundle);
                intent.putExtra("siteCourse", siteCourse);
                intent.putExtra("flag", "over");
                intent.putExtra("center", center);
                intent.putExtra("point", knowledgePoint);
                intent.putExtra("flagCenter", flagCenter);
                intent.putExtra("chapterid",
                        getIntent().getStringExtra("chapterid"));
                intent.putExtra("timer", start);
                startActivityForResult(intent, 1000);
                overridePendingTransition(R.anim.splash_in2, R.anim.splash_out2);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.log("onCreate", "onCreate");
        setContentView(R.layout.view_exam);
        initFindViewById();
        initData();
        bindListeners();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

            allowStart = false;
            if (!isStart) {
                finish();
                overridePendingTransition(R.anim.back_come_in,
                        R.anim.back_go_out);
            } else {
                if (isActive && "exam".equals(center)) {
                    exitPopup = new ExitPopup(context,
                            continueClickListener);
                    exitPopup.showAtLocation(
                            (View) findViewById(R.id.exampager_ll_exam_end),
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    isActive = false;
                } else {
                    finish();
                    overridePendingTransition(R.anim.back_come_in,
                            R.anim.back_go_out);
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.log("onPause", "onPause");
        isActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.log("onResume", "onResume");
        isActive = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.log("onStart", "onStart");
        isActive = true;
    }

    /**
     * Dismisses the progress bubble and the dialogs so none stays attached while the screen is
     * stopped, and clears the references so they are recreated next time.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.log("onStop", "onStop");
        isActive = false;
        if (progressPopup != null) {
            progressPopup.dismiss();
            progressPopup = null;
        }
        if (answerPopup != null) {
            answerPopup.dismiss();
            answerPopup = null;
        }
        if (submitPopup != null) {
            submitPopup.dismiss();
            submitPopup = null;
        }
    }

    /**
     * The screen's messages: 100 the questions are stored (obj: their ids), 200 the question type
     * label, 300 loading failed, 600 a saved exam is found.
     */
    static final class ExamHandler extends Handler {
        private final ExamActivity activity;

        ExamHandler(ExamActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Runs on the main thread: each id's question is read from the local database into
                // questionMap, then the timer starts at zero elapsed (end = start).
                case 100:
                    activity.questionId = (ArrayList) msg.obj;
                    activity.questionDao = new QuestionDao(activity);
                    for (Object id : activity.questionId) {
                        activity.questionMap.put(id, activity.questionDao.getQuestion((String) id));
                    }
                    activity.start = System.currentTimeMillis();
                    activity.end = activity.start;
                    showPages(0);
                    break;
                case 200:
                    activity.tvTitle.setText((String) msg.obj);
                    break;
                case 300:
                    Toast.makeText(activity, "试题加载失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
                    break;
                // Offers to continue through dialogClickListener or to restart through
                // retryClickListener.
                case 600:
                    activity.answerPopup = new ExamDialog2(activity, "您上次的答题尚未完成，是否继续？", "继续答题",
                            activity.dialogClickListener, "重新开始", activity.retryClickListener);
                    activity.answerPopup.show();
                    break;
                default:
                    break;
            }
        }

        /** One page per question; then an exam is under way, practice starts. */
        void showPages(int index) {
            // With no questions nothing is built and the screen is never marked as started.
            if (activity.questionId.isEmpty()) {
                Toast.makeText(activity, "暂无试题", Toast.LENGTH_SHORT).show();
                return;
            }
            for (Object id : activity.questionId) {
                activity.question = (Question) activity.questionMap.get(id);
                activity.addAnalysisPage();
            }
            activity.questionCount = activity.questionId.size();
            activity.examViewPageAdapter = new ExamViewPageAdapter(activity, activity.examViewPage, activity.pages);
            activity.examViewPage.setAdapter(activity.examViewPageAdapter);
            activity.examViewPage.setCurrentItem(index);
            // Called directly so the first shown page also gets its question, type title, progress
            // and favourite icon.
            activity.changeListener.onPageSelected(index);
            // An exam only needs to be marked started here; practice goes through startExam for
            // its remaining setup.
            if ("exam".equals(activity.center)) {
                activity.progressTipLayout.setVisibility(View.GONE);
                activity.isStart = true;
            } else {
                activity.startExam();
            }
        }
    }

    /** Takes the course from the intent, then starts the exam or loads the practice questions. */
    static final class ExamDataCallback implements DataCallback {
        private final ExamActivity activity;

        ExamDataCallback(ExamActivity activity) {
            this.activity = activity;
        }

        @Override
        public void execute() {
            // Course and flag are read before either path runs, because both the exam card and the
            // loader use them.
            activity.siteCourse = (SiteCourse) activity.getIntent().getSerializableExtra("siteCourse");
            activity.flagCenter = activity.getIntent().getStringExtra("flagCenter");
            if ("exam".equals(activity.center)) {
                activity.startExam();
            } else {
                activity.pointCallback.execute();
            }
        }
    }

    /** Takes the knowledge point (if any) from the intent and loads the questions. */
    static final class PointDataCallback implements DataCallback {
        private final ExamActivity activity;

        PointDataCallback(ExamActivity activity) {
            this.activity = activity;
        }

        @Override
        public void execute() {
            // Without a "point" extra the knowledge point stays null.
            activity.knowledgePoint = (QuestionOption) activity.getIntent().getSerializableExtra("point");
            activity.startLoadingThread();
        }
    }

    /** Fetches and stores the questions through ExamActivity_New's loader: 100, or 300. */
    static final class PaperLoader implements Runnable {
        private final ExamActivity activity;

        PaperLoader(ExamActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Runs on a worker thread; results reach the UI only through the handler's messages.
            ExamActivity_New.PaperLoader.load(activity, activity.center, activity.examPaper, activity.knowledgePoint,
                    activity.siteCourse, activity.handler);
        }
    }

    /** Sends the practice answers not yet on the server. */
    static final class SyncAnswerThread extends Thread {
        private final Context context;
        private final String mode;

        SyncAnswerThread(ExamActivity activity, String mode) {
            // Holds only the application context, so the thread keeps no reference to the
            // activity.
            context = activity.getApplicationContext();
            this.mode = mode;
        }

        @Override
        public void run() {
            ExamActivity_New.RecordSyncTask.send(context, mode);
        }
    }

    /** Opens the answer card. */
    static final class CardClickListener implements View.OnClickListener {
        private final ExamActivity activity;

        CardClickListener(ExamActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Reuses the activity's click dispatch, which selects the case by the view's id.
            activity.onClick(activity.answerCardBtn);
        }
    }

    /** Submits: in practice the answer card's result, in an exam the exam card. */
    static final class SubmitClickListener implements View.OnClickListener {
        private final ExamActivity activity;

        SubmitClickListener(ExamActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // In an exam, submitting goes through the exam card, where the actual submit happens.
            activity.onClick("exam".equals(activity.center) ? activity.answerCardBtn : activity.submitBtn);
        }
    }

    /** "重新开始": drops the saved exam and loads the paper afresh. */
    static final class RetryClickListener implements View.OnClickListener {
        private final ExamActivity activity;

        RetryClickListener(ExamActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.answerPopup.dismiss();
            // Deleting the file means the next startExam will not offer resumption.
            activity.file.delete();
            activity.startLoadingThread();
        }
    }

    /** "继续答题": restores the saved exam (answers, questions, page and times). */
    static final class DialogClickListener implements View.OnClickListener {
        private final ExamActivity activity;

        DialogClickListener(ExamActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.answerPopup.dismiss();
            try {
                AnswerBundle saved = AnswerBundle.read(activity.file);
                activity.answerMap = saved.getAnswerMap();
                activity.questionMap = saved.getQuestionMap();
                activity.questionId = (ArrayList) saved.getQuestionIds();
                activity.end = System.currentTimeMillis();
                // Shifts start back by the time already spent, so elapsed time carries on: a save
                // with start 1000 and end 61000 restored at 500000 gives start 440000, 60 s
                // elapsed.
                activity.start = activity.end - (saved.getEndTime() - saved.getStartTime());
                ((ExamHandler) activity.handler).showPages(saved.getCurrentIndex());
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure in reading or restoring falls back to a fresh start, which also
                // deletes the file.
                activity.retryClickListener.onClick(v);
            }
        }
    }

    /** The exit popup: save and leave, or go on answering. */
    static final class ContinueClickListener implements View.OnClickListener {
        private final ExamActivity activity;

        ContinueClickListener(ExamActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.exitPopup.dismiss();
            // The exit label saves progress and leaves; any other button closes the popup and
            // re-enables the exit popup.
            if (v.getId() == R.id.exit_label_view) {
                activity.saveAnswers();
                activity.finish();
            } else {
                activity.isActive = true;
            }
        }
    }

    /** Follows the pager: the current question, its type, the progress and the favourite icon. */
    static final class PageChangeListener implements ViewPager.OnPageChangeListener {
        private final ExamActivity activity;

        PageChangeListener(ExamActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPageSelected(int position) {
            // Updates the shared question, which the favourite tasks read when they are created.
            activity.question = (Question) activity.questionMap.get(activity.questionId.get(position));
            activity.sendTypeTitle(activity.question.getTypeId());
            activity.showProgressPopup(position + 1);
            // end moves to now on each page change, so the time saved or sent counts up to the
            // last page change.
            activity.end = System.currentTimeMillis();
            // The favourite state is not looked up; every newly selected page starts as not
            // favourited.
            activity.isFavoriteFlag = false;
            activity.questionFavorite.setBackgroundResource(R.drawable.favorite_cancel_background);
        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /** Images in questions, answers and analyses, fetched from the server. */
    static final class ImageGetterImpl implements Html.ImageGetter {
        private final ExamActivity activity;

        ImageGetterImpl(ExamActivity activity) {
            this.activity = activity;
        }

        @Override
        public Drawable getDrawable(String source) {
            // Html.fromHtml calls this while the page text is being built, on the same thread.
            return new DataLoader(activity).loadImage(source);
        }
    }

    /** "是" on the submit question. */
    static final class ConfirmSubmitListener implements DialogInterface.OnClickListener {
        private final ExamActivity activity;

        ConfirmSubmitListener(ExamActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Passes null, which SubmitClickListener ignores since it picks the button from the
            // mode.
            activity.submitClickListener.onClick(null);
        }
    }

    /** "去答题" (nothing answered yet): back to the questions. */
    static class GoAnswerListener implements DialogInterface.OnClickListener {
        GoAnswerListener(ExamActivity activity) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only closes the dialog; the screen stays on the current page.
            dialog.dismiss();
        }
    }

    /** "否" on the submit question: stays. */
    static final class CancelSubmitListener extends GoAnswerListener {
        CancelSubmitListener(ExamActivity activity) {
            super(activity);
        }
    }

    /** Adds the current question to the favourites, as ExamActivity_New's task does. */
    static final class FavoriteAddTask extends ExamActivity_New.CollectTask {
        FavoriteAddTask(ExamActivity activity) {
            // Uses the question of the currently selected page at the moment of the click.
            super(activity, activity.question.getQuestionId(), "favorite/add");
        }
    }

    static final class FavoriteRemoveTask extends ExamActivity_New.CollectTask {
        FavoriteRemoveTask(ExamActivity activity) {
            super(activity, activity.question.getQuestionId(), "favorite/remove");
        }
    }

    /** An option button under a question chooses its option through the page's OptionAdapter. */
    static final class OptionLeftListener extends ExamActivity_New.OptionButtonListener {
        OptionLeftListener(ExamActivity activity, QuestionOption option) {
            super(activity, option);
        }
    }

    static final class OptionRightListener extends ExamActivity_New.OptionButtonListener {
        OptionRightListener(ExamActivity activity, QuestionOption option) {
            super(activity, option);
        }
    }
}
