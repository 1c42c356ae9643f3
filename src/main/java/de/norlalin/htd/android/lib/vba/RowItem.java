package de.norlalin.htd.android.lib.vba;

import de.norlalin.htd.android.lib.ausk.RouteSection;

/**
 * One row of the connection detail list: start, vehicle, info, stop-over, destination or change.
 */
public class RowItem {
	/** 1 start, 2 vehicle, 3 info, 4 destination, 15 stop-over; change rows join 4 and 1. */
	public int rowType = 0;
	public boolean expanded = false;
	public RouteSection section = null;
	public RouteSection nextSection = null;

	public String startName = "";
	public String startDate = "";
	public String startTime = "";
	public String plannedStartDate = "";
	public String plannedStartTime = "";
	public String destinationName = "";
	public String arrivalDate = "";
	public String arrivalTime = "";
	public String plannedArrivalDate = "";
	public String plannedArrivalTime = "";

	public String label = "";
	public String line = "";
	/** Text shown after the line number in the detailed layout; empty unless set. */
	public String lineSuffix = "";
	public String direction = "";
	public String info = "";
	public int icon = 0;
	public int vehicleTypeCode = 0;
}
