/*
 * On each onDraw, draws a centred dark grey circle as large as the shorter side allows, with a
 * white cross over it; the constructor makes the view clickable.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A round button showing a cross.
 */
public class CloseButton extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CloseButton(Context context) {
		super(context);
		setClickable(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		float r = Math.min(w, h) / 2f;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.DKGRAY);
		canvas.drawCircle(w / 2f, h / 2f, r, paint);
		paint.setColor(Color.WHITE);
		// Stroke width and cross size follow the radius: for a 100 x 60 view, r = 30, the stroke
		// is 6 and each arm reaches 15 from the centre.
		paint.setStrokeWidth(r / 5f);
		float d = r / 2f;
		canvas.drawLine(w / 2f - d, h / 2f - d, w / 2f + d, h / 2f + d, paint);
		canvas.drawLine(w / 2f - d, h / 2f + d, w / 2f + d, h / 2f - d, paint);
	}
}
