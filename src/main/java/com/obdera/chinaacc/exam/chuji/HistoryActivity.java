/*
 * Shows the user's history in three tabs: exam records, practised points and points with wrong
 * answers. Each tab has its own list and only one content layout is visible at a time. Every
 * server load is a HistoryTask subclass: it posts through DataLoader and, when the reply code is
 * 0, either fills a tab's list or opens a result or review screen. A row tap first stores the
 * chosen row in selectedRecord or selectedGroup, and the loader it runs then reads that field.
 * onStart reloads whichever tab is current, so returning to this screen refreshes it.
 */
package com.obdera.chinaacc.exam.chuji;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.lib.util.NetUtil;
import com.obdera.chinaacc.exam.chuji.adapter.HistoryRecordAdapter;
import com.obdera.chinaacc.exam.chuji.bean.AnswerBundle;
import com.obdera.chinaacc.exam.chuji.bean.AnswerRecord;
import com.obdera.chinaacc.exam.chuji.util.DataCallback;
import com.obdera.chinaacc.exam.chuji.ui.CardPanel;
import com.obdera.chinaacc.exam.chuji.db.ExamDbHelper;
import com.obdera.chinaacc.exam.chuji.db.ExamRecordDao;
import com.obdera.chinaacc.exam.chuji.db.QuestionDao;
import com.obdera.chinaacc.exam.chuji.config.AppConfig;
import com.obdera.chinaacc.exam.chuji.entity.ExamRecord;
import com.obdera.chinaacc.exam.chuji.entity.Paper;
import com.obdera.chinaacc.exam.chuji.entity.PassageItem;
import com.obdera.chinaacc.exam.chuji.entity.Question;
import com.obdera.chinaacc.exam.chuji.entity.QuestionOption;
import com.obdera.chinaacc.exam.chuji.entity.SiteCourse;
import com.obdera.chinaacc.exam.chuji.loader.DataLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HistoryActivity extends BaseActivity implements OnClickListener,
        OnItemClickListener {
    /**
     * Holds 1, 2 or 3 for the chosen tab. onStart uses it to decide which loader to run.
     */
    private int currentTab = 1;
    Context context = this;
    ListView firstList;
    ListView secondList;
    ListView thirdList;
    ArrayList firstItems;
    ArrayList secondItems;

    ArrayList thirdItems;
    ArrayList thirdData;

    private ImageButton backButton;
    private RelativeLayout firstTab;
    private RelativeLayout secondTab;
    private RelativeLayout thirdTab;
    private RelativeLayout fourthTab;

    private LinearLayout secondContent;
    private LinearLayout firstContent;
    private LinearLayout thirdContent;

    private TextView firstLabel;
    private TextView secondLabel;
    private TextView thirdLabel;
    private ImageView firstIndicator;
    private ImageView secondIndicator;
    private ImageView thirdIndicator;

    CardPanel loadingDialog;

    /**
     * Holds the AnswerRecord saved by the last result load. It is passed to ExamResultActivity
     * along with its paper score id.
     */
    AnswerRecord dataCache;

    ExamRecord selectedRecord;
    QuestionOption selectedGroup;

    /**
     * 初始化所有可操作的组件。
     */
    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.page_back);

        firstTab = (RelativeLayout) findViewById(R.id.tab_history_1);
        secondTab = (RelativeLayout) findViewById(R.id.tab_history_2);
        thirdTab = (RelativeLayout) findViewById(R.id.tab_error);
        fourthTab = (RelativeLayout) findViewById(R.id.tab_collect);

        secondContent = (LinearLayout) findViewById(R.id.tab_history_2_layout);
        firstContent = (LinearLayout) findViewById(R.id.tab_history_1_layout);
        thirdContent = (LinearLayout) findViewById(R.id.tab_error_layout);

        firstIndicator = (ImageView) findViewById(R.id.indicator_tab_history_1);
        secondIndicator = (ImageView) findViewById(R.id.indicator_tab_history_2);
        thirdIndicator = (ImageView) findViewById(R.id.indicator_tab_error);

        firstList = (ListView) findViewById(R.id.one_list);
        secondList = (ListView) findViewById(R.id.two_list);
        thirdList = (ListView) findViewById(R.id.three_list);

        thirdLabel = (TextView) findViewById(R.id.tab_error_text);
        firstLabel = (TextView) findViewById(R.id.tab_history_1_text);
        secondLabel = (TextView) findViewById(R.id.tab_history_2_text);
    }

    private void initData() {
        // The lists start out empty so that setupTabs can give the first list an adapter before
        // any data arrives.
        firstItems = new ArrayList();
        secondItems = new ArrayList();
        thirdItems = new ArrayList();
    }

    /**
     * 绑定监听器。
     */
    private void bindListeners() {
        backButton.setOnClickListener(this);
        firstTab.setOnClickListener(this);
        secondTab.setOnClickListener(this);
        thirdTab.setOnClickListener(this);

        firstList.setOnItemClickListener(this);
        secondList.setOnItemClickListener(this);
        thirdList.setOnItemClickListener(this);
    }

    private void setupTabs() {
        // The first list's adapter comes from HistoryRecordAdapter.getInstance with the
        // still-empty list. Later loads call getInstance again and notify it of changes.
        firstList.setAdapter(HistoryRecordAdapter.getInstance(context, firstItems));
        firstIndicator.setBackgroundResource(R.drawable.history_tab_selected);
        secondIndicator.setBackgroundResource(R.drawable.history_tab_normal);
        thirdIndicator.setBackgroundResource(R.drawable.history_tab_normal);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.page_back:
                finish();
                this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                break;

            case R.id.tab_history_1:
                // currentTab is set before the network check. A tab that fails to switch for lack
                // of network is still the one onStart reloads.
                currentTab = 1;
                firstLabel.setTextColor(0xFF0095E7);
                secondLabel.setTextColor(0xFF444444);
                thirdLabel.setTextColor(0xFF444444);

                if (NetUtil.isNetworkAvailable(context)) {
                    firstContent.setVisibility(View.VISIBLE);

                    secondContent.setVisibility(View.GONE);
                    thirdContent.setVisibility(View.GONE);
                    thirdIndicator.setBackgroundResource(R.drawable.history_tab_normal);
                    secondIndicator.setBackgroundResource(R.drawable.history_tab_normal);
                    firstIndicator
                            .setBackgroundResource(R.drawable.history_tab_selected);

                    HistoryRecordAdapter adapter = HistoryRecordAdapter.getInstance(context, firstItems);
                    // Tab 1 only refreshes its adapter here; its server load runs from onStart.
                    // Tabs 2 and 3 load on every click.
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(context, "当前网络中断，请检查网络后重试", Toast.LENGTH_SHORT)
                            .show();
                }
                break;

            case R.id.tab_history_2:
                currentTab = 2;

                secondLabel.setTextColor(0xFF0095E7);

                thirdLabel.setTextColor(0xFF444444);
                firstLabel.setTextColor(0xFF444444);

                if (NetUtil.isNetworkAvailable(context)) {
                    firstContent.setVisibility(View.GONE);
                    thirdContent.setVisibility(View.GONE);
                    secondContent.setVisibility(View.VISIBLE);
                    thirdIndicator.setBackgroundResource(R.drawable.history_tab_normal);
                    secondIndicator
                            .setBackgroundResource(R.drawable.history_tab_selected);
                    firstIndicator.setBackgroundResource(R.drawable.history_tab_normal);

                    secondLoader.execute();
                } else {
                    Toast.makeText(context, "当前网络中断，请检查网络后重试", Toast.LENGTH_SHORT)
                            .show();
                }
                break;

            case R.id.tab_error:
                currentTab = 3;

                secondLabel.setTextColor(0xFF444444);

                thirdLabel.setTextColor(0xFF0095E7);
                firstLabel.setTextColor(0xFF444444);

                if (NetUtil.isNetworkAvailable(context)) {
                    firstContent.setVisibility(View.GONE);
                    thirdContent.setVisibility(View.VISIBLE);
                    secondContent.setVisibility(View.GONE);
                    thirdIndicator
                            .setBackgroundResource(R.drawable.history_tab_selected);
                    secondIndicator.setBackgroundResource(R.drawable.history_tab_normal);
                    firstIndicator.setBackgroundResource(R.drawable.history_tab_normal);

                    thirdLoader.execute();
                } else {
                    Toast.makeText(context, "当前网络中断，请检查网络后重试", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.history_exam);

        initViews();
        initData();
        bindListeners();
        setupTabs();
    }

    /**
     * These loaders are built when the activity is constructed and keep a reference to it. They
     * read its fields when they run, not when they are built.
     */
    private DataCallback firstLoader = new HistoryFirstTabCallback(this);
    private DataCallback secondLoader = new HistorySecondTabCallback(this);
    private DataCallback thirdLoader = new HistoryThirdTabCallback(this);

    @Override
    public void onItemClick(AdapterView parent, View view, int pos,
                            long id) {
        switch (parent.getId()) {

            case R.id.one_list:
                if (NetUtil.isNetworkAvailable(context)) {
                    // Rows are taken by position from firstItems, so the list must be the one the
                    // adapter currently shows.
                    selectedRecord = (ExamRecord) firstItems.get(pos);
                    QuestionDao questiondao = new QuestionDao(context);
                    SiteCourse siteCourse = questiondao.getSiteCourse(
                            AppConfig.getSiteCourseId(context));
                    // A state other than -1 means a graded record: its result is fetched from the
                    // server. State -1 reopens the paper instead. Rows added from the server
                    // always carry state 1, so they always take the first path.
                    if (selectedRecord.getState() != -1) {
                        retryLoader.execute();
                    } else {
                        // A paper id of "0" marks a generated paper, which reopens in
                        // IntelligentExamActivity_New with flagCenter "4". Any other id loads its
                        // Paper and passes on that paper's flagCenter.
                        if ("0".equals(selectedRecord.getPaperId())) {
                            Intent intelligent = new Intent(context, IntelligentExamActivity_New.class);
                            intelligent.putExtra("center", "intelligent");
                            intelligent.putExtra("siteCourse", siteCourse);
                            intelligent.putExtra("flagCenter", "4");
                            startActivity(intelligent);
                        } else {
                            Intent onExam = new Intent(context, ExamActivity_New.class);
                            onExam.putExtra("center", "exam");
                            onExam.putExtra("siteCourse", siteCourse);
                            Paper paper = questiondao.getPaper(selectedRecord.getPaperId());
                            onExam.putExtra("paper", paper);
                            onExam.putExtra("flagCenter", paper.getFlagCenter());
                            startActivity(onExam);
                        }
                        this.overridePendingTransition(R.anim.push_left_in,
                                R.anim.push_left_out);
                    }

                } else {
                    Toast.makeText(context, "当前网络中断，请检查网络后重试", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case R.id.two_list:
                if (NetUtil.isNetworkAvailable(context)) {
                    // selectedGroup is set before the loader runs, because the loader's execute
                    // reads its id.
                    selectedGroup = (QuestionOption) secondItems
                            .get(pos);
                    secondListLoader.execute();
                } else {
                    Toast.makeText(context, "当前网络中断，请检查网络后重试", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case R.id.three_list:
                if (NetUtil.isNetworkAvailable(context)) {
                    selectedGroup = (QuestionOption) thirdItems.get(pos);
                    thirdListLoader.execute();
                } else {
                    Toast.makeText(context, "当前网络中断，请检查网络后重试", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
        }
    }

    private DataCallback retryLoader = new HistoryRecordCallback(this);

    private DataCallback secondListLoader = new HistorySecondListCallback(this);

    private DataCallback thirdListLoader = new HistoryThirdListCallback(this);

    @Override
    protected void onStart() {
        super.onStart();
        // Only the current tab reloads. With the first tab that means a fresh "records" post each
        // time the activity starts.
        if (currentTab == 1) {
            firstLoader.execute();

            firstLabel.setTextColor(0xFF0095E7);
        } else if (currentTab == 2) {
            secondLoader.execute();
            secondLabel.setTextColor(0xFF0095E7);
        } else if (currentTab == 3) {
            thirdLoader.execute();
            thirdLabel.setTextColor(0xFF0095E7);
        }
    }

    /** Shows the loading dialog, posts to the server and hands a good answer on. */
    abstract static class HistoryTask implements DataCallback {
        final HistoryActivity activity;

        HistoryTask(HistoryActivity activity) {
            this.activity = activity;
        }

        void post(String path, Map params) {
            // The dialog is shown before the asynchronous post and dismissed on every reply.
            final CardPanel dialog = CardPanel.create(activity);
            dialog.setMessage("正在加载...");
            dialog.show();
            new DataLoader(activity).postAsync(path, params, new DataLoader.Listener() {
                @Override
                public void onResult(JSONObject result) {
                    dialog.dismiss();
                    // A null reply or a code other than 0 shows a toast and skips onLoaded. optInt
                    // returns 0 when "code" is missing, so a reply without a code counts as
                    // success.
                    if (result == null || result.optInt("code") != 0) {
                        Toast.makeText(activity, "加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    } else {
                        onLoaded(result);
                    }
                }
            });
        }

        abstract void onLoaded(JSONObject result);
    }

    /** The first tab: the unfinished papers kept here, then the papers graded on the server. */
    static final class HistoryFirstTabCallback extends HistoryTask {
        HistoryFirstTabCallback(HistoryActivity activity) {
            super(activity);
        }

        @Override
        public void execute() {
            post("records", DataLoader.params("uid", AppConfig.getUserId(activity)));
        }

        @Override
        void onLoaded(JSONObject result) {
            // Local records come first, for the current site course and user; the server's graded
            // papers are appended after them.
            SQLiteDatabase db = new ExamDbHelper(activity).getReadableDatabase();
            ArrayList records = ExamRecordDao.getRecords(db, AppConfig.getSiteCourseId(activity), AppConfig.getUserId(activity));
            db.close();
            JSONArray graded = result.optJSONArray("records");
            // The "records" array is walked from its end, so a reply of [a, b, c] is appended as
            // c, b, a.
            for (int i = graded.length() - 1; i >= 0; i--) {
                JSONObject r = graded.optJSONObject(i);
                records.add(new ExamRecord(r.optString("paperid"), r.optString("paperscoreid"), r.optString("papername"),
                        "得分 " + r.optString("score") + "，用时 " + r.optString("time"), 1));
            }
            // Replacing firstItems keeps row clicks indexing the same list that the adapter was
            // just given.
            activity.firstItems = records;
            HistoryRecordAdapter.getInstance(activity, records).notifyDataSetChanged();
        }
    }

    /** A graded record: its result fetched from the server, stored, and shown. */
    static final class HistoryRecordCallback extends HistoryTask {
        HistoryRecordCallback(HistoryActivity activity) {
            super(activity);
        }

        @Override
        public void execute() {
            post("result", DataLoader.params("paperscoreid", activity.selectedRecord.getPaperScoreId()));
        }

        @Override
        void onLoaded(JSONObject result) {
            QuestionDao dao = new QuestionDao(activity);
            // saveResult both stores the reply and returns the AnswerRecord that
            // ExamResultActivity needs as "examResultBean".
            activity.dataCache = dao.saveResult(result);
            String paperId = result.optString("paperid");
            // the card numbers a paper's questions by its passages, the generated paper's as graded
            ArrayList ids = new ArrayList();
            for (PassageItem passage : dao.getPassages(paperId)) {
                ids.addAll(dao.getQuestionIds(paperId, passage.getTextureId()));
            }
            JSONArray results = result.optJSONArray("results");
            // The paper id is tested inside the loop condition, so for any id but "0" the loop
            // ends before its first pass. For "0", the ids follow the order of the "results"
            // array.
            for (int i = 0; "0".equals(paperId) && i < results.length(); i++) {
                ids.add(results.optJSONObject(i).optString("questionid"));
            }
            AnswerBundle bundle = new AnswerBundle();
            // Only the id list is set on this bundle. ExamResultActivity reads it as its
            // "optionMap" extra.
            bundle.setQuestionIds(ids);
            Intent show = new Intent(activity, ExamResultActivity.class);
            show.putExtra("examResultBean", activity.dataCache);
            show.putExtra("optionMap", bundle);
            show.putExtra("paperid", paperId);
            show.putExtra("paperScoreID", activity.dataCache.getPaperScoreId());
            // The flag must be spelled "inteligent", exactly as ExamResultActivity tests it, to
            // reach its generated-paper card.
            show.putExtra("flag", "0".equals(paperId) ? "inteligent" : "exam");
            activity.startActivity(show);
            activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /** The second tab: the points of the user's practice answers. */
    static class HistorySecondTabCallback extends HistoryTask {
        private final String path;

        HistorySecondTabCallback(HistoryActivity activity) {
            // The second tab posts to "practice/records"; HistoryThirdTabCallback reuses this
            // class with "wrong".
            this(activity, "practice/records");
        }

        HistorySecondTabCallback(HistoryActivity activity, String path) {
            super(activity);
            this.path = path;
        }

        @Override
        public void execute() {
            post(path, DataLoader.params("uid", AppConfig.getUserId(activity)));
        }

        @Override
        void onLoaded(JSONObject result) {
            ArrayList points = new ArrayList();
            JSONArray list = result.optJSONArray("points");
            for (int i = 0; i < list.length(); i++) {
                JSONObject p = list.optJSONObject(i);
                // Each point becomes a QuestionOption with an empty middle value. The ArrayAdapter
                // displays each one through its toString.
                points.add(new QuestionOption(p.optString("pointid"), "", p.optString("name")));
            }
            show(points, new ArrayAdapter(activity, android.R.layout.simple_list_item_1, points));
        }

        /**
         * The items field and the adapter are set together, so a click index always matches the
         * list on screen. Subclasses override this method only to pick which tab's list and field
         * are used.
         */
        void show(ArrayList points, ArrayAdapter adapter) {
            activity.secondItems = points;
            activity.secondList.setAdapter(adapter);
        }
    }

    /** The third tab: the points of the user's wrong answers. */
    static final class HistoryThirdTabCallback extends HistorySecondTabCallback {
        HistoryThirdTabCallback(HistoryActivity activity) {
            super(activity, "wrong");
        }

        @Override
        void show(ArrayList points, ArrayAdapter adapter) {
            activity.thirdItems = points;
            activity.thirdList.setAdapter(adapter);
        }
    }

    /** A tapped practice point: its questions reviewed with the user's answers. */
    static class HistorySecondListCallback extends HistoryTask {
        private final String path;

        HistorySecondListCallback(HistoryActivity activity) {
            this(activity, "practice/point");
        }

        HistorySecondListCallback(HistoryActivity activity, String path) {
            super(activity);
            this.path = path;
        }

        @Override
        public void execute() {
            // Reads selectedGroup, so onItemClick must set it before calling execute.
            post(path, DataLoader.params("uid", AppConfig.getUserId(activity), "pointid", activity.selectedGroup.getId()));
        }

        @Override
        void onLoaded(JSONObject result) {
            QuestionDao dao = new QuestionDao(activity);
            // Parent questions are saved first. Only the ids returned from saving "questions"
            // become the bundle's order.
            dao.saveQuestions(result.optJSONArray("parents"));
            AnswerBundle bundle = new AnswerBundle();
            bundle.setQuestionIds(dao.saveQuestions(result.optJSONArray("questions")));
            Map questions = new HashMap();
            JSONArray answers = result.optJSONArray("answers");
            for (int i = 0; i < answers.length(); i++) {
                JSONObject answer = answers.optJSONObject(i);
                // Each answered question is read back from the database, so the saves above must
                // come first. A repeated question id keeps its last answer.
                Question question = dao.getQuestion(answer.optString("questionid"));
                question.setMark(dao.getMark(question.getQuestionId(), AppConfig.getUserId(activity)));
                // An "isright" of 0 becomes "false" and anything else "true". A missing
                // "spendtime" becomes 0 through optLong.
                question.setIsRight(answer.optInt("isright") == 0 ? "false" : "true");
                question.setSpendTime(answer.optLong("spendtime"));
                question.setUserAnswer(answer.optString("useranswer"));
                questions.put(question.getQuestionId(), question);
            }
            bundle.setQuestionMap(questions);
            Intent intent = new Intent(activity, CheckItemActivity.class);
            intent.putExtra("answer", bundle);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /** A tapped point of the wrong answers: just those questions, judged. */
    static final class HistoryThirdListCallback extends HistorySecondListCallback {
        HistoryThirdListCallback(HistoryActivity activity) {
            // The wrong-answer list differs only in its path; the loading and the review screen
            // are the same.
            super(activity, "wrong/point");
        }
    }
}
