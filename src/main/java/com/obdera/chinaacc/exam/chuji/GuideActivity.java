/*
 * Shows a three-page first-run guide in a ViewPager through ExamViewPageAdapter. The start button
 * sits on the third page; tapping it records that the guide was seen and moves on to
 * SubjectActivity. onResume and onPause report the session to MobclickAgent analytics as a pair.
 */
package com.obdera.chinaacc.exam.chuji;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.obdera.lib.util.NetUtil;
import com.obdera.chinaacc.exam.chuji.adapter.ExamViewPageAdapter;
import com.obdera.chinaacc.exam.chuji.util.LoginHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity implements
		OnClickListener {

	private ViewPager guidePager;
	private Button startButton;
	private List pageViews;
	private Context context = this;

	@Override
	public void onClick(View view) {
		// The guide is marked done ("guide" = "1" in "userInfo") only when network is available;
		// otherwise LoginHelper.showNoNetwork is called and the guide stays.
		if (NetUtil.isNetworkAvailable(context)) {
			SharedPreferences prefs = this.getSharedPreferences(
					"userInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("guide", "1");
			// commit writes the preference before the activity finishes, so the flag is already
			// stored when SubjectActivity starts.
			edit.commit();
			finish();
			this.startActivity(new Intent(context, SubjectActivity.class));
			this.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		} else {
			LoginHelper.showNoNetwork(context);
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.guide);
		// The pages are added in order, so the pager shows guide_one, then guide_two, then
		// guide_three.
		pageViews = new ArrayList();
		guidePager = (ViewPager) findViewById(R.id.pager);
		View view1 = View.inflate(this, R.layout.guide_one, null);
		
		pageViews.add(view1);

		View view2 = View.inflate(this, R.layout.guide_two, null);
		pageViews.add(view2);

		View view3 = View.inflate(this, R.layout.guide_three, null);
		// The button is looked up on the inflated third page, because that page is not part of the
		// content view.
		startButton = (Button) view3.findViewById(R.id.guide_start);
		pageViews.add(view3);
		ExamViewPageAdapter adapter = new ExamViewPageAdapter(
				context, guidePager, pageViews);
		guidePager.setAdapter(adapter);
		startButton.setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
