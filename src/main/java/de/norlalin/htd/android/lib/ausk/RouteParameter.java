/*
 * Holds the product parameters of a route: an area parameter and a name parameter, each a number
 * with text, plus start and target positions, together with the raw XML of the whole element.
 * parse fills the fields from child elements and keeps the serialized element, so getText can emit
 * it unchanged instead of rebuilding it.
 */
package de.norlalin.htd.android.lib.ausk;

import de.norlalin.efm.client.common.xml.XmlElement2;
import de.norlalin.htd.android.lib.util.TextUtil;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RouteParameter {

	private int areaParamNr = 0;
	private String areaParamText = "";
	private int nameParamNr = 0;
	private String nameParamText = "";
	private XmlElement2 start = null;
	private XmlElement2 target = null;
	private String rawXml = "";

	public RouteParameter(final Node node) {
		parse(node);
	}

	public int getAreaParamNr() {
		return this.areaParamNr;
	}

	public String getText(final boolean writeInit) {

		// Example: with area number 0 and writeInit false the text is empty, so Connection2.toXml
		// leaves the block out; any nonzero area number, or writeInit true, returns the stored
		// XML.
		if ((getAreaParamNr() == 0) && (! writeInit)) {
			return "";
		}
		return this.rawXml;
	}

	public void parse(final Node node) {

		final NodeList nodes = node.getChildNodes();

		for (int iNodes = 0; iNodes < nodes.getLength(); iNodes++) {
			final Node subNode = nodes.item(iNodes);

			//<area/>
			if (subNode.getNodeName().compareTo("gebiet") == 0) {
				final NodeList subSubNodes = subNode.getChildNodes();

				for (int iAreaParamNodes = 0; iAreaParamNodes < subSubNodes.getLength(); iAreaParamNodes++) {
					final Node subSubNode = subSubNodes.item(iAreaParamNodes);
					if (subSubNode.getNodeName().compareTo("parameterNr") == 0) {
						// A parameterNr that is not an integer throws NumberFormatException out of
						// parse and so out of the constructor.
						this.areaParamNr = Integer.parseInt(subSubNode.getFirstChild().getNodeValue());
					} else if (subSubNode.getNodeName().compareTo("parameterText") == 0) {
						this.areaParamText = subSubNode.getFirstChild().getNodeValue();
					}
				}
			}

			//<name/>
			else if (subNode.getNodeName().compareTo("bezeichnung") == 0) {
				final NodeList subSubNodes = subNode.getChildNodes();

				for (int iNameParamNodes = 0; iNameParamNodes < subSubNodes.getLength(); iNameParamNodes++) {
					final Node subSubNode = subSubNodes.item(iNameParamNodes);
					if (subSubNode.getNodeName().compareTo("parameterNr") == 0) {
						this.nameParamNr = Integer.parseInt(subSubNode.getFirstChild().getNodeValue());
					} else if (subSubNode.getNodeName().compareTo("parameterText") == 0) {
						this.nameParamText = subSubNode.getFirstChild().getNodeValue();
					}
				}
			}

			//Startposition
			else if (subNode.getNodeName().compareTo("start") == 0) {
				// The start element is serialized and parsed again into an XmlElement2 tree rather
				// than walked node by node.
				this.start = XmlElement2.fromXml(TextUtil.nodeToString(subNode));
			}

			//Zielposition
			else if (subNode.getNodeName().compareTo("ziel") == 0) {
				this.target = XmlElement2.fromXml(TextUtil.nodeToString(subNode));
			}

		}

		// Serializes the whole element, including children the loop does not recognise; this text
		// is what getText returns.
		this.rawXml = TextUtil.nodeToString(node);

	}

	public int getNameParamNr() {
		return this.nameParamNr;
	}

	public XmlElement2 getStart() {
		return this.start;
	}

	public XmlElement2 getTarget() {
		return this.target;
	}

}
