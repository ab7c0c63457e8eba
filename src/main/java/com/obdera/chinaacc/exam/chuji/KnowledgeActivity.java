/*
 * Shows a course's knowledge points on three swipeable pages: chapters that expand into their
 * points, a question-type page that loads single, multi or analysis items for the user, and a text
 * search over the loaded points. Chapters already stored through QuestionDao are shown first; then
 * a "chapters" request is posted and, on success, the response is saved and the display is rebuilt
 * from the store. knowledgeItems and chapterPoints are shared by loadListener, the search watcher,
 * the child-click listener and ChapterAdapter, and must stay parallel. Tapping a point on any page
 * sets questionOption and opens ExamActivity_New.
 */
package com.obdera.chinaacc.exam.chuji;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.exam.chuji.adapter.KnowledgeAdapterFactory;
import com.obdera.chinaacc.exam.chuji.adapter.ExamViewPageAdapter;
import com.obdera.chinaacc.exam.chuji.config.AppConfig;
import com.obdera.chinaacc.exam.chuji.db.QuestionDao;
import com.obdera.chinaacc.exam.chuji.loader.DataLoader;
import com.obdera.chinaacc.exam.chuji.util.DataCallback;
import com.obdera.chinaacc.exam.chuji.util.DisplayUtil;
import com.obdera.chinaacc.exam.chuji.entity.QuestionOption;
import com.obdera.chinaacc.exam.chuji.entity.SiteCourse;
import com.obdera.chinaacc.exam.chuji.ui.CardPanel;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 知识要点界面
 */
public class KnowledgeActivity extends BaseActivity implements OnClickListener {

	private ImageButton backButton;
	Context context = this;

