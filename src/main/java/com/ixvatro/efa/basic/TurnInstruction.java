/*
 * Carries one step of turn-by-turn guidance: distances, an action and manual action, a location
 * name, an image URL, a level, up and down counts, and x and y coordinates. It also holds a list
 * of Sign objects and an optional string attribute map. The map is created only on the first
 * addAttribute, so readers of getAttributes must handle null.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TurnInstruction implements Serializable {
	private float distance;
	private float distanceTo;
	private String action="";
	private String locationName;
	private String imageURL=null;
	Map<String,String> attributes = null;
	private String manAction=null;
	private int level=0;
	/**
	 * Starts as an empty list, but setSigns can replace it with any list, null included.
	 */
	private List<Sign> signs = new ArrayList<Sign>();
	private int up=0;
	private int down=0;
	private float x, y;
	/**
	 * Attribute key under which a hike path name is stored through addAttribute.
	 */
	public static final String ATTRIBUTES_KEY_HIKE_PATH_NAME = "HIKE_PATH_NAME";
	/**
	 * Skips null keys and values, creates the map on first use and overwrites an existing entry
	 * for the same key.
	 */
	public void addAttribute(String key, String value) {
        if ((key == null) || (value == null)) return;
        if (this.attributes == null) {
            this.attributes = new HashMap<String, String>();
        }
        attributes.put(key, value);
        
    }

	public boolean hasAttribute(String key) {
		// False when no map exists yet, so callers need no null check of their own.
		boolean retVal = (attributes != null) && (attributes.containsKey(key));
		return retVal;
	}
	
	public String getAction() {
		return action;
	}
	public Map<String, String> getAttributes() {
		return attributes;
	}
	public float getDistance() {
		return distance;
	}
	public float getDistanceTo() {
		return distanceTo;
	}
	public int getDown() {
		return down;
	}
	public String getImageURL() {
		return imageURL;
	}
	public int getLevel() {
		return level;
	}
	public String getLocationName() {
		return locationName;
	}
	public String getManAction() {
		return manAction;
	}
	public List<Sign> getSigns() {
		return signs;
	}
	public int getUp() {
		return up;
	}
	public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

	public void setAction(String action) {
		this.action = action;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public void setDistanceTo(float distanceTo) {
		this.distanceTo = distanceTo;
	}

	public void setDown(int down) {
		this.down = down;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public void setManAction(String manAction) {
		this.manAction = manAction;
	}

	public void setSigns(List<Sign> signs) {
		this.signs = signs;
	}

	public void setUp(int up) {
		this.up = up;
	}
	
	public void setX(float x) {
        this.x = x;
    }

	public void setY(float y) {
        this.y = y;
    }
}
