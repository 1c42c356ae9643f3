package com.ixvatro.common.map.layer;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

/**
 * A layer of the map surface: it draws itself and its tooltips for the current viewport, takes
 * touch and key events and a heartbeat.
 */
public interface ILayer extends MainLoop.HeartbeatListener {

	public void drawLayer(Canvas canvas);

	public void drawTooltips(Canvas canvas);

	public boolean needsRepaint();

	public void setNeedsRepaint();

	public boolean isVisible();

	public void setVisible(boolean visible);

	public boolean onTouchEvent(MotionEvent event);

	public boolean onKeyDown(int keyCode, KeyEvent event);

	public void updateViewport(Odv center, int zoomlevel);

	public void setSize(int width, int height);

	public void setMoving(boolean isMoving);

	public void setRotation(float rotation);

	public void setRotationCenter(int x, int y);

	public void setScaleFactor(float scaleFactor);

	public void setZoomCenter(int x, int y);

	/** the structural levels (floors) the layer has objects on */
	public ArrayList<Integer> getAvailableLevels();

	public void setMapConfig(MapConfiguration config);

	public void reset();
}
