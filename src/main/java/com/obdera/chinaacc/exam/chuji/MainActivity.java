/*
 * Home screen for one course: on every start it closes the slide-out course menu, reads login
 * state from the "userInfo" preferences, loads the stored course list and message count, and
 * updates the header. History, knowledge, simulation, past-year and intelligent need a stored user
 * id and a network connection, and otherwise open LoginActivity or a no-network notice; exercise
 * and intelligent also respect the wifi-only setting. The menu slides with a TranslateAnimation,
 * and its real position is then committed through menuLayoutParams.leftMargin, which also serves
 * as the open or closed state. Back closes an open menu; otherwise two presses within two seconds
 * exit.
 */
package com.obdera.chinaacc.exam.chuji;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.exam.chuji.adapter.SubjectAdapterFactory;
import com.obdera.chinaacc.exam.chuji.config.AppSettings;
import com.obdera.chinaacc.exam.chuji.db.QuestionDao;
import com.obdera.chinaacc.exam.chuji.util.DataCallback;
import com.obdera.chinaacc.exam.chuji.util.LoginHelper;
import com.obdera.chinaacc.exam.chuji.entity.SiteCourse;
import com.obdera.chinaacc.exam.chuji.loader.DataLoader;
import com.obdera.chinaacc.exam.chuji.push.data.MessageRepository;
import com.obdera.chinaacc.exam.chuji.push.ui.MsgActivity;
import com.obdera.chinaacc.exam.chuji.report.AbilityReportActivity;
import com.obdera.chinaacc.exam.chuji.setting.SettingMainActivity;
import com.obdera.chinaacc.exam.chuji.setting.SettingStore;
import com.obdera.chinaacc.exam.chuji.ui.CardPanel;
import com.obdera.chinaacc.exam.chuji.ui.LoadingCircleViewMain;
import com.obdera.lib.util.NetUtil;

import java.util.ArrayList;

/**
 * 考试首页界面
 */
public class MainActivity extends BaseActivity implements OnClickListener {
	/**
	 * 科目标题
	 */
	TextView titleText;
	/**
	 * 点击登陆提示
	 */
	private TextView loginHintOne, loginHintTwo, loginHintThree;
	/**
	 * 用户已登陆显示欢迎词
	 */
	private TextView welcomeText;
	/**
	 * 用户登陆的账号
	 */
	TextView accountText;

	Context context = this;
	/**
	 * 智能，史实，模拟，历年真题，章节，练习
	 */
	private ImageView exerciseIcon, knowledgeIcon, simulationIcon,
			pastYearIcon, intelligentIcon, historyIcon;
	/**
	 * 侧滑菜单
	 */
	LinearLayout slidingMenu;
	/**
	 * 考试消息
	 */
	private ImageView msgIcon;
	/**
	 * 设置, 菜单
	 */
	private ImageButton settingsButton, extraButton, menuButton;
	/**
	 * 消息数
	 */
	private TextView msgCountText;
	/**
	 * 消息角标
	 */
	private RelativeLayout msgBadge;
	/**
	 * One shared LayoutParams object: initMenuLayout and AnimateListener write its leftMargin, and
	 * toggleMenu reads it to tell whether the menu is open.
	 */
	LinearLayout.LayoutParams menuLayoutParams;
	/**
	 * 圆圈加载进度
	 */
	LoadingCircleViewMain loadingView;
	SharedPreferences userPrefs;
	private ListView menuList;
	/**
	 * 滑动菜单的x 偏移量
	 */
	private int slideOffsetX = 0;
	private LinearLayout menuPanel;
	private boolean menuExpanded = false;
	protected CardPanel dialog;
	private String userId;
	/**
	 * Set from the preferences in loadUserData on each start; read by updateUiForLogin and the
	 * report icon.
	 */
	private boolean loggedIn;
	private QuestionDao courseDataHelper;
	private ArrayList subjectItems;
	int drawerOffset;
	SiteCourse siteCourse;
	private TranslateAnimation slideAnimation;
	private int slideFromX;
	private int slideFinalMargin;
	/**
	 * True while the menu is open; onKeyDown reads it so that Back closes the menu first.
	 */
	boolean drawerOpen;

