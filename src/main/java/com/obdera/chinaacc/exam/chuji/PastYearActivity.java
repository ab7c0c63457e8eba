/*
 * Lists the past-year papers of the course passed in the "siteCourse" extra, and opens a tapped
 * paper in ExamActivity_New. onCreate binds the views and then runs PastYearLoadListener, which
 * hands PaperListLoader a fresh list together with the ListView. onItemClick later reads papers by
 * the tapped position, so each row has to sit at the same index as its paper. Starting an exam
 * needs a network, and WiFi as well when the WiFi-only setting is on.
 */
package com.obdera.chinaacc.exam.chuji;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.obdera.chinaacc.exam.chuji.config.AppSettings;
import com.obdera.chinaacc.exam.chuji.entity.Paper;
import com.obdera.chinaacc.exam.chuji.entity.SiteCourse;
import com.obdera.chinaacc.exam.chuji.loader.PaperListLoader;
import com.obdera.chinaacc.exam.chuji.util.DataCallback;
import com.obdera.chinaacc.exam.chuji.ui.CardPanel;
import com.obdera.lib.util.NetUtil;

import java.util.ArrayList;

/**
 * 历年真题
 * 
 */
public class PastYearActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	CardPanel progressDialog;
	ListView listView;
	ArrayList papers;
	private ImageButton backButton;
	SiteCourse siteCourse;
	Context context = this;
	/**
	 * execute reads listView and siteCourse, so it can run only after onCreate has assigned both.
	 */
	private DataCallback dataLoader = new PastYearLoadListener(this);
	private Paper selectedPaper = null;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_past_year);
		// getExtras() returns null when the intent carries no extras, so this screen has to be
		// started with a serializable "siteCourse" extra.
		siteCourse = (SiteCourse) getIntent().getExtras().getSerializable(
				"siteCourse");
		listView = (ListView) findViewById(R.id.pastYearListView);
		backButton = (ImageButton) findViewById(R.id.backButton);
		listView.setDivider(null);
		listView.setOnItemClickListener(this);
		backButton.setOnClickListener(this);
		dataLoader.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// With no network only a toast appears; with the WiFi-only setting on, a non-WiFi
		// connection shows a toast and opens nothing.
		if (NetUtil.isNetworkAvailable(context)) {
			// 判断如果是3g做题的话，设置里面是否允许
			if (AppSettings.getInstance(context).isWifiOnly()) {
				if (NetUtil.isWifi(context)) {
					selectedPaper = (Paper) papers.get(position);
					if (selectedPaper != null) {
						Intent intent = new Intent(context,
								ExamActivity_New.class);
						intent.putExtra("center", "exam");
						intent.putExtra("siteCourse", siteCourse);
						intent.putExtra("paper", selectedPaper);
						// "3" is the same type code that PastYearLoadListener passes to
						// PaperListLoader, so the exam carries the code the list was loaded with.
						intent.putExtra("flagCenter", "3");
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				} else {
					Toast.makeText(context, "您设置了wifi下做题,请先连接wifi",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				selectedPaper = (Paper) papers.get(position);
				if (selectedPaper != null) {
					Intent intent = new Intent(context, ExamActivity_New.class);
					intent.putExtra("center", "exam");
					intent.putExtra("siteCourse", siteCourse);
					intent.putExtra("paper", selectedPaper);
					intent.putExtra("flagCenter", "3");
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		} else {
			Toast.makeText(context, "当前网络中断，请检查网络后重试", Toast.LENGTH_SHORT).show();
		}
	}


	/** The course's papers from the server, stored and listed. */
	static final class PastYearLoadListener implements DataCallback {
		private final PastYearActivity activity;

		PastYearLoadListener(PastYearActivity activity) {
			this.activity = activity;
		}

		@Override
		public void execute() {
			// A new list replaces any earlier one on each run, and this reference is the one
			// onItemClick indexes by position.
			activity.papers = new ArrayList();
			PaperListLoader.load(activity, activity.listView, activity.siteCourse, "3", activity.papers);
		}
	}
}
