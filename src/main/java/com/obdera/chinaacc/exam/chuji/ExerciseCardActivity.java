/*
 * Grades a finished practice round and shows it as an answer card: counts of right and wrong
 * answers, plus a grid of question ids. onCreate runs initViews, bindListeners and loadIntentData
 * in turn. loadIntentData copies the "optionMap" AnswerBundle into fields and runs
 * ExerciseCardCallback. That callback calls checkAnswers, fills the counts and the grid, and when
 * the flag is "over" saves every graded answer and starts a server sync on a new thread.
 * checkAnswers fills correctAnswers and userAnswers, which onItemClick and the callback read
 * later, so it has to run before either of them.
 */
package com.obdera.chinaacc.exam.chuji;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.lib.util.NetUtil;
import com.obdera.chinaacc.exam.chuji.adapter.ExerciseCardAdapter;
import com.obdera.chinaacc.exam.chuji.bean.AnswerBundle;
import com.obdera.chinaacc.exam.chuji.config.AppConfig;
import com.obdera.chinaacc.exam.chuji.db.ExamDbHelper;
import com.obdera.chinaacc.exam.chuji.db.QuestionDao;
import com.obdera.chinaacc.exam.chuji.entity.Question;
import com.obdera.chinaacc.exam.chuji.helper.OptionHelper;
import com.obdera.chinaacc.exam.chuji.util.DataCallback;
import com.obdera.chinaacc.exam.chuji.ui.CardPanel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExerciseCardActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener {
	/**
	 * 返回
	 */
	private ImageButton backButton;
	GridView questionCard;

	/** 开始下一个 */
	private Button nextBtn;

	/**
	 * Question ids in display order. Their positions give the 1-based index that is sent to
	 * CheckItemActivity.
	 */
	List questionIds;
	Map questionBeans;
	String flag;

	/**
	 * Maps a question id to the list of Integer option indexes the user chose. Ids with no entry
	 * count as unanswered.
	 */
	Map optionMap;

	/**
	 * Despite the name, this counts the questions whose answer matched, and it fills the
	 * right-count view.
	 */
	int doneCount;
	int wrongCount = 0;
	private String currentAnswer;

	ExerciseCardAdapter cardAdapter;

	Context context = this;
	private String type;
	/**
	 * Maps a question id to a Boolean verdict, for answered questions only. The callback saves one
	 * row per key.
	 */
	Map correctAnswers = new HashMap();
	/**
	 * Maps a question id to the chosen option names joined into one string.
	 */
	private Map userAnswers = new HashMap();

	CardPanel loadingDialog;
	List markedIds;
	TextView correctCountView;
	TextView wrongCountView;

	private DataCallback controller = new ExerciseCardCallback(this);

	private void initViews() {
		correctCountView = (TextView) findViewById(R.id.exercise_rightNum);
		wrongCountView = (TextView) findViewById(R.id.exercise_wrongNum);
		backButton = (ImageButton) findViewById(R.id.page_back);
		questionCard = (GridView) findViewById(R.id.question_card);
		nextBtn = (Button) findViewById(R.id.btn_exam_next);
	}

	/**
	 * Both counters are reset so a reload starts from zero. controller.execute() runs last, after
	 * every field taken from the intent is set.
	 */
	private void loadIntentData() {
		doneCount = 0;
		wrongCount = 0;
		Bundle bundle = getIntent().getExtras();
		AnswerBundle answerBundle = (AnswerBundle) bundle
				.getSerializable("optionMap");
		optionMap = answerBundle.getAnswerMap();
		questionIds = answerBundle.getQuestionIds();

		markedIds = answerBundle.getMarkedIds();
		questionBeans = answerBundle.getQuestionMap();
		flag = getIntent().getStringExtra("flag");
		type = getIntent().getStringExtra("center");
		if ("knowledge".equals(type)) {
			if ("over".equals(flag)) {
				nextBtn.setText("继续练习");
			}
		}
		controller.execute();
	}

	final void checkAnswers() {
		// Unanswered ids are skipped completely: neither counter moves and neither map gains an
		// entry. The grid adapter and CheckItemActivity therefore see no verdict for them.
		for (int i = 0; i < questionIds.size(); i++) {
			String questionid = (String) questionIds.get(i);
			List options = (List) optionMap.get(questionid);
			if (options != null) {
				StringBuffer buffer = new StringBuffer();
				// A readable database is opened for each answered question and closed once that
				// question's option names have been read.
				ExamDbHelper helper = new ExamDbHelper(context);
				SQLiteDatabase db = helper.getReadableDatabase();
				Iterator iterator = options.iterator();
				while (iterator.hasNext()) {
					int i1 = (Integer) iterator.next();
					currentAnswer = OptionHelper.getOptionName(db, questionid, i1);
					// Names are appended in the order the indexes were stored. If the names came
					// back as "A" then "C", the answer would be "AC", and it would not match a key
					// of "CA".
					buffer.append(currentAnswer);
				}
				db.close();
				currentAnswer = buffer.toString();
				userAnswers.put(questionid, currentAnswer);
				Question question = (Question) questionBeans.get(questionid);
				// The comparison is an exact string match, and a Question must be present in
				// questionBeans for every answered id.
				if (question.getAnswer().equals(currentAnswer)) {
					correctAnswers.put(questionid, true);
					doneCount += 1;
				} else {
					correctAnswers.put(questionid, false);
					wrongCount += 1;
				}
			}
		}
	}

	/**
	 * 开始绑定监听器
	 */
	private void bindListeners() {
		backButton.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		questionCard.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.page_back:
			// In exercise mode the screen just closes. Otherwise it closes with result code 3000
			// so the caller can tell this exit apart from the next button's 4000.
			if ("exercise".equals(flag)) {
				finish();
			} else {
				setResult(3000);
				finish();
				this.overridePendingTransition(R.anim.zoomin,
						R.anim.zoomout);
			}
			this.overridePendingTransition(R.anim.zoomin,
					R.anim.zoomout);
			break;
		case R.id.btn_exam_next:
			if (!NetUtil.isNetworkAvailable(context)) {
				Toast.makeText(context, "当前网络中断，请检查网络后重试",
						Toast.LENGTH_SHORT).show();
			} else {
				// This local reads the same "flag" extra again and hides the field of the same
				// name.
				String flag = getIntent().getStringExtra("flag");
				if ("over".equals(flag)) {
					finish();
					this.overridePendingTransition(R.anim.zoomin,
							R.anim.zoomout);
					String center = getIntent().getStringExtra("center");
					// When the center is knowledge, the next round reuses the same siteCourse and
					// point with flagCenter "1". Any other center starts a general exercise with
					// flagCenter "5" and center "exercise".
					if ("knowledge".equals(center)) {

						Intent intent = new Intent(context,
								ExamActivity_New.class);
						intent.putExtra("center", "knowledge");

						intent.putExtra("siteCourse", getIntent().getExtras()
								.getSerializable("siteCourse"));
						intent.putExtra("point", getIntent().getExtras()
								.getSerializable("point"));
						intent.putExtra("flagCenter", "1");
						startActivity(intent);

					} else {

						Intent intent = new Intent(context,
								ExamActivity_New.class);
						intent.putExtra("flagCenter", "5");
						intent.putExtra("center", "exercise");
						intent.putExtra("siteCourse", getIntent().getExtras()
								.getSerializable("siteCourse"));
						startActivity(intent);
					}
				} else {
					// Unless the round is over, the caller is told to continue with result code
					// 4000.
					setResult(4000);
					finish();
					this.overridePendingTransition(R.anim.zoomin,
							R.anim.zoomout);
				}
			}
			// This request runs after every branch, including the one without network, so it is
			// the last transition asked for.
			this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.exercise_card);

		initViews();
		bindListeners();
		loadIntentData();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int positon, long id) {
		// Each grid item's toString gives its question id.
		Object iiemObj = parent.getItemAtPosition(positon);
		if (iiemObj != null) {
			String current = iiemObj.toString();
			if ("exercise".equals(flag)) {
				Intent intent = new Intent(context, ExamActivity_New.class);
				intent.putExtra("questionid", current);

				((Activity) context).setResult(2000, intent);
				((Activity) context).finish();
				((Activity) context).overridePendingTransition(R.anim.zoomin,
						R.anim.zoomout);
			} else {
				List checkedOpions = (List) optionMap.get(current);
				Intent intent = new Intent(context, CheckItemActivity.class);
				intent.putExtra("questionid", current);
				intent.putExtra("questionIdSize", questionIds.size());
				// The position is 1-based: an id at index 2 of 10 ids is sent as index 3 of size
				// 10.
				intent.putExtra("questionIdIndex",
						(questionIds.indexOf(current) + 1));
				intent.putExtra("flag", "doProblems");
				Question questiontemp;
				// Every Question in the round is refreshed before the bundle is sent, not only the
				// tapped one. Each gets the user's answer if there is one, the current user's
				// mark, and a verdict.
				for (int i = 0; i < questionIds.size(); i++) {
					questiontemp = (Question) questionBeans.get(questionIds
							.get(i));
					if (userAnswers.get(questionIds.get(i)) != null) {
						questiontemp.setUserAnswer(userAnswers
								.get(questionIds.get(i)).toString());
					}
					questiontemp
							.setMark(new QuestionDao(context)
									.getMark((String) questionIds.get(i),
											AppConfig
													.getUserId(context)));
					if (correctAnswers.get(questionIds.get(i)) != null) {
						// Joining "" with the Boolean gives "true" or "false". Unanswered
						// questions get an empty string, which keeps them apart from wrong ones.
						questiontemp.setIsRight(""
								+ correctAnswers
										.get(questionIds.get(i)));
					} else {
						questiontemp.setIsRight("");
					}

					questionBeans.put((String) questionIds.get(i), questiontemp);
				}
				AnswerBundle bundle = new AnswerBundle();
				bundle.setQuestionIds(questionIds);
				bundle.setQuestionMap(questionBeans);
				intent.putExtra("answer", bundle);
				startActivity(intent);
			}
		}
	}

	/**
	 * Checks the answers and fills the grid and the counts; once the round is over, the answers
	 * are kept and sent to the server.
	 */
	static final class ExerciseCardCallback implements DataCallback {
		private final ExerciseCardActivity activity;

		ExerciseCardCallback(ExerciseCardActivity activity) {
			this.activity = activity;
		}

		@Override
		public void execute() {
			// checkAnswers has to come first because the counts, correctAnswers and the adapter
			// all depend on its output.
			activity.checkAnswers();
			activity.correctCountView.setText(String.valueOf(activity.doneCount));
			activity.wrongCountView.setText(String.valueOf(activity.wrongCount));
			activity.cardAdapter = new ExerciseCardAdapter(activity, activity.questionIds, activity.correctAnswers);
			activity.questionCard.setAdapter(activity.cardAdapter);
			if ("over".equals(activity.flag)) {
				String uid = AppConfig.getUserId(activity);
				QuestionDao dao = new QuestionDao(activity);
				// Rows are saved on the calling thread, one per graded question, with the user's
				// joined answer and its verdict.
				for (Object id : activity.correctAnswers.keySet()) {
					dao.saveAnswer(uid, (String) id, (String) activity.userAnswers.get(id),
							(Boolean) activity.correctAnswers.get(id), 0);
				}
				// The thread keeps only the application context and the center value, not the
				// activity, while RecordSyncTask.send runs off the UI thread.
				final Context app = activity.getApplicationContext();
				final String center = activity.type;
				new Thread() {
					@Override
					public void run() {
						ExamActivity_New.RecordSyncTask.send(app, center);
					}
				}.start();
			}
		}
	}

}
