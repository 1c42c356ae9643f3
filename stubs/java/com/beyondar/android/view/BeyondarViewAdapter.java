/*
 * Stand-in for BeyondAR's BeyondarViewAdapter (augmented-reality library, not served): gives the
 * view shown for a marker; setPosition places that view where the marker is on the screen.
 */
package com.beyondar.android.view;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.beyondar.android.world.BeyondarObject;

public abstract class BeyondarViewAdapter {
	protected final Context context;
	private final Point position = new Point();

	public BeyondarViewAdapter(Context context) {
		this.context = context;
	}

	public abstract View getView(BeyondarObject beyondarObject, View convertView, ViewGroup parent);

	public void setPosition(Point topLeft) {
		position.set(topLeft.x, topLeft.y);
	}

	/** The position given by the last setPosition. */
	public Point getPosition() {
		return position;
	}
}
