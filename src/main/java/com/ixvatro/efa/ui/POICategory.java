package com.ixvatro.efa.ui;

import java.util.List;

/**
 * A category of points of interest on the map (its drawing classes), which the user can show or
 * hide.
 */
public class POICategory {

	private final int index;
	private final String name;
	private final List<String> drawingClasses;
	private boolean visible = true;

	public POICategory(int index, String name, List<String> drawingClasses) {
		this.index = index;
		this.name = name;
		this.drawingClasses = drawingClasses;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public List<String> getDrawingClasses() {
		return drawingClasses;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
