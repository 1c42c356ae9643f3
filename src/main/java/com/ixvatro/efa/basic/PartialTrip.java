package com.ixvatro.efa.basic;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.util.TwoReturnValues;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A leg of a multi-leg route
 */
public class PartialTrip implements Serializable
{
	/**
	 * Shared by all instances and created lazily in getRouteLength.
	 */
	private static DecimalFormat routeLengthFormatter;
	private BookingInfo bookingInfo = null;
	protected String coordString = "";
	private Odv destination = null;
	private boolean isArtificialInterchange = false;
	private boolean isRealtimeMonitored = false;
	private Line line = new Line();
	protected int mot = -1;
	private final ArrayList<Note> notes = new ArrayList<Note>();
	private Odv origin = null;
	private final ArrayList<Odv> passedStops = new ArrayList<Odv>();
	private final ArrayList<Report> reports = new ArrayList<Report>();

	protected ElevationData elevationData;

	protected HashMap<String, String> genericAttributes = new HashMap<String, String>();

	private Route route = null;

	private final List<Ticket> tickets = new ArrayList<Ticket>();

	private String towardsText = null;
	private String tripCode = null;
	private ArrayList<TurnInstruction> turnInstructions = new ArrayList<TurnInstruction>();

	private ArrayList<Long> nextRealtimeDepartures = null;

	private long nextRealtimeDeparturesRequestStamp = -1;

	/**
	 * Origin and destination are copied and must not be null; line, route, bookingInfo and the
	 * realtime list are shared with the copy. Lists hold the same elements in new containers.
	 * genericAttributes and elevationData are not carried over.
	 */
	public PartialTrip copy()
	{
		PartialTrip result = new PartialTrip();
		result.bookingInfo = bookingInfo;
		result.coordString = coordString;
		result.destination = destination.copy();
		result.isArtificialInterchange = isArtificialInterchange;
		result.isRealtimeMonitored = isRealtimeMonitored;
		result.line = line;
		result.mot = mot;
		result.nextRealtimeDepartures = nextRealtimeDepartures;
		result.nextRealtimeDeparturesRequestStamp = nextRealtimeDeparturesRequestStamp;
		result.notes.addAll(notes);
		result.origin = origin.copy();
		result.passedStops.addAll(passedStops);
		result.reports.addAll(reports);
		result.route = route;
		result.tickets.addAll(tickets);
		result.towardsText = towardsText;
		result.tripCode = tripCode;
		result.turnInstructions.addAll(turnInstructions);
		return result;
	}

	/**
	 * This overloads equals(Object) rather than overriding it, so collections do not use it. Legs
	 * match on stops, planned times and line ID, not on realtime.
	 */
	public boolean equals(PartialTrip pt2)
	{
		return origin.equals(pt2.origin) && destination.equals(pt2.destination)
				&& origin.getPlannedTime() == pt2.origin.getPlannedTime()
				&& destination.getPlannedTime() == pt2.destination.getPlannedTime()
				&& line.getEfaLineID().equals(pt2.line.getEfaLineID());
	}

	public double estimateRouteLength()
	{
		return route == null ? 0.0 : route.estimateLength();
	}

	public long getArrivalStamp()
	{
		// -1 means no destination is set; otherwise the realtime stamp.
		return destination != null ? destination.getRealTime() : -1L;
	}

	public BookingInfo getBookingInfo()
	{
		return bookingInfo;
	}

	public String getCoordString()
	{
		return coordString;
	}

	public long getDepartureStamp()
	{
		return origin != null ? origin.getRealTime() : -1L;
	}

	public Odv getDestination()
	{
		return destination;
	}

	public HashMap<String, String> getGenericAttributes()
	{
		return genericAttributes;
	}

	public ElevationData getElevationData()
	{
		return elevationData;
	}

