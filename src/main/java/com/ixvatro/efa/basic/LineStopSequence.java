/*
 * Filled through setters and add calls, then read back through getRoutes, getStops and
 * getDescription. The line name, number, product and destination are stored but have no getters
 * here. Routes and stops keep the order in which they were added. The lists are final and returned
 * directly, so a caller's changes go into this object.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The ordered stops and the paths of one direction of a line.
 */
public class LineStopSequence implements Serializable {

	private static final long serialVersionUID = 1L;

	private String lineName;

	private String lineNumber;

	private String product;

	private String destination;

	private String description;

	private final ArrayList<Route> routes = new ArrayList<Route>();

	private final ArrayList<Odv> stops = new ArrayList<Odv>();

	public LineStopSequence() {
	}

	public void setLineName(String lineName) {
		this.lineName = lineName;
	}

	public void setLineNumber(String lineNumber) {
		this.lineNumber = lineNumber;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void addRoute(Route route) {
		routes.add(route);
	}

	public void addStop(Odv stop) {
		stops.add(stop);
	}

	public ArrayList<Route> getRoutes() {
		return routes;
	}

	public ArrayList<Odv> getStops() {
		return stops;
	}
}
