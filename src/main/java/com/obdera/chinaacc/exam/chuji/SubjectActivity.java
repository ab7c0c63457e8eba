/*
 * Loads the course list from the server's "courses" call, saves it through QuestionDao, and shows
 * it. A tapped course is stored as "siteCourseID" in the "userInfo" preferences, which the start
 * screen reads on later launches, and MainActivity then opens with it. SettingStore.save runs each
 * time the screen stops.
 */
package com.obdera.chinaacc.exam.chuji;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.obdera.chinaacc.exam.chuji.adapter.SubjectAdapterFactory;
import com.obdera.chinaacc.exam.chuji.db.QuestionDao;

import com.obdera.chinaacc.exam.chuji.entity.SiteCourse;
import com.obdera.chinaacc.exam.chuji.setting.SettingStore;
import com.obdera.chinaacc.exam.chuji.util.DataCallback;
import com.obdera.chinaacc.exam.chuji.loader.DataLoader;
import com.obdera.chinaacc.exam.chuji.ui.CardPanel;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 选课程
 * 
 * 
 */
public class SubjectActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	CardPanel loadingDialog;
	ListView listView;
	// 所有的课程科目集合
	ArrayList subjects;
	Context context;
	private SharedPreferences prefs;
	private DataCallback dataLoader = new SubjectLoadListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subject);

		context = this;
		prefs = this.getSharedPreferences("userInfo", MODE_PRIVATE);
		listView = (ListView) findViewById(R.id.subjectsListView);
		// 加载数据
		dataLoader.execute();

		listView.setOnItemClickListener(SubjectActivity.this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item is taken from the adapter at that position; a null item leaves the screen
		// unchanged.
		Object selectedObject = parent.getItemAtPosition(position);
		if (selectedObject != null) {
			SiteCourse siteCourse = (SiteCourse) selectedObject;
			// 保存部分数据到本地
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("siteCourseID", siteCourse.getSiteCourseId());
			// commit writes synchronously, so the course id is stored before MainActivity starts.
			editor.commit();
			// 关闭当前界面
			this.finish();
			Intent intent = new Intent(context, MainActivity.class);
			intent.putExtra("siteCourse", siteCourse);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

		}
	}

	@Override
	protected void onStop() {
		SettingStore.save();
		super.onStop();
	}

	/** The server's courses, stored and listed. */
	static final class SubjectLoadListener implements DataCallback {
		private final SubjectActivity activity;

		SubjectLoadListener(SubjectActivity activity) {
			this.activity = activity;
		}

		@Override
		public void execute() {
			activity.loadingDialog = CardPanel.create(activity);
			activity.loadingDialog.setMessage("正在加载课程...");
			activity.loadingDialog.show();
			new DataLoader(activity).postAsync("courses", DataLoader.params(), new DataLoader.Listener() {
				@Override
				public void onResult(JSONObject result) {
					activity.loadingDialog.dismiss();
					// A null result or a nonzero code shows a toast and leaves the list without an
					// adapter.
					if (result == null || result.optInt("code") != 0) {
						Toast.makeText(activity, "课程加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
						return;
					}
					// The list that saveCourses returns becomes subjects and backs the adapter, so
					// tapped items come from it.
					activity.subjects = new QuestionDao(activity).saveCourses(result.optJSONArray("courses"));
					activity.listView.setAdapter(SubjectAdapterFactory.getInstance(activity, activity.subjects, false));
				}
			});
		}
	}
}
