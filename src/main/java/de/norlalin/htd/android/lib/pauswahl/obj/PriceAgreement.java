/*
 * Parses a price agreement XML element into a price, a currency, an agreement text and a
 * permission list. The preis, waehrung and agText children are read as text, and each berechtigung
 * child under berechtigungen becomes a dbobj Ticket2. A null node leaves every string empty and
 * the list empty.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import de.norlalin.htd.android.lib.util.TextUtil;

import java.util.Collection;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PriceAgreement {
	private String price = "";
	private String currency = "";
	private String agText = "";	
	/**
	 * Holds only dbobj Ticket2 objects; getAgText casts each element to that type.
	 */
	private Collection permissions = new Vector();

	public PriceAgreement(Node priceAgreement) {
		if (priceAgreement != null) {
			Node c;
			NodeList children = priceAgreement.getChildNodes();

			for(int i = 0; i < children.getLength(); i++) {
				c = children.item(i);
				if (c.getNodeName().compareTo("preis") == 0) {
					price = TextUtil.readNodeText(c);
				} else if (c.getNodeName().compareTo("waehrung") == 0) {
					currency = TextUtil.readNodeText(c);
				} else if (c.getNodeName().compareTo("agText") == 0) {
					agText = TextUtil.readNodeText(c);
				} else if (c.getNodeName().compareTo("berechtigungen") == 0) {
					NodeList berechtigungen = c.getChildNodes();
					for(int b = 0; b < berechtigungen.getLength(); b++) {
						Node berechtigung = berechtigungen.item(b);
						if (berechtigung.getNodeName().compareTo("berechtigung") == 0) {							
							permissions.add(new de.norlalin.htd.android.lib.dbobj.Ticket2(berechtigung));
						}
					}
				}
			}
		}
	}

	public String getPrice() {
		return price;
	}

	public String getCurrency() {
		return currency;
	}

	// Ohne eigenen Text werden die Beschreibungen der Berechtigungen zusammengesetzt
	public String getAgText() {
		// The joined text is stored back into agText, so later calls return it without rebuilding.
		// For example, descriptions A and B give "A B".
		if(agText == null || agText.length() == 0){
			for(Object obj : permissions){
				de.norlalin.htd.android.lib.dbobj.Ticket2 t = (de.norlalin.htd.android.lib.dbobj.Ticket2) obj;
				agText += t.getDescription() + " ";
			}
			agText = agText.trim();
		}
		return agText;
	}

	public Collection getPermissions() {
		return permissions;
	}
}
