package com.ixvatro.efa.basic.outdooractive;

/**
 * Plain holder of a tour category, shaped like Region.
 */
public class Category {

	private String _id = "";
	private String id = "";
	private String name = "";

	public String getId() {
		return id;
	}
	public void set_Id(String _id) {
		this._id = _id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
}
