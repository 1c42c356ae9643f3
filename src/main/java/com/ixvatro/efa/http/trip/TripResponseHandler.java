/*
 * Parses a trip-planning XML response, delivered through SAX callbacks, into Trip objects that it
 * appends to a list supplied by the caller. As elements open and close, the handler keeps the
 * current element path as a slash-joined string. startElement creates a fresh builder object for
 * the element that just opened. characters collects the element's text. endElement matches the end
 * of the path to decide which builder field receives that text, and it attaches finished children
 * to their parents as they close. When a tp element closes, its tickets are spread over its
 * partial trips, interchanges and platform texts are adjusted, and disruption reports are matched.
 * The trip is then added to the list and handed to an optional live listener. All of this runs on
 * shared "current" fields, so callbacks must arrive in document order for a single response, and
 * abort makes every later callback a no-op.
 */
package com.ixvatro.efa.http.trip;

import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.BookingInfo;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Sign;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripAddData;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.http.EfaResponseHandler;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Only one builder per element kind is held at any moment, such as one trip, one partial trip and
 * one point. It therefore relies on the response nesting those elements the way the path checks
 * expect.
 */
public class TripResponseHandler extends EfaResponseHandler {
	/**
	 * Passed back to the live listener with each finished trip. It stays null when the
	 * one-argument constructor is used.
	 */
	private HttpRequest request;
	
	/**
	 * Once abort clears this flag, every SAX callback returns at once. No further trips are added,
	 * but those already in the list stay there.
	 */
	private boolean active = true;
	
	/**
	 * Rebuilds pt's report list from the "Reports" global value. A report is kept when one of its
	 * referenced lines matches pt by name (line name or line number) and by direction or
	 * destination equal to pt's towards text. For example, a line named "U2" with a null direction
	 * and destination "Airport" matches a partial trip with line name "U2" towards "Airport".
	 * endElement calls this only for trips near the current time.
	 */
	public static void addReports(PartialTrip pt) {
		@SuppressWarnings("unchecked")
		ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");
		// Clearing first means a repeat call replaces the old matches instead of piling up more.
		pt.getReports().clear();
		if(reports != null) {
			for(Report r : reports) {
				if(r.getReferencedLines() != null) {
					for(Line l : r.getReferencedLines()) {
						// The referenced name may equal either the displayed line name or the
						// line's number. A line with a null name is skipped.
						if(l.getName() != null && (pt.getLineName().equals(l.getName()) || pt.getLine().getNumber().equals(l.getName()))) {
							// A line that gives neither a direction nor a destination never
							// matches, even when its name does.
							if (l.getDirection() != null || l.getDestination() != null) {
								if (pt.getTowardsText().equals(l.getDirection()) || pt.getTowardsText().equals(l.getDestination())) {
									// A report that references several matching lines is still
									// added once.
									if (!pt.getReports().contains(r)) {
										pt.getReports().add(r);
									}
								}
							}
						}
					}
				}
			}
		}
	}

    /**
     * sessionID, requestID and serverID are filled from the /efa/pas/pa name/value pairs and
     * exposed through the getters.
     */
    private String sessionID;
    private String requestID;
    private String serverID;
	/**
	 * Reset to "" in each startElement and extended in characters. It therefore holds only the
	 * text received since the most recently opened element, which for a leaf element is its full
	 * text.
	 */
	private String innerText;
	/**
	 * The current* builders are created in startElement when their element opens and filled in
	 * endElement. Most are attached to their parent, or set back to null, when their own element
	 * closes.
	 */
	private Trip currentTrip = null;
	private PartialTrip currentPartialTrip = null;
	private Odv currentPoint = null;
	private TurnInstruction currentTurnInstruction = null;
	private Note currentTripNote = null;
	private Note currentNote = null;
	private Link currentNoteLink = null;
	private Sign currentSign = null;
	/**
	 * Each tc element produces an adult and a child ticket that share net, person, unit name and
	 * category but have separate fares, units and ids.
	 */
	private Ticket currentTicketAdult = null;
	private Ticket currentTicketChild = null;
	/**
	 * The trip-level elevation object is created with the first elevationData of a trip and moved
	 * onto the trip when tp closes. The partial-trip one is replaced for each elevationData
	 * element.
	 */
	private ElevationData currentTripElevationData = null;
	private ElevationData currentPTElevationData = null;

	/**
	 * Created lazily by addData or by the parking elements dts, dtd and std. The nested data
	 * objects are appended to its lists as their elements open.
	 */
	private TripAddData currentAddData = null;
	private TripAddData.TripAddDataCarCosts currentCarCosts = null;
	private TripAddData.TripAddDataEnergyConsumption currentEnergyConsumption = null;
	private TripAddData.TripAddCO2Data currentCO2Data = null;
	private TripAddData.TripAddParkingData currentParkingData = null;
	/**
	 * These hold the planned and real-time date and time text of the current stop-time element.
	 * They are cleared when st closes, so one point's text does not leak into the next.
	 */
	private String currentDateString = null;
	private String currentTimeString = null;
	private String currentRTDateString = null;
	private String currentRTTimeString = null;
	/**
	 * Date and time of a next-departure entry. The date must arrive before the time, because the
	 * time branch combines the two.
	 */
	private String nextDepDateString = null;
	private String nextDepTimeString = null;

	/**
	 * Set by an n element so that the following v element knows which parameter it carries.
	 */
	private String currentParameterName = null;
	private Odv currentPassedStop = null;

	/**
	 * Shared by every attr name/value pair. The value branch stores under whichever name arrived
	 * last.
	 */
	private String currentAttributeKey = null;
	/**
	 * Replaced by a new map each time an attrs element (other than a ticket's) opens, and read
	 * when that attrs element closes.
	 */
	private HashMap<String, String> genericAttributes = null;
	private HashMap<String, String> ticketAttributes = null;
	private Link currentLink = null;
	
	/**
	 * Receives each finished trip as soon as its tp element closes, before the whole document is
	 * parsed.
	 */
	private LiveUpdateListener liveListener = null;
	
	/**
	 * Maps a partial-trip index, as given by the ticket's ix, fromPR or toPR text, to the tickets
	 * valid from that index. The index counts partial trips that are not artificial interchanges.
	 * The map is cleared when each tp opens.
	 */
	private final HashMap<Integer, ArrayList<Ticket>> partialTripTickets = new HashMap<Integer, ArrayList<Ticket>>();
	
	/**
	 * Collects the children of an m element. Its values are copied onto the current partial trip
	 * and its line when m closes. The six dv-derived fields default to "", so the line setters get
	 * empty strings when those elements are absent, while name, number, motCode, destination and
	 * type stay null.
	 */
	class MotObject {
		String name;
		String number;
		String motCode;
		String branch = "";
		String id = "";
		String extension = "";
		String project = "";
		String direction = "";
		String net = "";
		String destination;
		String type;
	}
	
	private MotObject currentMotHelperObject = null;
	/**
	 * Footpath built from an interchange element inside a partial trip. It is added to the trip
	 * right after that partial trip, and only if it has route points.
	 */
	private PartialTrip interchangeFootwalk = null;
	/**
	 * The last turn instruction that was kept. The next one opened takes its distance as
	 * distanceTo. It is never reset here, so it carries over across partial trips and trips.
	 */
	private TurnInstruction previousTurnInstruction = null;
	
	/**
	 * Path from the document root, e.g. "/efa/pas/pa/n" after those four elements open.
	 * startElement appends "/" plus the local name, and endElement removes the last segment only
	 * after its own checks, so those checks see the closing element's full path.
	 */
	private String xPath = "";
	
	/**
	 * Caller-owned list. Each completed trip is appended here in document order.
	 */
	private final ArrayList<Trip> trips;
	
	/**
	 * Adds ticket under partialTripIndex, creating the list on first use. A ticket already in that
	 * list (by equals) is not added again.
	 */
	protected void addPartialTripTicket (Ticket ticket, int partialTripIndex) {
		ArrayList<Ticket> tickets;
		if (!partialTripTickets.containsKey(partialTripIndex)) {
			tickets = new ArrayList<Ticket>();
			partialTripTickets.put(partialTripIndex, tickets);
		}
		else {
			tickets = partialTripTickets.get(partialTripIndex);
		}
		if (! tickets.contains(ticket)) {
			tickets.add(ticket);
		}
	}
	
