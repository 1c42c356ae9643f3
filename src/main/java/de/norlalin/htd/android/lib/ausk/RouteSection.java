/*
 * Converts one teilstrecke element, a single leg of a connection, into a Journey and back to XML.
 * parse takes the von and nach children as origin and destination with their actual and planned
 * times, collects via stops, reads the mode of transport and an info text, and finally stores the
 * leg's duration on the transport segment. toXml writes von, nach, the transport and the info text
 * in that order, using buildXml for each end point. The planned-time getters fall back to the
 * actual times.
 */
package de.norlalin.htd.android.lib.ausk;

import android.location.Location;
import android.location.LocationManager;

import de.norlalin.htd.android.lib.client.dao.Journey;
import de.norlalin.htd.android.lib.dbobj.LocationRecord;
import de.norlalin.htd.android.lib.dbobj.TimedLocationRecord;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.TextUtil;
import java.util.Calendar;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RouteSection extends Journey {

	public RouteSection() {
	}

	public RouteSection(final Node node) {
		parse(node);
	}

	/**
	 * Writes one end point as the actual time, then the planned time only if it is non-null, then
	 * the location name.
	 */
	private String buildXml(final String elementName, final LocationRecord loc, final Calendar actual, final Calendar planned) {

		String newTag = "";

		String tag = "<" + elementName + ">";
		tag += TextUtil.element("datumZeit", DateUtil.formatXmlDateTime(actual));

		if (planned != null) {
			tag += TextUtil.element("datumZeitSoll", DateUtil.formatXmlDateTime(planned));
		}

		// location type decides the text element's name
		switch (loc.getType()) {
			// Types 1, 2 and 4 pick adresseText, poiText and haltestelleText; any other type
			// leaves the element name empty.
			case 1: newTag = "adresseText"; break;
			case 2: newTag = "poiText"; break;
			case 4: newTag = "haltestelleText"; break;
		}

		tag += TextUtil.element(newTag, loc.getName());

		tag += "</" + elementName + ">";

		return tag;

	}

	/**
	 * for start station's depature times and for final stations arrival times
	 */
	private void parseTimes(final Node node, final boolean startNode) {

		final NodeList list = node.getChildNodes();

		for (int i = 0; i < list.getLength(); i++) {
			final Node subNode = list.item(i);

			if (subNode.getNodeName().compareTo("datumZeit") == 0) {			//tatsächlicher Zeitpunkt
				parseTime(startNode,subNode);
			} else if (subNode.getNodeName().compareTo("datumZeitSoll") == 0) {
				parsePlannedTime(startNode,subNode);
				// Either end can set this flag, and parse does not clear it, so hasPlannedTime
				// reports true once von or nach carried a planned time.
				this.selected = true;
			}
		}

	}

	private void parseTime(final boolean startNode, final Node subNode) {

		final Calendar date = DateUtil.parseXmlDate(subNode.getFirstChild().getNodeValue());
		if (startNode) {
			this.startTime = date;
		} else {
			this.endTime = date;
		}

	}

	private void parseFromTimes(final Node node) {
		parseTimes(node, true);
	}

	private void parsePlannedTime(final boolean startNode, final Node subNode) {

		final Calendar date = DateUtil.parseXmlDate(subNode.getFirstChild().getNodeValue());
		if (startNode) {
			this.earliestStart = date;
		} else {
			this.latestEnd = date;
		}

	}

	private void parseToTimes(final Node node) {
		parseTimes(node, false);
	}

	/**
	 * Via stops are parsed like end points and then wrapped as TimedLocationRecord; no datumZeit
	 * child is read for them here.
	 */
	private TimedLocationRecord parseVia(final Node node) {

		final TimedLocationRecord loc = new TimedLocationRecord(parseStop(node));

		return loc;

	}


	private LocationRecord parseStop(final Node node) {

		final LocationRecord loc = new LocationRecord();

		// When several of haltestelleText, adresseText and poiText appear, the last one sets both
		// the name and the type.
		for (int i = 0; i < node.getChildNodes().getLength(); i++) {
			if (node.getChildNodes().item(i).getNodeName().compareTo("haltestelleText") == 0) {
				loc.setName(node.getChildNodes().item(i).getFirstChild().getNodeValue());
				loc.setType(LocationRecord.typeFromName("haltestelleText"));
			} else if (node.getChildNodes().item(i).getNodeName().compareTo("adresseText") == 0) {
				loc.setName(node.getChildNodes().item(i).getFirstChild().getNodeValue());
				loc.setType(LocationRecord.typeFromName("adresseText"));
			} else if (node.getChildNodes().item(i).getNodeName().compareTo("poiText") == 0) {
				loc.setName(node.getChildNodes().item(i).getFirstChild().getNodeValue());
				loc.setType(LocationRecord.typeFromName("poiText"));
			} else if (node.getChildNodes().item(i).getNodeName().compareTo("koordinaten") == 0) {

				// The provider string only tags the Location. x is taken as longitude and y as
				// latitude, so x 13.4 and y 52.5 give longitude 13.4 and latitude 52.5.
				final Location point = new Location(LocationManager.NETWORK_PROVIDER);
				final NodeList koordinaten = node.getChildNodes().item(i).getChildNodes();

				for (int k = 0; k < koordinaten.getLength(); k++) {
					if (koordinaten.item(k).getNodeName().compareTo("x") == 0) {
						point.setLongitude(Double.parseDouble(koordinaten.item(k).getFirstChild().getNodeValue()));
					} else if (koordinaten.item(k).getNodeName().compareTo("y") == 0) {
						point.setLatitude(Double.parseDouble(koordinaten.item(k).getFirstChild().getNodeValue()));
					}
				}

				loc.setLocation(point);

			} else if (node.getChildNodes().item(i).getNodeName().compareTo("platform") == 0) {
				loc.setIdent(node.getChildNodes().item(i).getFirstChild().getNodeValue());
			}
		}

		return loc;

	}

	/**
	 * @return the from
	 */
	public LocationRecord getFrom() {
		return this.origin;
	}




	/**
	 * light xml replacement for DOM
	 *
	 * @param selectionRequired	not used
	 * @return	xml text
	 */
	public String toXml(final boolean selectionRequired) {

		String tag = TextUtil.openTag(getTagName());

		//custom from location coordinate
		tag += buildXml("von", this.origin, this.startTime, this.earliestStart);

		// custom to location's coordinates
		tag += buildXml("nach", this.destination, this.endTime, this.latestEnd);

		//mode of transport
		if (this.auskunft == null) {
			this.auskunft = new VehicleSegment();
		}

		tag += this.auskunft.getDisplayText(false);

		//information text
		if (this.label.length() > 0) {
			tag += TextUtil.element("infoText", this.label);
		}

		//</teilstrecke>
		tag += TextUtil.closeTag(getTagName());

		return tag;

	}

	public void parse(final Node node) {

		final NodeList list = node.getChildNodes();
		// Replaced on every parse, so parsing again does not pile up via stops; origin and
		// destination keep their old values if the new node lacks von or nach.
		this.segments = new Vector<TimedLocationRecord>();

		for (int i = 0; i < list.getLength(); i++) {															//Haltestellenliste durchlaufen

			final Node subNode = list.item(i);

			if (subNode.getNodeName().equals("von")) {
				this.origin = parseStop(subNode);
				parseFromTimes(subNode);
			} else if (subNode.getNodeName().equals("nach")) {
				this.destination = parseStop(subNode);
				parseToTimes(subNode);
			} else if (subNode.getNodeName().equals("via")) {
				this.segments.add(parseVia(subNode));
			} else if (
					(subNode.getNodeName().compareTo("fahrzeug") == 0) ||
					(subNode.getNodeName().compareTo("fussweg") == 0) ||
					(subNode.getNodeName().compareTo("unbekannt") == 0)
				) {
				this.auskunft = new VehicleSegment(subNode);
			} else if (subNode.getNodeName().compareTo("infoText") == 0) {
				// An empty infoText element has no first child and gives an empty label.
				this.label = ((subNode.getFirstChild() == null || subNode.getFirstChild().getNodeValue() == null) ? "" : subNode.getFirstChild().getNodeValue().trim());
			}
		}

		// Makes sure a transport segment exists, so the next line cannot fail when there is no
		// fahrzeug, fussweg or unbekannt child.
		if (this.auskunft == null) {
			this.auskunft = new VehicleSegment();
		}

		// Runs after the loop, so the duration is taken only once all children have been read.
		this.auskunft.setSequence(this.getDurationMinutes());

	}

	/**
	 * @return the to
	 */
	public LocationRecord getTo() {
		return this.destination;
	}

	/**
	 * @param selected the selected to set
	 */
	public void setSelected(final boolean selected) {
		// Stores the flag in the inherited cancelled field, which isSelected reads back; it does
		// not touch selected, which hasPlannedTime reports.
		this.cancelled = selected;
	}

	/**
	 * @return the fromTime
	 */
	public Calendar getFromTime() {
		return this.startTime;
	}

	/**
	 * @return the fromTimePlanned
	 */
	public Calendar getFromTimePlanned() {
		// Falls back to the actual start time and keeps it, so after this call toXml also writes a
		// datumZeitSoll for von.
		if (this.earliestStart == null) this.earliestStart = this.startTime;
		return this.earliestStart;
	}

	/**
	 * @return the toTime
	 */
	public Calendar getToTime() {
		return this.endTime;
	}

	/**
	 * @return the toTimePlanned
	 */
	public Calendar getToTimePlanned() {
		// Same fallback for the end: the actual end time is copied into latestEnd and later
		// written as the planned time of nach.
		if (this.latestEnd == null) this.latestEnd = this.endTime;
		return this.latestEnd;
	}

	/**
	 * @return the label
	 */
	@Override
	public String getLabel() {
		return this.label;
	}

	/**
	 * @return the transport
	 */
	public VehicleSegment getTransport() {
		return this.auskunft;
	}

	/**
	 * return XML conform name
	 *
	 * default is "teilstrecke"
	 *
	 * @return String
	 */
	public String getTagName() {
		return "teilstrecke";
	}

	public Vector getVias() {
		return this.segments;
	}

	public boolean hasPlannedTime() {
		return this.selected;
	}

	public boolean isSelected() {
		return this.cancelled;
	}

}
