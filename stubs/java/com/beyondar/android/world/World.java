/*
 * Stand-in for BeyondAR's World (augmented-reality library, not served): the user's position and
 * the markers around it, one list per marker type (the id a GeoObject is made with). Only the
 * members the app calls; a renderer set with setOnChangeListener is told of every change.
 */
package com.beyondar.android.world;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class World {
	private final Context context;
	private final List<BeyondarObjectList> lists = new ArrayList<BeyondarObjectList>();
	private double latitude;
	private double longitude;
	private Runnable onChange;

	public World(Context context) {
		this.context = context;
	}

	public void setOnChangeListener(Runnable onChange) {
		this.onChange = onChange;
	}

	private void changed() {
		if (onChange != null) {
			onChange.run();
		}
	}

	public void setGeoPosition(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		changed();
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void addBeyondarObject(BeyondarObject object) {
		BeyondarObjectList list = null;
		for (BeyondarObjectList l : lists) {
			if (l.getType() == object.getId()) {
				list = l;
			}
		}
		if (list == null) {
			list = new BeyondarObjectList((int) object.getId());
			lists.add(list);
		}
		list.add(object);
		changed();
	}

	public boolean remove(BeyondarObject object) {
		boolean removed = false;
		for (BeyondarObjectList list : lists) {
			removed |= list.remove(object);
		}
		changed();
		return removed;
	}

	public void clearWorld() {
		lists.clear();
		changed();
	}

	public List<BeyondarObjectList> getBeyondarObjectLists() {
		return lists;
	}
}
