/*
 * Draws a ring chart behind an ImageView's own content. A full circle in the last color is drawn
 * first as the ring's background. Then one arc is drawn per progresses entry, starting at its
 * startPoints angle and sweeping progresses[i]/allProgress of a turn. For each entry whose pop
 * value and progress are both nonzero, onDraw calls updatePointerPosition, which loads an arrow
 * bitmap and positions it on the ring; the progress number is then drawn on that arrow. The
 * setters store the caller's arrays by reference, so the caller must not change them between
 * draws.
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
import android.widget.ImageView;

import com.obdera.chinaacc.exam.chuji.R;

import java.io.IOException;
import java.io.InputStream;

public class PointMasterPieView extends ImageView {
	private final Paint paint;
	private int ringWidth;//圆环宽度
	private int textColor;//文字颜色
	private int allProgress;//总进度值
	private int widthPixels, heightPixels;
	/**
	 * The default 43 is in raw pixels, while setPadding converts from dp.
	 */
	private int padding;//圆环内边距
	/**
	 * Holds color resource ids, not ARGB values; onDraw resolves them through resources.getColor.
	 */
	private int[] colors;//圆环颜色
	private int[] progresses;//各圆环进度值
	private float[] startPoints;//每个圆环起始位置
	private Resources resources;
	private int[] popProgresses;//箭头位置对应的进度值
	/**
	 * The top-left corner for the arrow bitmap, written by updatePointerPosition and read straight
	 * after it in onDraw.
	 */
	private float pointerX, pointerY;// 箭头图片绘制位置
	private Bitmap pieBitmap;//箭头
	private final Context context;
	private int bitmapWidth;
	private int bitmapHeight;

	public PointMasterPieView(Context context) {
		this(context, null);
	}

	public PointMasterPieView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PointMasterPieView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		this.paint = new Paint();
		this.resources = context.getResources();
		this.paint.setAntiAlias(true);
		this.ringWidth = dipToPx(context, 23.0F);
		this.textColor = Color.rgb(137, 157, 234);
		this.allProgress = 100;
		this.padding = 43;
		this.colors = new int[] { R.color.color_899def,
				R.color.color_898fea, R.color.color_899dea };
		this.progresses = new int[] { 0, 0, 0 };
		this.startPoints = new float[] { 0.0F, 0.0F, 0.0F };
		this.popProgresses = new int[] { 0, 0, 0 };
	}

	/**
	 * Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. 23dp at
	 * density 2.75 is 63.25 + 0.5, which gives 63.
	 */
	public static int dipToPx(Context context, float dip) {
		return (int) (0.5F + dip
				* context.getResources().getDisplayMetrics().density);
	}

	/**
	 * 根据角度加载对应的箭头资源图片
	 */
	public void loadBitmap(int angle) {
		int resId;
		// 箭头图片资源 id，右半圆与左半圆各用一张
		if (angle < 180) {
			resId = R.drawable.exec_pop_up;
		} else {
			resId = R.drawable.exec_pop_down;
		}
		try (InputStream in = getResources().openRawResource(
				resId)) {
			this.pieBitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Both sizes come from whichever bitmap was just decoded and offset the arrow in
		// updatePointerPosition.
		bitmapWidth = pieBitmap.getWidth();
		bitmapHeight = pieBitmap.getHeight();
	}

	/*
	 * 根据进度值计算箭头图片的绘制坐标
	 */
	public void updatePointerPosition(int rate, int angle) {
		// Integer arithmetic truncates, e.g. with allProgress 100 a value of 33 gives 11880 / 100
		// = 118 degrees.
		angle = angle * 360 / allProgress;
		loadBitmap(angle);

		// The angle runs clockwise from 12 o'clock, so x = rate + r*sin and y = rate - r*cos with
		// r = rate - padding. Exact multiples of 90 have their own branches. An angle of 0, or 360
		// and above, matches no branch and keeps the previous pointer values.
		if (angle > 0 && angle < 90) {
			// 第一象限
			this.pointerX = (float) (rate + (rate - padding)
					* Math.sin(angle * Math.PI / 180)
					- PointMasterPieView.dipToPx(context, 5));
			this.pointerY = (float) (rate - (rate - padding)
					* Math.cos(angle * Math.PI / 180) - bitmapHeight);
		} else if (angle == 90) {
			// With rate 300 and padding 43 this gives x = 557 minus 5dp and y = 300 minus the
			// bitmap height.
			this.pointerX = (rate * 2 - padding)
					- PointMasterPieView.dipToPx(context, 5);
			this.pointerY = rate - bitmapHeight;
		} else if (angle > 90 && angle < 180) {
			// 第二象限
			this.pointerX = (float) (rate + (rate - padding)
					* Math.sin((180 - angle) * Math.PI / 180));
			this.pointerY = (float) (rate + (rate - padding)
					* Math.cos((180 - angle) * Math.PI / 180) - bitmapHeight);
		} else if (angle == 180) {
			// From 180 degrees on, x also subtracts bitmapWidth, so the image extends leftward
			// from the ring point.
			this.pointerX = rate - bitmapWidth;
			this.pointerY = (rate * 2 - padding) - bitmapHeight;
		} else if (angle > 180 && angle < 270) {
			// 第三象限
			this.pointerX = (float) (rate - (rate - padding)
					* Math.sin((angle - 180) * Math.PI / 180) - bitmapWidth);
			this.pointerY = (float) (rate + (rate - padding)
					* Math.cos((angle - 180) * Math.PI / 180) - bitmapHeight);
		} else if (angle == 270) {
			this.pointerX = padding - bitmapWidth
					+ PointMasterPieView.dipToPx(context, 5);
			this.pointerY = rate - bitmapHeight;
		} else if (angle > 270 && angle < 360) {
			// 第四象限
			this.pointerX = (float) (rate
					- (rate - padding)
					* Math.sin((360 - angle) * Math.PI / 180)
					- bitmapWidth + PointMasterPieView.dipToPx(context, 5));
			this.pointerY = (float) (rate - (rate - padding)
					* Math.cos((360 - angle) * Math.PI / 180)
					- bitmapHeight);
		}
	}

	public int[] getColors() {
		return this.colors;
	}

	public int getHeightPixels() {
		return this.heightPixels;
	}

	public int[] getPopProgresses() {
		return this.popProgresses;
	}

	public int[] getProgresses() {
		return this.progresses;
	}

	public float[] getStartPoints() {
		return this.startPoints;
	}

	public int getWidthPixels() {
		return this.widthPixels;
	}

	protected void onDraw(Canvas canvas) {
		// The center is (rate, rate), so the view's height is never consulted.
		int rate = getWidth() / 2;// 宽度的一半=半径
		// A stroke is centered on its path, so half the ring width is subtracted to keep it inside
		// the padding, e.g. 300 - 31 - 43 = 226.
		int ringRate = rate - this.ringWidth / 2 - padding;
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setColor(this.resources
				.getColor(this.colors[(-1 + this.progresses.length)]));
		// One pixel thinner than the arcs so that arcs drawn over it hide its edges.
		this.paint.setStrokeWidth(this.ringWidth - 1);
		canvas.drawCircle(rate, rate, ringRate, this.paint);

		// progresses sets the count, so colors, startPoints and popProgresses need at least as many
		// entries.
		for (int i = 0; i < this.progresses.length; i++) {
			this.paint.setColor(this.resources.getColor(this.colors[i]));
			// This is reset each pass because the text step below switches the paint to FILL.
			this.paint.setStyle(Paint.Style.STROKE);
			this.paint.setStrokeWidth(this.ringWidth);
			RectF oval = new RectF(rate - ringRate, rate - ringRate, rate
					+ ringRate, rate + ringRate);
			// drawArc measures from 3 o'clock, whereas updatePointerPosition measures from 12
			// o'clock.
			canvas.drawArc(oval, this.startPoints[i], 360.0F
					* this.progresses[i] / this.allProgress, false, this.paint);

			if (this.popProgresses[i] != 0 && this.progresses[i] != 0) {
				updatePointerPosition(rate, this.popProgresses[i]);
				canvas.drawBitmap(this.pieBitmap, this.pointerX, this.pointerY,
						this.paint);// 绘制箭头
				this.paint.setStyle(Paint.Style.FILL);
				this.paint.setColor(this.textColor);
				this.paint.setStrokeWidth(0.0F);
				this.paint.setTextSize(PointMasterPieView.dipToPx(context, 13));
				this.paint.setTypeface(Typeface.DEFAULT);
				// 箭头上显示的进度值文字
				String text = String.valueOf(progresses[i]);
				float textWidth = paint.measureText(text);
				// The text is centered across the bitmap, with its baseline 6 pixels below the
				// bitmap's vertical middle.
				canvas.drawText(text, pointerX +(bitmapWidth-textWidth)/2, pointerY
						+bitmapHeight/2+6, paint);
			}
		}
		// Called last, so any ImageView drawable is painted over the ring.
		super.onDraw(canvas);
	}

	public void setAllProgress(int allProgress) {
		this.allProgress = allProgress;
	}

	public void setColors(int[] colors) {
		this.colors = colors;
	}

	public void setHeightPixels(int heightPixels) {
		this.heightPixels = heightPixels;
	}

	/**
	 * Takes dp and converts it to pixels; this one-argument overload leaves the View's own
	 * four-sided padding untouched.
	 */
	public void setPadding(int dip) {
		this.padding = dipToPx(this.context, dip);
	}

	public void setPopProgresses(int[] popProgresses) {
		this.popProgresses = popProgresses;
	}

	public void setProgresses(int[] progresses) {
		this.progresses = progresses;
	}

	public void setRingWidthDip(int dip) {
		this.ringWidth = dipToPx(this.context, dip);
	}

	public void setStartPoints(float[] startPoints) {
		this.startPoints = startPoints;
	}

	public void setTextColor(int color) {
		// Takes a color resource id and resolves it at once, unlike the rgb default set in the
		// constructor.
		this.textColor = this.resources.getColor(color);
	}

	public void setWidthPixels(int widthPixels) {
		this.widthPixels = widthPixels;
	}
}
