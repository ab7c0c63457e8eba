/*
 * Shows a progress panel and asks the server's papers path for the course's papers of the given
 * kind. On success it saves them through QuestionDao and shows the saved list.
 */
package com.obdera.chinaacc.exam.chuji.loader;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.obdera.chinaacc.exam.chuji.db.QuestionDao;
import com.obdera.chinaacc.exam.chuji.entity.SiteCourse;
import com.obdera.chinaacc.exam.chuji.ui.CardPanel;

import org.json.JSONObject;

import java.util.List;

/**
 * Loads a course's papers of one kind (flagCenter "2" simulation, "3" past year) from the
 * server, stores them and lists them.
 */
public class PaperListLoader {

	/**
	 * The caller's papers list is refilled in place, so it keeps holding what the list view shows.
	 */
	public static void load(final Context context, final ListView listView, final SiteCourse course,
			String flagCenter, final List papers) {
		final CardPanel dialog = CardPanel.create(context);
		dialog.setMessage("正在加载试卷...");
		dialog.show();
		new DataLoader(context).postAsync("papers", DataLoader.params("courseid", course.getSiteCourseId(),
				"flagcenter", flagCenter), new DataLoader.Listener() {
			@Override
			public void onResult(JSONObject result) {
				// Dismissed first, so the panel closes on failure as well as on success.
				dialog.dismiss();
				// A null result means the request failed, and any code other than 0 counts as a
				// refusal; either way the old list stays untouched.
				if (result == null || result.optInt("code") != 0) {
					Toast.makeText(context, "试卷加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
					return;
				}
				papers.clear();
				papers.addAll(new QuestionDao(context).savePapers(course.getSiteCourseId(),
						result.optJSONArray("papers")));
				listView.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, papers));
			}
		});
	}
}
