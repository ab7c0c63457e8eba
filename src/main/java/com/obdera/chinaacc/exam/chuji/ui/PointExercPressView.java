/*
 * Draws a ring progress indicator for point exercises. It draws an optional background circle,
 * then an arc from startPoint sweeping 360 * progress / allProgress degrees, then optionally a
 * percentage rounded up to whole percent. When popProgress and progress are both non-zero,
 * setPopXY places a bubble bitmap on the ring at the popProgress angle, and the bubble shows
 * progressText, which setProgress refreshes. Configure allProgress before setting progress,
 * because setProgress checks against it.
 */
package com.obdera.chinaacc.exam.chuji.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.obdera.chinaacc.exam.chuji.R;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;

/** 考点练习页面自定义进度条显示 */
public class PointExercPressView extends View {

	private final Paint paint;
	private final Context context;
	private Resources resources;
	private String percentText, progressText;
	private int progressColor;
	private int ringColor;
	private int textColor;
	private int textSize;
	private int ringWidth;
	/**
	 * Kept within 0..allProgress by setProgress.
	 */
	private float progress;
	/**
	 * Scales the percent text baseline, e.g. textSize 60 and radius 200 give (30 + 200) * 0.65 =
	 * 149.5.
	 */
	private float multiple;
	private boolean displayPercent;
	private float startPoint;
	private int allProgress;
	private int padding;
	// 小弹出框显示进度
	private int popProgress;
	// 小弹出箭头位置编号
	private int popNumber;
	private float popX;
	private float popY;
	/**
	 * Reloaded from resources by each setPopXY call, so the bubble image follows the current
	 * angle.
	 */
	private Bitmap popBitmap;
	private int bitmapWidth;
	private int bitmapHeight;
	// 是否绘制圆环
	private boolean drawCircle;

	public PointExercPressView(Context context) {
		this(context, null);
	}

	public PointExercPressView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PointExercPressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		paint = new Paint();
		resources = context.getResources();
		paint.setAntiAlias(true);
		ringWidth = dpToPx(context, 8);

