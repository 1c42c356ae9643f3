package de.norlalin.htd.android.lib.util;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import de.norlalin.htd.android.lib.client.dao.ColorPalette;

/**
 * The styling of a region (colours by name) as the server sends it in stylingInfo and as table
 * style stores it.
 */
public class ColorScheme extends ColorPalette {

	/**
	 * Reads the stylingInfo answer: each child element is one colour, its name the key and its
	 * text (or its value attribute) the colour.
	 */
	public void parse(Node node) {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String value = ((Element) child).getAttribute("value");
			if (value.length() == 0)
				value = TextUtil.getNodeText(child);
			colorNames.put(child.getNodeName(), value);
		}
	}

	/** Removes the region's old styling before the new one is stored. */
	public String buildUpdateSql(int kvp) {
		return "DELETE FROM style WHERE id_kvp=" + kvp;
	}

	public String buildSelectSql(int kvp) {
		return "SELECT name,value FROM style WHERE id_kvp=" + kvp;
	}

	/**
	 * One INSERT template mapped to the name/value pairs; quotes inside the texts are doubled as
	 * SQL needs.
	 */
	public HashMap<String, Vector<String[]>> buildStyleMap(int kvp) {
		Vector<String[]> values = new Vector<String[]>();
		Iterator it = colorNames.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			values.add(new String[] { e.getKey().toString().replace("'", "''"), e.getValue().toString().replace("'", "''") });
		}
		HashMap<String, Vector<String[]>> map = new HashMap<String, Vector<String[]>>();
		map.put("INSERT INTO style(id_kvp,name,value) VALUES(##kvp##,'##name##','##value##')", values);
		return map;
	}

	public void loadFromCursor(Cursor cursor) {
		while (cursor.moveToNext()) {
			colorNames.put(cursor.getString(0), cursor.getString(1));
		}
	}
}
