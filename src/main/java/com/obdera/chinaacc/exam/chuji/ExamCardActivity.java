/*
 * Shows the answer card for an exam or practice set, grouped by the paper's passages, and in exam
 * mode submits the answers. onCreate reads "flag", binds the views, wires the submit button only
 * in exam mode, and then LoadCallbackImpl unpacks the AnswerBundle and builds resultMap, which
 * maps each passage to the ids in this attempt, for CardGridAdapter. A submit posts the encoded
 * answers and elapsed seconds. On success it stores the graded result, deletes the saved-progress
 * file and its record, opens ExamResultActivity, and returns result 3000 so the question screen
 * closes as well.
 */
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
    /**
     * Passage id to the question ids of this attempt within that passage, filled by
     * LoadCallbackImpl.
     */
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
     * Outside exam mode the submit button is hidden and gets no listener.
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
        // Must exist before loadCallback runs, since that callback fills it.
        resultMap = new HashMap<>();
        loadCallback.execute();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSubmit) {
            if (NetUtil.isNetworkAvailable(context)) {
                // Submitting needs the network and at least one answer; with no answers a dialog
                // sends the user back instead.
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
        flag = getIntent().getStringExtra("flag");
        bindViews();
        bindListeners();
        initData();
    }

    /** The card grouped by the paper's passages, answered cells marked. */
    static final class LoadCallbackImpl implements DataCallback {
        private final ExamCardActivity activity;

        LoadCallbackImpl(ExamCardActivity activity) {
            this.activity = activity;
        }

        @Override
        public void execute() {
            AnswerBundle bundle = (AnswerBundle) activity.getIntent().getSerializableExtra("optionMap");
            activity.answerMap = bundle.getAnswerMap();
            activity.questionIds = (ArrayList) bundle.getQuestionIds();
            activity.optionMap = bundle.getQuestionMap();
            String paperId = activity.getIntent().getStringExtra("paperid");
            QuestionDao dao = new QuestionDao(activity);
            ArrayList passages = dao.getPassages(paperId);
            for (Object passage : passages) {
                String textureId = ((PassageItem) passage).getTextureId();
                ArrayList ids = dao.getQuestionIds(paperId, textureId);
                // Keeps only ids that belong to this attempt, in the order the database returns
                // them: if the passage holds q1, q2, q3 and the attempt has q1 and q3, the card
                // shows q1, q3.
                ids.retainAll(activity.questionIds);
                activity.resultMap.put(textureId, ids);
            }
            activity.cardAdapter = new CardGridAdapter(passages, activity.resultMap, activity.answerMap, activity, activity.flag, null,
                    activity.questionIds, activity.optionMap);
            activity.answerListView.setAdapter(activity.cardAdapter);
        }
    }

    /**
     * Submits the answers: the server grades them, the results are stored under the paper score
     * id, the saved unfinished state is dropped, and the result opens.
     */
    static final class ExerciseCallbackImpl implements DataCallback {
        private final ExamCardActivity activity;

        ExerciseCallbackImpl(ExamCardActivity activity) {
            this.activity = activity;
        }

        @Override
        public void execute() {
            final Intent intent = activity.getIntent();
            final String uid = AppConfig.getUserId(activity);
            // Answers are encoded from the local database before the request, and the database is
            // closed right away.
            SQLiteDatabase db = new ExamDbHelper(activity).getReadableDatabase();
            String answers = OptionHelper.encodeAnswers(db, activity.answerMap);
            db.close();
            activity.noticeDialog = CardPanel.create(activity);
            activity.noticeDialog.setMessage("正在交卷...");
            // The "submitting" dialog cannot be dismissed by touching outside it, so the user
            // waits for the server's reply.
            activity.noticeDialog.setCanceledOnTouchOutside(false);
            activity.noticeDialog.show();
            new DataLoader(activity).postAsync("paper/submit", DataLoader.params("uid", uid,
                    "paperid", intent.getStringExtra("paperid"), "answers", answers,
                    "time", String.valueOf(intent.getLongExtra("timer", 0L) / 1000)),
                    new DataLoader.Listener() {
                        @Override
                        public void onResult(JSONObject result) {
                            activity.noticeDialog.dismiss();
                            // Only a non-null reply with code 0 counts as success; otherwise a
                            // toast is shown and nothing is stored or deleted.
                            if (result == null || result.optInt("code") != 0) {
                                Toast.makeText(activity, "交卷失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            activity.answerRecord = new QuestionDao(activity).saveResult(result);
                            String paperViewId = intent.getStringExtra("paperviewid");
                            // Same file name scheme as ExamActivity's save file, so a submitted
                            // paper is no longer offered for resumption.
                            new File(activity.getFilesDir(), paperViewId + uid + ".txt").delete();
                            SQLiteDatabase db = new ExamDbHelper(activity).getWritableDatabase();
                            ExamRecordDao.removeRecord(db, paperViewId, uid);
                            db.close();
                            Intent show = new Intent(activity, ExamResultActivity.class);
                            show.putExtra("examResultBean", activity.answerRecord);
                            show.putExtra("optionMap", intent.getSerializableExtra("optionMap"));
                            show.putExtra("paperid", intent.getStringExtra("paperid"));
                            show.putExtra("paperScoreID", activity.answerRecord.getPaperScoreId());
                            show.putExtra("flag", "exam");
                            activity.startActivity(show);
                            // Result 3000 makes ExamActivity finish when this card closes, so the
                            // user lands on the result screen.
                            activity.setResult(3000);
                            activity.finish();
                        }
                    });
        }
    }

    /** "去答题": back to the questions. */
    static final class GoExerciseListener implements DialogInterface.OnClickListener {
        private final ExamCardActivity activity;

        GoExerciseListener(ExamCardActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Closes the card, which returns to the question screen.
            activity.finish();
        }
    }
}
