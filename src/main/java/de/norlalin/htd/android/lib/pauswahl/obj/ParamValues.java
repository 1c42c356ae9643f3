/*
 * Reads a parameter set from an XML element. The text of its area, time, user, qual and comf
 * children is parsed into the five int fields. A field stays -1 when its child is missing, and is
 * reset to -1 when the child has no text or the text is not an integer. Other children are
 * ignored, and a repeated child overwrites the earlier value.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParamValues {
	public int area = -1;
	public int time = -1;
	public int user = -1;
	public int quality = -1;
	public int comfort = -1;
	
	public ParamValues(Node node) {
		Node c;
		NodeList children = node.getChildNodes();

		for(int i = 0; i < children.getLength(); i++) {
			c = children.item(i);
			if (c.getNodeName().compareTo("area") == 0) {
				try {
					area = Integer.parseInt(c.getChildNodes().item(0).getNodeValue());
				} catch (Exception e) {
					area = -1;
				}
			}
			else if (c.getNodeName().compareTo("time") == 0) {
				try {
					time = Integer.parseInt(c.getChildNodes().item(0).getNodeValue());
				} catch (Exception e) {
					time = -1;
				}
			}
			else if (c.getNodeName().compareTo("user") == 0) {
				try {
					user = Integer.parseInt(c.getChildNodes().item(0).getNodeValue());
				} catch (Exception e) {
					user = -1;
				}
			}
			else if (c.getNodeName().compareTo("qual") == 0) {
				try {
					quality = Integer.parseInt(c.getChildNodes().item(0).getNodeValue());
				} catch (Exception e) {
					quality = -1;
				}
			}
			else if (c.getNodeName().compareTo("comf") == 0) {
				try {
					comfort = Integer.parseInt(c.getChildNodes().item(0).getNodeValue());
				} catch (Exception e) {
					comfort = -1;
				}
			}
			
		}
	}
}
