package com.ixvatro.efa.basic;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main trip class for displaying, visualising and using efa trips
 */
public class Trip implements Serializable {

	private TripAddData addData = null;

	protected List<PartialTrip> partialTrips = new ArrayList<PartialTrip>();
	
	private final List<String> tariffZones = new ArrayList<String>();
	
	private final List<String>  combinedTariffZones = new ArrayList<String>();

	private final List<Ticket> tickets = new ArrayList<Ticket>();

	protected HashMap<String, String> genericAttributes = new HashMap<String, String>();

	protected int resultIndex = -1;

	protected String requestId;

	protected String sessionId;

	protected ElevationData elevationData;

	private String label = null; //display label of the trip
	
	private int optValue = 0;
	
	private boolean isAlternativeTrip = false;
	
	private Object tag; //additional data, which is simply carried along
	
	private int groupIndex = 0; //the group this trip belongs to... if grouped.

	protected List<Integer> viaIndices; //trip nodes as indices of partial trips where a via station is stopped (if available)

	protected List<Note> tripNotes = new ArrayList<Note>();

	/**
	 * estimates the duration for the given distance using the configured speed of the mot
	 * 
	 * @return the estimated duration, 0 if no speed is configured for the mot
	 */
	public static long estimateDuration(double distance, int mot) {
		long dur = 0;
		int speed = 0;
		switch (mot) {
		case 99:
			speed = AppConfig.getInstance().IT_99_Speed;
			break;
		case 100:
			speed = AppConfig.getInstance().IT_100_Speed;
			break;
		case 105:
			speed = AppConfig.getInstance().IT_105_Speed;
			break;
		case 106:
			speed = AppConfig.getInstance().IT_106_Speed;
			break;
		case 107:
			speed = AppConfig.getInstance().IT_107_Speed;
			break;
		default:
			break;
		}
		if (speed > 0) {
			// Speed is in km/h and distance in metres, and the result is in milliseconds: 3.6E06 *
			// 1000 m / 10 km/h = 360000 ms, which is six minutes. The division stays in double
			// until the cast truncates it.
			dur = (long) (3.6E06 * distance / speed);
		}
		return dur;
	}

	public void addPartialTrip(PartialTrip pt) {
		partialTrips.add(pt);
	}

	public void addTicket(int index, Ticket ticket) {
		tickets.add(index, ticket);
	}

	public void addTicket(Ticket ticket) {
		tickets.add(ticket);
	}

	public void addTripNote(Note note) {
		tripNotes.add(note);
	}

	public Map<Integer, Long> calculateMotDurations() {
		Map<Integer, Long> retVal = new HashMap<Integer, Long>();
		for (PartialTrip partialTrip : partialTrips) {
			int mot = partialTrip.getMot();
			// Arrival minus departure of each leg. The time spent waiting between legs is never
			// counted, so the totals can add up to less than the trip duration.
			long duration = partialTrip.getArrivalStamp() - partialTrip.getDepartureStamp();
			if (!retVal.containsKey(mot)) {
				retVal.put(mot, 0L);
			}
			// Legs sharing a mot are summed into one entry. The map holds only mots that actually
			// occur.
			long totalDuration = retVal.get(mot);
			totalDuration += duration;
			retVal.put(mot, totalDuration);
		}
		return retVal;
	}

	public Map<Integer, Double> calculateMotRouteLengths() {
		Map<Integer, Double> retVal = new HashMap<Integer, Double>();
		for (PartialTrip partialTrip : partialTrips) {
			int mot = partialTrip.getMot();
			double length = partialTrip.estimateRouteLength();
			// Individual transport legs use their IT distance in place of the geometric estimate.
			if (partialTrip.isIndividualTransport()) {
				length = partialTrip.getITDistance();
			}
			if (!retVal.containsKey(mot)) {
				retVal.put(mot, 0.0);
			}
			double totalLength = retVal.get(mot);
			totalLength += length;
			retVal.put(mot, totalLength);
		}
		return retVal;
	}

