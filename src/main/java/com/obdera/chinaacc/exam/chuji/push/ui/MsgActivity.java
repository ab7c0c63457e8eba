/*
 * Shows the stored push messages in an expandable list and marks all of them read once they are
 * shown. onCreate sets up the repository, views and back button. Each onResume queries the
 * messages again, so coming back to the screen refreshes the list, and a null or empty result only
 * shows a toast. Back closes the screen with a slide-right animation.
 */
package com.obdera.chinaacc.exam.chuji.push.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obdera.frame.util.ToastHelper;
import com.obdera.chinaacc.exam.chuji.BaseActivity;
import com.obdera.chinaacc.exam.chuji.R;
import com.obdera.chinaacc.exam.chuji.push.adapter.MessageAdapter;
import com.obdera.chinaacc.exam.chuji.push.data.MessageRepository;

import java.util.List;

/**
 * 显示消息的activity
 * 确认消息就是读消息
 *
 */
public class MsgActivity extends BaseActivity {
	/** 消息 */
	private ExpandableListView expandableList;
	/** 消息的Adapter */
	private MessageAdapter adapter;
	/** 消息列表 */
	private List messages;
	/**返回和标题*/
	private Button backButton;
	private TextView titleView;
	/** 数据库帮助类 */
	private MessageRepository repository;

	/**
	 * 初始化数据，即生成数据库帮助类的实例
	 */
	private void initRepository() {
		repository = new MessageRepository(this);
	}

	/**
	 * 初始化界面，即初始化组建并设定title
	 */
	private void initViews() {
		expandableList = (ExpandableListView) findViewById(R.id.expandableListView);
		titleView = (TextView) findViewById(R.id.title_txtv);
		backButton = (Button) findViewById(R.id.back_btn);
		titleView.setText("消息");
	}

	/**
	 * 查询消息并显示消息
	 */
	private void loadMessages() {
		// A null or empty result leaves any adapter set earlier in place and shows the no-messages
		// toast instead.
		messages = repository.getMessages();
		if (messages != null && messages.size() > 0) {
			showMessages();
		} else {
			ToastHelper.show(this,"没有消息");
		}
	}

	/**
	 * 设定appater并读取消息
	 */
	private void showMessages() {
		// A new adapter is built on every load, from the list just queried.
		adapter = new MessageAdapter(this, messages);
		expandableList.setAdapter(adapter);

		// Messages are marked read only after the adapter has been set, and a failure here is only
		// printed, so the list stays on screen.
		try {
			repository.markAllRead();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化按钮的点击事件
	 */
	private void setListeners() {
		backButton.setOnClickListener(new FinishClickListener(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg);

		// The repository and views must exist before onResume, which runs after onCreate and calls
		// loadMessages.
		initRepository();
		initViews();
		setListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadMessages();
	}

	/** 返回：关闭消息页面 */
	class FinishClickListener implements View.OnClickListener {
		private final MsgActivity activity;

		FinishClickListener(MsgActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finish();
			// Called right after finish so that the slide-right animation applies to this exit.
			activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}
}
