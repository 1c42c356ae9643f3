/*
 * Reads a selection description from an XML element: title, hint, filter and a parameter type. The
 * param text is turned by parseParamType into an index from 0 to 5, or -1 for unknown names.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SelectionItem {
	private String title = "";
	private String hint = "";
	private String filter = "";
	private int param = -1;
	
	public SelectionItem(Node node) {
		Node c;
		NodeList children = node.getChildNodes();

		for(int i = 0; i < children.getLength(); i++) {
			c = children.item(i);
			if (c.getNodeName().compareTo("title") == 0) {
				try {
					// With no text child, item(0) returns null and the call throws, so the title
					// falls back to empty.
					title = c.getChildNodes().item(0).getNodeValue();
				} catch (Exception e) {
					title = "";
				}
			}
			else if (c.getNodeName().compareTo("hint") == 0) {
				try {
					hint = c.getChildNodes().item(0).getNodeValue();
				} catch (Exception e) {
					hint = "";
				}
			}
			else if (c.getNodeName().compareTo("filter") == 0) {
				// Unlike title and hint, filter and param are read unguarded, so an empty element
				// throws out of the constructor.
				filter = c.getChildNodes().item(0).getNodeValue();
			}
			else if (c.getNodeName().compareTo("param") == 0) {
				param = parseParamType(c.getChildNodes().item(0).getNodeValue());
			}
			
		}
	}
	
	// Liefert den Index des Parameters, -1 falls unbekannt
	public static int parseParamType(String param) {
		int result = -1;
		// Matching is exact and case-sensitive; e.g. "comf" gives 4 but "Comf" gives -1.
		if (param.compareTo("ts") == 0) {
			result = 0;
		} else if (param.compareTo("area") == 0) {
			result = 1;
		} else if (param.compareTo("time") == 0) {
			result = 2;
		} else if (param.compareTo("user") == 0) {
			result = 3;
		} else if (param.compareTo("comf") == 0) {
			result = 4;
		} else if (param.compareTo("qual") == 0) {
			result = 5;
		}
		return result;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getHint() {
		return hint;
	}
	
	public String getFilter() {
		return filter;
	}
	
	public int getParam() {
		return param;
	}
}