	/**
	 * 初始化view
	 */
	private void initViews() {
		titleText = (TextView) findViewById(R.id.tv_subject_name);
		loginHintOne = (TextView) findViewById(R.id.tv_login_hint_one);
		loginHintTwo = (TextView) findViewById(R.id.tv_login_hint_two);
		loginHintThree = (TextView) findViewById(R.id.tv_login_hint_three);

		welcomeText = (TextView) findViewById(R.id.tv_welcome);
		accountText = (TextView) findViewById(R.id.tv_account);
		// 考试类型
		exerciseIcon = (ImageView) findViewById(R.id.ib_exercise);
		knowledgeIcon = (ImageView) findViewById(R.id.ib_knowledge);
		simulationIcon = (ImageView) findViewById(R.id.ib_simulation);
		pastYearIcon = (ImageView) findViewById(R.id.ib_pastyear);
		intelligentIcon = (ImageView) findViewById(R.id.ib_intelligent);
		historyIcon = (ImageView) findViewById(R.id.ib_history);
		slidingMenu = (LinearLayout) findViewById(R.id.ll_menu_layout);
		msgIcon = (ImageView) findViewById(R.id.ib_msgs);
		extraButton = (ImageButton) findViewById(R.id.ib_load);
		menuButton = (ImageButton) findViewById(R.id.btn_menu);
		settingsButton = (ImageButton) findViewById(R.id.settings_button);

		reportIcon = (ImageView) findViewById(R.id.iv_report);
		msgCountText = (TextView) findViewById(R.id.tv_msg_count);
		msgBadge = (RelativeLayout) findViewById(R.id.rl_msg_ico_flag);

		menuList = (ListView) findViewById(R.id.lv_menu_item);
		menuPanel = (LinearLayout) findViewById(R.id.ll_menu_panel);
		loadingView = (LoadingCircleViewMain) findViewById(R.id.loadingView);
	}

	/**
	 * 初始化菜单布局
	 */
	private void initMenuLayout() {
		// Runs on every onStart, so the menu is closed and its list hidden whenever the screen
		// returns. Width is the display width and the left margin is minus the panel width, so a
		// 200px panel gives margin -200 and sits just past the left edge.
		menuLayoutParams = (LinearLayout.LayoutParams) slidingMenu.getLayoutParams();
		menuLayoutParams.width = getWindowManager().getDefaultDisplay()
				.getWidth();
		menuLayoutParams.leftMargin = -menuPanel.getLayoutParams().width;
		slidingMenu.setLayoutParams(menuLayoutParams);
		drawerOpen = false;
		// 宽度为设备宽度
		menuList.setVisibility(View.GONE);
		menuList.setDividerHeight(0);

	}

	private void loadUserData() {

		userPrefs = getSharedPreferences("userInfo", MODE_PRIVATE);
		courseDataHelper = new QuestionDao(context);
		// An empty or missing "userid" means logged out; LoginActivity writes this key on a
		// successful login.
		userId = userPrefs.getString("userid", "");
		if (!TextUtils.isEmpty(userId)) {
			loggedIn = true;
		} else {
			loggedIn = false;
		}

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Taken from the intent only while still null, so later onStart calls keep the course
			// already read; updateUiForLogin needs it non-null.
			if (siteCourse == null) {
				siteCourse = (SiteCourse) bundle.getSerializable("siteCourse");
			}
		}
		// Read before updateUiForLogin may start syncing, so courses saved by startSync reach the
		// menu only on a later start.
		subjectItems = courseDataHelper.getCourseList();