		ringColor = Color.rgb(244, 244, 244);
		progressColor = Color.rgb(176, 196, 222);
		textColor = Color.rgb(137, 157, 234);
		textSize = 60;
		multiple = (float) 0.65;
		displayPercent = false;
		// 270 degrees is the top of the circle in Canvas angles, which run clockwise from the 3
		// o'clock position.
		startPoint = 270;
		allProgress = 100;
		padding = 0;
		popProgress = 0;
		// 默认绘制背景圆环
		drawCircle = true;
	}

	public static int dpToPx(Context context, float dp) {
		return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
	}

	/**
	 * Integer arithmetic truncates and the result is not wrapped, e.g. start 270 with 1 of 3 gives
	 * 270 + 120 = 390; a total of 0 returns 0.
	 */
	public static float progressToAngle(float startPoint, int progress,
			int allProgress) {
		if (allProgress != 0) {
			return startPoint + 360 * progress / allProgress;
		} else {
			return 0;
		}
	}

	// 更新进度文字
	public void updateProgressText() {
		// Keeps only the digits before the decimal point of the float, e.g. 12.7 shows "12".
		this.progressText = progress > 0 ? String.valueOf(progress).split("\\.")[0] : "0";
	}

	public void loadPopBitmap(int resId) {
		try (InputStream in = getResources().openRawResource(resId)) {
			popBitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// These cached sizes drive the bubble offsets in setPopXY and the text centring in onDraw.
		bitmapWidth = popBitmap.getWidth();
		bitmapHeight = popBitmap.getHeight();
	}

	/**
	 * textSize affects only the baseline of the percent text; that text is itself drawn at a fixed
	 * 30 dp.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// 当前view半径
		int radius = getWidth() / 2;
		// 画圆弧的半径(减去圆环宽度的一半和内边距)
		int circleRadius = radius - ringWidth / 2 - padding;
		// 文字基线
		float baseLine = (textSize / 2 + radius) * multiple;
		paint.setStyle(Paint.Style.STROKE);

		// 绘制背景圆环
		paint.setColor(ringColor);
		paint.setStrokeWidth(ringWidth);
		if (drawCircle) {
			canvas.drawCircle(radius, radius, circleRadius, paint);
		}
		// 绘制圆弧进度
		RectF oval = new RectF(radius - circleRadius, radius - circleRadius,
				radius + circleRadius, radius + circleRadius);
		paint.setColor(progressColor);
		// progress is a float, so the sweep keeps fractions, e.g. 25 of 100 gives 90 degrees.
		canvas.drawArc(oval, startPoint, 360 * progress / allProgress, false,
				paint);

		// 绘制进度文字
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		paint.setStrokeWidth(0);

		paint.setTextSize(dpToPx(context, 30));

		paint.setTypeface(Typeface.DEFAULT);

		// The ratio is taken in double and as its decimal digits, then rounds up to two places, so
		// 1 of 3 shows "34%" and 29 of 100 shows "29%".
		double pro = (double) progress / allProgress;

		BigDecimal bd = BigDecimal.valueOf(pro);
		bd = bd.setScale(2, BigDecimal.ROUND_UP);

		BigDecimal p = bd.movePointRight(2);
		percentText = String.valueOf(p).split("\\.")[0] + "%";

		float textWidth = paint.measureText(percentText);
		if (displayPercent) {
			canvas.drawText(percentText, radius - textWidth / 2, baseLine,
					paint);
		}

		// The bubble shows progressText, the whole part of progress; text2 is only measured to
		// offset the text, and the 10 and 6 px nudges are fixed.
		if (popProgress != 0 && progress != 0) {
			setPopXY(radius);
			canvas.drawBitmap(popBitmap, popX, popY, paint);
			// 绘制弹出框中的进度数字
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(textColor);
			paint.setStrokeWidth(0);
			// Raw pixels here, unlike the 30 dp used for the percent text.
			paint.setTextSize(30);
			paint.setTypeface(Typeface.DEFAULT);
			String text2 = String.valueOf(progress);
			float textWidth2 = paint.measureText(text2);
			String text3 = String.valueOf(progressText);
			canvas.drawText(text3, popX + (bitmapWidth - textWidth2) / 2 + 10,
					popY + (bitmapHeight / 2) + 6, paint);
		}

		super.onDraw(canvas);
	}

	public void setAllProgress(int allProgress) {
		this.allProgress = allProgress;
	}

	public void setDisplayPercent(boolean displayPercent) {
		this.displayPercent = displayPercent;
	}

	public void setDrawCircle(boolean drawCircle) {
		this.drawCircle = drawCircle;
	}

	public void setMultiple(float multiple) {
		this.multiple = multiple;
	}

	public void setPadding(int dip) {
		// Takes dp and converts it; it shrinks both the ring radius and the circle along which the
		// bubble is placed.
		this.padding = dpToPx(context, dip);
	}

	public void setPopNumber(int popNumber) {
		this.popNumber = popNumber;
	}

	public void setPopProgress(int popProgress) {
		this.popProgress = popProgress;
	}

	public void setPopXY(int radius) {
		int angle;
		// Integer angle clockwise from the top, e.g. popProgress 25 of 100 gives 90 and takes the
		// exact-90 branch; an angle of 0 or 360 matches no branch, so popX and popY keep their
		// previous values.
		angle = popProgress * 360 / allProgress;
		if (angle < 180) {
			loadPopBitmap(R.drawable.exec_pop_up);
		} else {
			loadPopBitmap(R.drawable.exec_pop_down);
		}
		// Places the bubble against the point (radius + r sin a, radius - r cos a) with r = radius
		// - padding, lifting it by bitmapHeight so it sits above the point. For angle 30, radius
		// 100 and padding 0, the point is (150, 13.4).
		if (angle > 0 && angle < 90) {
			popX = (float) (radius + (radius - padding)
					* Math.sin(angle * Math.PI / 180) - dpToPx(context, 5));
			popY = (float) (radius - (radius - padding)
					* Math.cos(angle * Math.PI / 180) - bitmapHeight);
		} else if (angle == 90) {
			popX = radius * 2 - padding - dpToPx(context, 5);
			popY = radius - bitmapHeight;
		} else if (angle > 90 && angle < 180) {
			// Folds the angle back to 0..90 so sin and cos stay positive; the sign of each offset
			// carries the quadrant.
			angle = 180 - angle;
			popX = (float) (radius + (radius - padding)
					* Math.sin(angle * Math.PI / 180));
			popY = (float) (radius + (radius - padding)
					* Math.cos(angle * Math.PI / 180) - bitmapHeight);
		} else if (angle == 180) {
			popX = radius - bitmapWidth;
			popY = radius * 2 - padding - bitmapHeight;
		} else if (angle > 180 && angle < 270) {
			angle = angle - 180;
			popX = (float) (radius - (radius - padding)
					* Math.sin(angle * Math.PI / 180) - bitmapWidth);
			popY = (float) (radius + (radius - padding)
					* Math.cos(angle * Math.PI / 180) - bitmapHeight);
		} else if (angle == 270) {
			popX = padding - bitmapWidth + dpToPx(context, 5);
			popY = radius - bitmapHeight;
		} else if (angle > 270 && angle < 360) {
			angle = 360 - angle;
			popX = (float) (radius - (radius - padding)
					* Math.sin(angle * Math.PI / 180) - bitmapWidth + dpToPx(
						context, 5));
			popY = (float) (radius - (radius - padding)
					* Math.cos(angle * Math.PI / 180) - bitmapHeight);
		}
	}

	public void setProgress(float progress) {
		if (progress < 0) {
			return;
		}
		if (progress > allProgress) {
			return;
		}
		this.progress = progress;
		// invalidate only schedules a redraw, so the text update on the next line is in place
		// before onDraw runs.
		invalidate();
		updateProgressText();

	}

	public void setProgressColor(int color) {
		progressColor = resources.getColor(color);
	}

	public void setRingColor(int color) {
		ringColor = resources.getColor(color);
	}

	public void setRingWidthDip(int dip) {
		ringWidth = dpToPx(context, dip);
	}

	public void setStartPoint(float startPoint) {
		this.startPoint = startPoint;
	}

	public void setTextColor(int color) {
		textColor = resources.getColor(color);
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}
}
