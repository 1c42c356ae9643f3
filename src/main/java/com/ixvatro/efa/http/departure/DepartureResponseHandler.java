/*
 * SAX callbacks keep xPath as the chain of open element names and dispatch each closing child of a
 * dp, with its trimmed text, by its path relative to the dp. A Departure is created when a dp
 * opens, filled as its children close, and completed when the dp closes, when its transport mode
 * is set and it is published; notes and following stops are built the same way inside the open
 * departure.
 */
package com.ixvatro.efa.http.departure;

import android.util.Log;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the XML_DM_REQUEST reply into Departure objects. Each /efa/dps/dp holds the stop
 * (n, r/{id, pc, c, pl}), the time (st/{da, t, rda, rt}), the realtime flag (realtime), the line
 * (m/{n, nu, de, des, co, ty, tco, dv/{branch, li, su, dct, pr, ne}}), notes (ns/no/{he, tx}) and the
 * following stops (pss/s, "id;name;yyyyMMdd;HHmm[;x:y:map]"), the same shapes as in the trip reply.
 * Every finished departure goes into the list and to the live listener. It stops reacting to any
 * event once abort is called.
 */
public class DepartureResponseHandler extends EfaResponseHandler {

	private static final String DP = "/efa/dps/dp";

	private boolean active = true;

	private LiveUpdateListener liveListener = null;

	private final ArrayList<Departure> results;

	/**
	 * Grows by one segment per start tag and loses one per end tag, e.g. "/efa/dps/dp/st/t" while
	 * a planned time is open.
	 */
	private String xPath = "";

	/**
	 * Reset at each start tag, so when a leaf ends it holds exactly that leaf's text, gathered
	 * over possibly several characters() calls.
	 */
	private String innerText = "";

	private Departure current;

	private Note currentNote;

	/**
	 * Kept from st/da for the following st/t, which needs the date to have come first.
	 */
	private String dateString;

	/**
	 * Null unless st/rda had exactly 8 characters, so st/rt then keeps the planned time.
	 */
	private String rtDateString;

	/**
	 * Both are reset at each dp start so a mode from the previous departure is not carried over.
	 */
	private String motCode;

	private String motType;

	public DepartureResponseHandler(ArrayList<Departure> results) {
		this.results = results;
	}

	public void abort() {
		active = false;
	}

	public boolean isActive() {
		return active;
	}

	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (!active) return;
		innerText += new String(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if (!active) return;
		xPath += "/" + localName;
		if (xPath.equals(DP)) {
			current = new Departure();
			motCode = null;
			motType = null;
		} else if (xPath.equals(DP + "/ns/no")) {
			currentNote = new Note();
		}
		innerText = "";
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (!active) return;
		// The dp end itself fails the startsWith test and reaches the second branch; a child end
		// is passed on as e.g. "st/t".
		if (current != null && xPath.startsWith(DP + "/")) {
			endDepartureElement(xPath.substring(DP.length() + 1), innerText.trim());
		} else if (xPath.equals(DP) && current != null) {
			finishDeparture();
		}
		xPath = xPath.substring(0, xPath.lastIndexOf('/'));
	}

	private void endDepartureElement(String path, String text) {
		Odv point = current.getDeparturePoint();
		if (path.equals("n")) {
			point.setName(text);
		} else if (path.equals("r/id")) {
			point.setID(text);
		} else if (path.equals("r/pc")) {
			point.setPlaceName(text);
		} else if (path.equals("r/c")) {
			String[] coords = text.split(",");
			if (coords.length == 2) {
				point.setCoords(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
			} else {
				Log.e("DepartureResponse", "Coordinates malformed: '" + text + "'.");
			}
		} else if (path.equals("r/pl")) {
			if (text.length() > 0) {
				current.setPlatform(text);
				point.setPlatformString(text);
			}
		} else if (path.equals("st/da")) {
			dateString = text;
		} else if (path.equals("st/t")) {
			// Real time starts equal to planned time so a departure without realtime data shows
			// the planned time; st/rt may overwrite it later.
			long time = DateTimeHelper.getStamp(dateString, text);
			point.setPlannedTime(time);
			point.setRealTime(time);
		} else if (path.equals("st/rda")) {
			rtDateString = text.length() == 8 ? text : null;
		} else if (path.equals("st/rt")) {
			if (text.length() == 4 && rtDateString != null) {
				point.setRealTime(DateTimeHelper.getStamp(rtDateString, text));
			}
		} else if (path.equals("realtime")) {
			current.setRealtimeMonitored("1".equals(text));
		} else if (path.equals("m/nu")) {
			// The number also becomes the line name; m/n below fills the name only while it is
			// empty, so in whichever order they come, nu wins.
			current.getLine().setNumber(text);
			current.setLineName(text);
		} else if (path.equals("m/n")) {
			if (current.getLineName() == null || current.getLineName().length() == 0) {
				current.setLineName(text);
			}
		} else if (path.equals("m/de")) {
			current.getLine().setDescription(text);
		} else if (path.equals("m/des")) {
			current.setTowardsText(text);
			current.getLine().setDestination(text);
		} else if (path.equals("m/co")) {
			motCode = text;
		} else if (path.equals("m/ty")) {
			motType = text;
		} else if (path.equals("m/tco")) {
			current.setTripCode(text);
		} else if (path.equals("m/dv/branch")) {
			current.getLine().setBranch(text);
		} else if (path.equals("m/dv/li")) {
			current.getLine().setId(text);
		} else if (path.equals("m/dv/su")) {
			current.getLine().setExtension(text);
		} else if (path.equals("m/dv/dct")) {
			current.getLine().setDirection(text);
		} else if (path.equals("m/dv/pr")) {
			current.getLine().setProject(text);
		} else if (path.equals("m/dv/ne")) {
			current.getLine().setNet(text);
		} else if (path.equals("ns/no/he")) {
			currentNote.setHeader(text);
		} else if (path.equals("ns/no/tx")) {
			currentNote.setText(text);
		} else if (path.equals("ns/no")) {
			// Added when no closes, after he and tx have filled it.
			current.getNotes().add(currentNote);
		} else if (path.equals("pss/s")) {
			// Columns are id, name, date and time, plus an optional fifth part split on ':' into
			// x, y and map name; fewer than four columns throw ArrayIndexOutOfBoundsException.
			String[] cols = text.split(";");
			Odv stop = new Odv();
			stop.setAsStop(cols[1], cols[0]);
			stop.setPlannedTime(DateTimeHelper.getStamp(cols[2], cols[3]));
			stop.setRealTime(stop.getPlannedTime());
			if (cols.length > 4) {
				String[] coords = cols[4].split(":");
				stop.setCoords(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
				stop.setMapName(coords[2]);
			}
			current.getNextStops().add(stop);
		}
	}

	private void finishDeparture() {
		// As in the trip reply: the code wins over the type, and 101/102 are folded into 107.
		String motString = motCode != null ? motCode : motType;
		if (motString != null) {
			int mot = Integer.parseInt(motString);
			if (mot == 101 || mot == 102) mot = 107;
			current.setMot(mot);
			current.getLine().setMotType(mot);
		}
		results.add(current);
		if (liveListener != null) {
			liveListener.onContentUpdate(this, current);
		}
		// Cleared so that child ends outside any dp are ignored until the next dp opens.
		current = null;
	}
}