	/**
	 * compares two trips
	 * 
	 * @param other
	 * @return true if both trips have same amount of partialTrips and the partialTrips are equals as well
	 */
	public boolean equals(Trip other) {
		boolean same = false;
		// Legs are compared pairwise in order, so the same legs in a different order are not
		// equal. This overloads rather than overrides Object.equals, so collections and hashing do
		// not use it.
		if (other != null && getPartialTripCount() == other.getPartialTripCount()) {
			for (int i = 0; i < getPartialTripCount(); i++) {
				PartialTrip pt = getPartialTrip(i);
				PartialTrip opt = other.getPartialTrip(i);
				if (!pt.equals(opt)) {
					return same;
				}
			}
			same = true;
		}
		return same;
	}

	public double estimateRouteLength() {
		double retVal = 0;
		for (PartialTrip pt : getPartialTrips()) {
			retVal += pt.estimateRouteLength();
		}
		return retVal;
	}

	public RoutePoint findOdvFromLength(double length) {
		RoutePoint target = null;
		double calculatedLength = 0;

		for (PartialTrip pt : getPartialTrips()) {
			// Skips whole partial trips while their summed estimated length stays below the
			// target. The first partial trip that reaches or passes the target is searched point
			// by point.
			if (pt.estimateRouteLength() + calculatedLength < length) {
				calculatedLength += pt.estimateRouteLength();
			} else {
				// The remaining length to walk inside this partial trip, measured from its first
				// route point.
				double macroLength = length - calculatedLength;
				List<RoutePoint> routingPoints = pt.getRoute().getPoints();
				double tempLength = 0;
				for (int i = 0; i < routingPoints.size() - 1; i++) {
					RoutePoint p1 = routingPoints.get(i);
					RoutePoint p2 = routingPoints.get(i + 1);
					tempLength += Math.hypot(p1.x - p2.x, p1.y - p2.y);
					// Returns the start point of the segment in which the cumulative distance
					// first reaches the remaining length, not an interpolated point. If no segment
					// reaches it, the search goes on with the next partial trip without adding
					// this one's length. It returns null when the target lies beyond the whole
					// route.
					if (tempLength >= macroLength) {
						target = p1;
						return target;
					}
				}
			}
		}
		return target;
	}

	public List<RoutePoint> generateRoutePoints() {
		List<RoutePoint> result = new ArrayList<RoutePoint>();
		// iterate first on partial trips
		for (int i = 0; i < getPartialTripCount(); i++) {
			PartialTrip pt = getPartialTrip(i);
			// add origin as first point
			Odv odv = pt.getOrigin();
			result.add(new RoutePoint(odv.getCoordX(), odv.getCoordY()));
			// add route between origin and destination
			for (int j = 0; j < pt.getRoute().getNumRoutePoints(); j++) {
				RoutePoint p = pt.getRoute().getPoint(j);
				result.add(p);
			}
			// add destination as last point
			odv = pt.getDestination();
			result.add(new RoutePoint(odv.getCoordX(), odv.getCoordY()));
		}
		return result;
	}

	public TripAddData getAddData() {
		return addData;
	}

	public List<Note> getAllNotes() {
		ArrayList<Note> notes = new ArrayList<Note>();
		for (PartialTrip pt : partialTrips) {
			if (pt.getNotes() != null && pt.getNotes().size() > 0) {
				notes.addAll(pt.getNotes());
			}
		}
		return notes;
	}

	public Rect getBoundingBox() {
		long begin = SystemClock.elapsedRealtime();

		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		
		for (PartialTrip parTrip : partialTrips) {
			Route route = parTrip.getRoute();
			for (RoutePoint rp : route.getPoints()) {
				minX = Math.min(minX, rp.x);
				maxX = Math.max(maxX, rp.x);
				minY = Math.min(minY, rp.y);
				maxY = Math.max(maxY, rp.y);
			}
		}

		// benchmark
		MDVLogger.v("BENCHMARK", "Trip determination of bounding box took: " + (SystemClock.elapsedRealtime() - begin));

		// Rect takes (left, top, right, bottom), so maxY goes in as top and minY as bottom, which
		// makes y grow upwards. With no route points, all four casts start from ±Double.MAX_VALUE
		// and saturate to Integer.MIN_VALUE or Integer.MAX_VALUE.
		Rect bbox = new Rect((int) minX, (int) maxY, (int) maxX, (int) minY);
		return bbox;
	}

