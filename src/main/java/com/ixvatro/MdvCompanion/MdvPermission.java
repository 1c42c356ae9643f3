package com.ixvatro.MdvCompanion;

/**
 * Permission that holds information regarding additional info to display in the dialog.
 */
public class MdvPermission {
	/*
	 * String with the permission. e.g.: android.permission.ACCESS_FINE_LOCATION
	 */
	public String permission = "";
	/*
	 * Text to display in the rationale dialog to inform the user about the use of the permission.
	 */
	public int rationaleTextResourceId = -1;

	/**
	 * The resource id defaults to -1 when the no-value state is kept; callers should pass a real
	 * string resource for the rationale text.
	 */
	public MdvPermission(String permission, int rationaleTextResourceId) {
		this.permission = permission;
		this.rationaleTextResourceId = rationaleTextResourceId;
	}
}
