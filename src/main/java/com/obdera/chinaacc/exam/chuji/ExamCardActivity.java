package com.obdera.chinaacc.exam.chuji;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.obdera.chinaacc.exam.chuji.adapter.CardGridAdapter;
import com.obdera.chinaacc.exam.chuji.bean.AnswerRecord;
import com.obdera.chinaacc.exam.chuji.ui.CardPanel;
import com.obdera.chinaacc.exam.chuji.util.DataCallback;
import com.obdera.lib.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ExamCardActivity extends BaseActivity implements View.OnClickListener {
    ListView answerListView;
    private Button submitButton;
    private ImageButton backButton;
    CardPanel noticeDialog;
    Map answerMap;
    ArrayList questionIds;
    Map resultMap;
    Map optionMap;
    CardGridAdapter cardAdapter;
    AnswerRecord answerRecord;
    ArrayList markedIds;
    String flag;
    Context context = this;
    private DataCallback exerciseCallback = new ExerciseCallbackImpl(this);
    private DataCallback loadCallback = new LoadCallbackImpl(this);

    private void bindViews() {
        answerListView = (ListView) findViewById(R.id.lvDetail);
        submitButton = (Button) findViewById(R.id.btnSubmit);
        backButton = (ImageButton) findViewById(R.id.ibExit);
        answerListView.setDivider(null);
    }

    /**
     * The submit listener is attached only in "exam" mode. In other modes initData hides the
     * button.
     */
    private void bindListeners() {
        if ("exam".equals(flag)) {
            submitButton.setOnClickListener(this);
        }
        backButton.setOnClickListener(this);
    }

    private void initData() {
        if (!"exam".equals(flag)) {
            submitButton.setVisibility(View.GONE);
        }
        // resultMap is reset before loading.
        resultMap = new HashMap<>();
        loadCallback.execute();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSubmit) {
            // The network check runs before the empty-answer check, so offline users see the
            // network toast even if they have no answers.
            if (NetUtil.isNetworkAvailable(context)) {
                if (answerMap == null || answerMap.size() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("您还没有答题，做几道再来试试吧");
                    builder.setNegativeButton("去答题", new GoExerciseListener(this));
                    builder.show();
                } else {
                    exerciseCallback.execute();
                }
            } else {
                Toast.makeText(context, "当前网络中断，请检查网络后重试", Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (v.getId() == R.id.ibExit) {
            finish();
            overridePendingTransition(R.anim.back_come_in, R.anim.back_go_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_exercise_card);
        // flag must be read before bindListeners and initData, because both branch on it.
        flag = getIntent().getStringExtra("flag");
        bindViews();
        bindListeners();
        initData();
    }
}