	/**
	 * get destination of trip
	 * 
	 * @return odv of final destination of trip
	 */
	public Odv getDestination() {
		// Throws IndexOutOfBoundsException when the trip has no partial trips.
		PartialTrip pt = getPartialTrip(getPartialTripCount() - 1);
		return pt.getDestination();
	}

	/**
	 * get the duration of the entire trip based on the realtime arrival and
	 * realtime departure data
	 * 
	 * @return in minutes
	 */
	public int getDurationMin() {
		// Integer division truncates toward zero, so 119 seconds gives 1 minute. With no partial
		// trips both stamps are -1 and the result is 0.
		int mins = (int) ((getRealtimeArrivalStamp() - getRealtimeDepartureStamp()) / (1000 * 60));
		return mins;
	}

	public ElevationData getElevationData() {
		return elevationData;
	}

	public Odv getFirstStop() {
		Odv origin;
		for (PartialTrip pt : partialTrips) {
			if (pt.getOrigin().getType().equals(Odv.TYPE_ODV_STOP)) {
				origin = pt.getOrigin();
				return origin;
			}
		}

		origin = null;
		return origin;
	}

	public Odv getFirstPublicTransportStop() {
		Odv origin;
		for (PartialTrip pt : partialTrips) {
			// Only legs with mot below 96 count as public transport here. The origin must also be
			// a stop-type odv.
			if (pt.getMot() < 96 && pt.getOrigin().getType().equals(Odv.TYPE_ODV_STOP)) {
				origin = pt.getOrigin();
				return origin;
			}
		}

		origin = null;
		return origin;
	}

	/**
	 * get generic attributes
	 * 
	 * @return list of generic attributes
	 */
	public HashMap<String, String> getGenericAttributes() {
		return genericAttributes;
	}

	public int getGroupIndex() {
		return groupIndex;
	}

	public float getITDistance() {
		float length = 0;
		for (PartialTrip pt : partialTrips) {
			length += pt.getITDistance();
		}
		return length;
	}

	public String getLabel() {
		return label;
	}

	public Odv getLastDestinationStop() {
		Odv destination;
		for (int i = partialTrips.size() - 1; i >= 0; i--) {
			PartialTrip pt = partialTrips.get(i);
			if (pt.getDestination().getType().equals(Odv.TYPE_ODV_STOP)) {
				destination = pt.getDestination();
				return destination;
			}
		}

		destination = null;
		return destination;
	}

	public Odv getLastPublicTransportDestinationStop() {
		Odv destination;
		for (int i = partialTrips.size() - 1; i >= 0; i--) {
			PartialTrip pt = partialTrips.get(i);
			// Searches from the last leg backwards, so this returns the stop nearest the trip's
			// end.
			if (pt.getMot() < 96 && pt.getDestination().getType().equals(Odv.TYPE_ODV_STOP)) {
				destination = pt.getDestination();
				return destination;
			}
		}

		destination = null;
		return destination;
	}

	public Note getMostImportantNote() {
		Note mostImportant = null;
		for (int i = 0; i < getPartialTripCount(); i++) {
			PartialTrip pt = getPartialTrip(i);
			Note candidate = Note.getMostImportantNote(pt.getNotes());
			if (candidate != null) {
				// Ties keep the earlier leg's note. Only a strictly higher priority level replaces
				// it.
				if (mostImportant == null || Note.getPriorityLevel(mostImportant.getPriority()) < Note.getPriorityLevel(candidate.getPriority())) {
					mostImportant = candidate;
				}
			}
		}

		return mostImportant;
	}

	public Report getMostImportantReport() {
		Report worst = null;

		for (PartialTrip pt : partialTrips) {
			for (Report report : pt.getReports()) {
				if (worst == null) {
					worst = report;
				} else if (report.getContent().equals("CANCELED")) {
					worst = report;
				} else if (report.getContent().equals("HEAVILY_DELAYED")) {
					if (!worst.getContent().equals("CANCELED") ) {
						worst = report;
					}
				}
			}
		}

		return worst;

	}

