package com.ixvatro.efa.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The vertical progress line beside a stop of a trip or departure: a line coming in from above
 * (lead-in) and going on below (lead-out) with a dot for the stop. The part already travelled
 * (percentage from the top) is filled.
 */
public class ProgressIndicatorVertical extends View {

	private static final int COLOR_EMPTY = Color.LTGRAY;
	private static final int COLOR_FILLED = Color.rgb(0, 102, 179);
	private static final int COLOR_NEAR_USER = Color.rgb(230, 80, 0);

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean drawLeadIn = true;
	private boolean drawLeadOut = true;
	private boolean majorEvent = false;
	private boolean nearUser = false;
	private int percentageFilled = 0;

	public ProgressIndicatorVertical(Context context) {
		super(context);
	}

	public ProgressIndicatorVertical(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawLeadIn(boolean drawLeadIn) {
		this.drawLeadIn = drawLeadIn;
		invalidate();
	}

	public void setDrawLeadOut(boolean drawLeadOut) {
		this.drawLeadOut = drawLeadOut;
		invalidate();
	}

	public void setMajorEvent(boolean majorEvent) {
		this.majorEvent = majorEvent;
		invalidate();
	}

	public void setNearUser(boolean nearUser) {
		this.nearUser = nearUser;
		invalidate();
	}

	/**
	 * @param percentage 0..100; a negative value (no progress known) fills nothing
	 */
	public void setPercentageFilled(int percentage) {
		this.percentageFilled = Math.max(0, Math.min(100, percentage));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), cx = w / 2f, cy = h / 2f;
		float top = drawLeadIn ? 0 : cy;
		float bottom = drawLeadOut ? h : cy;
		float filled = h * percentageFilled / 100f;
		paint.setStrokeWidth(w / 5f);
		paint.setColor(COLOR_EMPTY);
		canvas.drawLine(cx, top, cx, bottom, paint);
		if (filled > top) {
			paint.setColor(COLOR_FILLED);
			canvas.drawLine(cx, top, cx, Math.min(filled, bottom), paint);
		}
		paint.setColor(nearUser ? COLOR_NEAR_USER : (filled >= cy ? COLOR_FILLED : COLOR_EMPTY));
		canvas.drawCircle(cx, cy, w / (majorEvent ? 2.5f : 4f), paint);
	}
}
