/*
 * Holds a region's _id, id and title strings, each starting empty, with one getter and one setter
 * per field.
 */
package com.ixvatro.efa.basic.outdooractive;

public class Region {

	private String _id = "";
	private String id = "";
	private String title = "";
	
	public String get_Id() {
		return _id;
	}
	public String getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public void set_Id(String _id) {
		this._id = _id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setTitle(String title) {
		this.title = title;
	}
}