	public int getOptValue(){
		return optValue;
	}
	
	/**
	 * returns the origin
	 * 
	 * @return the origin as an odv
	 */
	public Odv getOrigin() {
		PartialTrip pt = getPartialTrip(0);
		return pt.getOrigin();
	}

	/**
	 * returns one partial trip for the indexed picked out of the given list of partial trips
	 * 
	 * @param index
	 *            the index in the list of partial trip that you want
	 * @return the partial trip
	 */
	public PartialTrip getPartialTrip(int index) {
		return partialTrips.get(index);
	}

	public int getPartialTripCount() {
		return partialTrips.size();
	}

	// todo: better not return a list which is then vulnerable to unwanted
	// manipulations
	public List<PartialTrip> getPartialTrips() {
		return partialTrips;
	}

	public long getPlannedArrivalStamp() {
		long stamp;
		// Returns -1 on an empty trip instead of throwing. getOrigin and getDestination have no
		// such guard.
		if (partialTrips.size() <= 0) {
			stamp = -1;
		} else {
			PartialTrip pt = partialTrips.get(partialTrips.size() - 1);
			stamp = pt.getDestination().getPlannedTime();
		}

		return stamp;
	}

	public long getPlannedDepartureStamp() {
		long stamp;
		if (partialTrips.size() <= 0) {
			stamp = -1;
		} else {
			PartialTrip pt = partialTrips.get(0);
			stamp = pt.getOrigin().getPlannedTime();
		}

		return stamp;
	}

	/**
	 * get the arrival stamp of the last partial trip
	 * 
	 * @return realtime arrival, -1 if there are no partial trips
	 */
	public long getRealtimeArrivalStamp() {
		long stamp;
		if (partialTrips.size() <= 0) {
			stamp = -1;
		} else {
			PartialTrip pt = partialTrips.get(partialTrips.size() - 1);
			stamp = pt.getArrivalStamp();
		}

		return stamp;
	}

	public long getRealtimeDepartureStamp() {
		long stamp;
		if (partialTrips.size() <= 0) {
			stamp = -1;
		} else {
			PartialTrip pt = partialTrips.get(0);
			stamp = pt.getDepartureStamp();
		}

		return stamp;
	}

	public String getRequestId() {
		return requestId;
	}
	
	public int getResultIndex() {
		return resultIndex;
	}

	public double getRouteLength() {
		double length = 0;
		for (PartialTrip pt : partialTrips) {
			if (pt.getRoute() != null)
				length += pt.getRoute().estimateLength();
		}
		return length;
	}

	public String getSessionId() {
		return sessionId;
	}

	public Object getTag() {
		return tag;
	}

	/**
	 * @return The tariff zones provided by the EFA server, empty if they were not provided
	 */
	public List<String> getTariffZones() {
		return tariffZones;
	}
	

	/**
	 * @return The combined tariff zones provided by the EFA server, empty if they were not provided
	 */
	public List<String> getCombinedTariffZones() {
		return combinedTariffZones;
	}

	public List<Ticket> getTickets() {
		return tickets;
	}

	public List<Note> getTripNotes() {
		return tripNotes;
	}
	
	/**
	 * Explicit server attributes take precedence in this fixed order: Length, TotalDistance,
	 * TripDistance. A pure individual transport trip then uses its IT distance if that is
	 * positive.
	 */
	public double getTotalLength() {
		try {
			if (getGenericAttributes().containsKey("Length")) {
				return Double.parseDouble(getGenericAttributes().get("Length"));
			}
			if (getGenericAttributes().containsKey("TotalDistance")) {
				return Double.parseDouble(getGenericAttributes().get("TotalDistance"));
			}
			if (getGenericAttributes().containsKey("TripDistance")) {
				return Double.parseDouble(getGenericAttributes().get("TripDistance"));
			}
			if (this.isIndividualTransportTrip()) {
				double distance = this.getITDistance();
				if (distance>0) {
					return distance;
				}
			}
		} catch (Exception ex) {}
		
		return this.getRouteLength();
	}

