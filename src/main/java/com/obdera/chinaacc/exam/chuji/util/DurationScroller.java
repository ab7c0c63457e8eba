/*
 * A Scroller that scales the duration of every startScroll call by a settable factor.
 */
package com.obdera.chinaacc.exam.chuji.util;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller whose scrolls last scrollFactor times their normal duration.
 */
public class DurationScroller extends Scroller {

	/**
	 * 1.0 leaves durations unchanged until setScrollFactor is called.
	 */
	private double scrollFactor = 1.0D;

	public DurationScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	public void setScrollFactor(double scrollFactor) {
		this.scrollFactor = scrollFactor;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// For example, a factor of 3 turns 250 ms into 750 ms; the cast drops any fraction of a
		// millisecond.
		super.startScroll(startX, startY, dx, dy, (int) (duration * scrollFactor));
	}
}
