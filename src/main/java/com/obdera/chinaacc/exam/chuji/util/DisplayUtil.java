/*
 * Converts dp values to whole pixels using the screen density.
 */
package com.obdera.chinaacc.exam.chuji.util;

import android.content.Context;

/**
 * dp 与 px 换算
 */
public class DisplayUtil {

	public static int dip2px(Context context, float dip) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives
		// 4.5 + 0.5 = 5.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
