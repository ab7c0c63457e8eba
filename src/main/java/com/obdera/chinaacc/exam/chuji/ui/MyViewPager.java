/*
 * Swaps ViewPager's private mScroller, via reflection, for a DurationScroller built with
 * ViewPager's own static sInterpolator, keeping the same easing curve. setScrollDurationFactor
 * then passes a factor to that replacement.
 */
package com.obdera.chinaacc.exam.chuji.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import com.obdera.chinaacc.exam.chuji.util.DurationScroller;

import java.lang.reflect.Field;

public class MyViewPager extends ViewPager {

	public MyViewPager(Context context) {
		super(context);
		initScroller();
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScroller();
	}

	private DurationScroller scroller = null;

	/**
	 * 反射修改Scroller
	 */
	private void initScroller() {
		try {
			// 获取字段
			Field Scroller = ViewPager.class.getDeclaredField("mScroller");
			Scroller.setAccessible(true);
			Field mInterpolator = ViewPager.class
					.getDeclaredField("sInterpolator");
			mInterpolator.setAccessible(true);
			// 替换mScroller
			scroller = new DurationScroller(getContext(),
					(Interpolator) mInterpolator.get(null));
			// On any reflection failure the exception is ignored, the stock scroller stays in
			// place and scroller remains null.
			Scroller.set(this, scroller);
		} catch (Exception e) {

		}

	}

	public void setScrollDurationFactor(double scrollFactor) {
		// Needs initScroller to have succeeded, since scroller is null otherwise.
		scroller.setScrollFactor(scrollFactor);
	}
}