		int sizeMsgs = new MessageRepository(context).getMessageCount();
		// Zero hides the badge; any other count is shown as its number.
		if (0 == sizeMsgs) {
			msgBadge.setVisibility(View.GONE);
		} else {
			msgBadge.setVisibility(View.VISIBLE);
			msgCountText.setText(sizeMsgs + "");

		}
	}

	/**
	 * 绑定按钮click事件
	 */
	private void bindClickListeners() {

		settingsButton.setOnClickListener(this);
		menuButton.setOnClickListener(this);
		exerciseIcon.setOnClickListener(this);
		historyIcon.setOnClickListener(this);
		knowledgeIcon.setOnClickListener(this);
		pastYearIcon.setOnClickListener(this);
		simulationIcon.setOnClickListener(this);
		intelligentIcon.setOnClickListener(this);
		reportIcon.setOnClickListener(this);
		msgIcon.setOnClickListener(this);

	}

	/**
	 * 根据登陆状态更新界面
	 */
	private void updateUiForLogin() {
		titleText.setText(siteCourse.getCourseName());

		if (loggedIn) {
			drawerOffset = 0;
			welcomeText.setVisibility(View.VISIBLE);
			// Logged in: the account line shows the stored username.
			syncListener.execute();
			accountText.setVisibility(View.VISIBLE);
			reportIcon.setVisibility(View.VISIBLE);
			loginHintOne.setVisibility(View.GONE);
			loginHintTwo.setVisibility(View.GONE);
			loginHintThree.setVisibility(View.GONE);
		} else {
			drawerOffset = 100;

			loginHintOne.setVisibility(View.VISIBLE);
			loginHintTwo.setVisibility(View.VISIBLE);
			loginHintThree.setVisibility(View.VISIBLE);

			welcomeText.setVisibility(View.GONE);
			accountText.setVisibility(View.GONE);
			// Logged out: the course list is refreshed in the background instead.
			startSync();

		}
	}

	private void setupMenuList() {
		menuList.setAdapter(SubjectAdapterFactory.getInstance(context, subjectItems,
				true));
		menuList.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SiteCourse item = (SiteCourse) parent.getItemAtPosition(position);
				// Choosing a course starts a fresh MainActivity with that course as its
				// "siteCourse" extra, then closes this screen's menu.
				Intent intent = new Intent(context, MainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("siteCourse", item);
				intent.putExtras(bundle);
				startActivity(intent);
				toggleMenu();
			}

		});
	}

	/**
	 * 菜单切换
	 */
	final void toggleMenu() {

		// The menu counts as closed only when leftMargin equals minus the panel width. With a
		// 200px panel, opening translates from 0 to +200 and then commits margin 0; closing
		// translates from 0 to -200 and commits -200.
		if (menuLayoutParams.leftMargin == -menuPanel.getLayoutParams().width) {
			slideFromX = 0;
			slideOffsetX = menuPanel.getLayoutParams().width;
			slideFinalMargin = 0;
			menuExpanded = true;
			drawerOpen = true;
		} else {
			slideFromX = 0;
			slideOffsetX = -menuPanel.getLayoutParams().width;
			slideFinalMargin = -menuPanel.getLayoutParams().width;
			menuExpanded = false;
			drawerOpen = false;
		}

		animateMenu(slideFromX, slideOffsetX, slideFinalMargin, drawerOpen);
	}

	/**
	 * Runs on a plain background thread: posts "courses" with no parameters, uses post's returned
	 * object directly and saves its "courses" array; any exception, including a missing array, is
	 * printed and ignored.
	 */
	final void startSync() {
		new Thread() {
			public void run() {
				try {
					new QuestionDao(context).saveCourses(new DataLoader(context).post("courses",
							DataLoader.params()).getJSONArray("courses"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private ImageView reportIcon;

	// sets the menu's final margin when the animation ends
	class AnimateListener implements AnimationListener {

		int left;

		public AnimateListener(int left) {
			this.left = left;
		}

		public void onAnimationStart(Animation animation) {
			// do nothing

		}

		public void onAnimationRepeat(Animation animation) {
			// do nothing

		}

		/**
		 * The translation only moves the drawing; setting leftMargin here moves the real layout to
		 * where the animation ended, which toggleMenu later reads as the state.
		 */
		public void onAnimationEnd(Animation animation) {
			// final position after animation
			TranslateAnimation translateAnimation = (TranslateAnimation) animation;
			translateAnimation.setFillEnabled(false);
			menuLayoutParams.leftMargin = left;
			slidingMenu.setLayoutParams(menuLayoutParams);

		}

	};

	/**
	 * menu animate out or in
	 * 
	 * @param fromX
	 * @param offsetX
	 * @param leftMargin
	 * @param slideOut
	 */
	public void animateMenu(int fromX, int offsetX, int leftMargin,
			boolean slideOut) {
		// Each call builds a new 300 ms horizontal translation; the final margin is applied by
		// AnimateListener when it ends.
		slideAnimation = new TranslateAnimation(fromX, offsetX, 0, 0);
		slideAnimation.setDuration(300);
		slideAnimation.setFillEnabled(true);
		slideAnimation.setAnimationListener(new AnimateListener(leftMargin));
		slidingMenu.startAnimation(slideAnimation);
		// The course list is shown or hidden at once, as the animation starts, not when it ends.
		menuList.setVisibility(slideOut ? View.VISIBLE : View.GONE);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.settings_button:
			Intent intent = new Intent(MainActivity.this,
					SettingMainActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			
			break;
		case R.id.btn_menu:
			toggleMenu();
			break;
		case R.id.ib_exercise:
			// Exercise needs no login, only a network connection and, when wifi-only is set, a
			// wifi connection.
			if (!NetUtil.isNetworkAvailable(context)) {
				LoginHelper.showNoNetwork(context);
			} else {
				AppSettings as = AppSettings.getInstance(context);
				if (as.isWifiOnly() && !NetUtil.isWifi(context)) {
					Toast.makeText(context, "您设置了wifi下做题,请先连接wifi", Toast.LENGTH_SHORT)
							.show();
				} else {
					Intent i = new Intent(context, ExamActivity_New.class);
					i.putExtra("center", "exercise");
					i.putExtra("siteCourse", siteCourse);
					i.putExtra("flagCenter", "5");
					startActivity(i);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			}

			break;
		case R.id.ib_history:
			// The user id is read fresh from preferences on each click; without it LoginActivity
			// opens, and with it a missing network shows the no-network notice.
			if (!"".equals(userPrefs.getString("userid", ""))) {

				if (NetUtil.isNetworkAvailable(context)) {
					Intent historyIntent = new Intent(context, HistoryActivity.class);
					startActivity(historyIntent);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				} else {
					LoginHelper.showNoNetwork(context);
				}

			} else {
				Intent loginIntent = new Intent(context, LoginActivity.class);
				startActivity(loginIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
			break;
		case R.id.ib_knowledge:
			if ("".equals(userPrefs.getString("userid", ""))) {
				Intent loginIntent = new Intent(context, LoginActivity.class);
				startActivity(loginIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			} else {

				if (NetUtil.isNetworkAvailable(context)) {
					Intent knowledgeIntent = new Intent(context, KnowledgeActivity.class);
					knowledgeIntent.putExtra("siteCourse", siteCourse);
					startActivity(knowledgeIntent);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				} else {
					LoginHelper.showNoNetwork(context);
				}

			}
			break;
		case R.id.ib_simulation:
			if ("".equals(userPrefs.getString("userid", ""))) {
				Intent loginIntent = new Intent(context, LoginActivity.class);
				startActivity(loginIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			} else {

				if (NetUtil.isNetworkAvailable(context)) {
					Intent simulationIntent = new Intent(context, SimulationActivity.class);
					simulationIntent.putExtra("siteCourse", siteCourse);
					startActivity(simulationIntent);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				} else {
					LoginHelper.showNoNetwork(context);
				}

			}
			break;

		case R.id.ib_pastyear:
			if ("".equals(userPrefs.getString("userid", ""))) {
				Intent loginIntent = new Intent(context, LoginActivity.class);
				startActivity(loginIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

			} else {

				if (NetUtil.isNetworkAvailable(context)) {
					Intent pastYearIntent = new Intent(context, PastYearActivity.class);

					pastYearIntent.putExtra("siteCourse", siteCourse);
					startActivity(pastYearIntent);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				} else {
					LoginHelper.showNoNetwork(context);
				}
			}
			break;
		case R.id.ib_intelligent:
			if ("".equals(userPrefs.getString("userid", ""))) {
				Intent loginIntent = new Intent(context, LoginActivity.class);
				startActivity(loginIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			} else {

				if (NetUtil.isNetworkAvailable(context)) {
					AppSettings as = AppSettings.getInstance(context);
					if (as.isWifiOnly() && !NetUtil.isWifi(context)) {
						Toast.makeText(context, "您设置了wifi下做题,请先连接wifi",
								Toast.LENGTH_SHORT).show();
					} else {
						Intent intelligent = new Intent(context,
								IntelligentExamActivity_New.class);
						intelligent.putExtra("center", "intelligent");
						intelligent.putExtra("siteCourse", siteCourse);
						intelligent.putExtra("flagCenter", "4");
						startActivity(intelligent);
						overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					}
				} else {

					LoginHelper.showNoNetwork(context);
				}

			}
			break;
		case R.id.ib_msgs:
			startActivity(new Intent(context, MsgActivity.class));
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			break;
		case R.id.iv_report:
			// Uses loggedIn from the last onStart rather than rereading preferences, and makes no
			// network check.
			if (loggedIn) {
				startActivity(new Intent(context, AbilityReportActivity.class));
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			} else {
				startActivity(new Intent(context, LoginActivity.class));
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
			break;
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.kw_activity_main);

		initViews();
		bindClickListeners();

	}

	// 菜单键监听
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Opens settings whenever the system creates the options menu, then returns the default
		// result.
		Intent intent = new Intent(MainActivity.this,
				SettingMainActivity.class);

		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Starts at 0, so the first Back press always takes the hint branch.
	 */
	private long lastBackPressTime = 0l;

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 ignores auto-repeats from a held key; returning true consumes Back
		// so the default handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (drawerOpen) {
				toggleMenu();

			} else {

				// Presses more than 2000 ms apart only show the hint and restart the window: a
				// press at 10000 ms followed by one at 11500 ms exits, while one at 12500 ms shows
				// the hint again.
				if (System.currentTimeMillis() - this.lastBackPressTime > 2000) {
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
					lastBackPressTime = System.currentTimeMillis();

				} else {
					long currentTimeStamp = System.currentTimeMillis();
					// Whole seconds since SplashActivity.startTime are added to the usage total;
					// values of 0 or less are skipped.
					long use = (currentTimeStamp - SplashActivity.startTime) / 1000;
					if (use > 0) {
						AppSettings.getInstance(context).addUsageTime(use);
					}
					finish();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	Handler handler = new Handler() {
	};

	protected void onStart() {
		super.onStart();
		// Order matters: the menu is reset first, then loadUserData sets the preferences, the
		// course list and siteCourse, which setupMenuList and updateUiForLogin use.
		initMenuLayout();
		loadUserData();
		setupMenuList();
		updateUiForLogin();
	}

	protected void onStop() {

		// SettingStore is released on every stop, before the superclass call.
		SettingStore.release();

		super.onStop();

	}

	// 同步数据回调
	private DataCallback syncListener = new DataCallback() {

		@Override
		public void execute() {
			accountText.setText(userPrefs.getString("username", ""));
		}
	};

	public void openOptionsMenu() {
		super.openOptionsMenu();
	}

}