	public List<Integer> getViaIndices() {
		if (viaIndices == null)
			viaIndices = new ArrayList<Integer>();
		return viaIndices;
	}

	public boolean hasNextRealtimeDepartures() {
		for (int i = 0; i < getPartialTripCount(); i++) {
			PartialTrip pt = getPartialTrip(i);
			if (pt.getNextRealtimeDepartures() != null && pt.getNextRealtimeDepartures().size() > 0) {
				return true;
			}
		}

		return false;
	}

	public boolean hasNotes(String minimumPriority) {
		for (int i = 0; i < getPartialTripCount(); i++) {
			PartialTrip pt = getPartialTrip(i);
			if (Note.hasNotes(pt.getNotes(), minimumPriority)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @return true if any of the partial trips has a ticket assigned
	 */
	public boolean hasPartialTripTickets() {
		for (PartialTrip pt : getPartialTrips()) {
			if (pt.getTickets().size() > 0) {
				return true;
			}
		}
		return false;
	}

	public boolean hasRealtimeChanged(Trip other) {
		// Indexes the other trip with this trip's indices. The other trip must have at least as
		// many partial trips, or get throws.
		for (int i = 0; i < getPartialTripCount(); i++) {
			PartialTrip pt = getPartialTrip(i);
			PartialTrip opt = other.getPartialTrip(i);

			if (pt.hasRealtimeChanged(opt)) {
				return true;
			}
		}

		return false;
	}

	public boolean hasReports() {
		for (int i = 0; i < getPartialTripCount(); i++) {
			PartialTrip pt = getPartialTrip(i);
			if (pt.getReports() != null && pt.getReports().size() > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * checks if any of the partial trips has a route
	 * 
	 * @return true if at least one partial trip has a route else false
	 */
	public boolean hasRoute() {
		for (int i = 0; i < getPartialTripCount(); i++) {
			PartialTrip pt = getPartialTrip(i);
			if (pt.getRoute() != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Trip is alternative to other trip?
	 */
	public boolean isAlternativeTrip() {
		return isAlternativeTrip;
	}

	public boolean isCycleTrip() {
		for (PartialTrip parTrip : partialTrips) {
			// Only mots 107 and 102 are allowed. An empty trip yields true.
			if (parTrip.getMot() != 107 && parTrip.getMot() != 102) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks whether the trip is purely individual transport
	 * 
	 * @return True if pure individual transport trip
	 */
	public boolean isIndividualTransportTrip() {
		boolean result = true;
		for (PartialTrip parTrip : partialTrips) {
			// A trip counts as pure individual transport when every mot is 99 or above. It is also
			// true for an empty trip.
			if (parTrip.getMot() < 99) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Checks whether the trip contains individual transport
	 * 
	 * @return True if contains some individual transport
	 */
	public boolean isPartialIndividualTransport() {
		boolean result = false;
		for (PartialTrip parTrip : partialTrips) {
			int mot = parTrip.getMot();
			// Any single leg whose mot is in this fixed set makes the trip count as partly
			// individual transport.
			boolean isAT =  (mot==99) 
					|| (mot==100) 
					|| (mot==107) 
					|| (mot==102)
					|| (mot==106)
					|| (mot==104)
					;
			if (isAT) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public boolean isPartialPublicTransport() {
		boolean result = false;
		for (PartialTrip parTrip : partialTrips) {
			int mot = parTrip.getMot();
			boolean isPT =  (mot==99) 
					|| (mot==100) 
					|| (mot==107) 
					|| (mot==102)
					|| (mot==106)
					|| (mot==104)
					;
			// True as soon as one leg's mot lies outside the individual transport set.
			if (!isPT) {
				result = true;
				break;
			}
		}
		return result;
	}

	public boolean isPublicTransport() {
		for (PartialTrip parTrip : partialTrips) {
			int mot = parTrip.getMot();
			// Only 99, 100 and 107 disqualify the trip, so an empty trip counts as public
			// transport.
			if (mot == 99 || mot == 100 || mot == 107) {
				return false;
			}
		}
		return true;
	}

	public boolean isRealTimeMonitored() {
		for (int i = 0; i < getPartialTripCount(); i++) {
			PartialTrip pt = getPartialTrip(i);
			if (pt.isRealtimeMonitored()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks whether the trip is a single individual transport trip.
	 * 
	 * @return True if pure individual transport trip and of length 1, making it always a simple start and endpoint (without transfer). 
	 */
	public boolean isSingleIndividualTransportTrip() {
		boolean result = false;
		// Exactly one partial trip with mot 99 or above is required.
		if (partialTrips.size() == 0 || partialTrips.size() > 1) {
			result = false;
		} else {
			PartialTrip pt = partialTrips.get(0);
			if (pt.getMot() >= 99) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Checks whether the trip is a walking trip
	 * 
	 * @return True full trip is a walking trip
	 */
	public boolean isWalk() {
		boolean result = true;
		for (PartialTrip parTrip : partialTrips) {
			int mot = parTrip.getMot();
			// Every leg must have mot 99 or 100. An empty trip counts as a walk.
			if (mot < 99 || mot > 100) {
				result = false;
				break;
			}
		}
		return result;
	}

	public void setAddData(TripAddData addData) {
		this.addData = addData;
	}
	
	public void setAlternativeTrip(boolean isAlternativeTrip) {
		this.isAlternativeTrip = isAlternativeTrip;
	}

	public void setElevationData(ElevationData elevationData) {
		this.elevationData = elevationData;
	}

	public void setGenericAttributes(HashMap<String, String> genericAttributes) {
		this.genericAttributes = genericAttributes;
	}

	public void setGroupIndex(int groupIndex) {
		this.groupIndex = groupIndex;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setOptValue(int optValue) {
		this.optValue = optValue;
	}
	
	/**
	 * Stores the caller's list itself, so later changes to it change this trip.
	 */
	public void setPartialTrips(List<PartialTrip> partialTrips) {
		this.partialTrips = partialTrips;
	}
	
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	
	public void setResultIndex(int resultIndex) {
		this.resultIndex = resultIndex;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	
	/**
	 * Copies the argument's elements into the final list, so later changes to the caller's list do
	 * not show here. A null argument throws.
	 */
	public void setCombinedTariffZones(ArrayList<String> combinedTariffZones) {
		this.combinedTariffZones.clear();
		this.combinedTariffZones.addAll(combinedTariffZones);
	}
	
	public void setTariffZones(ArrayList<String> tariffZones) {
		this.tariffZones.clear();
		this.tariffZones.addAll(tariffZones);
	}
	
	/**
	 * get a shortened name of a trip for saving operations
	 * 
	 * @return
	 */
	public String shortName() {
		// Spaces and colons are replaced by underscores so the name can serve in saving
		// operations. Throws on a trip without partial trips.
		String origin = getOrigin().getName().replace(" ", "_");
		String destination = getDestination().getName().replace(" ", "_");
		String dep = DateTimeHelper.getTimeString(getRealtimeDepartureStamp(), null);
		return origin + "-" + destination + "-" + dep.replace(":", "_");
	}

	/**
	 * compares two trips time-invariant
	 * 
	 * @param other
	 *            trip
	 * @return true if both trips are time-invariant the same, same number of
	 *         partialtrips with same origin and destination and same lines used
	 */
	public boolean timeInvariant(Trip other) {
		boolean same = false;
		// Unlike equals, a null other throws here instead of returning false.
		if (getPartialTripCount() == other.getPartialTripCount()) {
			for (int i = 0; i < getPartialTripCount(); i++) {
				PartialTrip pt = getPartialTrip(i);
				PartialTrip opt = other.getPartialTrip(i);
				if (!pt.timeInvariant(opt)) {
					return same;
				}
			}
			same = true;
		}
		return same;
	}

	/**
	 * output method used to create trip list names
	 * 
	 * @return the trip as short formatted string
	 */
	public String toFormattedString() {
		StringBuffer sb = new StringBuffer();
		String dep = DateTimeHelper.getTimeString(getRealtimeDepartureStamp(), null);
		String arr = DateTimeHelper.getTimeString(getRealtimeArrivalStamp(), null);
		sb.append(dep).append(" - ").append(arr);

		if (getPartialTripCount() > 0) {
			sb.append("(");
			for (int i = 0; i < getPartialTripCount(); i++) {
				PartialTrip pt = partialTrips.get(i);
				String lineName = pt.getLineName();
				if (lineName == null || lineName.length() == 0) {
					lineName = String.valueOf(pt.getMot());
				}

				sb.append(lineName);

				if (i < getPartialTripCount() - 1) {
					sb.append(" - ");
				}
			}
		}
		// The closing bracket is appended even when no opening bracket was, so an empty trip ends
		// with an unmatched ")".
		sb.append(")");
		return sb.toString();
	}

	public String toHTML(Context context, boolean firstTrip) {
		String html = "<html><head></head><body>";

		if (firstTrip) {
			// HEADER

			String header = I18n.get("ShareTripsEmailHeader");
			// replaceAll treats the replacement as a regex replacement string, so a '$' or '\' in
			// a name is interpreted rather than copied literally.
			header = header.replaceAll("<ORIGIN>", this.getOrigin().getFullName());
			header = header.replaceAll("<DESTINATION>", this.getDestination().getFullName());
			if (this.getViaIndices().size() > 0) {
				String via = "<br/>" + context.getResources().getString(R.string.via_header_text) + " ";
				for (int i = 0; i < this.getViaIndices().size(); i++) {
					// Each via index selects a partial trip, and that leg's origin names the via
					// stop.
					PartialTrip viaPt = this.getPartialTrip(this.getViaIndices().get(i));
					if (i != 0) {
						via += " - ";
					}
					via += viaPt.getOrigin().getFullName();
				}
				header = header.replaceAll("<VIA>", via);
			} else {
				// Clears the placeholder when there are no vias, so it never reaches the output.
				header = header.replace("<VIA>", "");
			}
			html += "<b><u>" + header + "</u></b><br><br>";

			// END: HEADER
		}

		// TIME OF CONNECTION
		html += "<u>" + DateTimeHelper.getDateString(getRealtimeDepartureStamp(), context.getString(R.string.timeformat))
				+ (DateTimeHelper.getDateString(getRealtimeDepartureStamp(), context.getString(R.string.timeformat)) != "" ? ", " : "")
				+ DateTimeHelper.getTimeString(getRealtimeDepartureStamp(), context.getString(R.string.timeformat)) + " - "
				+ DateTimeHelper.getTimeString(getRealtimeArrivalStamp(), context.getString(R.string.timeformat)) + " ("
				+ DateTimeHelper.getDurationString(getRealtimeDepartureStamp(), getRealtimeArrivalStamp(), false) + "):</u><br>";
		// END: TIME OF CONNECTION

		// LIST OF EVENTS AND DESCRIPTION
		List<TripEvent> events = TripEvent.generateFromTrip(this, false);
		for (int i = 0; i < events.size(); i++) {
			TripEvent event = events.get(i);
			// Events with mot 99 are left out of the shared text entirely.
			if (event.getMot() != 99) {// 99 = walk : walk events are skipped
				// CONNECTION DIRECTION
				if ((event.getAction() != null) && (event.getAction() == TripEvent.Action.EXIT_VEHICLE)) {// Exit-Events
																											// should
																											// not
																											// be
																											// indented
				} else {
					// Exit events open no paragraph, and enter events close none. So an enter
					// event's paragraph is closed by the following exit event.
					html += "<p>";// Indent all other events
				}

				// TIME
				if (event.getTime() != -1) {
					html += DateTimeHelper.getTimeString(event.getPlannedTime(), true, context.getString(R.string.timeformat)) + " ";
				}

				// ACTION
				if (event.getAction() != null) {
					String action = I18n.get("TripAction." + event.getActionName());
					html += action + "<br>";
				}
				// END: ACTION

				// LOCATION
				if (event.getLocation() != null && event.getLocation().getFullName() != null
						&& event.getAction() != TripEvent.Action.ENTER_VEHICLE) {// Do
																					// not
																					// output
																					// location
																					// on
																					// enter
					html += "<b>" + event.getLocation().getFullName() + "</b><br>";
				}
				// END: LOCATION

				if (event.hasChildEvents()) {
					html += "<br>";
					List<TripEvent> childevents = event.getChildEvents();
					for (TripEvent childevent : childevents) {
						if (childevent.isTurnInstruction()) {
							html += turnInstructionsToHtml(childevent.getActionName(), childevent.getMot(), childevent.getLocation(),
									childevent.getDistance()) + "<br><br>";
						}
					}
				}

				// LINENAME
				String lineName = event.getDisplayLineName();
				if (lineName != null && lineName.length() > 0) {
					String motName = I18n.get("Mot_" + event.getMot());
					// I18n returns the key itself when no translation exists. The mot name is
					// prefixed only for a real, non-empty translation that the line name does not
					// already contain.
					if (!motName.equals("Mot_" + event.getMot()) && motName.length() > 0) {
						// only if we do have a mot name in I18n, add it
						if (!lineName.contains(motName)) { // and do not add it,
															// if already
															// there
							lineName = motName + ' ' + lineName;
						}
					}
					html += "<b>" + lineName + "</b>";
					if (event.getTowardsText() != null && event.getTowardsText().length() > 0) {
						html += " " + event.getTowardsText();
					}
					html += "<br>";
				}
				// END:LINENAME

				if ((event.getAction() != null) && (event.getAction() == TripEvent.Action.ENTER_VEHICLE)) {

				} else {
					html += "</p>";
				}
				// END: CONNECTION DIRECTION
			}
		}
		// END: LIST OF EVENTS AND DESCRIPTION

		html += "<br><br>";
		html += "</body></html>";
		return html;
	}

	// a verbal description of a trip
	@Override
	public String toString() {
		String date = DateTimeHelper.getDateString(getRealtimeDepartureStamp(), null, false);

		String dep = date + ": " + DateTimeHelper.getTimeString(getRealtimeDepartureStamp(), null);
		String arr = DateTimeHelper.getTimeString(getRealtimeArrivalStamp(), null);

		// The interchange count is legs minus one, which shows as -1 for an empty trip.
		return dep + " - " + arr + " (" + (getPartialTripCount() - 1) + " interchanges)";
	}

	public String turnInstructionsToHtml(String action, int mot, Odv location, int distance) {
		String key = "TripAction." + mot + "." + action;
		String text;
		// Lookup order: mot-specific key with location, then mot-specific key, then the generic
		// key with location, then the generic key.
		if (I18n.has(key + ".WithLocation") && location != null && location.getName() != null) {
			text = I18n.get(key + ".WithLocation");
			text = text + " " + location.getName();
		} else {
			if (I18n.has(key)) {
				text = I18n.get(key);
			} else {
				key = "TripAction." + action;
				if (I18n.has(key + ".WithLocation") && location != null && location.getName() != null) {
					text = I18n.get(key + ".WithLocation");
					text = text + " " + location.getName();
				} else {
					text = I18n.get(key);
				}
			}
		}
		String lengthUnit = I18n.get("LengthUnit");
		// Falls back to metres when no length unit is configured.
		if (lengthUnit == null) {
			lengthUnit = "m";
		}
		text += " (" + I18n.get("About") + " " + distance + lengthUnit + ")";
		return text;
	}

	/**
	 * Checks if there are different means of transport used in this trip.
	 * 
	 * @return true if there are different mots
	 */
	public boolean containsDifferentMots() {
		int mot = -1;
		for (PartialTrip curTrip : this.getPartialTrips()) {
			// The -1 sentinel marks that no mot has been seen yet. True at the first mot that
			// differs from the first leg's.
			if (mot == curTrip.getMot() || mot == -1) {
				mot = curTrip.getMot();
			} else {
				return true;
			}
		}
		return false;
	}
}
