/*
 * Draws a static ring: a pale full circle, then five coloured arcs on top of it. Each arc sweeps
 * 360 * weight / allProgress degrees from its own fixed start angle, all sharing one oval. The
 * setters only store new values and do not call invalidate, so a change shows at the next redraw.
 */
package com.obdera.chinaacc.exam.chuji.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obdera.chinaacc.exam.chuji.R;

/** 考试进度条背景 */
public class CycleBgView extends View {

	private final Paint paint;
	private final Context context;
	private Resources resources;
	private int ringColor;
	private int ringWidth;
	private int allProgress;
	/**
	 * Share of allProgress each arc covers; with five weights of 1 and allProgress 5, each arc
	 * sweeps 360 * 1 / 5 = 72 degrees.
	 */
	private int[] segmentWeights;
	private int[] segmentColorIds;
	/**
	 * Starts step by 72 degrees: 140, 212, 284, 356, then 428 wrapped to 68, so the five arcs meet
	 * end to end and fill the whole circle.
	 */
	private int[] segmentStartAngles;

	public CycleBgView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CycleBgView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		paint = new Paint();
		resources = context.getResources();
		paint.setAntiAlias(true);
		ringWidth = dpToPx(context, 9);
		ringColor = Color.rgb(244, 244, 244);
		allProgress = 5;
		// 5个等比例绘制 占比
		this.segmentWeights = new int[] { 1, 1, 1, 1, 1 };
		// 5个属性绘制的颜色
		this.segmentColorIds = new int[] { R.color.color_f06868,
				R.color.color_d2aa3c, R.color.color_1ad565, R.color.color_4e83fb,
				R.color.color_dbaafc };
		// 5个段的起始角度
		this.segmentStartAngles = new int[] { 140, 212, 284, 356, 68 };
	}

	public static int dpToPx(Context context, float dp) {
		// Converts dp to pixels and rounds to nearest by adding 0.5 before truncating, e.g.
		// density 2.0 and 9 dp give 18 px.
		return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
	}

	/**
	 * Radius comes from the width alone, so the ring assumes a square view; the stroke is centred
	 * on the path, so the path radius is shrunk by half the ring width to keep the ring inside the
	 * bounds.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// 当前view半径
		int radius = getWidth() / 2;
		// 画圆弧的半径(减去圆环宽度的一半)
		int circleRadius = radius - ringWidth / 2;
		paint.setStyle(Paint.Style.STROKE);

		// 绘制背景圆环
		paint.setColor(ringColor);
		paint.setStrokeWidth(ringWidth);
		canvas.drawCircle(radius, radius, circleRadius, paint);

		// 绘制5根圆弧
		for (int i = 0; i < segmentWeights.length; i++) {
			RectF oval = new RectF(radius - circleRadius, radius - circleRadius,
					radius + circleRadius, radius + circleRadius);
			// segmentColorIds holds colour resource ids, resolved here on every draw.
			paint.setColor(resources.getColor(segmentColorIds[i]));
			canvas.drawArc(oval, segmentStartAngles[i], 360.0f * segmentWeights[i]
					/ allProgress, false, paint);
		}
		super.onDraw(canvas);
	}

	public void setAllProgress(int allProgress) {
		this.allProgress = allProgress;
	}

	public void setRingColor(int color) {
		// Takes a colour resource id, not a colour value.
		ringColor = resources.getColor(color);
	}

	public void setRingWidthDip(int dip) {
		ringWidth = dpToPx(context, dip);
	}
}