	/**
	 * Returns the length of the route as present in the turn instructions. If no
	 * turn instructions are present, it returns the estimated length of the route
	 * for individual transport, otherwise 0.
	 */
	public float getITDistance()
	{
		float itDistance = 0f;

		// Summed turn distances take precedence over the route estimate when any instructions
		// exist.
		if (turnInstructions != null && turnInstructions.size() > 0)
		{
			for (TurnInstruction ti : turnInstructions)
			{
				itDistance += ti.getDistance();
			}
		}
		else if (isIndividualTransport())
		{
			// getRoute may return null when coordString is null; the distance is then 0.
			this.getRoute();
			itDistance = (float) estimateRouteLength();
		}

		return itDistance;
	}

	public Line getLine()
	{
		return line;
	}

	public String getLineID()
	{
		return line != null ? line.getEfaLineID() : null;
	}

	public String getLineName()
	{
		return line.getNumber();
	}

	public String getLongLineName()
	{
		return line.getName();
	}

	public int getMot()
	{
		return mot;
	}

	/**
	 * May contain a list of the next realtime departures at the departure station
	 * 
	 * @return a list of next realtime departure times or null if the feature is not
	 *         used
	 */
	public ArrayList<Long> getNextRealtimeDepartures()
	{
		return nextRealtimeDepartures;
	}

	/**
	 * @return the timestamp stored with the next realtime departures
	 */
	public long getNextRealtimeDeparturesRequestStamp()
	{
		return nextRealtimeDeparturesRequestStamp;
	}

	public ArrayList<Note> getNotes()
	{
		return notes;
	}

	public Odv getOrigin()
	{
		return origin;
	}

	public ArrayList<Odv> getPassedStops()
	{
		return passedStops;
	}

	public long getPlannedArrivalStamp()
	{
		return destination != null ? destination.getPlannedTime() : -1L;
	}

	public long getPlannedDepartureStamp()
	{
		return origin != null ? origin.getPlannedTime() : -1L;
	}

	public ArrayList<Report> getReports()
	{
		return reports;
	}

	public Route getRoute()
	{
		// Builds the route once from coordString and caches it; later coordString changes are
		// ignored until setRoute resets it.
		if (route == null && coordString != null)
		{
			route = new Route(AppConfig.getInstance().Map_Name);

			// Turn instructions are passed to the parser only when present.
			if (turnInstructions.size() > 0)
				Route.parseRoute(route, coordString, 0, turnInstructions);
			else
				Route.parseRoute(route, coordString, 0);
		}
		
		return route;
	}

	public String getRouteLength()
	{
		String text;
		// Only a null coordString with no route yields "n/a"; an empty string still goes through
		// parsing.
		if (route == null && coordString == null)
		{
			text = "n/a";
		}
		else
		{
			getRoute();
			if (routeLengthFormatter == null)
			{
				routeLengthFormatter = new DecimalFormat("#0.0");
			}
			// Converts metres to kilometres with one decimal, e.g. 1234 gives "1.2".
			text = routeLengthFormatter.format(route.estimateLength() / 1000);
		}
		return text;
	}

	public List<Ticket> getTickets()
	{
		return tickets;
	}

	public int getTotalDownElevation()
	{
		int elevation = 0;

		for (TurnInstruction ti : turnInstructions)
			elevation += ti.getDown();

		return elevation;
	}

	public int getTotalUpElevation()
	{
		int elevation = 0;

		for (TurnInstruction ti : turnInstructions)
			elevation += ti.getUp();

		return elevation;
	}

	public String getTowardsText()
	{
		return towardsText;
	}

	public String getTripCode()
	{
		return tripCode;
	}

	/**
	 * May contain turn-by-turn instructions for individual transport
	 */
	public ArrayList<TurnInstruction> getTurnInstructions()
	{
		return turnInstructions;
	}

	public boolean hasRealtimeChanged(PartialTrip opt)
	{
		boolean changed = false;

		boolean equalDeparture = origin.getRealTime() == opt.origin.getRealTime();
		boolean equalArrival = destination.getRealTime() == opt.destination.getRealTime();

		// Realtime of both ends is compared; stops, line and planned times are ignored.
		changed = !equalDeparture || !equalArrival;

		return changed;
	}

