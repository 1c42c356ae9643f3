/*
 * Parses a price information XML element into strings for price, service fee, total price,
 * currency, VFD text, tariff info and availability, plus a SelectionItem, a ParamValues set and a
 * list of permission texts. Children are matched by name, and each text field takes the value of
 * the child's first node, or an empty string when there is none. isPriceValid and hasServiceFee
 * apply the same test, which rejects null, empty, "unknown" and three spellings of zero.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import android.util.Log;

import java.util.Collection;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PriceInfo {
	private String price = "";
	private String currency = "";
	private String vfdText = "";
	private String tariffInfo = "";	
	private Collection permissions = new Vector();
	
	private SelectionItem selection = null;
	private ParamValues valueSet = null;
	private String available = "";
	/**
	 * Defaults to a zero amount, so hasServiceFee is false when the element is absent.
	 */
	private String serviceFee = "0.0";
	private String totalPrice = "";
	
	public PriceInfo(Node priceInfo) {
		if (priceInfo != null) {
			Node c;
			NodeList children = priceInfo.getChildNodes();
	
			for(int i = 0; i < children.getLength(); i++) {
				c = children.item(i);
				Log.d("PreisAuskunft", "Found node " + c.getNodeName());
				
				if (c.getNodeName().compareTo("available") == 0) {
					available = readNodeText(c);
				}
				
				if (c.getNodeName().compareTo("selection") == 0) {
					selection = new SelectionItem(c);
				}
				else if (c.getNodeName().compareTo("set") == 0) {
					valueSet = new ParamValues(c);
				}
				
				else if (c.getNodeName().compareTo("preis") == 0) {
					price = readNodeText(c);
				}
				else if (c.getNodeName().compareTo("servicefee_mno") == 0) {
					serviceFee = readNodeText(c);
				}
				else if (c.getNodeName().compareTo("total_price") == 0) {
					totalPrice = readNodeText(c);
				}
				else if (c.getNodeName().compareTo("waehrung") == 0) {
					currency = readNodeText(c);
				}
				else if (c.getNodeName().compareTo("vfdtext") == 0) {
					vfdText = readNodeText(c);
				}
				else if (c.getNodeName().compareTo("berechtigungen") == 0) {
					NodeList berechtigungen = c.getChildNodes();
					for(int b = 0; b < berechtigungen.getLength(); b++) {
						Node berechtigung = berechtigungen.item(b);
						if (berechtigung.getNodeName().compareTo("berechtigung") == 0) {
							// Unlike PriceAgreement, permissions are stored here as plain text
							// rather than ticket objects.
							permissions.add(readNodeText(berechtigung));
						}
					}
				}
				else if (children.item(i).getNodeName().compareTo("tarifinfo") == 0) {
					if (children.item(i).getChildNodes().getLength() > 0) {
						tariffInfo = children.item(i).getChildNodes().item(0).getNodeValue();
						// Each #br# marker becomes a line break, e.g. "Zone A#br#Zone B" turns
						// into two lines.
						tariffInfo = tariffInfo.replace("#br#", "\n");
					}
				}
			}
		}
	}
	
	private String readNodeText(Node node) {
		// Returns the first child node's value; by DOM rules this is null when that child is an
		// element rather than text.
		return (node.getChildNodes().getLength() > 0 )?node.getChildNodes().item(0).getNodeValue(): "";
	}

	public String getPrice() {
		return price;
	}
	
	public String getCurrency() {
		return currency;
	}
	
	public String getVfdText() {
		// Only a null node value can make vfdText null, and it is normalized to empty here.
		if(vfdText == null){
			vfdText = "";
		}
		return vfdText;
	}
	
	public String getTariffInfo() {
		return tariffInfo;
	}
	
	public SelectionItem getSelection() {
		return selection;
	}
	
	public ParamValues getValueSet() {
		return valueSet;
	}
	
	public String getAvailable() {
		return available;
	}
	
	/**
	 * Compares exact strings, so zero written as "0" or "0.000" still counts as valid.
	 */
	public static boolean isPriceValid(String price) {
		return price != null &&
				!price.isEmpty() &&
				!price.equals("unknown") &&
				!price.equals("0.0") &&
				!price.equals("0.00") &&
				!price.equals("0,00");
	}
	
	public String getPriceDigits() {
		// Strips dots and commas, e.g. "1.234,50" becomes "123450".
		return price.replaceAll("\\.", "").replaceAll(",", "");
	}

	public boolean hasServiceFee() {
		return serviceFee != null &&
				!serviceFee.isEmpty() &&
				!serviceFee.equals("unknown") &&
				!serviceFee.equals("0.0") &&
				!serviceFee.equals("0.00") &&
				!serviceFee.equals("0,00");
	}
	
	public String getServiceFee() {
		return serviceFee;
	}
	
	public String getTotalPrice() {
		return totalPrice;
	}
}
