package com.ixvatro.efa.http.poiHierarchy;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the journey planner's POI hierarchy (a POI category such as "shops/bakeries") with the
 * nodes below it.
 */
public class PoiHierarchy {

	private String poiID;

	private String hierarchy;

	private String value;

	private String locality;

	private String name;

	private final List<PoiHierarchy> subHierarchies = new ArrayList<PoiHierarchy>();

	public void setPoiID(String poiID) {
		this.poiID = poiID;
	}

	public String getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<PoiHierarchy> getSubHierarchies() {
		return subHierarchies;
	}
}