	public boolean isArtificialInterchange()
	{
		return isArtificialInterchange;
	}

	public boolean isCycleTrip()
	{
		return mot == 107;
	}

	public boolean isIndividualTransport()
	{
		// These MOT codes are treated as individual transport; 107 is also a cycle trip.
		return mot == 100
				|| mot == 99
				|| mot == 106
				|| mot == 107
				|| mot == 102;
	}

	public boolean isRealtimeMonitored()
	{
		return isRealtimeMonitored;
	}

	/**
	 * Returns a list of path segments within an individual hiking part, without
	 * falling back to the location names.
	 * 
	 * @return list of segements. For each segment the entry indicates a first value
	 *         with the route index and second value distance of the segment
	 */
	public List<TwoReturnValues<Integer, Float>> segmentHikingPath()
	{
		return segmentHikingPath(false);
	}

	/**
	 * 
	 * @param useLocationNameAsDefault
	 * 
	 * @return list of segements. For each segment the entry indicates a first value
	 *         with the route index and second value distance of the segment
	 */
	public List<TwoReturnValues<Integer, Float>> segmentHikingPath(boolean useLocationNameAsDefault)
	{
		// Each entry starts at a turn index and accumulates the distance of the following
		// instructions that share its path name.
		List<TwoReturnValues<Integer, Float>> retVal = new ArrayList<TwoReturnValues<Integer, Float>>();

		String previousHikePathName = "";

		for (int i = 0; i < turnInstructions.size(); i++)
		{
			TurnInstruction ti = turnInstructions.get(i);

			String hikePathName = null;

			// 1. Look into route attributes
			if (ti.getAttributes() != null && AppConfig.getInstance().PartialTrip_UseHikePathNameFromAttributesForHikeSegments)
			{
				hikePathName = ti.getAttributes().get("HIKE_PATH_NAME");
			}

			// 2. Try turn instruction location name
			if (hikePathName == null && useLocationNameAsDefault)
			{
				hikePathName = ti.getLocationName();
			}

			// 3. if all approaches fails pathname if empty to allow to
			// accumulate an arbitrary number of fragments to a segment
			if (hikePathName == null)
			{
				hikePathName = "";
			}

			// TODO: generate equals method in TurnInstruction that
			// considers attributes
			boolean sameName;
			// Names count as the same when one contains the other, e.g. "Main" and "Main Trail".
			// An empty name is contained in every string, which the next check undoes.
			if (hikePathName != null && previousHikePathName != null && !hikePathName.contains(previousHikePathName)
					&& !previousHikePathName.contains(hikePathName))
			{
				sameName = false;
			}
			else
			{
				sameName = true;
			}

			// an empty and a non-empty hiking path name never belong to the
			// same segment
			if ((previousHikePathName.equals("") && !hikePathName.equals(""))
					|| (!previousHikePathName.equals("") && hikePathName.equals("")))
			{
				sameName = false;
			}

			// The first instruction always opens a new segment, since there is no previous entry
			// to add to.
			if (i > 0 && sameName)
			{
				TwoReturnValues<Integer, Float> tuple = retVal.get(retVal.size() - 1);
				tuple.secondValue += ti.getDistance();
			}
			else
			{
				// The name is updated only when a segment starts, so containment is checked
				// against the segment's first name, not the last instruction.
				previousHikePathName = hikePathName;

				TwoReturnValues<Integer, Float> tuple = new TwoReturnValues<Integer, Float>();
				tuple.firstValue = i;
				tuple.secondValue = ti.getDistance();
				retVal.add(tuple);
			}
		}

		return retVal;
	}

	public void setArtificialInterchange(boolean isArtificialInterchange)
	{
		this.isArtificialInterchange = isArtificialInterchange;
	}

