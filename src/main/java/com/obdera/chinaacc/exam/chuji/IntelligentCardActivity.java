/*
 * Shows the answer card for the questions handed over in the "optionMap" extra and, in "exam"
 * mode, submits the paper for grading. onCreate reads the "flag" extra first because both
 * bindListeners and initData branch on it. Submitting checks the network and the answer map, then
 * GradeCallback posts the encoded answers to "paper/submit". On success it stores the returned
 * result, deletes the cached paper file and its record, and runs submitListener. submitListener
 * opens ExamResultActivity and returns result 3000, which makes the calling exam screen close too.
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
import com.obdera.chinaacc.exam.chuji.helper.OptionHelper;
import com.obdera.chinaacc.exam.chuji.loader.DataLoader;
import com.obdera.chinaacc.exam.chuji.util.DataCallback;
import com.obdera.chinaacc.exam.chuji.ui.CardPanel;
import com.obdera.lib.util.NetUtil;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IntelligentCardActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageButton backButton;
	private Button submitButton;
	/** 题目列表 */
	ArrayList cardItems;
	/** 保存答案 */
	Map answerMap;
	/** 题目id */
	ArrayList questions;
	/** 正确答案 */
	Map resultMap;
	/** 分数 */
	Map scoreMap;
	CardGridAdapter cardAdapter;
	ListView cardList;
	Context context = this;
	/**
	 * Filled by GradeCallback.onResult just before submitListener runs, so it is only set once a
	 * submission has succeeded.
	 */
	AnswerRecord answerRecord;
	/** 标记练习还是考试 */
	String flag;
	/**
	 * Created afresh for each submit attempt and dismissed when the server reply arrives.
	 */
	CardPanel cardPanel;

	/**
	 * 退出对话框监听回调
	 */
	private DataCallback exitListener = new DataCallback() {
		@Override
		public void execute() {
			finish();
			overridePendingTransition(R.anim.fade, R.anim.hold);
		}
	};

	/**
	 * 提交对话回调
	 */
	private DataCallback submitListener = new DataCallback() {
		@Override
		public void execute() {
			// Forwards the same answer bundle this screen received, together with the stored
			// result and its paper score id.
			Intent intent = new Intent(IntelligentCardActivity.this,
					ExamResultActivity.class);
			intent.putExtra("flag", "inteligent");
			intent.putExtra("examResultBean", answerRecord);
			intent.putExtra("optionMap", getIntent().getSerializableExtra("optionMap"));
			intent.putExtra("paperScoreID", answerRecord.getPaperScoreId());
			startActivity(intent);
			// IntelligentExamActivity starts this screen with request code 1000 and finishes
			// itself on result 3000, so both screens close after a successful submit.
			setResult(3000);
			finish();
		}
	};

	/**
	 * 查找视图
	 */
	private void initViews() {
		cardList = (ListView) findViewById(R.id.card_scroll_list);
		submitButton = (Button) findViewById(R.id.card_bottom_submit_btn);
		backButton = (ImageButton) findViewById(R.id.action_back);
		cardList.setDivider(null);
	}

	/**
	 * 设置监听
	 */
	private void bindListeners() {
		// Only exam mode wires the submit button; initData hides it in every other mode, so a
		// click on it cannot reach onClick.
		if ("exam".equals(flag)) {
			submitButton.setOnClickListener(this);
		}
		backButton.setOnClickListener(this);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		if (!"exam".equals(flag)) {
			submitButton.setVisibility(View.GONE);
		}
		resultMap = new HashMap();
		// Requires the "optionMap" extra to be an AnswerBundle; the answer map, question ids and
		// question map are all taken from it.
		AnswerBundle bundle = (AnswerBundle) getIntent().getSerializableExtra("optionMap");
		answerMap = bundle.getAnswerMap();
		questions = (ArrayList) bundle.getQuestionIds();
		scoreMap = bundle.getQuestionMap();
		// The adapter receives the same map and list objects that this activity holds, not copies
		// made here.
		cardAdapter = new CardGridAdapter(null, resultMap, answerMap, this, flag, null, questions, scoreMap);
		cardList.setAdapter(cardAdapter);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.card_bottom_submit_btn) {

			// The network is checked before the answers, so without a connection only a toast
			// appears and nothing is graded.
			if (NetUtil.isNetworkAvailable(context)) {

				// A null or empty answer map shows a dialog whose only button closes this screen.
				// Otherwise the answers are graded and the result shown.
				if (answerMap == null || answerMap.size() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setMessage("\u60a8\u8fd8\u6ca1\u6709\u7b54\u9898\uff0c\u505a\u51e0\u9053\u518d\u6765\u8bd5\u8bd5\u5427");
					builder.setNegativeButton("\u53bb\u7b54\u9898",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
					builder.show();
				} else {
					new GradeCallback(this).execute();
				}

			} else {
				Toast.makeText(context, "\u5f53\u524d\u7f51\u7edc\u4e2d\u65ad\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5", Toast.LENGTH_SHORT)
						.show();
			}

		} else if (v.getId() == R.id.action_back) {
			finish();
			overridePendingTransition(R.anim.fade, R.anim.hold);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intelligent_card);
		// Must be read before bindListeners and initData, since both compare it with "exam".
		flag = getIntent().getStringExtra("flag");
		initViews();
		bindListeners();
		initData();
	}


	/**
	 * Grades the answers on the server (the generated paper is paper "0" of the course), stores
	 * the result, drops the saved paper and runs submitListener.
	 */
	static final class GradeCallback implements DataCallback, DataLoader.Listener {
		private final IntelligentCardActivity activity;

		GradeCallback(IntelligentCardActivity activity) {
			this.activity = activity;
		}

		@Override
		public void execute() {
			// The answers are encoded from a readable database that is closed before the request
			// starts.
			SQLiteDatabase db = new ExamDbHelper(activity).getReadableDatabase();
			String answers = OptionHelper.encodeAnswers(db, activity.answerMap);
			db.close();
			activity.cardPanel = CardPanel.create(activity);
			activity.cardPanel.setMessage("正在交卷...");
			activity.cardPanel.show();
			// The "timer" extra is in milliseconds and is sent as whole seconds, e.g. 125400 ms
			// becomes "125"; a missing extra sends "0".
			new DataLoader(activity).postAsync("paper/submit", DataLoader.params("uid", AppConfig.getUserId(activity),
					"paperid", "0", "courseid", activity.getIntent().getStringExtra("siteCourseid"), "answers", answers,
					"time", String.valueOf(activity.getIntent().getLongExtra("timer", 0L) / 1000)), this);
		}

		@Override
		public void onResult(JSONObject result) {
			// The panel is dismissed first so that it also goes away on failure.
			activity.cardPanel.dismiss();
			// A null reply or any non-zero code counts as failure; the cache file and record are
			// then kept, so the user can submit again.
			if (result == null || result.optInt("code") != 0) {
				Toast.makeText(activity, "交卷失败，请稍后重试", Toast.LENGTH_SHORT).show();
				return;
			}
			activity.answerRecord = new QuestionDao(activity).saveResult(result);
			String uid = AppConfig.getUserId(activity);
			// The name is the site course id plus the user id plus ".txt", the file the exam
			// screen restores from, so the next visit no longer reopens the submitted paper.
			new File(activity.getFilesDir(), activity.getIntent().getStringExtra("siteCourseid") + uid + ".txt").delete();
			SQLiteDatabase db = new ExamDbHelper(activity).getWritableDatabase();
			// Removes the progress record that the exam screen saved under paper id "0".
			ExamRecordDao.removeRecord(db, "0", uid);
			db.close();
			activity.submitListener.execute();
		}
	}
}
