/*
 * Stand-in for BeyondAR's BeyondarObject (augmented-reality library, not served by a registry; the
 * app used a build extended with the stop (Odv) a marker stands for). Only the members the app
 * calls: a named marker with details text, distance, image, colour and its place on the screen.
 */
package com.beyondar.android.world;

import android.graphics.Point;

import com.ixvatro.efa.basic.Odv;

public class BeyondarObject {
	/** Free for the app: 0 = nothing requested yet, 1 = departures requested. */
	public int status;
	/** Visibility of the marker's icon (View.VISIBLE, INVISIBLE or GONE). */
	public int visibility;

	private final long id;
	private String name = "";
	private String details = "";
	private double distanceFromUser;
	private int imageResource;
	private int color;
	private Odv odv;
	private final Point screenPositionTopLeft = new Point();

	public BeyondarObject(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public double getDistanceFromUser() {
		return distanceFromUser;
	}

	public void setDistanceFromUser(double distanceFromUser) {
		this.distanceFromUser = distanceFromUser;
	}

	public int getImageResource() {
		return imageResource;
	}

	public void setImageResource(int imageResource) {
		this.imageResource = imageResource;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public Odv getOdv() {
		return odv;
	}

	public void setOdv(Odv odv) {
		this.odv = odv;
	}

	/** Where the renderer placed the marker on the screen. */
	public Point getScreenPositionTopLeft() {
		return screenPositionTopLeft;
	}
}
