package com.ixvatro.MdvCompanion.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The handle of a panel that can be pulled open or closed: a bar in the main colour with a small
 * grip drawn across its middle.
 */
public class PullHandlerView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF grip = new RectF();
	private int mainColor = Color.GRAY;

	public PullHandlerView(Context context) {
		super(context);
	}

	public PullHandlerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullHandlerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMainColor(int mainColor) {
		this.mainColor = mainColor;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setColor(mainColor);
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		float w = getWidth() / 8f;
		float h = Math.max(2f, getHeight() / 6f);
		grip.set(getWidth() / 2f - w, getHeight() / 2f - h / 2, getWidth() / 2f + w, getHeight() / 2f + h / 2);
		paint.setColor(Color.WHITE);
		canvas.drawRoundRect(grip, h / 2, h / 2, paint);
	}
}
