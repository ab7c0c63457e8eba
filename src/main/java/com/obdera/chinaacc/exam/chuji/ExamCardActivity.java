package com.obdera.chinaacc.exam.chuji;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.obdera.chinaacc.exam.chuji.adapter.CardGridAdapter;
import com.obdera.chinaacc.exam.chuji.bean.AnswerBundle;
import com.obdera.chinaacc.exam.chuji.bean.AnswerRecord;
import com.obdera.chinaacc.exam.chuji.config.AppConfig;
import com.obdera.chinaacc.exam.chuji.db.ExamDbHelper;
import com.obdera.chinaacc.exam.chuji.db.ExamRecordDao;
import com.obdera.chinaacc.exam.chuji.db.QuestionDao;
import com.obdera.chinaacc.exam.chuji.entity.PassageItem;
import com.obdera.chinaacc.exam.chuji.helper.OptionHelper;
import com.obdera.chinaacc.exam.chuji.loader.DataLoader;
import com.obdera.chinaacc.exam.chuji.ui.CardPanel;
import com.obdera.chinaacc.exam.chuji.util.DataCallback;
import com.obdera.lib.util.NetUtil;

import org.json.JSONObject;

import java.io.File;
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

    /** The card grouped by the paper's passages, answered cells marked. */
    static final class LoadCallbackImpl implements DataCallback {
        private final ExamCardActivity a;

        LoadCallbackImpl(ExamCardActivity activity) {
            a = activity;
        }

        @Override
        public void execute() {
            AnswerBundle bundle = (AnswerBundle) a.getIntent().getSerializableExtra("optionMap");
            a.answerMap = bundle.getAnswerMap();
            a.questionIds = (ArrayList) bundle.getQuestionIds();
            a.optionMap = bundle.getQuestionMap();
            String paperId = a.getIntent().getStringExtra("paperid");
            QuestionDao dao = new QuestionDao(a);
            ArrayList passages = dao.getPassages(paperId);
            for (Object passage : passages) {
                String textureId = ((PassageItem) passage).getTextureId();
                ArrayList ids = dao.getQuestionIds(paperId, textureId);
                ids.retainAll(a.questionIds);
                a.resultMap.put(textureId, ids);
            }
            a.cardAdapter = new CardGridAdapter(passages, a.resultMap, a.answerMap, a, a.flag, null,
                    a.questionIds, a.optionMap);
            a.answerListView.setAdapter(a.cardAdapter);
        }
    }

    /**
     * Submits the answers: the server grades them, the results are stored under the paper score
     * id, the saved unfinished state is dropped, and the result opens.
     */
    static final class ExerciseCallbackImpl implements DataCallback {
        private final ExamCardActivity a;

        ExerciseCallbackImpl(ExamCardActivity activity) {
            a = activity;
        }

        @Override
        public void execute() {
            final Intent intent = a.getIntent();
            final String uid = AppConfig.getUserId(a);
            SQLiteDatabase db = new ExamDbHelper(a).getReadableDatabase();
            String answers = OptionHelper.encodeAnswers(db, a.answerMap);
            db.close();
            a.noticeDialog = CardPanel.create(a);
            a.noticeDialog.setMessage("正在交卷...");
            a.noticeDialog.setCanceledOnTouchOutside(false);
            a.noticeDialog.show();
            new DataLoader(a).postAsync("paper/submit", DataLoader.params("uid", uid,
                    "paperid", intent.getStringExtra("paperid"), "answers", answers,
                    "time", String.valueOf(intent.getLongExtra("timer", 0L) / 1000)),
                    new DataLoader.Listener() {
                        @Override
                        public void onResult(JSONObject result) {
                            a.noticeDialog.dismiss();
                            if (result == null || result.optInt("code") != 0) {
                                Toast.makeText(a, "交卷失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            a.answerRecord = new QuestionDao(a).saveResult(result);
                            String paperViewId = intent.getStringExtra("paperviewid");
                            new File(a.getFilesDir(), paperViewId + uid + ".txt").delete();
                            SQLiteDatabase db = new ExamDbHelper(a).getWritableDatabase();
                            ExamRecordDao.removeRecord(db, paperViewId, uid);
                            db.close();
                            Intent show = new Intent(a, ExamResultActivity.class);
                            show.putExtra("examResultBean", a.answerRecord);
                            show.putExtra("optionMap", intent.getSerializableExtra("optionMap"));
                            show.putExtra("paperid", intent.getStringExtra("paperid"));
                            show.putExtra("paperScoreID", a.answerRecord.getPaperScoreId());
                            show.putExtra("flag", "exam");
                            a.startActivity(show);
                            a.setResult(3000);
                            a.finish();
                        }
                    });
        }
    }

    /** "去答题": back to the questions. */
    static final class GoExerciseListener implements DialogInterface.OnClickListener {
        private final ExamCardActivity a;

        GoExerciseListener(ExamCardActivity activity) {
            a = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            a.finish();
        }
    }
}