	public void setBookingInfo(BookingInfo bookingInfo)
	{
		this.bookingInfo = bookingInfo;
	}

	public void setCoordString(String coordString)
	{
		this.coordString = coordString;
	}

	public void setDestination(Odv destination)
	{
		this.destination = destination;
	}

	public void setGenericAttributes(HashMap<String, String> genericAttributes)
	{
		this.genericAttributes = genericAttributes;
	}

	public void setElevationData(ElevationData elevationData)
	{
		this.elevationData = elevationData;
	}

	public void setLine(Line line)
	{
		this.line = line;
	}

	public void setLineID(String lineID)
	{
		this.line.setFromEfaID(lineID);
	}

	public void setLineMotType(int mot)
	{
		this.line.setMotType(mot);
	}

	public void setLineName(String lineName)
	{
		this.line.setNumber(lineName);
	}

	public void setLongLineName(String longLineName)
	{
		this.line.setName(longLineName);
	}

	public void setMot(int mot)
	{
		this.mot = mot;
	}

	/**
	 * May contain a list of the next realtime departures at the departure station
	 * 
	 * @param nextRealtimeDepartures
	 */
	public void setNextRealtimeDepartures(ArrayList<Long> nextRealtimeDepartures)
	{
		this.nextRealtimeDepartures = nextRealtimeDepartures;
	}

	public void setNextRealtimeDeparturesRequestStamp(long nextRealtimeDeparturesRequestStamp)
	{
		this.nextRealtimeDeparturesRequestStamp = nextRealtimeDeparturesRequestStamp;
	}

	public void setOrigin(Odv origin)
	{
		this.origin = origin;
	}

	public void setRealtimeMonitored(boolean isRealtimeMonitored)
	{
		this.isRealtimeMonitored = isRealtimeMonitored;
	}

	public void setRoute(Route route)
	{
		this.route = route;
	}

	public void setTowardsText(String towardsText)
	{
		this.towardsText = towardsText;
	}

	public void setTripCode(String tripCode)
	{
		this.tripCode = tripCode;
	}

	public void setTurnInstructions(ArrayList<TurnInstruction> turnInstructions)
	{
		this.turnInstructions = turnInstructions;
	}

	public boolean timeInvariant(PartialTrip opt)
	{
		boolean invariant = true;

		boolean equalOrigins = origin.getID().equals(opt.origin.getID());
		boolean equalDestinations = destination.getID().equals(opt.destination.getID());
		boolean equalDeparture = origin.getPlannedTime() == opt.origin.getPlannedTime();
		boolean equalArrival = destination.getPlannedTime() == opt.destination.getPlannedTime();
		boolean equalMot = getMot() == opt.getMot();
		// Compares line numbers; a null line number here throws.
		boolean equalLine = getLineName().equals(opt.getLineName());
		// if this partial trip has no towards set, the
		// other towards is always accepted
		boolean equalTowards = true;
		// Only a null towards text on this leg accepts any; the check is not symmetric.
		if (getTowardsText() != null)
		{
			equalTowards = getTowardsText().equals(opt.getTowardsText());
		}

		invariant = equalOrigins && equalDestinations && equalDeparture && equalArrival && equalMot && equalLine
				&& equalTowards;

		return invariant;
	}

	@Override
	public String toString()
	{
		// Requires origin, destination and line to be set.
		String result = "";

		String stopN = origin.getFullName() + " (" + origin.getType() + ":" + origin.getID() + ")";
		String timeN = " " + DateTimeHelper.getTimeString(origin.getRealTime(), null);
		String lineN = " -> " + line.getName() + " " + line.getDestination() + " ->";
		String stopA = destination.getFullName() + " (" + destination.getType() + ":" + destination.getID() + ")";
		String timeA = " " + DateTimeHelper.getTimeString(destination.getRealTime(), null);

		result = stopN + timeN + lineN + stopA + timeA;

		return result;
	}

}
