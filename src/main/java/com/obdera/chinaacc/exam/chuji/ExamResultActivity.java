/*
 * Shows a graded paper in a two-page ViewPager. The first page holds the score, title, right and
 * wrong counts, time and a list of scores per question type; the second page is the answer card.
 * onCreate must call initViews, then bindListeners, then loadResult, because loadResult fills
 * views that initViews looked up. Tapping a type row reads that type's stored results through
 * QuestionDao and opens CheckItemActivity with them. Every input comes from intent extras:
 * "examResultBean", "optionMap", "flag", "paperid" and "paperScoreID".
 */
package com.obdera.chinaacc.exam.chuji;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.exam.chuji.adapter.CardGridAdapter;
import com.obdera.chinaacc.exam.chuji.adapter.ExamViewPageAdapter;
import com.obdera.chinaacc.exam.chuji.adapter.ResultScoreAdapter;
import com.obdera.chinaacc.exam.chuji.bean.AnswerBundle;
import com.obdera.chinaacc.exam.chuji.bean.AnswerRecord;
import com.obdera.chinaacc.exam.chuji.config.AppConfig;
import com.obdera.chinaacc.exam.chuji.db.QuestionDao;
import com.obdera.chinaacc.exam.chuji.entity.PassageItem;
import com.obdera.chinaacc.exam.chuji.entity.Question;
import com.obdera.chinaacc.exam.chuji.entity.QuestionOption;
import com.obdera.chinaacc.exam.chuji.entity.QuestionResult;
import com.obdera.chinaacc.exam.chuji.entity.ResultSummary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ExamResultActivity extends BaseActivity implements
		OnPageChangeListener, OnClickListener, OnItemClickListener {
	private ImageButton backButton;
	private TextView titleView;
	private ImageView overviewTabIcon;
	private ImageView cardTabIcon;

	private ViewPager viewPager;
	private View overviewPage;
	private View cardPage;
	private Context context = this;
	/**
	 * Page order matters: index 0 must be the overview and index 1 the card, because
	 * onPageSelected picks the title and tab icons by position alone.
	 */
	private ArrayList pages = new ArrayList();

	private TextView scoreView;
	private TextView nameView;
	private TextView correctCountView;
	private TextView wrongCountView;
	private TextView timeView;
	private ListView answerListView;
	private ResultScoreAdapter scoreAdapter;
	private ArrayList questionIds;
	private AnswerRecord examResult;
	private HashMap optionMap;
	private QuestionOption selectedGroup;
	ArrayList groupQuestionIds;
	Map answers;
	/**
	 * Maps a passage's texture id to its list of question ids. Only the non-"inteligent" path of
	 * setupCardPage fills it; on the other path it reaches the adapter empty.
	 */
	private Map questionMap = new HashMap();

	/**
	 * 界面组件初使化
	 */
	private void initViews() {
		// The overview page is inflated apart from the content view, so its widgets must be found
		// on overviewPage and not through the activity. The header, pager and tab icons belong to
		// R.layout.exam_result, so this method only works after setContentView.
		overviewPage = View.inflate(context, R.layout.exam_result_overview,
				null);
		scoreView = (TextView) overviewPage.findViewById(R.id.result_score);
		nameView = (TextView) overviewPage.findViewById(R.id.result_title);
		correctCountView = (TextView) overviewPage
				.findViewById(R.id.result_num_right);
		wrongCountView = (TextView) overviewPage
				.findViewById(R.id.result_num_wrong);

		timeView = (TextView) overviewPage.findViewById(R.id.result_time);
		answerListView = (ListView) overviewPage
				.findViewById(R.id.result_answer_list);

		backButton = (ImageButton) findViewById(R.id.page_back);
		viewPager = (ViewPager) findViewById(R.id.pager);
		titleView = (TextView) findViewById(R.id.page_title);
		overviewTabIcon = (ImageView) findViewById(R.id.tab_result_icon);
		cardTabIcon = (ImageView) findViewById(R.id.tab_card_icon);
	}

	private void bindListeners() {
		backButton.setOnClickListener(this);
		answerListView.setOnItemClickListener(this);
		viewPager.setOnPageChangeListener(this);
	}

	private void loadResult() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without a result there is nothing to show: a toast appears and the activity finishes
		// before any page is built, so the pager never gets an adapter.
		examResult = (AnswerRecord) bundle.getSerializable("examResultBean");
		if (examResult == null) {
			Toast.makeText(context, "交卷失败", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			ResultSummary result = examResult.getResultSummary();
			optionMap = examResult.getOptionMap();
			// A score that equals the text "null" is shown as "0". Any other value is turned into
			// text by appending "", so a score of 85 shows as "85".
			scoreView.setText("null".equals(result.getScore()) ? "0"
					: result.getScore() + "");
			nameView.setText(result.getTitle());
			correctCountView.setText(result.getRightCount() + "");
			wrongCountView.setText(result.getWrongCount() + "");
			timeView.setText(result.getTime() + "");

			ArrayList scores = result.getTypeScores();
			scoreAdapter = new ResultScoreAdapter(context, scores);
			answerListView.setAdapter(scoreAdapter);

			// The overview is added first and the card page only after setupCardPage has inflated
			// it, so the two pages stay at positions 0 and 1.
			pages.add(overviewPage);

			setupCardPage();

			pages.add(cardPage);

			ExamViewPageAdapter adapter = new ExamViewPageAdapter(
					context, viewPager, pages);
			viewPager.setAdapter(adapter);
		}
	}

	/**
	 * Builds the answer-card page from the AnswerBundle under "optionMap". The flag "inteligent"
	 * selects CardGridAdapter, and any other flag selects the grid grouped by passage.
	 */
	private void setupCardPage() {
		cardPage = View.inflate(context, R.layout.exam_result_card, null);
		ListView cardGrid = (ListView) cardPage
				.findViewById(R.id.result_card_grid);

		QuestionDao questionDao = new QuestionDao(context);

		Bundle bundle = getIntent().getExtras();

		AnswerBundle answerBundle = (AnswerBundle) bundle
				.getSerializable("optionMap");
		String flag = getIntent().getStringExtra("flag");
		if ("inteligent".equals(flag)) {
			Map options = answerBundle.getAnswerMap();
			ArrayList intelligentQuestions = (ArrayList) answerBundle
					.getQuestionIds();
			Map questionBeans = answerBundle.getQuestionMap();
			// On this path groupQuestionIds has not been assigned and questionMap is still empty.
			// The card therefore relies on the bundle's own question ids and question map.
			CardGridAdapter intelligentAdapter = new CardGridAdapter(groupQuestionIds,
					questionMap, options, context, "result", examResult,
					intelligentQuestions, questionBeans);
			cardGrid.setAdapter(intelligentAdapter);
		} else {
			String paperid = getIntent().getStringExtra("paperid");
			// Collects each passage's question ids in passage order. A passage with no ids, or a
			// null list, is left out of questionMap.
			groupQuestionIds = questionDao.getPassages(paperid);
			if (groupQuestionIds != null && groupQuestionIds.size() > 0) {
				int SIZE = groupQuestionIds.size();
				for (int i = 0; i < SIZE; i++) {
					PassageItem item = (PassageItem) groupQuestionIds.get(i);
					String texture_id = item.getTextureId();
					ArrayList questionIds = questionDao
							.getQuestionIds(paperid, texture_id);
					if (questionIds != null && questionIds.size() > 0) {
						questionMap.put(texture_id, questionIds);
					}
				}
			}
			Map options = answerBundle.getAnswerMap();
			ArrayList examQuestions = (ArrayList) answerBundle
					.getQuestionIds();
			Map questionBeans = answerBundle.getQuestionMap();
			CardGridAdapter examGridAdapter = new CardGridAdapter(
					groupQuestionIds, questionMap, options, context,
					"result", examResult, examQuestions, questionBeans);
			cardGrid.setAdapter(examGridAdapter);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {

		// Only position 0 counts as the overview. Any other position, which with two pages means
		// 1, shows the card title and moves the highlight to the card icon.
		if (position == 0) {
			titleView.setText("答题概览");
			overviewTabIcon.setImageResource(R.drawable.viewpager_indicator_current_icon);
			cardTabIcon.setImageResource(R.drawable.viewpager_indicator_bg);
		} else {
			titleView.setText("答题卡");
			overviewTabIcon.setImageResource(R.drawable.viewpager_indicator_bg);
			cardTabIcon.setImageResource(R.drawable.viewpager_indicator_current_icon);
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.page_back:
			finish();
			// The zoom transition is requested right after finish so that it applies to this
			// activity's exit.
			this.overridePendingTransition(R.anim.zoomin,
					R.anim.zoomout);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.exam_result);

		initViews();
		bindListeners();
		loadResult();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// Each row of the overview list is a QuestionOption from the per-type scores. Its type id,
		// together with "paperScoreID", selects which stored results to load.
		QuestionDao paperDao = new QuestionDao(context);
		String paperscore_id = getIntent().getStringExtra("paperScoreID");
		selectedGroup = (QuestionOption) parent.getItemAtPosition(position);
		questionIds = paperDao.getResultQuestionIds(
				paperscore_id, selectedGroup.getTypeId());
		answers = new HashMap();
		if (questionIds != null && questionIds.size() > 0) {
			// For each result id, the stored Question is rebuilt with the user's answer, the
			// current user's mark, a correctness flag and the time spent. If the id list is null
			// or empty, an empty map is still sent on.
			for (String questionId : (ArrayList<String>) questionIds) {
				QuestionResult questionresult = paperDao
						.getQuestionResult(paperscore_id,
								questionId);
				Question question = paperDao.getQuestion(questionId);
				question.setMark(paperDao
						.getMark(questionId,
								AppConfig.getUserId(context)));
				// An isRight value of 0 becomes "false" and every other value becomes "true", so a
				// stored 1 shows as right.
				question.setIsRight(questionresult.getIsRight() == 0 ? "false"
						: "true");
				try {
					// A spend time that cannot be parsed, such as an empty string, is logged and
					// left unset, and the loop carries on with the next question.
					question.setSpendTime(Long.parseLong(questionresult
							.getSpendTime()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				question.setUserAnswer(questionresult.getUserAnswer());
				// Entries are keyed by question id, so a repeated id keeps only the last Question
				// built for it.
				answers.put(question.getQuestionId(), question);
			}
		}
		Intent intent = new Intent(context, CheckItemActivity.class);
		// This bundle carries only the question map and no id list. CheckItemActivity receives the
		// questions without any order.
		AnswerBundle answerBundle = new AnswerBundle();
		answerBundle.setQuestionMap(answers);
		intent.putExtra("answer", answerBundle);
		startActivity(intent);
	}

}
