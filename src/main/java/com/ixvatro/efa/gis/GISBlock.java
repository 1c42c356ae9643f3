/*
 * Groups areas, streets and points under one string key, so a set of map objects can be built up
 * and queried together. Objects are added one at a time or as lists. The contains methods test
 * membership by ID and name, and getPoint finds a point whose name appears inside a larger text.
 */
package com.ixvatro.efa.gis;

import java.util.ArrayList;
import java.util.List;

public class GISBlock {
	private String key = null;
	private final ArrayList<Area> areas = new ArrayList<Area>();
	private final ArrayList<Street> streets = new ArrayList<Street>();
	private final ArrayList<GISPoint> points = new ArrayList<GISPoint>();

	/**
	 * Copies the key and fills this block's own lists with the same object references. Later adds
	 * to either block don't affect the other, but edits to a shared object show up in both.
	 */
	public GISBlock(GISBlock copy) {
		this.key = copy.getKey();
		addAreas(copy.getAreas());
		addStreets(copy.getStreets());
		addGISPoints(copy.getPoints());
	}

	public GISBlock(String key) {
		this.key = key;
	}

	public void addArea(Area area) {
		areas.add(area);
	}

	public void addAreas(List<Area> areas) {
		this.areas.addAll(areas);
	}

	public void addAreas(List<Area> areas, boolean addOutdoorAreas) {
		for (Area area : areas) {
			if (area.getAttributes().containsKey("")) {
				this.areas.add(area);
			}
		}
	}

	public void addGISPoint(GISPoint point) {
		points.add(point);
	}

	public void addGISPoints(List<GISPoint> points) {
		this.points.addAll(points);
	}

	public void addStreet(Street street) {
		streets.add(street);
	}

	public void addStreets(List<Street> streets) {
		this.streets.addAll(streets);
	}

	/**
	 * Matches on equal ID and name, scanning from the newest entry. obj must have a non-null ID
	 * and name. The list's lock is held during the scan.
	 */
	protected boolean containsArea(Area obj) {
		boolean found = false;
		if (areas == null || areas.size() == 0)
			return found;
		synchronized (areas) {
			for (int i = areas.size() - 1; i >= 0; i--) {
				GISObject existing = areas.get(i);
				if (obj.getID().equals(existing.getID()) && (obj.getName().equals(existing.getName()))) {
					return true;
				}
			}
		}
		return found;
	}

	/**
	 * Uses the same ID-and-name test as containsArea, applied to streets.
	 */
	protected boolean containsStreet(Street obj) {
		boolean found = false;
		if (streets == null || streets.size() == 0)
			return found;
		synchronized (streets) {
			for (int i = streets.size() - 1; i >= 0; i--) {
				GISObject existing = streets.get(i);
				if (obj.getID().equals(existing.getID()) && (obj.getName().equals(existing.getName()))) {
					return true;
				}
			}
		}
		return found;
	}

	/**
	 * Uses the same ID-and-name test as containsArea, applied to points.
	 */
	protected boolean containsPoint(GISPoint obj) {
		boolean found = false;
		if (points == null || points.size() == 0)
			return found;
		synchronized (points) {
			for (int i = points.size() - 1; i >= 0; i--) {
				GISObject existing = points.get(i);
				if (obj.getID().equals(existing.getID()) && (obj.getName().equals(existing.getName()))) {
					return true;
				}
			}
		}
		return found;
	}
	
	/**
	 * Gets the first point whose name is contained in the specified string.
	 * @param name
	 * @return the point if found, null if not 
	 */
	public GISPoint getPoint(String name) {
		for(GISPoint point: points) {
			if(name.contains(point.getName())) {
				return point;
			}
		}		
		return null;
	}

	/**
	 * Live list; callers can change the block's contents through it.
	 */
	public ArrayList<GISPoint> getPoints() {
		return points;
	}

	public ArrayList<Area> getAreas() {
		return areas;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public ArrayList<Street> getStreets() {
		return streets;
	}

	@Override
	public String toString() {
		// Points are not counted; for example, key A1 gives A1 (2 areas, 3 lines).
		String s = key + " (" + areas.size() + " areas, " + streets.size() + " lines)";
		return s;
	}

}
