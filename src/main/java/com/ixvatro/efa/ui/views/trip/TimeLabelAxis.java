package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixvatro.common.util.DateTimeHelper;

/**
 * The time axis beside the graphical trips: the reference time is at the top, time runs down at
 * pixelsPerMinute, and a time label stands at every full interval.
 */
public class TimeLabelAxis extends View {

	private static final int[] INTERVALS_MINUTES = { 1, 2, 5, 10, 15, 30, 60, 120, 240 };

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private long refTime = 0;
	private float pixelsPerMinute = 10f;
	private int desiredWidth = 0;
	private int desiredHeight = 0;

	public TimeLabelAxis(Context context) {
		super(context);
		init();
	}

	public TimeLabelAxis(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(12 * getResources().getDisplayMetrics().density);
	}

	public void setRefTime(long refTime) {
		this.refTime = refTime;
		invalidate();
	}

	public void setPixelsPerMinute(float pixelsPerMinute) {
		this.pixelsPerMinute = pixelsPerMinute;
		invalidate();
	}

	public void setDesiredWidth(int desiredWidth) {
		this.desiredWidth = desiredWidth;
		requestLayout();
	}

	public void setDesiredHeight(int desiredHeight) {
		this.desiredHeight = desiredHeight;
		requestLayout();
	}

	/**
	 * @return the smallest label interval in minutes whose labels are at least three text heights
	 *         apart.
	 */
	private int getIntervalMinutes() {
		float minPixel = 3 * paint.getTextSize();
		for (int minutes : INTERVALS_MINUTES) {
			if (minutes * pixelsPerMinute >= minPixel)
				return minutes;
		}
		return INTERVALS_MINUTES[INTERVALS_MINUTES.length - 1];
	}

	/**
	 * @return the distance of two labels in pixels.
	 */
	public int getIntervalPixel() {
		return Math.round(getIntervalMinutes() * pixelsPerMinute);
	}

	/**
	 * @return the time of the first label: the reference time rounded up to the interval.
	 */
	public long getFirstVisibleTime() {
		long interval = getIntervalMinutes() * 60000L;
		return ((refTime + interval - 1) / interval) * interval;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = desiredWidth > 0 ? desiredWidth : getSuggestedMinimumWidth();
		int h = desiredHeight > 0 ? desiredHeight : getSuggestedMinimumHeight();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (refTime <= 0 || pixelsPerMinute <= 0)
			return;
		long interval = getIntervalMinutes() * 60000L;
		for (long t = getFirstVisibleTime();; t += interval) {
			float y = (t - refTime) / 60000f * pixelsPerMinute;
			if (y > getHeight())
				break;
			canvas.drawLine(0, y, getWidth(), y, paint);
			canvas.drawText(DateTimeHelper.getTimeString(t, null), 2, y - 2, paint);
		}
	}
}
