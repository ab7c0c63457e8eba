/*
 * Serves a list of already-built views as ViewPager pages, adding a view to the container when the
 * pager asks for its position and removing it again when the pager lets that page go.
 */
package com.obdera.chinaacc.exam.chuji.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Shows a list of ready-made views as the pages of a ViewPager.
 */
public class ExamViewPageAdapter extends PagerAdapter {

	private final List views;

	public ExamViewPageAdapter(Context context, ViewPager pager, List views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views == null ? 0 : views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the page key, so a page matches its key only
		// by identity.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = (View) views.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