	/**
	 * initViews must run before initData, which puts the inflated pages into the pager and starts
	 * the chapter request, and before bindListeners, which needs every view to be found already.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kw_activity_knowledge);
		initViews();
		initData();
		bindListeners();

		firstTabButton.setBackgroundResource(R.drawable.button_dinggouyewaiyongshuaxin_qiehuan);
		secondTabButton.setBackgroundResource(R.drawable.button_dinggouyewaiyongshuaxin_queding);

	}

	Button firstTabButton, secondTabButton;
	private ImageButton thirdTabButton;
	ViewPager viewPager;
	private LinearLayout tabContainer;
	/**
	 * The three inflated pages in pager order, so indexes 0, 1 and 2 match button1, button2 and
	 * button3 in onClick.
	 */
	private List pages;
	private View firstPage, secondPage, thirdPage;
	ExpandableListView expandableList;
	ListView subjectList;
	private RelativeLayout typeLayoutOne, typeLayoutTwo, typeLayoutThree;
	ImageView indicatorOne, indicatorTwo, indicatorThree;
	TextView labelOne, labelTwo, labelThree;
	ListView searchResultList;
	EditText searchInput;
	/**
	 * The pages are inflated without a parent and are not in the content view, so their children
	 * are found through each page view rather than through the activity.
	 */
	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.close_button);
		firstTabButton = (Button) findViewById(R.id.button1);
		secondTabButton = (Button) findViewById(R.id.button2);
		thirdTabButton = (ImageButton) findViewById(R.id.button3);

		viewPager = (ViewPager) findViewById(R.id.pager);
		tabContainer = (LinearLayout) findViewById(R.id.button_layout);
		firstPage = View.inflate(context, R.layout.kw_include_chapter, null);
		expandableList = (ExpandableListView) firstPage
				.findViewById(R.id.exlist_view);
		// 类型
		secondPage = View.inflate(context, R.layout.kw_include_type, null);
		subjectList = (ListView) secondPage
				.findViewById(R.id.lv_subject_type_list);
		typeLayoutOne = (RelativeLayout) secondPage
				.findViewById(R.id.rl_type_single);
		typeLayoutTwo = (RelativeLayout) secondPage
				.findViewById(R.id.rl_type_multi);
		typeLayoutThree = (RelativeLayout) secondPage
				.findViewById(R.id.rl_type_analyze);
		indicatorOne = (ImageView) secondPage
				.findViewById(R.id.iv_label_indicator1);
		indicatorTwo = (ImageView) secondPage
				.findViewById(R.id.iv_label_indicator2);
		indicatorThree = (ImageView) secondPage
				.findViewById(R.id.iv_label_indicator3);
		thirdPage = View.inflate(context, R.layout.kw_page_search, null);
		searchResultList = (ListView) thirdPage
				.findViewById(R.id.lv_search_chapter_result);
		searchInput = (EditText) thirdPage.findViewById(R.id.ed_search_input);
		labelOne = (TextView) secondPage.findViewById(R.id.tv_label_name1);
		labelTwo = (TextView) secondPage.findViewById(R.id.tv_label_name2);
		labelThree = (TextView) secondPage.findViewById(R.id.tv_label_name3);
	}

	private void bindListeners() {
		backButton.setOnClickListener(this);
		firstTabButton.setOnClickListener(this);
		secondTabButton.setOnClickListener(this);
		thirdTabButton.setOnClickListener(this);
		typeLayoutOne.setOnClickListener(this);
		typeLayoutTwo.setOnClickListener(this);
		typeLayoutThree.setOnClickListener(this);
		// All callbacks are empty, so swiping the pager does not change currentPage; only the
		// clicks in onClick do.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		expandableList
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// Group and child positions index straight into chapterPoints, which
						// loadListener fills in the same order as knowledgeItems, the groups
						// ChapterAdapter shows.
						questionOption = (QuestionOption) ((List) chapterPoints.get(groupPosition)).get(childPosition);
						startPointPractice();
						return true;
					}
				});
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Rebuilds the results on every edit by scanning every point of every chapter and
				// keeping those whose toString contains the typed text; an empty field matches
				// every point. For points "ab" and "cd", typing "a" keeps only "ab".
				ArrayList found = new ArrayList();
				for (Object points : chapterPoints) {
					for (Object point : (List) points) {
						if (point.toString().contains(s)) {
							found.add(point);
						}
					}
				}
				// A new adapter is made each time, so the list shows only the latest matches.
				searchResultList.setAdapter(new KnowledgeAdapterFactory(context, found));
			}
		});
		searchResultList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						questionOption = (QuestionOption) parent.getItemAtPosition(position);
						startPointPractice();
					}
				});
		subjectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				questionOption = (QuestionOption) parent.getItemAtPosition(position);
				startPointPractice();
			}
		});
	}

	/**
	 * Type rows set currentPage to 3, 4 or 5, highlight their own label and indicator, and load
	 * that type's items for the current user; tab buttons set currentPage to 0, 1 or 2 and switch
	 * the pager.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_type_single:
			// Values above 2 mark a type chosen on the second page; onStart maps them back to
			// pager page 1.
			currentPage = 3;
			labelOne.setTextColor(0xff0095e7);
			labelTwo.setTextColor(Color.BLACK);
			labelThree.setTextColor(Color.BLACK);
			indicatorOne
					.setBackgroundResource(R.drawable.kw_sprite_subject_type_choose);

			indicatorTwo
					.setBackgroundResource(R.drawable.kw_sprite_subject_type);
			indicatorThree
					.setBackgroundResource(R.drawable.kw_sprite_subject_type);
			// The dialog is shown and dismissed inside this same click handler, around the
			// QuestionDao read.
			loadingDialog = CardPanel.create(context);
			loadingDialog.setMessage("正在努力加载...");
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
			loadedItems = new QuestionDao(context).getSingleTypeItems(AppConfig.getUserId(context));
			// subjectList received its adapter from KnowledgeAdapterFactory.getInstance in
			// initData; this call passes the newly loaded items to getInstance and notifies the
			// adapter it returns.
			KnowledgeAdapterFactory.getInstance(context, loadedItems).notifyDataSetChanged();
			loadingDialog.dismiss();
			break;
		case R.id.rl_type_multi:
			currentPage = 4;
			labelOne.setTextColor(Color.BLACK);
			labelTwo.setTextColor(0xff0095e7);
			labelThree.setTextColor(Color.BLACK);
			indicatorOne
					.setBackgroundResource(R.drawable.kw_sprite_subject_type);
			indicatorTwo
					.setBackgroundResource(R.drawable.kw_sprite_subject_type_choose);
			indicatorThree
					.setBackgroundResource(R.drawable.kw_sprite_subject_type);
			loadingDialog = CardPanel.create(context);
			loadingDialog.setMessage("正在努力加载...");
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
			loadedItems = new QuestionDao(context).getMultiTypeItems(AppConfig.getUserId(context));
			KnowledgeAdapterFactory.getInstance(context, loadedItems).notifyDataSetChanged();
			loadingDialog.dismiss();
			break;
		case R.id.rl_type_analyze:
			currentPage = 5;
			labelOne.setTextColor(Color.BLACK);
			labelTwo.setTextColor(Color.BLACK);
			labelThree.setTextColor(0xff0095e7);
			indicatorOne
					.setBackgroundResource(R.drawable.kw_sprite_subject_type);
			indicatorTwo
					.setBackgroundResource(R.drawable.kw_sprite_subject_type);
			indicatorThree
					.setBackgroundResource(R.drawable.kw_sprite_subject_type_choose);
			loadingDialog = CardPanel.create(context);
			loadingDialog.setMessage("正在努力加载...");
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
			loadedItems = new QuestionDao(context).getAnalyzeTypeItems(AppConfig.getUserId(context));
			KnowledgeAdapterFactory.getInstance(context, loadedItems).notifyDataSetChanged();
			loadingDialog.dismiss();
			break;
		case R.id.close_button:
			finish();
			overridePendingTransition(R.anim.push_bottom_in,
					R.anim.push_bottom_out);
			break;
		case R.id.button1:
			// Tab buttons 1 to 3 select pager pages 0 to 2 and record that page in currentPage.
			viewPager.setCurrentItem(0);
			currentPage = 0;
			break;
		case R.id.button2:
			viewPager.setCurrentItem(1);
			currentPage = 1;
			break;
		case R.id.button3:
			viewPager.setCurrentItem(2);
			currentPage = 2;
			break;
		}
	}

	SiteCourse siteCourse;
	/**
	 * knowledgeItems holds the chapters from QuestionDao.getChapters; loadedItems holds the last
	 * type list loaded in onClick.
	 */
	ArrayList knowledgeItems, loadedItems;
	/** The points of each chapter in knowledgeItems, in the same order. */
	ArrayList chapterPoints = new ArrayList();

	/**
	 * Requires the launching intent to carry a serializable "siteCourse" extra, as MainActivity's
	 * knowledge icon supplies; its course id drives the request and every store read.
	 */
	private void initData() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		siteCourse = (SiteCourse) bundle.getSerializable("siteCourse");
		pages = new ArrayList();
		pages.add(firstPage);
		pages.add(secondPage);
		pages.add(thirdPage);

		viewPager.setAdapter(new ExamViewPageAdapter(context, viewPager,
				pages));
		// Starts empty so ChapterAdapter reports zero groups until loadListener fills it.
		knowledgeItems = new ArrayList();
		expandableList.setAdapter(new ChapterAdapter(this));
		subjectList.setAdapter(KnowledgeAdapterFactory.getInstance(context, new ArrayList()));
		// Starts the request; onStart, which runs after onCreate, shows the stored chapters before
		// any response arrives.
		requestListener.execute();
	}

	/** Opens knowledge practice on questionOption, the point tapped. */
	private void startPointPractice() {
		// The course and the tapped point travel as extras together with "center" and
		// "flagCenter"; MainActivity opens the same activity with other values for these two keys.
		Intent intent = new Intent(context, ExamActivity_New.class);
		intent.putExtra("center", "knowledge");
		intent.putExtra("flagCenter", "1");
		intent.putExtra("siteCourse", siteCourse);
		intent.putExtra("point", questionOption);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	// 处理回退过来时viewpage显示的页
	int currentPage = 0;

	@Override
	protected void onStart() {
		super.onStart();
		// currentPage 3, 4 and 5 all belong to the type page, so they map to pager page 1. After
		// choosing the multi type (4) and returning from practice, page 1 is shown.
		if (currentPage > 2) {
			viewPager.setCurrentItem(1);
		} else {
			viewPager.setCurrentItem(currentPage);
		}
		// Points are reread with the user id on every start; pageStateListener then resets
		// currentPage to 0, so a page is restored only once per return.
		loadListener.execute();
		pageStateListener.execute();
	}

	DataLoader dataLoader;
	/** Fetches the course's chapters and points, stores them and shows them. */
	DataCallback requestListener = new DataCallback() {

		@Override
		public void execute() {
			loadingDialog = CardPanel.create(context);
			loadingDialog.setMessage("正在努力加载...");
			loadingDialog.show();
			dataLoader = new DataLoader(context);
			dataLoader.postAsync("chapters", DataLoader.params("courseid", siteCourse.getSiteCourseId()),
					new DataLoader.Listener() {

						@Override
						public void onResult(JSONObject result) {
							// Dismissed before the checks so the dialog closes on failure as well
							// as success.
							loadingDialog.dismiss();
							// A null result or any code other than 0 counts as failure: a toast is
							// shown and the chapters already shown from the store stay as they
							// are.
							if (result == null || result.optInt("code") != 0) {
								Toast.makeText(context, "章节加载失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
								return;
							}
							// The response is saved first and the view is then rebuilt from the
							// store, so the chapters shown always come from QuestionDao, not from
							// the JSON.
							new QuestionDao(context).saveChapters(siteCourse.getSiteCourseId(),
									result.optJSONArray("chapters"));
							loadListener.execute();
						}
					});
		}
	};

	DataCallback resultListener = new DataCallback() {

		@Override
		public void execute() {
		}

	};

	/** Shows the stored chapters, their points with the user's progress. */
	private DataCallback loadListener = new DataCallback() {

		@Override
		public void execute() {
			QuestionDao dao = new QuestionDao(context);
			knowledgeItems = dao.getChapters(siteCourse.getSiteCourseId());
			// Cleared before refilling so chapterPoints never keeps groups from an older chapter
			// list, and entry i always belongs to chapter i.
			chapterPoints.clear();
			for (Object chapter : knowledgeItems) {
				chapterPoints.add(dao.getPoints(((QuestionOption) chapter).getId(), AppConfig.getUserId(context)));
			}
			((ChapterAdapter) expandableList.getExpandableListAdapter()).notifyDataSetChanged();
		}
	};
	CardPanel loadingDialog;
	QuestionOption questionOption;
	/**
	 * Runs last in onStart, after the pager has used currentPage; later starts show page 0 unless
	 * a click sets currentPage again.
	 */
	private DataCallback pageStateListener = new DataCallback() {

		@Override
		public void execute() {
			currentPage = 0;
		}

	};

	/** The chapters, each expanding to its points' rows. */
	static final class ChapterAdapter extends BaseExpandableListAdapter {
		/**
		 * knowledgeItems and chapterPoints are read from the activity on every call, so
		 * notifyDataSetChanged after loadListener reassigns them is enough to show new data.
		 */
		private final KnowledgeActivity activity;

		ChapterAdapter(KnowledgeActivity activity) {
			this.activity = activity;
		}

		@Override
		public int getGroupCount() {
			return activity.knowledgeItems.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Indexes chapterPoints by group, so chapterPoints needs an entry for every chapter in
			// knowledgeItems.
			return ((List) activity.chapterPoints.get(groupPosition)).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return activity.knowledgeItems.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return ((List) activity.chapterPoints.get(groupPosition)).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions and hasStableIds returns false, so rows are not tracked
			// across data changes.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// convertView is reused only when it is already a TextView; otherwise a new one is
			// made.
			TextView name = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
			name.setText(getGroup(groupPosition).toString());
			// 12dp converted to pixels; the left padding is three times that, 36dp, which indents
			// group titles. setTextSize(17) uses the TextView default unit, scaled pixels.
			int pad = DisplayUtil.dip2px(activity, 12);
			name.setTextSize(17);
			name.setPadding(3 * pad, pad, pad, pad);
			return name;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			return KnowledgeAdapterFactory.pointView(activity, (QuestionOption) getChild(groupPosition, childPosition),
					convertView, parent);
		}

		/**
		 * Returning true keeps child rows enabled so taps reach the OnChildClickListener set in
		 * bindListeners.
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
