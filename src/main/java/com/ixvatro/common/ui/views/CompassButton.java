package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.Button;

import com.ixvatro.efa.basic.Odv;

/**
 * A button with an arrow pointing from the current position to the target, turned by the
 * bearing of the device; the text (the distance) is drawn below.
 */
public class CompassButton extends Button {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path arrow = new Path();
	private float bearing = 0;
	private Odv current;
	private Odv target;

	public CompassButton(Context context) {
		super(context);
	}

	public CompassButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
		postInvalidate();
	}

	public void setCurrent(Odv current) {
		this.current = current;
		postInvalidate();
	}

	public Odv getTarget() {
		return target;
	}

	public void setTarget(Odv target) {
		this.target = target;
		postInvalidate();
	}

	/**
	 * @return the direction to the target in degrees clockwise from north (map y grows to the
	 *         south), or NaN while a position is missing.
	 */
	float getDirection() {
		if (current == null || target == null || !current.hasValidCoordinates() || !target.hasValidCoordinates())
			return Float.NaN;
		double dx = target.getCoordX() - current.getCoordX();
		double dy = current.getCoordY() - target.getCoordY();
		return (float) Math.toDegrees(Math.atan2(dx, dy));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float direction = getDirection();
		if (Float.isNaN(direction))
			return;
		float cx = getWidth() / 2f;
		float size = Math.min(getWidth(), getHeight()) / 4f;
		arrow.reset();
		arrow.moveTo(cx, size * 0.2f);
		arrow.lineTo(cx + size / 2f, size * 1.8f);
		arrow.lineTo(cx - size / 2f, size * 1.8f);
		arrow.close();
		paint.setColor(Color.DKGRAY);
		canvas.save();
		canvas.rotate(direction - bearing, cx, size);
		canvas.drawPath(arrow, paint);
		canvas.restore();
	}
}
