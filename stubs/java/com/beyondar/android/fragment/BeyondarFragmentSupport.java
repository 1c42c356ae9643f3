/*
 * Stand-in for BeyondAR's BeyondarFragmentSupport (augmented-reality library, not served). Instead
 * of drawing markers over the camera picture it lays out the view the adapter gives for each
 * marker of the world within the render distance, nearest first, one below the other. Changes
 * made on another thread (the app's HTTP answers) are drawn on the view's thread.
 */
package com.beyondar.android.fragment;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.beyondar.android.view.BeyondarViewAdapter;
import com.beyondar.android.world.BeyondarObject;
import com.beyondar.android.world.BeyondarObjectList;
import com.beyondar.android.world.World;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BeyondarFragmentSupport extends Fragment {
	private FrameLayout container;
	private World world;
	private BeyondarViewAdapter adapter;
	private float maxDistanceToRender = Float.MAX_VALUE;
	private float pullCloserDistance;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		container = new FrameLayout(inflater.getContext());
		render();
		return container;
	}

	public void setWorld(World world) {
		this.world = world;
		world.setOnChangeListener(new Runnable() {
			@Override
			public void run() {
				render();
			}
		});
		render();
	}

	public void setBeyondarViewAdapter(BeyondarViewAdapter adapter) {
		this.adapter = adapter;
		render();
	}

	public void setMaxDistanceToRender(float maxDistanceToRender) {
		this.maxDistanceToRender = maxDistanceToRender;
		render();
	}

	/** Pulls far markers closer in the 3D view; the flat list has no depth, so it keeps the value only. */
	public void setPullCloserDistance(float pullCloserDistance) {
		this.pullCloserDistance = pullCloserDistance;
	}

	public void refreshGLSurfaceView() {
		render();
	}

	private void render() {
		if (container == null || world == null || adapter == null) {
			return;
		}
		if (Looper.myLooper() != Looper.getMainLooper()) {
			container.post(new Runnable() {
				@Override
				public void run() {
					render();
				}
			});
			return;
		}
		container.removeAllViews();
		ArrayList<BeyondarObject> shown = new ArrayList<BeyondarObject>();
		for (BeyondarObjectList list : world.getBeyondarObjectLists()) {
			for (BeyondarObject object : list) {
				if (object.getDistanceFromUser() <= maxDistanceToRender) {
					shown.add(object);
				}
			}
		}
		Collections.sort(shown, new Comparator<BeyondarObject>() {
			@Override
			public int compare(BeyondarObject a, BeyondarObject b) {
				return Double.compare(a.getDistanceFromUser(), b.getDistanceFromUser());
			}
		});
		int top = 0;
		for (BeyondarObject object : shown) {
			object.getScreenPositionTopLeft().set(0, top);
			View view = adapter.getView(object, null, container);
			if (view == null) {
				continue;
			}
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.leftMargin = adapter.getPosition().x;
			params.topMargin = adapter.getPosition().y;
			container.addView(view, params);
			view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(container.getWidth(), 1), View.MeasureSpec.AT_MOST),
					View.MeasureSpec.UNSPECIFIED);
			top += view.getMeasuredHeight();
		}
	}
}
