package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button with a badge in its top right corner that shows a notification text (e.g. a count);
 * an empty text shows no badge.
 */
public class NotificationButton extends Button {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String notificationText = "";

	public NotificationButton(Context context) {
		super(context);
	}

	public NotificationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNotificationText(String notificationText) {
		this.notificationText = notificationText == null ? "" : notificationText;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (notificationText.length() == 0)
			return;
		float r = getTextSize() * 0.8f;
		float cx = getWidth() - r, cy = r;
		paint.setColor(Color.RED);
		canvas.drawCircle(cx, cy, r, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(getTextSize() * 0.8f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(notificationText, cx, cy - (paint.ascent() + paint.descent()) / 2f, paint);
	}
}
