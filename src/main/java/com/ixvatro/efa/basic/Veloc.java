/*
 * Holds the state of one tracked trip as plain serializable fields with getters and setters. These
 * are an id and trip code, line and direction text, a product identifier, an int mot and a delay.
 * It also keeps Odv values for the previous and current location and for the current and next
 * stop, each stop with area and platform strings, plus flags for being at a stop and for real-time
 * availability. No setter checks or converts its value.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;

public class Veloc implements Serializable {
	/**
	 * Setters store the Odv references they are given, so later changes to a passed Odv show
	 * through the getters.
	 */
	private Odv currentLocation;
	private Odv currentStop;
	private String currentStopArea;
	private String currentStopPlatform;
	/**
	 * Defaults to 0, as mot does, so an unset delay looks the same as a stored zero.
	 */
	private int delay;
	private String directionText;
	private String id;
	private boolean isAtStop;
	/**
	 * Both flags are false until set; the setter for isAtStop is named setAtStop to pair with the
	 * isAtStop getter.
	 */
	private boolean isRealtimeAvailable;
	private String lineText;
	private int mot;
	private Odv nextStop;
	private String nextStopArea;
	private String nextStopPlatform;
	private Odv previousLocation;
	private String tripCode;
	private String productIdentifier;
	
	public Odv getCurrentLocation() {
		return this.currentLocation;
	}

	public Odv getCurrentStop() {
		return this.currentStop;
	}

	public String getCurrentStopArea() {
		return this.currentStopArea;
	}

	public String getCurrentStopPlatform() {
		return this.currentStopPlatform;
	}

	public int getDelay() {
		return this.delay;
	}

	public String getDirectionText() {
		return this.directionText;
	}

	public String getId() {
		return this.id;
	}

	public String getLineText() {
		return this.lineText;
	}

	public int getMot() {
		return this.mot;
	}

	public Odv getNextStop() {
		return this.nextStop;
	}

	public String getNextStopArea() {
		return this.nextStopArea;
	}

	public String getNextStopPlatform() {
		return this.nextStopPlatform;
	}

	public Odv getPreviousLocation() {
		return this.previousLocation;
	}

	public boolean isAtStop() {
		return this.isAtStop;
	}

	public boolean isRealtimeAvailable() {
		return this.isRealtimeAvailable;
	}

	public void setAtStop(boolean isAtStop) {
		this.isAtStop = isAtStop;
	}

	public void setCurrentLocation(Odv currentLocation) {
		this.currentLocation = currentLocation;
	}

	public void setCurrentStop(Odv currentStop) {
		this.currentStop = currentStop;
	}

	public void setCurrentStopArea(String currentStopArea) {
		this.currentStopArea = currentStopArea;
	}

	public void setCurrentStopPlatform(String currentStopPlatform) {
		this.currentStopPlatform = currentStopPlatform;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public void setDirectionText(String direction) {
		this.directionText = direction;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLineText(String lineText) {
		this.lineText = lineText;
	}

	public void setMot(int mot) {
		this.mot = mot;
	}

	public void setNextStop(Odv nextStop) {
		this.nextStop = nextStop;
	}

	public void setNextStopArea(String nextStopArea) {
		this.nextStopArea = nextStopArea;
	}

	public void setNextStopPlatform(String nextStopPlatform) {
		this.nextStopPlatform = nextStopPlatform;
	}

	public void setPreviousLocation(Odv previousLocation) {
		this.previousLocation = previousLocation;
	}

	public void setRealtimeAvailable(boolean isRealtimeAvailable) {
		this.isRealtimeAvailable = isRealtimeAvailable;
	}

	public String getTripCode() {
		return tripCode;
	}

	public void setTripCode(String tripCode) {
		this.tripCode = tripCode;
	}

	public String getProductIdentifier() {
		return productIdentifier;
	}

	public void setProductIdentifier(String productIdentifier) {
		this.productIdentifier = productIdentifier;
	}
}