	/**
	 * Turns each key of partialTripTickets into a position in the full partial-trip list by
	 * skipping artificial interchanges. For example, with [bus, interchange, train] and key 1, the
	 * walk passes bus (count becomes 1), skips the interchange and stops at the train, so ptIndex
	 * is 2. Key 2 runs off the end and its tickets are dropped. Afterwards the trip's own tickets
	 * are replaced by the single ticket built by the ticketing customizer.
	 */
	protected void adjustPartialTripTickets (Trip trip) {
		Iterator<Integer> iter = partialTripTickets.keySet().iterator();
		while (iter.hasNext()) {
			Integer index = iter.next();
			ArrayList<Ticket> tickets = partialTripTickets.get(index);
			// ptIndex counts every partial trip passed, interchanges included.
			// notArtificialPartialTripCount counts only real legs and is compared with the key.
			int ptIndex = 0;
			int notArtificialPartialTripCount = 0;
			for(PartialTrip pt : trip.getPartialTrips()) {
				if(!pt.isArtificialInterchange()) {
					if(notArtificialPartialTripCount == index) {
						break;
					}
					notArtificialPartialTripCount++;
					
				}
				// If the walk reaches the last partial trip without matching the key, the key is
				// out of range and its tickets are skipped, not attached. This check runs after
				// the count test, so a key that points at the last partial trip itself still
				// matches.
				if(pt == trip.getPartialTrips().get(trip.getPartialTripCount() - 1)){
					ptIndex = -1;
					break;
				}
				ptIndex++;
			}
			if(ptIndex != -1) {
				PartialTrip currentPT = trip.getPartialTrip(ptIndex);
				
				for (Ticket t : tickets) {
					// Fares that could not be parsed are set to -1 in endElement, so those tickets
					// are not attached. Zero fares are attached.
					if (t.getFare() >= 0) {
						currentPT.getTickets().add(t);
					}
				}
			}
		}
		// The customizer receives the whole index map. Because the trip's ticket list is cleared
		// in any case, tickets added when tc elements closed are removed, and a null result leaves
		// the trip with no tickets.
		Ticket tripTicket = AppConfig.getInstance().Ticketing_Customizer.createTripTicketForTrip(
				currentTrip, partialTripTickets);
		trip.getTickets().clear();
		if (tripTicket != null) {
			trip.addTicket(tripTicket);
		}
	}
	
	/**
	 * Use this form when a live listener must be told which request a trip belongs to.
	 */
	public TripResponseHandler(ArrayList<Trip> trips, HttpRequest request) {
		this(trips);
		this.request = request;
	}
	
	public TripResponseHandler(ArrayList<Trip> trips) {
		this.trips = trips;
	}
	
	/**
	 * Stops all further parsing work for this handler. It can be called from another thread, but
	 * the flag is a plain field.
	 */
	public void abort() {
		active = false;
	}
	/**
	 * SAX may deliver one element's text in several chunks, so each chunk is appended instead of
	 * assigned.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (active) {
			super.characters(ch, start, length);
			innerText += new String(ch, start, length);
		}
	}
	
	/**
	 * Builds a display string for a platform from the localized "FromPlatform" template,
	 * preferring a per-mot variant "FromPlatform.<mot>". A null platform gives "". Callers treat
	 * an empty result as "keep the stored platform string".
	 */
	protected String determinePlatformText(String platform, int mot)
	{
		String platformText="";
		String pl = platform;
		if (pl == null)
		{
			return "";
		}
		String template=I18n.get("FromPlatform");
		if(I18n.has("FromPlatform."+mot))
		{
			template=I18n.get("FromPlatform."+mot);
		}
		// With a placeholder template, a platform of exactly one word gets the "PlatformWrapper"
		// prefix (per-mot variant preferred), and parentheses are stripped when both template and
		// platform contain "(". For example, a template "from <platform>", a platform "3" and a
		// wrapper "track " would give "from track 3".
		if(template.contains("<platform>"))
		{
			// split(" ") yields empty strings for repeated spaces. The check below keeps those out
			// of the word count, so "  4 " still counts as one word.
			String[] words=pl.split(" ");
			int count=0;
			for(String s : words)
			{
				if(!s.equalsIgnoreCase(""))
				{
					count ++;
				}
			}
			String platformWrapper="";
			if(count == 1)
			{
				platformWrapper=I18n.get("PlatformWrapper");
				if(I18n.has("PlatformWrapper."+mot))
				{
					platformWrapper=I18n.get("PlatformWrapper."+mot);
				}
				pl = platformWrapper+pl;
			}
			if (template.contains("(") && pl.contains("("))
			{
				pl = pl.replace("(", "");
				pl = pl.replace(")", "");
			}
			platformText=template.replaceAll("<platform>", pl);
		}
		else
		{
			// Without a placeholder, the platform is simply appended after a space.
			platformText=template+" "+pl;
		}
		return platformText;
	}
	
	@Override
	public void endDocument() throws SAXException {
		if (active) super.endDocument();
	}

