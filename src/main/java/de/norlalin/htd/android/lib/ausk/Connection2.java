/*
 * Parses a verbindung XML element into a route with a title, an ordered list of RouteSection legs,
 * optional product parameters and the date-times of an earlier and a later trip, and writes it
 * back as XML text. parse walks the element's children once, passing each teilstrecken child to
 * RouteSection and the produktParameter element to RouteParameter. toXml rebuilds the element in a
 * fixed order by string concatenation and hands each part to those same classes. The title and the
 * section list live in inherited LineRecord fields, which getStops also returns.
 */
package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.client.dao.LineRecord;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.TextUtil;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Verbindung
 */
public class Connection2 extends LineRecord {

	private Calendar earlierTime = null;
	private Calendar laterTime = null;
	private RouteParameter productParameter = null;

	public Connection2() {
		super();
	}

	/**
	 * Parses at once, so a connection built from a node is complete when construction returns; the
	 * no-argument form leaves every field at its default.
	 */
	public Connection2(final Node node) {
		super();
		parse(node);
	}

	/**
	 * light xml replacement for DOM
	 *
	 * @param selectionRequired	not used
	 * @return	xml text
	 */
	public String toXml(final boolean selectionRequired) {

		String tag = TextUtil.openTag(getTagName());

		//optional name of route
		tag += "<titel>" + this.name + "</titel>";

		//<teilstrecken>
		tag += "<teilstrecken>";
		// Sections are written in list order, each as its own teilstrecke element.
		for (final Iterator<RouteSection> i = this.stops.iterator(); i.hasNext();) {
			tag += (i.next()).toXml(false);
		}
		//</teilstrecken>
		tag += "</teilstrecken>";

		// getText(false) returns an empty string when the parameters carry area number 0, so such
		// a block is left out of the output.
		if (this.productParameter != null) {
			tag += this.productParameter.getText(false);
		}

		//<datumZeitFruehereFahrt>
		tag += "<datumZeitFruehereFahrt>" + DateUtil.formatXmlDateTime(this.earlierTime) + "</datumZeitFruehereFahrt>";
		//<datumZeitSpaetereFahrt>
		tag += "<datumZeitSpaetereFahrt>" + DateUtil.formatXmlDateTime(this.laterTime) + "</datumZeitSpaetereFahrt>";

		//</verbindung>
		tag += TextUtil.closeTag(getTagName());

		return tag;

	}

	public Calendar getEarlierTime() {
		return this.earlierTime;
	}

	public void parse(final Node node) {

		//<titel/>
		//<teilstrecken/>
		//<datumZeitFruehereFahrt/>
		//<datumZeitSpaetereFahrt/>
		//<produktParameter/>

		final NodeList list = node.getChildNodes();

		for (int i = 0; i < list.getLength(); i++) {
			final Node subNode = list.item(i);

			// Child names must match exactly; children with other names, including whitespace text
			// nodes, fall through every branch and are ignored. A later duplicate element
			// overwrites an earlier one.
			if (subNode.getNodeName().compareTo("titel") == 0) {
				if (subNode.getFirstChild() != null) {
					this.name = subNode.getFirstChild().getNodeValue();
				}

			} else if (subNode.getNodeName().compareTo("teilstrecken") == 0) {
				// Every element child of teilstrecken becomes a section; whitespace text nodes
				// between the children are skipped.
				this.stops = new Vector<RouteSection>();
				for (int j = 0; j < subNode.getChildNodes().getLength(); j++) {
					if (subNode.getChildNodes().item(j).getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					final RouteSection stop = new RouteSection(subNode.getChildNodes().item(j));
					this.stops.add(stop);
				}

			} else if (subNode.getNodeName().compareTo("produktParameter") == 0) {
				this.productParameter = new RouteParameter(subNode);

			} else if (subNode.getNodeName().compareTo("datumZeitFruehereFahrt") == 0) {
				this.earlierTime = DateUtil.parseXmlDate(subNode.getFirstChild().getNodeValue());

			} else if (subNode.getNodeName().compareTo("datumZeitSpaetereFahrt") == 0) {
				this.laterTime = DateUtil.parseXmlDate(subNode.getFirstChild().getNodeValue());

			}
		}

	}

	public Calendar getLaterTime() {
		return this.laterTime;
	}

	public RouteParameter getProductParameter() {
		return this.productParameter;
	}


	@Override
	public Vector getStops() {
		return this.stops;
	}

	/**
	 * return XML conform name
	 *
	 * default is "verbindung"
	 *
	 * @return String
	 */
	public String getTagName() {
		return "verbindung";
	}

}
