/*
 * Draws a loading ring: a pale full circle, a progress arc that grows from the top in both
 * directions, and the percentage in the centre. setProgress accepts only 0 to 100, picks the arc
 * colour from a piecewise gradient, and invalidates. The other setters take colour resource ids or
 * sizes and do not redraw.
 */
package com.obdera.chinaacc.exam.chuji.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.obdera.chinaacc.exam.chuji.util.LogUtil;

/** 加载进度圆环 */
public class LoadingCircleViewMain extends View {

	private final Paint paint;
	private final Context context;
	private Resources resources;
	private String progressText;
	private int progressColor;
	private int ringColor;
	private int textColor;
	private int textSize;
	private int ringWidth;
	private int progress;

	public LoadingCircleViewMain(Context context) {
		this(context, null);
	}

	public LoadingCircleViewMain(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoadingCircleViewMain(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		paint = new Paint();
		resources = context.getResources();
		paint.setAntiAlias(true);
		ringWidth = dpToPx(context, 20);

		ringColor = Color.rgb(248, 248, 255);
		progressColor = Color.rgb(255, 38, 115);
		textColor = Color.rgb(203, 203, 203);
		// Passed straight to Paint.setTextSize, so it is in pixels, not dp.
		textSize = 12;

	}

	public static int dpToPx(Context context, float dp) {
		return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
	}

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

		// 绘制多彩进度
		RectF oval = new RectF(radius - circleRadius, radius - circleRadius,
				radius + circleRadius, radius + circleRadius);
		paint.setColor(progressColor);
		// 每边多画5度
		int space = 5;
		// 计算每边应该走的圆弧长度
		int arcLength = (progress * 360 / 100) / 2;
		// The two arcs start either side of the top (270 degrees) and run clockwise and, with a
		// negative sweep, anticlockwise. Each covers half the progress plus 5 degrees of overlap;
		// e.g. progress 33 gives 33 * 360 / 100 = 118, halved to 59, so each arc sweeps 64. At
		// progress 0 two 5-degree stubs still show.
		canvas.drawArc(oval, 269, arcLength + space, false, paint);
		canvas.drawArc(oval, 271, -(arcLength + 5), false, paint);

		// 绘制进度文字
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		paint.setStrokeWidth(0);
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		progressText = progress + "%";
		float textWidth = paint.measureText(progressText);
		// Horizontally centred by the measured width; the baseline sits half the text size below
		// the centre, roughly centring the text vertically.
		canvas.drawText(progressText, radius - textWidth / 2, radius + textSize
				/ 2, paint);

		super.onDraw(canvas);
	}

	public void setProgress(int progress) {
		// Out-of-range values are ignored: the previous progress and colour stay and nothing is
		// redrawn.
		if (progress < 0) {
			return;
		}
		if (progress > 100) {
			return;
		}
		this.progress = progress;
		// Each band interpolates linearly from where the previous band ends, e.g. 45 gives (255,
		// 38 + 15 * 4.4 = 104, 115 - 45 = 70), and 100 ends at (90, 188, 224).
		if (progress <= 30) {
			progressColor = Color.rgb(255, 38, 115);
		} else if (progress > 30 && progress <= 60) {
			LogUtil.log("progress30-60", String.valueOf(progress - 30));
			progressColor = Color.rgb(255, (int) (38 + (progress - 30) * 4.4),
					115 - (progress - 30) * 3);
		} else if (progress > 60 && progress <= 75) {
			LogUtil.log("progress60-75", String.valueOf(progress - 60));
			progressColor = Color
					.rgb((int) (255 - (progress - 60) * 1.5),
							(int) (171 + (progress - 60) * 3.9),
							(int) (24 + (progress - 60) * 2.6));
		} else if (progress > 75 && progress <= 90) {
			LogUtil.log("progress75-90", String.valueOf(progress - 75));
			progressColor = Color.rgb(
					(int) (232 - (progress - 75) * 12.86),
					(int) (230 - (progress - 75) * 0.4),
					63 + (progress - 75) * 3);
		} else if (progress > 90 && progress <= 100) {
			LogUtil.log("progress90-100", String.valueOf(progress - 90));
			progressColor = Color.rgb((int) (39 + (progress - 90) * 5.1),
					(int) (236 - (progress - 90) * 4.8),
					(int) (108 + (progress - 90) * 11.6));
		}
		invalidate();
	}

	public void setProgressColor(int color) {
		// Overwritten by the next setProgress, which always recomputes progressColor.
		progressColor = resources.getColor(color);
	}

	public void setRingColor(int color) {
		ringColor = resources.getColor(color);
	}

	public void setRingWidthDip(int dip) {
		ringWidth = dpToPx(context, dip);
	}

	public void setTextColor(int color) {
		textColor = resources.getColor(color);
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}
}
