/*
 * Turns a Trip's partial trips into one ordered list of TripEvent objects, each holding an action,
 * a location, planned and actual times, line data, notes, reports and nested child events.
 * generateFromTrip walks the partial trips in order and picks a branch by each leg's MOT code.
 * Top-level events are appended through addEvent, which links each new event to the previous one
 * as predecessor and successor. Turn instructions, passed stops and indoor steps go into a parent
 * event's child list and are chained only among themselves. A running routePointIndex adds up the
 * route point counts of earlier legs so that each event points into the joined route of the whole
 * trip.
 */
package com.ixvatro.efa.basic;

import android.util.Log;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class TripEvent implements Cloneable {

	private static final String LOG_TAG = "TripEvent";

	/**
	 * Each instance builds its own formatter for infoLine. A clone shares it with the original,
	 * because Object.clone copies fields shallowly.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("HH:mm");

	/**
	 * Filled once when the class loads and read by getDisplayLineName. If the config array is null
	 * the list stays empty, so the long line name is always shown.
	 */
	protected static ArrayList<Integer> forceShortLineNameForMOTs = null;

	static {
		forceShortLineNameForMOTs = new ArrayList<Integer>();
		String[] vals = AppConfig.getInstance().TripEvents_ForceShortLineNameForMOTs;
		if (vals != null) {
			for (String s : vals) {
				// Each entry must be a decimal integer; one that is not makes parseInt throw while
				// the class initializes.
				forceShortLineNameForMOTs.add(Integer.parseInt(s));
			}
		}
	}

	/**
	 * getActionName returns these constant names, and they are used as parts of I18n keys
	 * ("TripAction." + name). Renaming a constant therefore changes which text is looked up.
	 */
	public enum Action {
		CUSTOM, CONNECTION_INFO_97, CONNECTION_INFO_98, CYCLING, CYCLING_ARRIVE, DRIVING, ENTER_VEHICLE, EXIT_VEHICLE, GOTO, INDOOR_NAVIGATION_ARRIVAL, INDOOR_NAVIGATION_DEPARTURE, LEFT, NO_ACTION, PASS_THROUGH_STOP, PASS_THROUGH_STOP_START, PASS_THROUGH_STOP_END, PLAIN_TEXT, REACHED_DESTINATION, RIGHT, SHARP_LEFT, SHARP_RIGHT, SLIGHT_LEFT, SLIGHT_RIGHT, STARTING_AT, STRAIGHT, TRAVERSE_CROSSING, UNKNOWN_TURN_DIRECTION, UNKNOWN_TURN_INSTRUCTION, WALK, WALK_ARRIVE, WALK_PT, WALK_U_TURN, PARK, FOLLOW, LEAVE, ENTER
	}

	/**
	 * Index of the Trip's partial trip that produced this event. It stays -1 for events that are
	 * not tied to a leg, such as the start and destination events.
	 */
	int partialTripIndex = -1;

	/**
	 * Treated as meters: formattedDistance splits it into kilometers and a remainder in meters.
	 */
	private int distance;

	private String additionalText = null;

	private BookingInfo bookingInfo = null;

	private ArrayList<TripEvent> childEvents = new ArrayList<TripEvent>();

	// for some event types: that's their length in millis
	private long duration = -1;

	private HashMap<String, String> attributes = new HashMap<String, String>();

	private String imageURL = null;

	/**
	 * Defaults to true. generateFromTrip clears it on the walk events it builds for MOT 99 legs,
	 * and the three-argument generateFromTrip overload reads it.
	 */
	private boolean isHermesEvent = true;

	private boolean isRealtimeMonitored = false;

	private String lineID = null;

	private String lineName;

	/**
	 * Stays -1 until a leg's MOT code is copied in. isWalk, isCycle, isITEvent and
	 * getDisplayLineName compare against it.
	 */
	private int mot = -1;

	private String longLineName = "";

	/**
	 * Null unless the leg had realtime departures. In that case generateFromTrip fills it with a
	 * copy of them for the ENTER_VEHICLE event.
	 */
	private ArrayList<Long> nextRealtimeDepartures = null;

	private long nextRealtimeDeparturesRequestStamp = -1;

	private RoutePoint nextRoutePoint = null;

	private ArrayList<Note> notes = null;

	private TripEvent parentEvent = null;

	/**
	 * A value of -1 means no planned time. getTime uses this field only when it is 0 or greater.
	 */
	private long plannedTime = -1;

	private TripEvent predecessor = null;

	private ArrayList<Report> reports = null;

	/**
	 * Position in the route built by joining all legs' routes in trip order; -1 means it was never
	 * set.
	 */
	private int routePointIndex = -1;

	private final List<Sign> signs = new ArrayList<Sign>();

	private TripEvent successor = null;

	private final ArrayList<Ticket> tickets = new ArrayList<Ticket>();

	/**
	 * The actual or estimated time in milliseconds; -1 means unset. Read it through getTime, which
	 * may return plannedTime instead.
	 */
	private long time = -1;

	private String towardsText = "";

	// which action to take
	private Action action = Action.NO_ACTION;

	// position
	private Odv location = new Odv();

	// additional entrances registered for this event
	private final Set<Odv> entrances = new HashSet<Odv>(0);

	public TripEvent() {
		super();
	}

	public TripEvent(Action action) {
		this();
		this.action = action;
	}

	/**
	 * Replaces the default empty Odv. Passing null leaves the location null, and getLocationText,
	 * hasLocationInformation and the string methods check for that.
	 */
	public TripEvent(Odv location, Action action) {
		this(action);
		this.location = location;
	}

	/**
	 * entrances is a HashSet, so an Odv that is equal to one already added is dropped.
	 */
	public void addEntrance(Odv odv) {
		entrances.add(odv);
	}

	/**
	 * Links the new event to the current last element in both directions before appending it; the
	 * first event in an empty list gets no predecessor. An event appended with a plain list add is
	 * not linked to the event before it.
	 */
	protected static void addEvent(List<TripEvent> events, TripEvent event) {
		if (events.size() > 0) {
			TripEvent predecessor = events.get(events.size() - 1);
			event.setPredecessor(predecessor);
			predecessor.setSuccessor(event);
		}
		events.add(event);
	}

	/**
	 * Builds one child event per turn instruction under parentEvent and chains the children in
	 * order. Each child's time is the leg's departure plus that instruction's distance divided by
	 * walkingSpeed. Returns the distance of the last instruction, or 0 when there are none.
	 */
	protected static float addTurnInstructions(TripEvent parentEvent, PartialTrip pt, int partialTripIndex, float walkingSpeed, int routePointIndex)

	{
		boolean hasArriveEvent = false;
		float distance = 0;
		TripEvent childEvent;
		TripEvent pred = null;

		for (int j = 0; j < pt.getTurnInstructions().size(); j++) {
			TurnInstruction ti = pt.getTurnInstructions().get(j);
			distance = ti.getDistance();
			childEvent = new TripEvent(TripEvent.directionString2Action(ti.getAction()));
			childEvent.setParentEvent(parentEvent);
			if (pred != null) {
				childEvent.setPredecessor(pred);
				pred.setSuccessor(childEvent);
			}
			// walkingSpeed is in meters per millisecond, so the quotient is in milliseconds. For
			// example, 120 m at 0.001 m/ms gives 120000 ms, which places the event 2 minutes after
			// departure.
			float teTimeF = distance / walkingSpeed;
			long teTime = pt.getDepartureStamp() + (new Float(teTimeF)).longValue();
			childEvent.setTime(teTime);

			childEvent.setMot(pt.getMot());

			childEvent.setDistance((int) ti.getDistance());
			if (ti.getAttributes() != null)
				childEvent.getAttributes().putAll(ti.getAttributes());
			// Only instructions with a positive X coordinate get a location of their own; the
			// others keep the default empty Odv and no route point index.
			if (ti.getX() > 0.0f) {
				Odv location = new Odv();
				location.setCoords(ti.getX(), ti.getY());
				location.setLevel(ti.getLevel());
				if (ti.getLocationName() != null)
					location.setName(ti.getLocationName());
				childEvent.setLocation(location);

				//if a route exists, we can map this event to a routepoint
				if (pt.getCoordString() != null || pt.getRoute() != null) {
					// Route levels are updated from the turn instructions before route points are
					// matched to the instruction's location.
					Route.updateRouteLevelsUsingTurnInstructions(pt.getRoute(), pt.getTurnInstructions());
				}
				// This loop runs only when a route is present.
				for (int l = 0; pt.getRoute() != null && l < pt.getRoute().getNumRoutePoints(); l++) {
					RoutePoint rp = pt.getRoute().getPoint(l);
					// The loop does not break, so when several route points lie within 0.1 of the
					// location, the last one found sets the index.
					if (location.distanceTo((float) rp.x, (float) rp.y) < 0.1f) {
						childEvent.setRoutePointIndex(l);
					}
				}
			}

			childEvent.getSigns().addAll(ti.getSigns());
			parentEvent.getChildEvents().add(childEvent);
			pred = childEvent;
			childEvent.setPartialTripIndex(partialTripIndex);
			if (childEvent.getAction() == Action.WALK_ARRIVE || childEvent.getAction() == Action.CYCLING_ARRIVE) {
				hasArriveEvent = true;
			}
		}

		// When no instruction ended in an arrival, one is added at the leg's destination:
		// CYCLING_ARRIVE for MOT 107, which isCycle also treats as cycling, and WALK_ARRIVE for
		// every other MOT.
		if (!hasArriveEvent) {
			TripEvent finalChildEvent;
			if (pt.getMot() == 107) {
				finalChildEvent = new TripEvent(Action.CYCLING_ARRIVE);
				finalChildEvent.setMot(107);// make CYCLE events traceable
			} else {
				finalChildEvent = new TripEvent(Action.WALK_ARRIVE);
			}
			// pred is the last instruction's child event, or null when the leg had no
			// instructions.
			finalChildEvent.setPredecessor(pred);
			finalChildEvent.setPartialTripIndex(partialTripIndex);
			finalChildEvent.setLocation(pt.getDestination());
			finalChildEvent.setTime(pt.getDestination().getRealTime());
			finalChildEvent.setPlannedTime(pt.getDestination().getPlannedTime());
			parentEvent.getChildEvents().add(finalChildEvent);
		}
		return distance;
	}

	/**
	 * Matches the direction case-insensitively. Null, empty, "UNKNOWN" and
	 * "UNKNOWN_TURN_DIRECTION" all map to UNKNOWN_TURN_DIRECTION, and "U_TURN" maps to
	 * WALK_U_TURN. Any other unlisted string throws IllegalArgumentException, which propagates out
	 * of addTurnInstructions and generateFromTrip.
	 */
	private static Action directionString2Action(String direction) {

		Action action;
		if (direction == null || direction.length() == 0) {
			action = Action.UNKNOWN_TURN_DIRECTION;
		} else if (direction.equalsIgnoreCase("UNKNOWN_TURN_DIRECTION") || direction.equalsIgnoreCase("UNKNOWN")) {
			action = Action.UNKNOWN_TURN_DIRECTION;
		} else if (direction.equalsIgnoreCase("STRAIGHT")) {
			action = Action.STRAIGHT;
		} else if (direction.equalsIgnoreCase("LEFT")) {
			action = Action.LEFT;
		} else if (direction.equalsIgnoreCase("SLIGHT_LEFT")) {
			action = Action.SLIGHT_LEFT;
		} else if (direction.equalsIgnoreCase("SHARP_LEFT")) {
			action = Action.SHARP_LEFT;
		} else if (direction.equalsIgnoreCase("RIGHT")) {
			action = Action.RIGHT;
		} else if (direction.equalsIgnoreCase("SLIGHT_RIGHT")) {
			action = Action.SLIGHT_RIGHT;
		} else if (direction.equalsIgnoreCase("SHARP_RIGHT")) {
			action = Action.SHARP_RIGHT;
		} else if (direction.equalsIgnoreCase("U_TURN")) {
			action = Action.WALK_U_TURN;
		} else if (direction.equalsIgnoreCase("CYCLING")) {
			action = Action.CYCLING;
		} else if (direction.equalsIgnoreCase("CYCLING_ARRIVE")) {
			action = Action.CYCLING_ARRIVE;
		} else if (direction.equalsIgnoreCase("PASS_THROUGH_STOP")) {
			action = Action.PASS_THROUGH_STOP;
		} else if (direction.equalsIgnoreCase("PLAIN_TEXT")) {
			action = Action.PLAIN_TEXT;
		} else if (direction.equalsIgnoreCase("TRAVERSE_CROSSING")) {
			action = Action.TRAVERSE_CROSSING;
		} else if (direction.equalsIgnoreCase("FOLLOW")) {
			action = Action.FOLLOW;
		} else if (direction.equalsIgnoreCase("LEAVE")) {
			action = Action.LEAVE;
		} else if (direction.equalsIgnoreCase("ENTER")) {
			action = Action.ENTER;
		} else if (direction.equalsIgnoreCase("CUSTOM")) {
			action = Action.CUSTOM;
		} else {
			throw new IllegalArgumentException("What shall I do with that weird direction: " + direction + "?");
		}
		return action;
	}

	/**
	 * The result always starts with STARTING_AT and ends with REACHED_DESTINATION, with the events
	 * built for each leg in between. When generateHermesStuff is true, more events get times, MOT
	 * and line data, and every generated event is logged.
	 */
	public static List<TripEvent> generateFromTrip(Trip trip, boolean generateHermesStuff) {
		List<TripEvent> result = new ArrayList<TripEvent>();

		// Counts the route points of the legs already processed. It grows only at the end of a
		// loop pass for a leg that has a route, so a pass left early with continue does not add
		// that leg's points.
		int routePointIndex = 0;

		TripEvent te = new TripEvent(trip.getOrigin(), Action.STARTING_AT);
		// With no partial trips, the start event keeps time -1, planned time -1 and MOT -1.
		if (trip.getPartialTripCount() > 0) {
			PartialTrip pt = trip.getPartialTrip(0);
			// Use the departure time of the first partial trip as time for the starting event!
			te.setTime(pt.getDepartureStamp());
			te.setPlannedTime(pt.getPlannedDepartureStamp());
			te.setRealtimeMonitored(pt.isRealtimeMonitored());
			te.setMot(pt.getMot());

		}
		te.setRoutePointIndex(routePointIndex);
		TripEvent.addEvent(result, te);
		for (int i = 0; i < trip.getPartialTripCount(); i++) {
			PartialTrip prevPt = null;
			if (i > 0) {
				prevPt = trip.getPartialTrip(i - 1);
			}

			PartialTrip pt = trip.getPartialTrip(i);
			PartialTrip nextPt = null;
			if (i < (trip.getPartialTripCount() - 1)) {
				nextPt = trip.getPartialTrip(i + 1);
			}

			// MOT 99 legs whose origin and destination both have names get a walk event, possibly
			// with turn-instruction children. MOT 99 legs missing either name fall to the next
			// branch.
			if (pt.getMot() == 99 && pt.getOrigin().getName() != null && pt.getDestination().getName() != null) {
				// WALK events -> add other turn directions
				TripEvent te1;
				if (nextPt != null) {
					// A walk is shown at the destination, with MOT 100, when the config flag is
					// set, when the walk changes the named place, or when this is the first leg.
					// Otherwise it is skipped if the destination name equals the next leg's origin
					// name, and placed at the next origin in every remaining case.
					if (AppConfig.getInstance().TripEvents_Always_Show_Innerwalk_Between_Stops || (!pt.getOrigin().getName().equals(pt.getDestination().getName())) || prevPt == null) {
						te1 = new TripEvent(nextPt.getOrigin(), Action.WALK);
						te1.setLocation(pt.getDestination());
						te1.setMot(100);
						te1.setPartialTripIndex(i);
						if (generateHermesStuff) {
							te1.setTime(nextPt.getDepartureStamp());
						}
					} else if (pt.getDestination().getName().equals(nextPt.getOrigin().getName())) {
						continue;
					} else {
						te1 = new TripEvent(nextPt.getOrigin(), Action.WALK);
						te1.setLocation(nextPt.getOrigin());
						te1.setMot(pt.getMot());
						te1.setPartialTripIndex(i);
						if (generateHermesStuff) {
							te1.setTime(nextPt.getDepartureStamp());
						}
					}
				} else {
					// Last leg: the walk is placed at the leg's own destination.
					te1 = new TripEvent(pt.getDestination(), Action.WALK);
					te1.setLocation(pt.getDestination());
					te1.setMot(pt.getMot());
					te1.setPartialTripIndex(i);
					if (generateHermesStuff) {
						te1.setTime(pt.getDepartureStamp());
					}
				}

				// Speed is the total turn-instruction distance over the leg duration in meters per
				// millisecond. For example, 600 m over 480000 ms gives 0.00125 m/ms, which the
				// log's times 3600 shows as 4.5 km/h. The division is done in float, so a zero
				// duration gives Infinity or NaN rather than an exception.
				long walkDuration = pt.getArrivalStamp() - pt.getDepartureStamp();
				float totalDistance = 0;
				for (TurnInstruction instruction : pt.getTurnInstructions()) {
					totalDistance += instruction.getDistance();
				}
				float walkingSpeed = totalDistance / walkDuration;
				Log.d(LOG_TAG, "Calculated walking speed: " + walkingSpeed + " [m/ms] " + (walkingSpeed * 3600) + " [km/h]");

				// Duration is set only when both stamps are positive, so an unknown stamp of -1
				// leaves it at -1.
				if (pt.getArrivalStamp() > 0 && pt.getDepartureStamp() > 0) {
					te1.setDuration(pt.getArrivalStamp() - pt.getDepartureStamp());
				}

				if (pt.getTurnInstructions().size() > 0 && walkingSpeed > 0) {
					addTurnInstructions(te1, pt, i, walkingSpeed, routePointIndex);
				}

				te1.setNotes(pt.getNotes());
				te1.setReports(pt.getReports());
				te1.setRoutePointIndex(routePointIndex);
				te1.setPartialTripIndex(i);
				// In this mode the event is kept only if it has a location. Its time and MOT are
				// then overwritten with the leg's departure and MOT, which replaces the MOT 100
				// set above.
				if (generateHermesStuff) {
					if (te1.getLocation() != null) {
						te1.setTime(pt.getDepartureStamp());
						te1.setMot(pt.getMot());
						te1.setHermesEvent(false);
						TripEvent.addEvent(result, te1);
					}

				} else {
					te1.setHermesEvent(false);
					TripEvent.addEvent(result, te1);
				}
			} else if (pt.getMot() == 99) {

				// Such a leg is dropped on the first or last leg, and when it starts and ends at
				// the same named place.
				if (nextPt == null || prevPt == null || nextPt.getOrigin().getName().equals(prevPt.getDestination().getName())) {
					continue;
				}

				TripEvent te1 = new TripEvent(nextPt.getOrigin(), Action.WALK);
				te1.setLocation(nextPt.getOrigin());
				te1.setMot(pt.getMot());
				te1.setHermesEvent(false);
				te1.setPartialTripIndex(i);
				if (generateHermesStuff) {
					te1.setTime(nextPt.getDepartureStamp());
				}

				if (pt.getArrivalStamp() > 0 && pt.getDepartureStamp() > 0) {
					te1.setDuration(pt.getArrivalStamp() - pt.getDepartureStamp());
				}

				te1.setRoutePointIndex(routePointIndex);
				te1.setPartialTripIndex(i);
				if (generateHermesStuff) {

					// A departure of -1 falls back to the previous leg's arrival.
					if (pt.getDepartureStamp() == -1 && prevPt != null) {
						te1.setTime(prevPt.getArrivalStamp());
					}
					te1.setMot(pt.getMot());
					TripEvent.addEvent(result, te1);
				} else {
					TripEvent.addEvent(result, te1);
				}
			} else if (pt.getMot() == 100 || pt.getMot() == 101 || pt.getMot() == 102 || pt.getMot() == 104 || pt.getMot() == 106 || pt.getMot() == 107) {

				// The same speed calculation as in the MOT 99 branch; here the speed is passed to
				// addTurnInstructions without the positive-speed check.
				long walkDuration = pt.getArrivalStamp() - pt.getDepartureStamp();
				float totalDistance = 0;
				for (TurnInstruction instruction : pt.getTurnInstructions()) {
					totalDistance += instruction.getDistance();
				}
				float walkingSpeed = totalDistance / walkDuration;
				Log.d(LOG_TAG, "Calculated walking speed: " + walkingSpeed + " [m/ms] " + (walkingSpeed * 3600) + " [km/h]");

				TripEvent te1;
				// MOT 100 becomes WALK, 104 PARK and 106 DRIVING. 101, 102 and 107 all become
				// CYCLING.
				if (pt.getMot() == 100) {
					// Each action uses a copy of the destination, so the time changes made below
					// do not alter the partial trip's own Odv.
					te1 = new TripEvent(pt.getDestination().copy(), Action.WALK);
				} else if (pt.getMot() == 104) {
					te1 = new TripEvent(pt.getDestination().copy(), Action.PARK);
				} else if (pt.getMot() == 106) {
					te1 = new TripEvent(pt.getDestination().copy(), Action.DRIVING);
				} else {
					te1 = new TripEvent(pt.getDestination().copy(), Action.CYCLING);
				}
				te1.setMot(pt.getMot());
				te1.setDistance((int) totalDistance);
				if (pt.getArrivalStamp() > 0 && pt.getDepartureStamp() > 0) {
					te1.setDuration(pt.getArrivalStamp() - pt.getDepartureStamp());
				}
				te1.setNotes(pt.getNotes());
				te1.setReports(pt.getReports());
				te1.setPartialTripIndex(i);
				if (generateHermesStuff) {
					te1.setTime(pt.getDepartureStamp());
					// In this mode the location is replaced with the leg's origin itself, not a
					// copy.
					te1.setLocation(pt.getOrigin());
				} else {
					// When MOT 100 legs follow one another, this copy takes the next leg's origin
					// real time as both its planned and its real time.
					if (pt.getMot() == 100 && nextPt != null && nextPt.getMot() == 100) {
						te1.getLocation().setPlannedTime(nextPt.getOrigin().getRealTime());
						te1.getLocation().setRealTime(nextPt.getOrigin().getRealTime());// on reminders, set date to next reminder if multiple walks follow
					}
				}

				if (pt.getTurnInstructions().size() > 0) {
					addTurnInstructions(te1, pt, i, walkingSpeed, routePointIndex);
				}
				// Points at the end of this leg's route; a leg without a route adds no points.
				te1.setRoutePointIndex((pt.getRoute() != null ? pt.getRoute().getNumRoutePoints() : 0) + routePointIndex);
				if (pt.getRoute() != null && pt.getRoute().getNumRoutePoints() > 2) {// not only start and stop
					// Index 1 is the first point after the route's start point. onThisRoadSide
					// needs it and returns false while it is null.
					te1.setNextRoutePoint(pt.getRoute().getPoint(1));
				}
				addEvent(result, te1);
			} else if (pt.getMot() == 97) {
				// The connection event takes its time from this leg's arrival and its line,
				// direction, notes and reports from the next leg, so it assumes a following leg
				// exists.
				TripEvent te1 = new TripEvent(Action.CONNECTION_INFO_97);

				te1.setTime(pt.getArrivalStamp());
				te1.setLocation(pt.getOrigin());
				te1.setLineName(nextPt.getLineName());
				te1.setLongLineName(nextPt.getLongLineName());

				te1.setTowardsText(nextPt.getTowardsText());
				te1.setMot(nextPt.getMot());
				te1.setNotes(nextPt.getNotes());
				te1.setReports(nextPt.getReports());

				addEvent(result, te1);
				te1.setPartialTripIndex(i);
			} else if (pt.getMot() == 98) {
				TripEvent te1 = new TripEvent(Action.CONNECTION_INFO_98);
				te1.setLocation(pt.getDestination());
				addEvent(result, te1);
				te1.setPartialTripIndex(i);
			} else {
				// The check and the loop both read the origin's indoor instructions.
				if (pt.getOrigin().getIndoorInstruction().size() > 0) {
					// The container keeps the default NO_ACTION; only its children carry
					// INDOOR_NAVIGATION_DEPARTURE and the instruction text.
					TripEvent indoorEvent = new TripEvent();
					indoorEvent.setMot(100);
					for (int j = 0; j < pt.getOrigin().getIndoorInstruction().size(); j++) {
						TurnInstruction ti = pt.getOrigin().getIndoorInstruction().get(j);
						TripEvent childEvent = new TripEvent();
						childEvent.setParentEvent(indoorEvent);
						childEvent.setMot(100);
						childEvent.setAction(Action.INDOOR_NAVIGATION_DEPARTURE);
						childEvent.setAdditionalText(ti.getAction());
						childEvent.setDistance((int) ti.getDistance());
						childEvent.setImageURL(ti.getImageURL());
						if (j > 0) {
							// Child j is always added at index j, so index j - 1 in the list is
							// the child built in the previous pass.
							TripEvent pred = indoorEvent.getChildEvents().get(j - 1);
							childEvent.setPredecessor(pred);
							pred.setSuccessor(childEvent);
						}
						indoorEvent.getChildEvents().add(childEvent);
						childEvent.setPartialTripIndex(i);
					}
					addEvent(result, indoorEvent);
				}

				// Boarding is not shown again after a MOT 97 leg, because the CONNECTION_INFO_97
				// event already describes the next vehicle.
				if (prevPt == null || (prevPt != null && prevPt.getMot() != 97)) {
					TripEvent te1 = new TripEvent(pt.getOrigin(), Action.ENTER_VEHICLE);
					te1.setTime(pt.getDepartureStamp());
					te1.setPlannedTime(pt.getPlannedDepartureStamp());
					te1.setRealtimeMonitored(pt.isRealtimeMonitored());

					if (pt.getTickets().size() > 0) {
						te1.getTickets().addAll(pt.getTickets());
					}
					te1.setLineName(pt.getLineName());
					te1.setLongLineName(pt.getLongLineName());
					te1.setLineID(pt.getLineID());
					te1.setMot(pt.getMot());
					// For MOT codes 96 and above, both names are replaced by the localized
					// "Mot_<code>" text.
					if (te1.getMot() >= 96) {
						te1.setLineName(I18n.get("Mot_" + te1.getMot()));
						te1.setLongLineName(I18n.get("Mot_" + te1.getMot()));
					}
					te1.setTowardsText(pt.getTowardsText());
					te1.setNotes(pt.getNotes());
					te1.setReports(pt.getReports());
					te1.setBookingInfo(pt.getBookingInfo());
					te1.getAttributes().putAll(pt.getOrigin().getAttributes());
					te1.setRoutePointIndex(routePointIndex);
					// Hidden feature: access a customizer to add custom information to the locations of the TripEvents.
					AppConfig.getInstance().Trips_Customizer.addSpecialAttributes(te1);
					addEvent(result, te1);
					// The departures are copied one by one into a new list, so changes to the
					// event's list do not reach the partial trip's list.
					if (pt.getNextRealtimeDepartures() != null) {
						te1.setNextRealtimeDepartures(new ArrayList<Long>());
						for (int j = 0; j < pt.getNextRealtimeDepartures().size(); j++) {
							te1.getNextRealtimeDepartures().add(pt.getNextRealtimeDepartures().get(j));
						}
						te1.setNextRealtimeDeparturesRequestStamp(pt.getNextRealtimeDeparturesRequestStamp());
					}
					te1.setPartialTripIndex(i);
				}

				// passed stops
				if (pt.getPassedStops().size() > 0) {
					TripEvent pred = null;
					// The parent is the last top-level event. That is this leg's ENTER_VEHICLE
					// when it was added, and otherwise whatever event came before it.
					TripEvent parent = result.get(result.size() - 1);

					// The boarding delay is carried over to stops without realtime. For example, a
					// parent 5 minutes late shifts each such stop's planned time by 5 minutes.
					long parentDelay = 0;
					if (parent.isRealtimeMonitored()) {
						parentDelay = parent.getTime() - parent.getPlannedTime();
					}
					for (int j = 0; j < pt.getPassedStops().size(); j++) {
						Odv stop = pt.getPassedStops().get(j);
						// dont add the start and end stops as passed stops. They are already added as ENTER_VEHICLE/EXIT_VEHICLE events
						if ((j == 0 && stop.equalsForEFA(pt.getOrigin())) || (j == pt.getPassedStops().size() - 1 && stop.equalsForEFA(pt.getDestination()))) {
							continue;
						}

						boolean hasRealtime = stop.getRealTime() != -1;

						TripEvent te1 = new TripEvent(Action.PASS_THROUGH_STOP);
						te1.setParentEvent(parent);
						te1.setLocation(stop);
						te1.setPlannedTime(stop.getPlannedTime());
						te1.setRealtimeMonitored(hasRealtime);
						if (hasRealtime) {
							te1.setTime(stop.getRealTime());
						} else {
							// With a display type starting with "DelayOnly", such stops keep time
							// -1, so getTime returns their planned time, since they are not
							// realtime-monitored.
							if (!AppConfig.getInstance().Departures_DisplayType.startsWith("DelayOnly")) {
								te1.setTime(stop.getPlannedTime() + parentDelay);
							}

						}
						te1.setPartialTripIndex(i);
						if (generateHermesStuff) {
							te1.setMot(pt.getMot());
							te1.setLineID(pt.getLineID());
							te1.setLineName(pt.getLineName());
							te1.setLongLineName(pt.getLongLineName());
						}
						if (pred != null) {
							te1.setPredecessor(pred);
							pred.setSuccessor(te1);
						}
						parent.getChildEvents().add(te1);
						pred = te1;
					}
				}

				// don't add an EXIT event if the next event is a connection (leave at the last stop _with_ the vehicle)
				if (nextPt == null || (nextPt != null && nextPt.getMot() != 97)) {
					TripEvent te1 = new TripEvent(pt.getDestination(), Action.EXIT_VEHICLE);
					te1.setTime(pt.getArrivalStamp());
					te1.setPlannedTime(pt.getPlannedArrivalStamp());
					te1.setRealtimeMonitored(pt.isRealtimeMonitored());
					te1.setLocation(pt.getDestination());
					te1.setPartialTripIndex(i);
					if (generateHermesStuff) {
						te1.setMot(pt.getMot());
						te1.setLineName(pt.getLineName());
						te1.setLongLineName(pt.getLongLineName());
						te1.setLineID(pt.getLineID());
						// Without a long line name, both names fall back to the localized MOT
						// text, and an empty direction falls back to the destination name below.
						if (te1.getLongLineName() == null || te1.getLongLineName().length() == 0) {
							te1.setLineName(I18n.get("Mot_" + te1.getMot()));
							te1.setLongLineName(I18n.get("Mot_" + te1.getMot()));
						}
						te1.setTowardsText(pt.getTowardsText());
						if (te1.getTowardsText() == null || te1.getTowardsText().length() == 0) {
							te1.setTowardsText(pt.getDestination().getName());
						}
					}
					te1.getAttributes().putAll(pt.getDestination().getAttributes());
					// Without a route, the exit keeps routePointIndex -1.
					if (pt.getRoute() != null) {
						te1.setRoutePointIndex(pt.getRoute().getNumRoutePoints() + routePointIndex);
					}
					addEvent(result, te1);
					// A transfer walk is added only when the next leg's MOT is below 96 and the
					// stop full names differ. Its routePointIndex is the start of this leg,
					// because the counter has not been advanced yet.
					if (nextPt != null && nextPt.getMot() < 96 && !pt.getDestination().getFullName().equals(nextPt.getOrigin().getFullName())) {
						TripEvent te2 = new TripEvent(pt.getDestination(), Action.WALK);
						te2.setLocation(nextPt.getOrigin());
						te2.setRoutePointIndex(routePointIndex);

						addEvent(result, te2);
						te2.setPartialTripIndex(i);
						if (generateHermesStuff) {
							te2.setMot(pt.getMot());
							te2.setTime(pt.getArrivalStamp());
							te2.setLineName(pt.getLineName());
							te2.setLongLineName(pt.getLongLineName());
							te2.setLineID(pt.getLineID());
							if (te2.getLongLineName() == null || te2.getLongLineName().length() == 0) {
								te2.setLineName(I18n.get("Mot_" + te2.getMot()));
								te2.setLongLineName(I18n.get("Mot_" + te2.getMot()));
							}
							te2.setTowardsText(pt.getTowardsText());
							if (te2.getTowardsText() == null || te2.getTowardsText().length() == 0) {
								te2.setTowardsText(pt.getDestination().getName());
							}
						}

					}
				}

				if (pt.getDestination().getIndoorInstruction().size() > 0) {
					// Unlike the departure container, this one carries INDOOR_NAVIGATION_ARRIVAL,
					// and its children are PLAIN_TEXT steps.
					TripEvent indoorEvent = new TripEvent(Action.INDOOR_NAVIGATION_ARRIVAL);
					indoorEvent.setMot(100);
					for (int j = 0; j < pt.getDestination().getIndoorInstruction().size(); j++) {
						TurnInstruction ti = pt.getDestination().getIndoorInstruction().get(j);
						TripEvent childEvent = new TripEvent();
						childEvent.setParentEvent(indoorEvent);
						childEvent.setMot(100);
						childEvent.setAction(Action.PLAIN_TEXT);
						childEvent.setAdditionalText(ti.getAction());
						childEvent.setDistance((int) ti.getDistance());
						childEvent.setImageURL(ti.getImageURL());
						if (j > 0) {
							TripEvent pred = indoorEvent.getChildEvents().get(j - 1);
							childEvent.setPredecessor(pred);
							pred.setSuccessor(childEvent);
						}
						childEvent.setPartialTripIndex(i);
						indoorEvent.getChildEvents().add(childEvent);

					}
					indoorEvent.setPartialTripIndex(i);
					// Added with a plain list add, not addEvent, so this event gets no
					// predecessor. The next addEvent call still links it to the following event.
					result.add(indoorEvent);
				}

			}
			if (pt.getRoute() != null) {
				routePointIndex += pt.getRoute().getNumRoutePoints();
			}
		}

		// The destination event keeps the default empty location and takes its times from the
		// whole trip.
		TripEvent te1 = new TripEvent(Action.REACHED_DESTINATION);
		te1.setRoutePointIndex(routePointIndex);
		te1.setPlannedTime(trip.getPlannedArrivalStamp());
		te1.setTime(trip.getRealtimeArrivalStamp());
		te1.setRealtimeMonitored(trip.isRealTimeMonitored());

		TripEvent.addEvent(result, te1);

		if (generateHermesStuff) {
			Iterator<TripEvent> iter = result.iterator();
			while (iter.hasNext()) {
				TripEvent tripEvent = iter.next();
				// Each event is logged through toString, which is toShortString.
				com.ixvatro.common.hermes.Log.d(LOG_TAG, "generatedTripEvent: " + tripEvent);
			}
			com.ixvatro.common.hermes.Log.d(LOG_TAG, "#of TripEvents " + result.size());
		}

		return result;
	}

	/**
	 * When removeNonHermesEvents is true, only the first event of the generated list is examined.
	 * It is removed if its Hermes flag is cleared.
	 */
	public static List<TripEvent> generateFromTrip(Trip trip, boolean generateHermesStuff, boolean removeNonHermesEvents) {
		List<TripEvent> result = TripEvent.generateFromTrip(trip, generateHermesStuff);
		if (removeNonHermesEvents) {
			Iterator<TripEvent> iter = result.iterator();
			TripEvent tripEvent = iter.next();
			if (!tripEvent.isHermesEvent) {
				com.ixvatro.common.hermes.Log.d(LOG_TAG, "No HERMES event. Removing it.");
				iter.remove();
			}
		}
		return result;
	}

	/**
	 * Object.clone copies fields shallowly; only the location is copied deeply. The clone shares
	 * its child list, attributes, signs, tickets, notes, reports and predecessor and successor
	 * links with the original.
	 */
	@Override
	public TripEvent clone() {
		try {
			TripEvent clone = (TripEvent) super.clone();
			if (location != null)
				clone.location = location.copy();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new Error("Cloning of TripEvent failed.");
		}
	}

	/**
	 * Equality covers action, longLineName, location, mot, plannedTime, the raw time field and
	 * towardsText. Distance, line name, children and links are ignored, and hashCode uses the same
	 * fields.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		TripEvent other = (TripEvent) obj;

		if (this.action != other.action) {
			return false;
		}

		if (this.longLineName == null) {
			if (other.longLineName != null) {
				return false;
			}
		} else if (!this.longLineName.equals(other.longLineName)) {
			return false;
		}

		if (this.location == null) {
			if (other.location != null) {
				return false;
			}
		} else if (!this.location.equals(other.location)) {
			return false;
		}

		if (this.mot != other.mot) {
			return false;
		}

		if (this.plannedTime != other.plannedTime) {
			return false;
		}

		if (this.time != other.time) {
			return false;
		}

		if (this.towardsText == null) {
			if (other.towardsText != null) {
				return false;
			}
		} else if (!this.towardsText.equals(other.towardsText)) {
			return false;
		}

		return true;
	}

	/**
	 * Distances of 1000 m or more show only whole kilometers after the localized "About" text. For
	 * example, 2500 gives "About 2" plus the kilometers label, and 999 gives "999 m".
	 */
	public String formattedDistance() {
		StringBuilder sb = new StringBuilder();
		int kilometers = distance / 1000;
		int meters = distance % 1000;
		if (kilometers > 0) {
			sb.append(I18n.get("About")).append(" ").append(kilometers).append(" ").append(I18n.get("Kilometers"));
		} else {
			sb.append(meters).append(" ").append("m");
		}

		return sb.toString();
	}

	public Action getAction() {
		return this.action;
	}

	public String getActionName() {
		return this.action.name();
	}

	public String getActionText() {
		String result = "";
		if (action != null) {
			result = I18n.get("TripAction." + getActionName());
		}
		return result;
	}

	/**
	 * Looks up a MOT-specific key, for example "TripAction.100.WALK" for a WALK event asked with
	 * MOT 100.
	 */
	public String getActionText(int mot) {
		String result = "";
		if (action != null) {
			result = I18n.get("TripAction." + mot + "." + getActionName());
		}
		return result;
	}

	public String getAdditionalText() {
		return additionalText;
	}

	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	public BookingInfo getBookingInfo() {
		return bookingInfo;
	}

	public ArrayList<TripEvent> getChildEvents() {
		return childEvents;
	}

	/**
	 * The location name is appended after a space only when it is not empty.
	 */
	public String getDescription() {
		String s = getActionText();
		String loc = getLocationText();
		if (loc.length() > 0) {
			s = s + " " + getLocationText();
		}
		return s;
	}

	/**
	 * The int MOT is boxed to an Integer, so contains matches the configured list by value.
	 */
	public String getDisplayLineName() {
		String lineName = getLongLineName();
		// configured MOTs show the short line name instead
		if (forceShortLineNameForMOTs.contains(getMot())) {
			lineName = getLineName();
		}
		return lineName;
	}

	public int getDistance() {
		return distance;
	}

	public long getDuration() {
		return duration;
	}

	public Set<Odv> getEntrances() {
		return entrances;
	}

	public String getImageURL() {
		return imageURL;
	}

	public String getLineID() {
		return lineID;
	}

	/**
	 * Splits the line ID on colons; a null ID gives an empty array.
	 */
	protected String[] getLineIDFields() {
		return (lineID == null ? new String[0] : lineID.split(":"));
	}

	public String getLineIDFields(int index) {
		String[] s = getLineIDFields();
		// An index past the end gives "". For example, "a:b" gives "b" at index 1 and "" at index
		// 2, while a negative index throws.
		return index >= s.length ? "" : s[index];
	}

	public String getLineName() {
		return this.lineName;
	}

	public Odv getLocation() {
		return location;
	}

	public String getLocationText() {
		String result = "";
		if (location != null && location.getName() != null) {
			result = location.getName();
		}
		return result;
	}

	public String getLongLineName() {
		return longLineName;
	}

	/**
	 * Only reports that reference at least one note are considered, unless there are none, in
	 * which case all reports are used. Among them, a later CANCELED replaces any earlier choice,
	 * HEAVILY_DELAYED replaces anything except CANCELED, and otherwise the first report stays. An
	 * empty list gives null.
	 */
	public Report getMostImportantReport() {
		Report worst = null;
		List<Report> repList = new ArrayList<Report>();
		for (Report report : getReports()) {
			// only reports which reference a note
			if (report.getReferencedNotes().size() != 0) {
				repList.add(report);
			}
		}
		if (repList.isEmpty()) {
			// fall back to all reports
			repList = getReports();
		}

		for (Report report : repList) {
			if (worst == null) {
				worst = report;
				continue;
			}

			if (report.getContent().equals("CANCELED")) {
				worst = report;
			} else if (report.getContent().equals("HEAVILY_DELAYED") && !worst.getContent().equals("CANCELED")) {
				worst = report;
			}

		}
		return worst;
	}

	public int getMot() {
		return mot;
	}

	public ArrayList<Long> getNextRealtimeDepartures() {
		return nextRealtimeDepartures;
	}

	public long getNextRealtimeDeparturesRequestStamp() {
		return nextRealtimeDeparturesRequestStamp;
	}

	public RoutePoint getNextRoutePoint() {
		return nextRoutePoint;
	}

	public ArrayList<Note> getNotes() {
		return notes;
	}

	public TripEvent getParentEvent() {
		return parentEvent;
	}

	public int getPartialTripIndex() {
		return partialTripIndex;
	}

	public long getPlannedTime() {
		return this.plannedTime;
	}

	public TripEvent getPredecessor() {
		return predecessor;
	}

	public ArrayList<Report> getReports() {
		return reports;
	}

	public int getRoutePointIndex() {
		return routePointIndex;
	}

	public List<Sign> getSigns() {
		return signs;
	}

	public TripEvent getSuccessor() {
		return successor;
	}

	public ArrayList<Ticket> getTickets() {
		return tickets;
	}

	/**
	 * A non-realtime event with a planned time returns plannedTime when time is unset (0 or less)
	 * or equal to it. For example, planned 36000000 with time -1 returns 36000000, while a
	 * realtime-monitored event returns time even when it is -1.
	 */
	public long getTime() {
		if (!isRealtimeMonitored && plannedTime >= 0 && (time <= 0 || time == plannedTime)) {
			return plannedTime;
		} else {
			return time;
		}
	}

	public String getTowardsText() {
		return towardsText;
	}

	public String getVisualDirectionInfoLine(Odv odv) {
		String retVal = "";
		if (location != null) {
			// Index 0 of the returned array is used as whole kilometers. When it is zero, the
			// meter distance is shown instead.
			int[] distance = location.distanceToKmAM(odv);
			if (distance[0] > 0) {
				retVal = I18n.get("About") + " " + distance[0] + " " + I18n.get("Kilometers");
			} else {
				retVal = String.valueOf(location.distanceTo(odv)) + "m";
			}
		}
		return retVal;
	}

	/**
	 * Switches to kilometers only above 1 km after truncation. So 1999.9 gives "1999m" and 2000
	 * gives "About 2" plus the kilometers label, unlike formattedDistance, which switches at 1000.
	 */
	public String getVisualDirectionInfoLineDistance(double meters) {

		int metersInt = new Double(meters).intValue();
		int kms = metersInt / 1000;
		String retVal;
		if (kms > 1) {
			retVal = I18n.get("About") + " " + kms + " " + I18n.get("Kilometers");
		} else {
			retVal = metersInt + "m";
		}
		return retVal;
	}

	public boolean hasChildEvents() {
		return childEvents.size() > 0;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((action == null) ? 0 : action.hashCode());
		result = prime * result + ((longLineName == null) ? 0 : longLineName.hashCode());
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		result = prime * result + mot;
		result = prime * result + (int) (plannedTime ^ (plannedTime >>> 32));
		result = prime * result + (int) (time ^ (time >>> 32));
		result = prime * result + ((towardsText != null) ? towardsText.hashCode() : 0);
		return result;
	}

	public boolean hasLineInformation() {
		return (this.getDisplayLineName() != null) && (this.getDisplayLineName().length() > 0);
	}

	public boolean hasLocationInformation() {
		return ((this.getLocation() != null) && this.getLocation().hasValidCoordinates());
	}

	/**
	 * Formats plannedTime directly, not getTime, so an unset planned time of -1 still produces a
	 * clock string.
	 */
	public String infoLine() {
		return dateFormat.format(this.plannedTime) + " " + I18n.get("TripAction." + getActionName());
	}

	public boolean isCycle() {
		return mot == 107;
	}

	public boolean isHermesEvent() {
		return isHermesEvent;
	}

	/**
	 * True for every MOT of 99 and above, including the 100 to 107 codes handled in
	 * generateFromTrip.
	 */
	public boolean isITEvent() {
		return mot >= 99;
	}

	public boolean isRealtimeMonitored() {
		return isRealtimeMonitored;
	}

	/**
	 * True for the three left and three right variants, STRAIGHT, WALK_U_TURN, WALK_ARRIVE, ENTER
	 * and LEAVE, and for any event with an INDOOR_TYPE attribute. WALK, CYCLING and CUSTOM without
	 * that attribute give false.
	 */
	public boolean isTurnInstruction() {
		boolean result = false;
		boolean left = false;
		boolean right = false;
		int turnFlag = 0;

		// build turn indicators
		if (action.equals(Action.SLIGHT_LEFT) || action.equals(Action.LEFT) || action.equals(Action.SHARP_LEFT)) {
			left = true;
		}
		if (action.equals(Action.SLIGHT_RIGHT) || action.equals(Action.RIGHT) || action.equals(Action.SHARP_RIGHT)) {
			right = true;
		}
		if (action.equals(Action.STRAIGHT) || action.equals(Action.WALK_U_TURN) || action.equals(Action.WALK_ARRIVE) || action.equals(Action.ENTER)
				|| action.equals(Action.LEAVE) || getAttributes().containsKey("INDOOR_TYPE")) {
			turnFlag = 1;
		}

		if (left || right || turnFlag != 0) {
			result = true;
		}

		return result;
	}

	public boolean isWalk() {
		return (mot == 99 || mot == 100);
	}

	/**
	 * Compares the absolute bearings, from atan2(dx, dy), from the current position to the event
	 * location and to the next route point. The result is true when the location's angle is the
	 * larger one, and false when either point is missing.
	 */
	public boolean onThisRoadSide(Odv currentPos) {
		boolean result = false;
		if (nextRoutePoint != null && location != null) {
			double dxA = location.getCoordX() - currentPos.getCoordX();
			double dyA = location.getCoordY() - currentPos.getCoordY();

			double dxB = nextRoutePoint.x - currentPos.getCoordX();
			double dyB = nextRoutePoint.y - currentPos.getCoordY();

			double atanA = Math.abs(Math.atan2(dxA, dyA));
			double atanB = Math.abs(Math.atan2(dxB, dyB));

			result = ((atanA - atanB) > 0);
		}
		return result;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public void setAdditionalText(String additionalText) {
		this.additionalText = additionalText;
	}

	/**
	 * Replaces the map object. Later putAll calls in generateFromTrip write into whichever map is
	 * set at that time.
	 */
	public void setAttributes(HashMap<String, String> attributes) {
		this.attributes = attributes;
	}

	public void setBookingInfo(BookingInfo bookingInfo) {
		this.bookingInfo = bookingInfo;
	}

	public void setChildEvents(ArrayList<TripEvent> childEvents) {
		this.childEvents = childEvents;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setHermesEvent(boolean isHermesEvent) {
		this.isHermesEvent = isHermesEvent;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public void setLineID(String lineID) {
		this.lineID = lineID;
	}

	public void setLineName(String lineName) {
		this.lineName = lineName;
	}

	public void setLocation(Odv location) {
		this.location = location;
	}

	public void setLongLineName(String lineName) {
		this.longLineName = lineName;
	}

	public void setMot(int mot) {
		this.mot = mot;
	}

	public void setNextRealtimeDepartures(ArrayList<Long> nextRealtimeDepartures) {
		this.nextRealtimeDepartures = nextRealtimeDepartures;
	}

	public void setNextRealtimeDeparturesRequestStamp(long nextRealtimeDeparturesRequestStamp) {
		this.nextRealtimeDeparturesRequestStamp = nextRealtimeDeparturesRequestStamp;
	}

	public void setNextRoutePoint(RoutePoint nextRoutePoint) {
		this.nextRoutePoint = nextRoutePoint;
	}

	public void setNotes(ArrayList<Note> notes) {
		this.notes = notes;
	}

	public void setParentEvent(TripEvent parentEvent) {
		this.parentEvent = parentEvent;
	}

	public void setPartialTripIndex(int partialTripIndex) {
		this.partialTripIndex = partialTripIndex;
	}

	public void setPlannedTime(long plannedTime) {
		this.plannedTime = plannedTime;
	}

	public void setPredecessor(TripEvent predecessor) {
		this.predecessor = predecessor;
	}

	public void setRealtimeMonitored(boolean isRealtimeMonitored) {
		this.isRealtimeMonitored = isRealtimeMonitored;
	}

	public void setReports(ArrayList<Report> reports) {
		this.reports = reports;
	}

	public void setRoutePointIndex(int routePointIndex) {
		this.routePointIndex = routePointIndex;
	}

	public void setSuccessor(TripEvent successor) {
		this.successor = successor;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setTowardsText(String towardsText) {
		this.towardsText = towardsText;

	}

	/**
	 * Uses the raw time field, not getTime, and adds the route point index. ENTER_VEHICLE events
	 * also get the long line name and direction.
	 */
	public String toLongerString() {
		String s;
		if (location != null) {
			s = DateTimeHelper.getTimeString(time, null) + " " + getActionName() + " " + location.getName() + "[" + routePointIndex + "]";
			if (action.equals(Action.ENTER_VEHICLE)) {
				s += " (" + longLineName + "->" + towardsText + ")";
			}
		} else {
			s = DateTimeHelper.getTimeString(time, null) + " " + getActionName() + " location not set";
		}
		return s;
	}

	/**
	 * Uses getTime, so an unset time shows the planned time.
	 */
	public String toShortString() {
		return location != null ? DateTimeHelper.getTimeString(getTime(), null) + " " + getActionName() + " " + location.getName()
				: DateTimeHelper.getTimeString(getTime(), null) + " " + getActionName() + " location not set";
	}

	@Override
	public String toString() {
		return toShortString();
	}

}
