/*
 * Reads a hint element's children into the inherited StopPoint fields: title becomes the name,
 * detail the code, vias the city, pv the short name, and produktParameter a RouteParameter kept as
 * stop details. Children with other names are skipped, and getShortName returns whatever pv
 * supplied.
 */
package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.client.dao.StopPoint;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Hint extends StopPoint {

	public Hint(final Node node) {
		super();

		parse(node);

	}

	@Override
	public String getShortName() {
		return this.shortName;
	}

	public void parse(final Node node) {

		final NodeList list = node.getChildNodes();

		for (int i = 0; i < list.getLength(); i++) {
			final Node subNode = list.item(i);

			// An empty element keeps its field's empty default.
			if (subNode.getNodeName().compareTo("title") == 0) {		// Überschrift
				if (subNode.getFirstChild() != null) {
					this.name = subNode.getFirstChild().getNodeValue();
				}
			} else if (subNode.getNodeName().compareTo("detail") == 0) {		// Fahrtinfo Text
				if (subNode.getFirstChild() != null) {
					this.code = subNode.getFirstChild().getNodeValue();
				}
			} else if (subNode.getNodeName().compareTo("vias") == 0) {		// Gilt für Routen
				if (subNode.getFirstChild() != null) {
					this.city = subNode.getFirstChild().getNodeValue();
				}
			} else if (subNode.getNodeName().compareTo("produktParameter") == 0) {

				// Unlike the text children, this branch always builds a RouteParameter, even from
				// an empty element, and replaces any earlier one.
				this.stopDetails = new RouteParameter(subNode);

			} else if (subNode.getNodeName().compareTo("pv") == 0) {
				if (subNode.getFirstChild() != null) {					// Produkte
					this.shortName = subNode.getFirstChild().getNodeValue();
				}
			}
		}

	}
}