	/**
	 * Dispatches on the end of the current path. Only the first matching branch runs, so order
	 * matters. For example, the ticket "tc/attrs/attr" branches come before the generic
	 * "attrs/attr" ones, so ticket attributes go into ticketAttributes.
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (active) {
			super.endElement(uri, localName, qName);
			
			// The server clock text has its "T" replaced by a space and is parsed in the device's
			// default time zone. Local time minus server time, in milliseconds, is stored as
			// ServerTimeDifference, e.g. 5000 when the device is five seconds ahead. Unparseable
			// text stores 0.
			if (xPath.equals("/efa/now")) {
				try {
					String s = innerText.replace("T", " ");
					SimpleDateFormat ldf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date server = ldf.parse(s);
					long diff = System.currentTimeMillis() - server.getTime();
					GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", diff);
				}
				catch (ParseException e) {
					GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", 0L);
					e.printStackTrace();
				}
			}
			else if (xPath.equals("/efa/pas/pa/n")) {
				currentParameterName = innerText;
			}
			else if (xPath.equals("/efa/pas/pa/v")) {
				// Only sessionID, requestID and serverID are kept. Other parameter names are
				// ignored, and an n must precede each v.
				if (currentParameterName.equals("sessionID")) {
					sessionID = innerText;
					MDVLogger.d("TRIP_REQUEST", "TRIP_REQUEST SessionID=" + innerText);
				}
				else if (currentParameterName.equals("requestID")) {
					requestID = innerText;
				}
				else if (currentParameterName.equals("serverID")) {
					serverID = innerText;
					MDVLogger.d("TRIP_REQUEST", "TRIP_REQUEST ServerID=" + innerText);
				}
			}
			else if (xPath.endsWith("/tp/label")) {
				currentTrip.setLabel(innerText);
			}
			else if (xPath.endsWith("/tp/ls/l/ps/p/n")) {
				// Placeholder tokens in stop names are replaced by localized texts for the
				// crossing separator and the four compass directions.
				if (innerText != null) {
					String xint = I18n.get("CROSSING_SEPARATOR");
					innerText = innerText.replaceAll("\\$XINT\\$", xint);
					String n = I18n.get("NORTH");
					innerText = innerText.replaceAll("\\$N\\$", n);
					String e = I18n.get("EAST");
					innerText = innerText.replaceAll("\\$E\\$", e);
					String s = I18n.get("SOUTH");
					innerText = innerText.replaceAll("\\$S\\$", s);
					String w = I18n.get("WEST");
					innerText = innerText.replaceAll("\\$W\\$", w);
				}
				// The unknown-point token is replaced by its localized name. Otherwise the already
				// substituted text becomes the point's name.
				if(innerText.contains("$UNKNOWN_POINT$")){
					String newName = innerText.replaceAll("\\$UNKNOWN_POINT\\$", I18n.get("UnknownPoint"));
					currentPoint.setName(newName);
				}
				else {
					currentPoint.setName(innerText);
				}
			}
			else if (xPath.endsWith("/tp/ls/l/ps/p/gid")) {
				currentPoint.getAdditionalStopInformation().globalId = innerText;
			}
			else if (xPath.endsWith("/tp/ls/l/ps/p/fK")) {
				currentPoint.setForeignKey(innerText);
			}
			else if (xPath.endsWith("/tp/ls/l/ps/p/r/id")) {
				currentPoint.setID(innerText);
			}
			else if (xPath.endsWith("/tp/ls/l/ps/p/r/pc")) {
				currentPoint.setPlaceName(innerText);
			}
			else if (xPath.endsWith("/tp/ls/l/ps/p/r/c")) {
				// Coordinates arrive as "x,y". Anything that does not split into exactly two parts
				// is logged and leaves the point's coordinates unchanged.
				String[] coords = null;
				coords = innerText.split(",");
				if(coords.length == 2) {
					if (currentPoint != null) {
						currentPoint.setCoords(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
					}
				}
				else {
					Log.e("TripResponse", "Coordinates malformed: '" + innerText + "'.");
				}
				
			}
			else if (xPath.endsWith("/tp/ls/l/ps/p/r/pl")) {
				// Platforms are stored only when TripEvents_ShowPlatform is on. '#' characters are
				// removed, so " #4 " becomes "4", and a platform that ends up empty is not stored.
				if(AppConfig.getInstance().TripEvents_ShowPlatform)
				{
					String pl = innerText.trim();
					
					if (pl.contains("#")) {
						pl = pl.replace("#", "").trim();
					}
					
					if (pl.length() > 0) {
						currentPoint.setPlatformString(pl);
					}
				}
			}
			else if (xPath.endsWith("/tp/ls/l/ps/p/r/divaPl")) {
				currentPoint.setDivaPlatform(innerText);
			}	
			else if (xPath.endsWith("/tp/ls/l/ps/p/r/a")) {
				currentPoint.setArea(innerText);
			}		
			else if (xPath.endsWith("/tp/ls/l/ps/p/st/da")) {
				// Text is appended while the stored date is not exactly 8 characters long, and a
				// fresh da replaces an 8-character one. Two 4-character da elements therefore
				// build one 8-character date. The st close resets this field to null.
				if (currentDateString != null && currentDateString.length() != 8) {
					currentDateString = currentDateString + innerText;
				}
				else {
					currentDateString = innerText;
				}
			}
			else if (xPath.endsWith("/tp/ls/l/ps/p/st/t")) {
				// Planned time is built from the date and time text. Real time is copied from it
				// only while getRealTime() is still -1, so a real time set by an earlier rt
				// element is not overwritten.
				currentTimeString = innerText;
				if (currentDateString != null) {
					long time = DateTimeHelper.getStamp(currentDateString, currentTimeString);
					currentPoint.setPlannedTime(time);
					if (currentPoint.getRealTime() == -1) {
						currentPoint.setRealTime(time);
					}
				}
			}
			else if (xPath.endsWith("/tp/ls/l/ps/p/st/rda")) {
				// A real-time date is started only from 8-character text. Any other starting text
				// sets it to null, which makes the rt branch skip the real time.
				if (currentRTDateString != null && currentRTDateString.length() != 8) {
					currentRTDateString = currentRTDateString + innerText;
				}
				else if(innerText.length() == 8){
					currentRTDateString = innerText;
				}
				else {
					currentRTDateString = null;
				}
			}
			else if (xPath.endsWith("/tp/ls/l/ps/p/st/rt")) {
				// Only 4-character time text is used. Combined with a valid real-time date, it
				// sets the point's real time, replacing any default copied from the planned time.
				if(innerText.length() == 4){
					currentRTTimeString = innerText;
					if (currentRTDateString != null) {
						long time = DateTimeHelper.getStamp(currentRTDateString, currentRTTimeString);
						if (currentPoint != null) {
							currentPoint.setRealTime(time);
						}
					}
				}
			}
			
			else if (xPath.endsWith("/tp/ls/l/m/n") && currentMotHelperObject != null) {
				// n fills the number only when it is still empty, while nu always sets it. Both
				// fill the name only when none is set yet, and a non-empty de always overwrites
				// the name.
				if (currentMotHelperObject.number == null || currentMotHelperObject.number.length() == 0) {
					currentMotHelperObject.number = innerText;
				}
				if (currentMotHelperObject.name == null) {
					currentMotHelperObject.name = innerText;
				}
			}
			else if (xPath.endsWith("/tp/ls/l/m/nu") && currentMotHelperObject != null) {
				currentMotHelperObject.number = innerText;
				if (currentMotHelperObject.name == null) {
					currentMotHelperObject.name = innerText;
				}
			}
			else if (xPath.endsWith("/tp/ls/l/m/de") && currentMotHelperObject != null && ! innerText.equals("")) {
				currentMotHelperObject.name = innerText;
			}
			else if (xPath.endsWith("/tp/ls/l/m/des") && currentMotHelperObject != null) {
				currentMotHelperObject.destination = innerText;
			}
			else if (xPath.endsWith("/tp/ls/l/m/co") && currentMotHelperObject != null) {
				currentMotHelperObject.motCode = innerText;
			}
			else if (xPath.endsWith("/tp/ls/l/m/ty") && currentMotHelperObject != null) {
				// Type text containing 2147483647 (Integer.MAX_VALUE) is stored as type "107"
				// instead.
				if (! innerText.contains("2147483647")) {
					currentMotHelperObject.type = innerText;
				}
        else {
          currentMotHelperObject.type = "107";
				}
			}
			else if (xPath.endsWith("/tp/ls/l/m/tco") && currentMotHelperObject != null) {
				// Although guarded by the helper object, the trip code goes straight onto the
				// current partial trip.
				currentPartialTrip.setTripCode(innerText);
			}
			
			else if (xPath.endsWith("/tp/ls/l/m")) {
				// Closing m copies the helper onto the partial trip. motCode is used unless
				// TripRequest_ForceUsingTypeAsMOT is set. If getMot() is still below zero after
				// that, type is used. In both paths codes 101 and 102 become 107, and non-numeric
				// text makes Integer.parseInt throw NumberFormatException.
				currentPartialTrip.setLineName(currentMotHelperObject.number);
				currentPartialTrip.setLongLineName(currentMotHelperObject.name);
				currentPartialTrip.setTowardsText(currentMotHelperObject.destination);
				if (!AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT) {
					if (currentMotHelperObject.motCode != null) {
						int mot = Integer.parseInt(currentMotHelperObject.motCode);
						if (mot == 102 || mot == 101) mot = 107;
						currentPartialTrip.setMot(mot);
						currentPartialTrip.getLine().setMotType(
								mot);
					}
				}
				if (currentPartialTrip.getMot() < 0) {
					if (currentMotHelperObject.type != null) {
						int mot = Integer.parseInt(currentMotHelperObject.type);
						if (mot == 102 || mot == 101) mot = 107;
						currentPartialTrip.setMot(mot);
						currentPartialTrip.getLine().setMotType(mot);
					}
				}
				currentPartialTrip.getLine().setBranch(currentMotHelperObject.branch);
				currentPartialTrip.getLine().setDirection(currentMotHelperObject.direction);
				currentPartialTrip.getLine().setId(currentMotHelperObject.id);
				currentPartialTrip.getLine().setExtension(currentMotHelperObject.extension);
				currentPartialTrip.getLine().setProject(currentMotHelperObject.project);
				currentPartialTrip.getLine().setNet(currentMotHelperObject.net);
				currentPartialTrip.getLine().setDestination(currentMotHelperObject.destination);
				currentMotHelperObject = null;
			}
			else if (xPath.endsWith("/tp/ls/l/interchange/pt")) {
				interchangeFootwalk.setCoordString(innerText);
			}
			else if (xPath.endsWith("/tp/ls/l/interchange/d")) {
				// d is a duration in minutes. The footpath starts at the partial trip's
				// destination times and ends d minutes later, e.g. d = 3 adds 180000 ms to both
				// planned and real time.
				int dur = Integer.parseInt(innerText);
				interchangeFootwalk.getOrigin().setPlannedTime(currentPartialTrip.getDestination().getPlannedTime());
				interchangeFootwalk.getOrigin().setRealTime(currentPartialTrip.getDestination().getRealTime());
				interchangeFootwalk.getDestination().setPlannedTime(currentPartialTrip.getDestination().getPlannedTime()
						+ 60 * 1000 * dur);
				interchangeFootwalk.getDestination().setRealTime(currentPartialTrip.getDestination().getRealTime()
						+ 60 * 1000 * dur);
			}
			else if (xPath.endsWith("/tp/ls/l/pt")) {
				currentPartialTrip.setCoordString(innerText);
			}
			else if (xPath.endsWith("/tp/ls/l/realtime")) {
				// Only the exact text "1" marks the partial trip as realtime-monitored. Anything
				// else, including an empty string, clears the flag.
				if(innerText.equals("1")) {
					currentPartialTrip.setRealtimeMonitored(true);
				}
				else {
					currentPartialTrip.setRealtimeMonitored(false);
				}
			}
			else if (xPath.endsWith("/tp/dts")){
				// The three parking values are parsed as whole numbers into the parking data
				// created when their element opened.
				currentParkingData.walkTimeToCar = Integer.parseInt(innerText);
			}
			else if (xPath.endsWith("/tp/dtd")){
				currentParkingData.timeToFindCar = Integer.parseInt(innerText);
			}
			else if (xPath.endsWith("/tp/std")){
				currentParkingData.walkTimeToDestination = Integer.parseInt(innerText);
			}
			else if (xPath.endsWith("/tp/ls/l/elevationData/minAlt")){
				// The eight elevation values are parsed as doubles into the current partial trip's
				// elevation object. Unparseable text throws NumberFormatException.
				double height = Double.parseDouble(innerText);
				currentPTElevationData.setMinHeightMeters(height);
			}
			else if (xPath.endsWith("/tp/ls/l/elevationData/maxAlt")){
				double height = Double.parseDouble(innerText);
				currentPTElevationData.setMaxHeightMeters(height);
			}
			else if (xPath.endsWith("/tp/ls/l/elevationData/maxGrad")){
				double incline = Double.parseDouble(innerText);
				currentPTElevationData.setMaxInclinePercent(incline);
			}
			else if (xPath.endsWith("/tp/ls/l/elevationData/maxSlope")){
				double decline = Double.parseDouble(innerText);
				currentPTElevationData.setMaxDeclinePercent(decline);
			}
			else if (xPath.endsWith("/tp/ls/l/elevationData/altDiffUp")){
				double incline = Double.parseDouble(innerText);
				currentPTElevationData.setTotalInclineMeter(incline);
			}
			else if (xPath.endsWith("/tp/ls/l/elevationData/altDiffDown")){
				double decline = Double.parseDouble(innerText);
				currentPTElevationData.setTotalDeclineMeters(decline);
			}
			else if (xPath.endsWith("/tp/ls/l/elevationData/distUp")){
				double upwards = Double.parseDouble(innerText);
				currentPTElevationData.setTotalUpwardMeters(upwards);
			}
			else if (xPath.endsWith("/tp/ls/l/elevationData/distDown")){
				double downwards = Double.parseDouble(innerText);
				currentPTElevationData.setTotalDownwardMeters(downwards);
			}
			else if (xPath.endsWith("/tp/addData/cals/cal/n")){
				currentEnergyConsumption.profileName = innerText;
			}
			else if (xPath.endsWith("/tp/addData/cals/cal/w")){
				// In the energy, CO2 and car-cost values, unparseable numbers are silently
				// ignored, so the field keeps whatever it held before.
				try{
				currentEnergyConsumption.caloriesByWalking = Double.parseDouble(innerText);
				}
				catch(NumberFormatException e) {
				}
			}
			else if (xPath.endsWith("/tp/addData/cals/cal/b")){
				try{
				currentEnergyConsumption.caloriesByBike = Double.parseDouble(innerText);
				}
				catch(NumberFormatException e) {
				}
			}	
			else if (xPath.endsWith("/tp/addData/co2Data/co2/n")){
				currentCO2Data.name = innerText;
			}
			else if (xPath.endsWith("/tp/addData/co2Data/co2/eF")){
				try{
					currentCO2Data.emissionLowerBoundary = Double.parseDouble(innerText);
				}
				catch(NumberFormatException e) {
				}
			}
			else if (xPath.endsWith("/tp/addData/co2Data/co2/eT")){
				try{
					currentCO2Data.emmissionUpperBoundary = Double.parseDouble(innerText);
				}
				catch(NumberFormatException e) {
				}
			}
			else if (xPath.endsWith("/tp/addData/carCosts/carCost/n")){
				currentCarCosts.name = innerText;
			}
			else if (xPath.endsWith("/tp/addData/carCosts/carCost/dC")){
				try{
					currentCarCosts.deprecationCosts = Double.parseDouble(innerText);
				}
				catch(NumberFormatException e) {
				}
			}
			else if (xPath.endsWith("/tp/addData/carCosts/carCost/sum")){
				try{
					currentCarCosts.totalCosts = Double.parseDouble(innerText);
				}
				catch(NumberFormatException e) {
				}
			}
			else if (xPath.endsWith("/tp/ns/no/tx")) {
				// Escaped angle brackets in note text are turned back into '<' and '>'. When the
				// note has no header yet, the untrimmed text also becomes its header.
				String s2 = innerText.replaceAll("&lt;", "<");
				s2 = s2.replaceAll("&gt;", ">");
				currentTripNote.setText(s2.trim());
				if (currentTripNote.getHeader() == null || currentTripNote.getHeader().length() == 0) {
					currentTripNote.setHeader(s2);
				}
			}
			else if (xPath.endsWith("/tp/ns/no/ty")) {
				currentTripNote.setType(innerText);
			}
			else if (xPath.endsWith("/tp/ls/l/ns/no/he")) {
				// The header is stored as given, and it also fills the text when the note has none
				// yet, so a note with only a header still has text.
				String s2 = innerText.replaceAll("&lt;", "<");
				s2 = s2.replaceAll("&gt;", ">");
				currentNote.setHeader(s2);
				if (currentNote.getText() == null || currentNote.getText().length() == 0) {
					currentNote.setText(s2.trim());
				}				
			}
			else if (xPath.endsWith("/tp/ls/l/ns/no/tx")) {
				String s2 = innerText.replaceAll("&lt;", "<");
				s2 = s2.replaceAll("&gt;", ">");
				currentNote.setText(s2.trim());
				if (currentNote.getHeader() == null || currentNote.getHeader().length() == 0) {
					currentNote.setHeader(s2);
				}				
			}
			else if (xPath.endsWith("/tp/ls/l/ns/no/hr")) {
				currentNote.setReferenceLink(innerText);
			}
			else if (xPath.endsWith("/tp/ls/l/ns/no/apc")) {
				currentNote.setAppearance(innerText);
			}
			else if (xPath.endsWith("/tp/ls/l/ns/no/pri")) {
				// An empty priority text leaves the note's existing priority unchanged.
				if(innerText.length() > 0){
					currentNote.setPriority(innerText);
				}
			}
			else if (xPath.endsWith("/tp/ls/l/ti/i/di")) {
				currentTurnInstruction.setAction(innerText);
			}
			else if (xPath.endsWith("/tp/ls/l/ti/i/ds")) {
				// Distance, down, up and level must be integers. Other text throws
				// NumberFormatException.
				currentTurnInstruction.setDistance(Integer.parseInt(innerText));
			}
			else if (xPath.endsWith("/tp/ls/l/ti/i/down")) {
				currentTurnInstruction.setDown(Integer.parseInt(innerText));
			}
			else if (xPath.endsWith("/tp/ls/l/ti/i/up")) {
				currentTurnInstruction.setUp(Integer.parseInt(innerText));
			}
			else if (xPath.endsWith("/tp/ls/l/ti/i/n")) {
				currentTurnInstruction.setLocationName(innerText);
			}
			else if (xPath.endsWith("/tp/ls/l/ti/i/man")) {
				currentTurnInstruction.setManAction(innerText);
			}
			else if (xPath.endsWith("/tp/ls/l/ti/i/c")) {
				// "x,y" is split on a comma. A missing second part or a non-numeric value is
				// caught and logged, and x may already be set by then.
				String[] coords = innerText.split(",");
				try {
					currentTurnInstruction.setX(Float.parseFloat(coords[0]));
					currentTurnInstruction.setY(Float.parseFloat(coords[1]));
				}
				catch (Exception e) {
					Log.e("TripResponse", "Coordinates malformed: '" + innerText + "'");
				}
			}
			else if (xPath.endsWith("/tp/ls/l/ti/i/lvl")) {
				currentTurnInstruction.setLevel(Integer.parseInt(innerText));
			}
			else if (xPath.endsWith("/tp/ls/l/ti/i/signs/sign/ty")) {
				// The text must equal a Sign.SignType constant name exactly. Otherwise valueOf
				// throws IllegalArgumentException.
				currentSign.setType(Sign.SignType.valueOf(innerText));
			}
			else if (xPath.endsWith("/tp/ls/l/ti/i/signs/sign/tx")) {
				currentSign.setText(innerText);
			}
			else if (xPath.endsWith("/tp/ls/l/ti/i/signs/sign/ur")) {
				currentSign.setUrl(innerText);
			}			
			else if (xPath.endsWith("/tp/ls/l/ps/p/ind/instruction")) {
				// Indoor rows are parsed by generateIndoorTurnInstruction. Rows it cannot parse
				// come back null and are skipped.
				TurnInstruction ti = generateIndoorTurnInstruction(innerText);
				if (ti != null) {
					currentPoint.getIndoorInstruction().add(ti);
				}
			}
			else if (xPath.endsWith("/tp/tcs/tc/n")) {
				// The adult key gets a ".Taxi" suffix when Ticket_SpecificNamingForTaxi is on and
				// the most recently opened partial trip has mot 105. The child key always gets
				// ".Child".
				String name = Ticket.getTranslatedName(innerText);
				String nameChild = Ticket.getTranslatedNameChild(innerText);
				String taxiKey = "";
				if (AppConfig.getInstance().Ticket_SpecificNamingForTaxi) {
					if (currentPartialTrip.getMot() == 105) {
						taxiKey += ".Taxi";
					}
				}
				currentTicketAdult.setName(name);
				currentTicketAdult.setKey(innerText + taxiKey);
				currentTicketChild.setName(nameChild);
				currentTicketChild.setKey(innerText + ".Child");
			}
			else if (xPath.endsWith("/tp/tcs/tc/fa")) {
				// Blank fare text leaves the default fare. Unparseable text sets -1 and keeps the
				// raw text as an attribute under the ticket key. With a fare of -1 the ticket is
				// not added to the trip when tc closes, and it is skipped in
				// adjustPartialTripTickets.
				if(innerText.trim().length() > 0){
					try {
						float fare = Float.parseFloat(innerText.trim());
						currentTicketAdult.setFare(fare);
					}
					catch (NumberFormatException e) {
						currentTicketAdult.setFare(-1);
						currentTicketAdult.addAttribute(currentTicketAdult.getKey() , innerText);
					}
				}
			}
			else if (xPath.endsWith("/tp/tcs/tc/faBr")) {
				try {
					float grossFare =  Float.parseFloat(innerText);
					currentTicketAdult.setGrossFare(grossFare);
				}
				catch (NumberFormatException e) {
				}
			}
			else if (xPath.endsWith("/tp/tcs/tc/com")) {
				currentTicketAdult.setComment(innerText);
			}
			else if (xPath.endsWith("/tp/tcs/tc/net")) {
				// Traffic network, person, unit name and category are shared by the adult and
				// child ticket of one tc.
				String net = innerText.trim();
				currentTicketAdult.setTrafficNetworkId(net);
				currentTicketChild.setTrafficNetworkId(net);
			}
			else if (xPath.endsWith("/tp/tcs/tc/pe")) {
				String person = innerText.trim();
				currentTicketAdult.setPerson(person);
				currentTicketChild.setPerson(person);
			}
			else if (xPath.endsWith("/tp/tcs/tc/fc")) {
				if(innerText.trim().length() > 0){
					try {
						float fare = Float.parseFloat(innerText.trim());
						currentTicketChild.setFare(fare);
					}
					catch (NumberFormatException e) {
						currentTicketChild.setFare(-1);
					}
				}
			}
			else if (xPath.endsWith("/tp/tcs/tc/ua")) {
				if(innerText.trim().length() > 0){
					try {
						String units = innerText.trim();
						currentTicketAdult.setUnits(units);
					}
					catch (NumberFormatException e) {
						currentTicketAdult.setUnits(null);
					}
				}
				else {
					currentTicketAdult.setUnits(null);
				}
			}
			else if (xPath.endsWith("/tp/tcs/tc/uc")) {
				if(innerText.trim().length() > 0){
					try {
						String units = innerText.trim();
						currentTicketChild.setUnits(units);
					}
					catch (NumberFormatException e) {
						currentTicketAdult.setUnits(null);
					}
				}
				else {
					currentTicketChild.setUnits(null);
				}
			}
			else if (xPath.endsWith("/tp/tcs/tc/un")) {
				currentTicketAdult.setUnitName(innerText);
				currentTicketChild.setUnitName(innerText);
			}
			else if (xPath.endsWith("/tp/tcs/tc/id")) {
				// Both id and ida set the adult ticket's uid, so whichever element comes later
				// wins.
				currentTicketAdult.setUid(innerText);
			}
			else if (xPath.endsWith("/tp/tcs/tc/ida")) {
				currentTicketAdult.setUid(innerText);
			}
			else if (xPath.endsWith("/tp/tcs/tc/idc")) {
				currentTicketChild.setUid(innerText);
			}
			else if (xPath.endsWith("/tp/tcs/tc/cat")) {
				currentTicketAdult.setCategory(innerText);
				currentTicketChild.setCategory(innerText);
			}
			else if (xPath.endsWith("/tp/zs/z")) {
				currentTrip.getTariffZones().add(innerText);
			}
			else if (xPath.endsWith("/tp/czs/z")) {
				currentTrip.getCombinedTariffZones().add(innerText);
			}
			else if (    xPath.endsWith("/tp/tcs/tc/ix")
						 || xPath.endsWith("/tp/tcs/tc/fromPR")) {
				// The index marks the first partial trip the adult ticket covers. With
				// Ticketing_UseVirtualTicketsOnAllPartialTrips, the ticket is added to every index
				// from there up to the number of partial trips added so far, stopping at the first
				// index that already holds it. For example, firstIndex 1 with 4 partial trips
				// fills keys 1, 2 and 3. Non-numeric text is swallowed.
				try {
					Integer firstIndex = new Integer(innerText);
					if (AppConfig.getInstance().Ticketing_UseVirtualTicketsOnAllPartialTrips) {
						for (int i = firstIndex; i< currentTrip.getPartialTripCount(); i++) {
							ArrayList<Ticket> tickets;
							if (!partialTripTickets.containsKey(i)) {
								tickets = new ArrayList<Ticket>();
								partialTripTickets.put(i, tickets);
							}
							else {
								tickets = partialTripTickets.get(i);
							}
							if (! tickets.contains(currentTicketAdult)) {
								tickets.add(currentTicketAdult);
							}
							else {
								break;
							}
						}
					}
					else {
						addPartialTripTicket(currentTicketAdult, firstIndex);
					}
				} catch (Exception e) {}

			}
			else if (xPath.endsWith("/tp/tcs/tc/toPR")) {
				// toPR is used only in the virtual-ticket mode, where it adds the ticket under
				// that single index.
				try {
					if (AppConfig.getInstance().Ticketing_UseVirtualTicketsOnAllPartialTrips) {
						Integer index = new Integer(innerText);
						addPartialTripTicket(currentTicketAdult, index);
					}
				} catch (Exception e) {}
			}
			else if (xPath.endsWith("/tp/ls/l/m/dv/branch") && currentMotHelperObject != null) {
				currentMotHelperObject.branch = innerText;
			}
			else if (xPath.endsWith("/tp/ls/l/m/dv/dct") && currentMotHelperObject != null) {
				currentMotHelperObject.direction = innerText;
			}
			else if (xPath.endsWith("/tp/ls/l/m/dv/li") && currentMotHelperObject != null) {
				currentMotHelperObject.id = innerText;
			}
			else if (xPath.endsWith("/tp/ls/l/m/dv/su") && currentMotHelperObject != null) {
				currentMotHelperObject.extension = innerText;
			}
			else if (xPath.endsWith("/tp/ls/l/m/dv/pr") && currentMotHelperObject != null) {
				currentMotHelperObject.project = innerText;
			}
			else if (xPath.endsWith("/tp/ls/l/m/dv/ne") && currentMotHelperObject != null) {
				currentMotHelperObject.net = innerText;
			}
			else if (xPath.endsWith("/tp/ls/l/ti/i/attrs")) {
				currentTurnInstruction.setAttributes(genericAttributes);
			}
			else if (xPath.endsWith("/tp/ls/l/ti/i/attrs/signs/sign")) {
				currentTurnInstruction.setAttributes(genericAttributes);
			}
			else if (xPath.endsWith("/tp/optval")) {
				currentTrip.setOptValue(Integer.parseInt(innerText));
			}
			else if (xPath.endsWith("/tp/alt")) {
				// Any non-zero value marks the trip as alternative. Zero leaves the flag as it
				// was.
				if (Integer.parseInt(innerText) != 0) {
					currentTrip.setAlternativeTrip(true);
				}
			}
			else if (xPath.endsWith("/tp/gix")) {
				currentTrip.setGroupIndex(Integer.parseInt(innerText));
			}
			else if (xPath.endsWith("/tc/attrs")) {
				// The attributes are copied into a new map before being set, and an empty
				// attribute set leaves the ticket's attributes untouched.
				if (ticketAttributes != null && ticketAttributes.size() > 0) {
					HashMap<String, String> h = new HashMap<String, String>();
					h.putAll(ticketAttributes);
					currentTicketAdult.setAttributes(h);
				}
			}
			else if (xPath.endsWith("/tp/attrs")) {
				if (genericAttributes != null && genericAttributes.size() > 0) {
					HashMap<String, String> h = new HashMap<String, String>();
					h.putAll(genericAttributes);
					currentTrip.setGenericAttributes(h);
				}
			}
			else if (xPath.endsWith("/tp/ls/l/ps/p/attrs")) {
				// Point attributes are merged into the point's existing map instead of replacing
				// it.
				if (genericAttributes != null && genericAttributes.size() > 0) {
					currentPoint.getAttributes().putAll(genericAttributes);
				}
			}
			else if (xPath.contains("tc/attrs/attr/n")) {
				currentAttributeKey = innerText;
			}
			else if (xPath.contains("tc/attrs/attr/v")) {
				ticketAttributes.put(currentAttributeKey, innerText);
			}
			else if (xPath.contains("attrs/attr/n")) {
				currentAttributeKey = innerText;
			}
			else if (xPath.contains("attrs/attr/v")) {
				genericAttributes.put(currentAttributeKey, innerText);
			}
			else if (xPath.endsWith("/tp/ls/l/ps/p/lis/lk") && currentPoint != null && currentLink != null) {
				currentPoint.getLinks().add(currentLink);
				currentLink = null;
			}
			else if (xPath.endsWith("/tp/ls/l/ps/p/lis/lk/n") && currentPoint != null) {
				currentLink.setLabel(innerText);
			}
			else if (xPath.endsWith("/tp/ls/l/ps/p/lis/lk/ty") && currentPoint != null) {
				currentLink.setType(innerText);
			}
			else if (xPath.endsWith("/tp/ls/l/ps/p/lis/lk/hr") && currentPoint != null) {
				currentLink.setUrl(innerText);
			}			
			else if (xPath.endsWith("/tp/ls/l/ns/no/lis/lk") && currentNoteLink != null) {
				currentNote.getLinks().add(currentNoteLink);				
			}
			else if (xPath.endsWith("/tp/ls/l/ns/no/lis/lk/n") && currentNoteLink != null) {
				currentNoteLink.setLabel(innerText);
			}
			else if (xPath.endsWith("/tp/ls/l/ns/no/lis/lk/hr") && currentNoteLink != null) {
				currentNoteLink.setUrl(innerText);
			}
			else if (xPath.endsWith("/tp/ls/l/nd/dpt/da")) {
				nextDepDateString = innerText;
			}
			else if (xPath.endsWith("/tp/ls/l/nd/dpt/t")) {
				// The date and time are combined into a stamp that is kept only within one hour
				// either side of the partial trip's departure stamp. For example, with a 10:00
				// departure, departures from 09:00 through 11:00 are kept. The list is created on
				// first use, and the request stamp is updated even when the departure is dropped.
				nextDepTimeString = innerText;
				long time = DateTimeHelper.getStamp(nextDepDateString, nextDepTimeString);
				if (nextDepDateString != null) {
					if(currentPartialTrip.getNextRealtimeDepartures() == null){
						currentPartialTrip.setNextRealtimeDepartures(new ArrayList<Long>());
					}
					
					long base = currentPartialTrip.getDepartureStamp();
					if (time >= base - 60 * 60 * 1000
							&& time <= base + 60 * 60 * 1000) {
						currentPartialTrip.getNextRealtimeDepartures().add(time);
					}

					currentPartialTrip.setNextRealtimeDeparturesRequestStamp(DateTimeHelper.now());
				}
			}

			
			else if (xPath.endsWith("/tp")) {
				// Closing tp finishes the trip. The trip-level elevation data is moved onto it.
				// Tickets are distributed when TripCalculation_UsePartialTripFareInformation is on
				// and some were collected, but not when taxi naming is on and the last partial
				// trip has mot 105. Interchanges and platforms are then fixed, reports are
				// matched, and the trip is stored and announced.
				currentTrip.setElevationData(currentTripElevationData);
				currentTripElevationData = null;
				boolean usePartialTripFares = AppConfig.getInstance().TripCalculation_UsePartialTripFareInformation;
				if (! AppConfig.getInstance().Ticket_SpecificNamingForTaxi || currentPartialTrip.getMot() != 105) {
					if (usePartialTripFares && partialTripTickets.size() > 0) {
						adjustPartialTripTickets(currentTrip);
					}
				}
				
				fixSpecificCases(currentTrip);	
				
				long now = System.currentTimeMillis();
				// Reports are attached only when the trip overlaps the current time with 20
				// minutes of margin. For example, a departure 15 minutes from now qualifies,
				// because departure minus 20 minutes is already in the past.
				if(currentTrip.getRealtimeDepartureStamp() - 1000 * 60 * 20 < now && currentTrip.getRealtimeArrivalStamp() + 1000 * 60 * 20 > now) {
					for (PartialTrip trip : currentTrip.getPartialTrips()) {
						addReports(trip);
					}
				}

				trips.add(currentTrip);
				Log.v("TripResponse", currentTrip.hashCode() + ": " + currentTrip.toString());
				
				if (liveListener != null)
				{
					// A failing listener is caught and logged, so parsing continues with the next
					// trip.
					try {
						liveListener.onContentUpdate(request, currentTrip);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			else if (xPath.endsWith("/tp/ls/l")) {
				// Closing l hands the partial-trip elevation over, then appends the partial trip
				// and, right after it, its interchange footpath if that path has route points.
				currentPartialTrip.setElevationData(currentPTElevationData);
				currentPTElevationData = null;
				currentTrip.addPartialTrip(currentPartialTrip);
				if (interchangeFootwalk != null && interchangeFootwalk.getRoute().getNumRoutePoints() > 0) {
					currentTrip.addPartialTrip(interchangeFootwalk);
				}
			}
			else if (xPath.endsWith("/tp/ls/l/ps/p")) {
				// Every point except the two special IDs becomes a stop. getID() must not be null
				// here. The first point becomes the origin, and each later point overwrites the
				// destination, so the destination ends up as the last point.
				if(!currentPoint.getID().equals("99999997") && !currentPoint.getID().equals("99999998")) {
					currentPoint.setType(Odv.TYPE_ODV_STOP);
				}
				if (currentPartialTrip.getOrigin() == null) {
					currentPartialTrip.setOrigin(currentPoint);
				}
				else {
					currentPartialTrip.setDestination(currentPoint);
				}
				currentPoint = null;
			}
			else if (xPath.endsWith("/tp/seqroutes/sr")) {
				// Text such as "3-5" gives a 1-based start of 3, which becomes 0-based 2. It is
				// then shifted by one for each artificial interchange at or before the shifted
				// index, since those were inserted into the list. Only starts above 0 are recorded
				// as via indices.
				String[] parts = innerText.split("-");
				int viaStart = Integer.parseInt(parts[0]) - 1;
				for (int i=0; i< currentTrip.getPartialTrips().size(); i++) {
					if ((currentTrip.getPartialTrip(i)).isArtificialInterchange() &&
							 i <= viaStart) {
						viaStart++;
					}
				}
				if(viaStart > 0) {
					currentTrip.getViaIndices().add(viaStart);
				}
			}
			else if (xPath.endsWith("/tp/ls/l/ns/no")) {
				// A note without a header moves its text into the header and clears the text.
				// Notes are kept only when the header is longer than two characters.
				if(currentNote != null) {
					if (currentNote.getHeader() == null || currentNote.getHeader().length() == 0) {
						currentNote.setHeader(currentNote.getText());
						currentNote.setText("");
					}
					if(currentNote.getHeader() != null && currentNote.getHeader().length() > 2) {
						currentPartialTrip.getNotes().add(currentNote);
					}
					currentNote = null;
				}
			}
			else if (xPath.endsWith("/tp/ns/no")) {
				if(currentTripNote != null) {
					if (currentTripNote.getHeader() == null || currentTripNote.getHeader().length() == 0) {
						currentTripNote.setHeader(currentTripNote.getText());
						currentTripNote.setText("");
					}
					if(currentTripNote.getHeader() != null && currentTripNote.getHeader().length() > 2) {
						currentTrip.addTripNote(currentTripNote);
					}
					currentTripNote = null;
				}
			}
			else if (xPath.endsWith("/tp/ls/l/ti/i")) {
				// An instruction is kept when its action is a real direction.
				// UNKNOWN_TURN_DIRECTION with a man action of TRAVERSE_CROSSING, LEAVE or ENTER
				// takes that man action as its action, and a lift is stored with action "CUSTOM".
				// Any other instruction is dropped and does not become previousTurnInstruction.
				if(!currentTurnInstruction.getAction().equals("UNKNOWN_TURN_DIRECTION") && !currentTurnInstruction.getAction().equals("NO_ACTION")) {
					previousTurnInstruction = currentTurnInstruction;
					currentPartialTrip.getTurnInstructions().add(currentTurnInstruction);
				}else if(currentTurnInstruction.getAction().equals("UNKNOWN_TURN_DIRECTION") && 
						(currentTurnInstruction.getManAction().equals("TRAVERSE_CROSSING") || currentTurnInstruction.getManAction().equals("LEAVE") || currentTurnInstruction.getManAction().equals("ENTER"))) {
					currentTurnInstruction.setAction(currentTurnInstruction.getManAction());
					previousTurnInstruction = currentTurnInstruction;
					currentPartialTrip.getTurnInstructions().add(currentTurnInstruction);
				}else if(currentTurnInstruction.hasAttribute("INDOOR_TYPE") && currentTurnInstruction.getAttributes().get("INDOOR_TYPE").equals("LIFT")) {
					currentTurnInstruction.setAction("CUSTOM");
					previousTurnInstruction = currentTurnInstruction;
					currentPartialTrip.getTurnInstructions().add(currentTurnInstruction);
				}
				
			}
			else if (    xPath.endsWith("/tp/tcs/tc")) {
				// Adult and child tickets are added to the trip only when their fare is above
				// zero. An adult ticket whose key appears in
				// Ticketing_TariffInformationNamesAsVirtualTickets is added regardless of fare.
				if (currentTicketAdult.getFare() > 0) {
					currentTrip.addTicket(currentTicketAdult);
				}
				if (currentTicketChild.getFare() > 0) {
					currentTrip.addTicket(currentTicketChild);
				}

				if (AppConfig.getInstance().Ticketing_TariffInformationNamesAsVirtualTickets != null) {
					for (int i=0; i< AppConfig.getInstance().Ticketing_TariffInformationNamesAsVirtualTickets.length; i++) {
						String name = AppConfig.getInstance().Ticketing_TariffInformationNamesAsVirtualTickets[i];
						if (name.equals(currentTicketAdult.getKey())) {
							currentTrip.addTicket(currentTicketAdult);
						}
					}
				}
			}
			else if (xPath.endsWith("/tp/ls/l/ps/p/st")) {
				// Clearing the strings after each st keeps the date-appending branches from
				// extending a previous point's date.
				currentRTDateString = null;
				currentDateString = null;
				currentRTTimeString = null;
				currentTimeString = null;
			}
			else if (xPath.endsWith("/tp/ls/l/pss/s")) {
				// A passed stop is a semicolon-separated row: id, name, date, time, then
				// optionally "x:y:map" coordinates and an arrival delay in minutes. A delay of 2
				// gives a real time of the stamp plus 120000 ms. Rows with fewer than four fields
				// throw ArrayIndexOutOfBoundsException.
				String[] cols = innerText.split(";");
				currentPassedStop.setID(cols[0]);
				currentPassedStop.setName(cols[1]);
				String date = cols[2];
				String time = cols[3];
				long stamp = DateTimeHelper.getStamp(date, time);
				currentPassedStop.setPlannedTime(stamp);
				currentPassedStop.getAdditionalStopInformation().arrivalPlannedTime = stamp;
				if (cols.length > 4) {
					try {
						String[] coords = cols[4].split(":");
						currentPassedStop.setCoordX(Double.parseDouble(coords[0]));
						currentPassedStop.setCoordY(Double.parseDouble(coords[1]));
						currentPassedStop.setMapName(coords[2]);
					}
					catch (Exception ie) {
					}
				}
				if (cols.length > 5) {
					try {
						int delay = Integer.parseInt(cols[5]);
						currentPassedStop.setRealTime(delay * 60 * 1000 + stamp);
						currentPassedStop.getAdditionalStopInformation().arrivalRealTime = currentPassedStop.getRealTime();
					}
					catch (Exception ie) {
					}
				}
				if (cols.length > 8) {
				// [6] Area
				// [7] Platform
				// [8] Arrival/Departure Date
				// [9] Arrival/Departure Time
				// [10] optional/Departure Delay
					try {
						currentPassedStop.setArea(cols[6]);
						currentPassedStop.setDivaPlatform(cols[7]);
						// When both departure fields are "00", the departure times copy the
						// arrival times. Otherwise the departure stamp is used, plus the optional
						// departure delay in minutes.
						if (! "0000-1".equalsIgnoreCase(cols[8]) || ! "000-1".equalsIgnoreCase(cols[9])) {
							long stampDeparture = DateTimeHelper.getStamp(cols[8], cols[9]);
							if ("00".equalsIgnoreCase(cols[8]) && "00".equalsIgnoreCase(cols[9])) {
								currentPassedStop.getAdditionalStopInformation().departurePlannedTime = currentPassedStop.getAdditionalStopInformation().arrivalPlannedTime;
								currentPassedStop.getAdditionalStopInformation().departureRealTime = currentPassedStop.getAdditionalStopInformation().arrivalRealTime;
							}
							else {
								currentPassedStop.getAdditionalStopInformation().departurePlannedTime = stampDeparture;
								if (cols.length > 10) {
									int delayDeparture = Integer.parseInt(cols[10]);
									currentPassedStop.getAdditionalStopInformation().departureRealTime = delayDeparture * 60 * 1000 + stampDeparture;
								}
								else {
									currentPassedStop.getAdditionalStopInformation().departureRealTime = stampDeparture;
								}
							}
						}
					}
					catch (Exception ie) {
						ie.printStackTrace();
					}
				}
				// With TripCalculation_ParseNotStoppedPassedStops, any stop with an id is kept.
				// Otherwise the id must not be "-1" and the planned stamp must not be -1.
				if (AppConfig.getInstance().TripCalculation_ParseNotStoppedPassedStops && currentPassedStop.getID() != null) {
					currentPartialTrip.getPassedStops().add(currentPassedStop);
				}
				else if (currentPassedStop.getID() != null && ! currentPassedStop.getID().equals("-1")  && stamp != -1){
					currentPartialTrip.getPassedStops().add(currentPassedStop);
				}
				currentPassedStop = null;
			}
			else if (xPath.endsWith("/tp/ls/l/bk/lk")) {
				String bookingLink = new String(innerText);
				if (! bookingLink.contains("://")) {
					bookingLink = "http://" + bookingLink;
				}
				currentPartialTrip.setBookingInfo(new BookingInfo());
				currentPartialTrip.getBookingInfo().setLabel(I18n.get("BookingRequired"));
				currentPartialTrip.getBookingInfo().setBookingLink(bookingLink);
			}
			else if (xPath.endsWith("/tp/ls/l/attrs/attr/n")) {
				currentAttributeKey = innerText;
			}
			else if (xPath.endsWith("/tp/ls/l/attrs/attr/v")) {
				genericAttributes.put(currentAttributeKey, innerText);
			}
			else if (xPath.endsWith("/tp/ls/l/attrs")) {
				currentPartialTrip.setGenericAttributes(genericAttributes);
			}			
	
			// Removes the closing element's segment so the path again names its parent. This must
			// stay after the branches above, which depend on the full path.
			StringBuilder sb = new StringBuilder(xPath);
			sb.delete(xPath.lastIndexOf("/"), xPath.length());
			xPath = sb.toString();
		}
	}

	/**
	 * Post-processes a finished trip. Each artificial interchange takes the next partial trip's
	 * origin as its destination. Destination platforms of all but the last partial trip are
	 * formatted, using the next partial trip's mot after mot 99 or 100. Turn instructions are
	 * moved from a non-individual partial trip onto a following individual one. Finally the last
	 * destination and every origin platform are formatted. At least one partial trip must exist.
	 */
	private void fixSpecificCases(Trip trip) {
	// Artificial interchanges take the origin of the following partial trip as destination
		for (int i = 0; i < trip.getPartialTripCount() - 1; i++) {
			PartialTrip current = trip.getPartialTrip(i);
			PartialTrip next = trip.getPartialTrip(i + 1);
			if (current.isArtificialInterchange()) {
				// The interchange keeps its own destination times when it has a destination, and
				// otherwise takes the times of the next origin.
				long plannedTime;
				if (current.getDestination() != null) {
					plannedTime = current.getDestination().getPlannedTime();
				}
				else {
					plannedTime = next.getOrigin().getPlannedTime();
				}
				long realTime;
				if (current.getDestination() != null) {
					realTime = current.getDestination().getRealTime();
				}
				else {
					realTime = next.getOrigin().getRealTime();
				}
				current.setTowardsText(next.getOrigin().getName());
				// A copy is used, so the interchange's destination times and platform text can
				// change without touching the next partial trip's origin.
				current.setDestination(next.getOrigin().copy());
				current.getDestination().setPlannedTime(plannedTime);
				current.getDestination().setRealTime(realTime);
			}
			
			// Get platform details for current Trip
			String platformText = null;
			if (current.getMot() == 99 || current.getMot() == 100) {
				platformText = determinePlatformText(current.getDestination().getPlatformString(), next.getMot());
			}
			else {
				platformText = determinePlatformText(current.getDestination().getPlatformString(), current.getMot());
			}
			// determinePlatformText returns "" for a null platform, so this check leaves a missing
			// platform untouched.
			if (platformText.length() > 0) {
				current.getDestination().setPlatformString(platformText);
			}
			
			if (! current.isIndividualTransport() && current.getTurnInstructions().size() > 0 && next.isIndividualTransport()) {
				next.getTurnInstructions().addAll(current.getTurnInstructions());
				current.getTurnInstructions().clear();
				// When turn instructions move onto a partial trip with mot 99, that partial trip
				// is switched to mot 100.
				if (next.getMot() == 99) {
					next.setMot(100);
				}
			}

		}
		
		// Get last Platform
		PartialTrip currentPartialTrip = trip.getPartialTrip(trip.getPartialTripCount() - 1);
		// The loop above stops before the last partial trip, so its destination platform is
		// formatted here with its own mot.
		String platformText = determinePlatformText(currentPartialTrip.getDestination().getPlatformString(), currentPartialTrip.getMot());
		if (platformText.length() > 0) {
			currentPartialTrip.getDestination().setPlatformString(platformText);
		}
		
		// Origin platform text of every partial trip
		for (int k = 0; k < trip.getPartialTripCount(); k++ ){
			currentPartialTrip = trip.getPartialTrip(k);
			platformText = determinePlatformText(currentPartialTrip.getOrigin().getPlatformString(), currentPartialTrip.getMot());
			if (platformText.length() > 0) {
				currentPartialTrip.getOrigin().setPlatformString(platformText);
			}
		}
	}
	
