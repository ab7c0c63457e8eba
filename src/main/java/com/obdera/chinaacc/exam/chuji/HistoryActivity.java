package com.obdera.chinaacc.exam.chuji;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.lib.util.NetUtil;
import com.obdera.chinaacc.exam.chuji.adapter.HistoryRecordAdapter;
import com.obdera.chinaacc.exam.chuji.bean.AnswerRecord;
import com.obdera.chinaacc.exam.chuji.util.DataCallback;
import com.obdera.chinaacc.exam.chuji.ui.CardPanel;
import com.obdera.chinaacc.exam.chuji.db.QuestionDao;
import com.obdera.chinaacc.exam.chuji.config.AppConfig;
import com.obdera.chinaacc.exam.chuji.entity.ExamRecord;
import com.obdera.chinaacc.exam.chuji.entity.Paper;
import com.obdera.chinaacc.exam.chuji.entity.QuestionOption;
import com.obdera.chinaacc.exam.chuji.entity.SiteCourse;

import java.util.ArrayList;

/**
 * History screen with three tabs: two history lists and an error list. currentTab remembers which
 * tab onStart reloads when the screen becomes visible again.
 */
public class HistoryActivity extends BaseActivity implements OnClickListener,
        OnItemClickListener {
    /**
     * Holds 1, 2 or 3, one per tab. It starts at 1 so the first tab loads on the first start.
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

    CardPanel loader;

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
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.page_back:
                finish();
                this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                break;

            // Each tab switch sets currentTab and the label colors first. Only with network does
            // it then show its content, move the indicator and load data.
            case R.id.tab_history_1:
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

                    // Tab 1 does not call firstLoader here; it refreshes from firstItems as last
                    // loaded in onStart.
                    HistoryRecordAdapter adapter = HistoryRecordAdapter.getInstance(context, firstItems);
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
     * These loaders are field initializers, so they exist before onCreate runs, and each holds
     * this activity.
     */
    private DataCallback firstLoader = new HistoryFirstTabCallback(this);
    private DataCallback secondLoader = new HistorySecondTabCallback(this);
    private DataCallback thirdLoader = new HistoryThirdTabCallback(this);

    /**
     * Rows are looked up by position in firstItems, secondItems and thirdItems, so those lists
     * must match what each list view shows.
     */
    @Override
    public void onItemClick(AdapterView parent, View adapterView, int pos,
                            long arg3) {
        switch (parent.getId()) {

            case R.id.one_list:
                if (NetUtil.isNetworkAvailable(context)) {
                    selectedRecord = (ExamRecord) firstItems.get(pos);
                    QuestionDao questiondao = new QuestionDao(context);
                    SiteCourse siteCourse = questiondao.getSiteCourse(
                            AppConfig.getSiteCourseId(context));
                    // A state other than -1 goes to retryLoader. A state of -1 reopens the paper:
                    // paper id "0" starts an intelligent exam, and any other id reopens that paper
                    // with its own flagCenter.
                    if (selectedRecord.getState() != -1) {
                        retryLoader.execute();
                    } else {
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
                            // getPaper must return a paper for the record's id, since its
                            // flagCenter is read directly.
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
                    // selectedGroup is stored on the activity before the load starts, so it is
                    // already set when the load begins.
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

    /**
     * Runs every time the activity becomes visible, including on return from an exam or a review,
     * and reloads only the remembered tab. Unlike tab clicks, there is no network check here.
     */
    @Override
    protected void onStart() {
        super.onStart();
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
}