	/**
	 * Parses one '#'-separated indoor row after decoding &gt;, &quot; and &amp;. Column 3 is a
	 * direction, column 4 the action text, column 6 a distance and column 8 an image file appended
	 * to TripEvents_IndoorImagesBaseURL. Directions 361, 45, 90, 270 and 315 become localized
	 * action words, which are joined to the action text with ", ". Any failure, such as fewer than
	 * five columns, returns null.
	 */
	protected TurnInstruction generateIndoorTurnInstruction(String rowText) {
		try {
			rowText = rowText.replaceAll("&gt;", ">");
			rowText = rowText.replaceAll("&quot;", "\"");
			rowText = rowText.replaceAll("&amp;", "&");
			
			String[] cols = rowText.split("#");
			String dir = cols[3];
			int direction = -1; 
			try {
				direction = Integer.parseInt(dir);
			}
			catch (Exception e) {
			}
			String action = cols[4].trim();
			if(cols.length > 5) {
				String s = cols[5];
			}
			String dist = "";
			if (cols.length > 6) {
				dist = cols[6];
			}
			String imageURL = null;
			if (cols.length > 8 && cols[8].length() > 0) {
				imageURL = AppConfig.getInstance().TripEvents_IndoorImagesBaseURL + cols[8];
			}
			float distance = 0;
			try {
				// Spaces and the letters k, m and i are removed before parsing, so "1.5 km" parses
				// as 1.5 and "12 m" as 12. No unit is converted, and unparseable text leaves the
				// distance at 0.
				distance = Float.parseFloat(dist.replaceAll("[ kmi]", ""));
			}
			catch (Exception e) {
				
			}
			TurnInstruction instruction = new TurnInstruction();
			instruction.setDistance(distance);
			instruction.setImageURL(imageURL);
			
			String actionString = "";
			
			if (direction != -1) {
				if (direction == 361) {
					actionString = I18n.get("TripAction.STRAIGHT");
				}
				else if (direction == 45) {
					actionString = I18n.get("TripAction.SLIGHT_RIGHT");
				}
				else if (direction == 90) {
					actionString = I18n.get("TripAction.RIGHT");
				}
				else if (direction == 270) {
					actionString = I18n.get("TripAction.LEFT");
				}
				else if (direction == 315) {
					actionString =  I18n.get("TripAction.SLIGHT_LEFT");
				}
			}
			if (action != null && action.length() > 0) {
				if (actionString.length() > 0) {
					actionString += ", ";
				}
				actionString += action;
			}

			instruction.setAction(actionString.trim());
			return instruction;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public LiveUpdateListener getLiveListener() {
		return liveListener;
	}

	public String getRequestID() {
		return requestID;
	}

	public String getServerID() {
		return serverID;
	}

	public String getSessionID() {
		return sessionID;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Must be set before parsing begins to be told about every trip.
	 */
	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}

	public void setRequestID(String requestID) {
		this.requestID = requestID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	@Override
	public void startDocument() throws SAXException {
		if (active) {
			super.startDocument();
		}
	}

	/**
	 * Each element start resets innerText and extends the path, then creates the builder for that
	 * element. "/tc/attrs" is tested before the general "/attrs", so ticket attribute maps are
	 * kept apart from generic ones.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (active) {
			super.startElement(uri, localName, qName, attributes);
			innerText = "";
			xPath = xPath + "/" + localName;
			
			if (xPath.endsWith("/tp")) {
				currentTrip = new Trip();
				// The ticket index map and the parking data belong to one trip, so both are reset
				// when a new tp opens.
				partialTripTickets.clear();
				currentParkingData = null;
			}
			else if (xPath.endsWith("/tp/ls/l")) {
				currentPartialTrip = new PartialTrip();
				interchangeFootwalk = null;
			}
			else if (xPath.endsWith("/tp/ls/l/interchange")) {
				// An interchange footpath starts and ends as copies of the current partial trip's
				// destination. The times are set when its d element closes. The partial trip's
				// points must therefore come before its interchange element.
				interchangeFootwalk = new PartialTrip();
				interchangeFootwalk.setArtificialInterchange(true);
				interchangeFootwalk.setOrigin(currentPartialTrip.getDestination().copy());
				interchangeFootwalk.setDestination(currentPartialTrip.getDestination().copy());
				interchangeFootwalk.setMot(99);
				interchangeFootwalk.setLineName("");
			}
			else if (xPath.endsWith("/tp/ls/l/ps/p")) {
				currentPoint = new Odv();
			}
			else if (xPath.endsWith("/tp/ns/no")) {
				currentTripNote = new Note();
			}
			else if (xPath.endsWith("/tp/ls/l/ns/no")) {
				currentNote = new Note();				
			}
			else if (xPath.endsWith("/tp/ls/l/ti/i")) {
				currentTurnInstruction = new TurnInstruction();
				// A new instruction records the distance of the last kept instruction as its
				// distanceTo.
				if(previousTurnInstruction != null) {
					currentTurnInstruction.setDistanceTo(previousTurnInstruction.getDistance());
				}
			}
			else if (xPath.endsWith("/tp/ls/l/ti/i/signs/sign")) {
				currentSign = new Sign();
				// The sign is attached to its instruction as soon as it opens. The type, text and
				// url branches then fill it in place.
				currentTurnInstruction.getSigns().add(currentSign);
			}
			else if (xPath.endsWith("/tp/tcs/tc")) {
				currentTicketAdult = new Ticket();
				currentTicketChild = new Ticket();
			}
			else if (xPath.endsWith("/tp/ls/l/pss/s")) {
				// Passed stops start out typed as stops. Their fields come from a single text row
				// when the element closes.
				currentPassedStop = new Odv();
				currentPassedStop.setType(Odv.TYPE_ODV_STOP);
			}
			else if (xPath.endsWith("/tc/attrs")) {
				ticketAttributes = new HashMap<String, String>();
			}
			else if (xPath.endsWith("/attrs")) {
				genericAttributes = new HashMap<String, String>();
			}
			else if (xPath.endsWith("/tp/ls/l/ps/p/lis/lk")) {
				currentLink = new Link();
			}
			else if (xPath.endsWith("/tp/ls/l/m")) {
				currentMotHelperObject = new MotObject();
			}
			else if (xPath.endsWith("/tp/dts") || xPath.endsWith("/tp/dtd") || xPath.endsWith("/tp/std")) {
				// Trip add data is created when either the handler's or the trip's copy is
				// missing. Parking data is created once per trip, since the tp start clears it.
				if (currentAddData == null || currentTrip.getAddData() == null) {
					currentAddData = new TripAddData();
					if (currentTrip != null) {
						currentTrip.setAddData(currentAddData);
					}
				}
				if (currentParkingData == null) {
					currentParkingData = currentAddData.new TripAddParkingData();
					currentAddData.setParkingData(currentParkingData);
				}
			}
			else if (xPath.endsWith("/tp/addData")){	
				if (currentTrip.getAddData() == null || currentAddData == null) {
					currentAddData = new TripAddData();
					if (currentTrip != null) {
						currentTrip.setAddData(currentAddData);
					}
				}
			}
			else if (xPath.endsWith("/tp/addData/cals/cal")){
				// Energy, CO2 and car-cost entries are appended to the add-data lists when they
				// open. Their values are filled in as their child elements close.
				currentEnergyConsumption = currentAddData.new TripAddDataEnergyConsumption();
				currentAddData.getEnergyConsumption().add(currentEnergyConsumption);
			}
			else if (xPath.endsWith("/tp/addData/co2Data/co2")){
				currentCO2Data = currentAddData.new TripAddCO2Data();
				currentAddData.getCo2Data().add(currentCO2Data);
			}
			else if (xPath.endsWith("/tp/addData/carCosts/carCost")){
				currentCarCosts = currentAddData.new TripAddDataCarCosts();
				currentAddData.getCarCosts().add(currentCarCosts);
			}
			else if (xPath.endsWith("/tp/ls/l/ns/no/lis/lk")) {
				currentNoteLink = new Link();				
			}
			else if (xPath.endsWith("/tp/ls/l/elevationData")) {
				// Each elevationData gets a new partial-trip object. The trip-level object is
				// created only once per trip, because tp's close sets it back to null.
				currentPTElevationData = new ElevationData();
				if(currentTripElevationData == null){
					currentTripElevationData = new ElevationData();
				}
			}
		}
	}
}
