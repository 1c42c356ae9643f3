/*
 * Reads a kvpConfig XML node into lookup tables. Identification types, control questions and
 * countries become maps from element name to display name, and billing types become a list of
 * element names. The constructor runs load once, and load walks the node's direct children and
 * picks a branch by each child's name, so unknown children are ignored. The getters return the
 * field collections themselves, so changes by a caller reach this object.
 */
package de.norlalin.htd.android.lib.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KvpConfig {

	private Map kmTypes = new HashMap();
	private Map controlQuestions = new HashMap();
	private Map countries = new HashMap();
	private Vector billingTypes = new Vector();
	private String agbUrl = "";
	private String dataProtectionUrl = "";
	private String abbreviation = "";

	public KvpConfig( Node n ) {
		load( n );
	}
	
	public Map getKmTypes() {
		return kmTypes;
	}

	/**
	 * Only element nodes count, so whitespace text between tags is skipped. An element without
	 * attributes maps to its own name, so <KM_DPA/> maps KM_DPA to KM_DPA; otherwise the
	 * displayName attribute supplies the value. A later element with the same name overwrites the
	 * earlier entry.
	 */
	public Map parseDisplayNames(NodeList nl) {
		Map map = new HashMap();
		
		for ( int i = 0; i < nl.getLength(); i++ ) {
			if ( nl.item(i).getNodeType() == Node.ELEMENT_NODE ) {
				String name = nl.item(i).getNodeName();
				if (nl.item(i).getAttributes() == null || nl.item(i).getAttributes().getLength() <= 0) {
					map.put(name, name);
				} else
					map.put(name, nl.item(i).getAttributes().getNamedItem("displayName").getNodeValue() );
			}
		}
		
		return map;
	}
	
	public void load( Node n ) {
		kmTypes.clear();
		controlQuestions.clear();
		billingTypes.clear();
		agbUrl = "";
		dataProtectionUrl = "";
		
		// das kvpConfig-Node auslesen
		if ( n == null ) {
			// declaration einlesen
			n = TextUtil.parseXml("<kvpConfig><mode>0</mode><kmTypen><KM_DPA/><KM_REISEPASS/><KM_KREDITKARTE/><KM_EC/></kmTypen><bezTypen><BEZ_LEV/><BEZ_CREDITCARD/><BEZ_PREPAID/></bezTypen><agb>http://www.mobileticket.example/portals/web/x/region/agb.html</agb><ds>http://www.transit-operator.example/de/Startseite/Interaktiv/Impressum#datenschutz</ds></kvpConfig>");
		}
		// At this point n is either the node that was passed in or the built-in default parsed
		// above when null was passed.
		NodeList nl = n.getChildNodes();
		for ( int i = 0; i < nl.getLength(); i++ ) {
			if ( nl.item(i).getNodeName().equals("kmTypen") ) {
				kmTypes.putAll(parseDisplayNames(nl.item(i).getChildNodes()));
			} else if ( nl.item(i).getNodeName().equals("kontrollFragen") ) {
				controlQuestions.putAll(parseDisplayNames(nl.item(i).getChildNodes()));
			} else if ( nl.item(i).getNodeName().equals("countryList") ){
				countries.putAll(parseDisplayNames(nl.item(i).getChildNodes()) );
			}
			else if ( nl.item(i).getNodeName().equals("bezTypen") ) {
				NodeList bel = nl.item(i).getChildNodes();
				// Unlike the maps, billing types keep their document order and any duplicates.
				for ( int j = 0; j < bel.getLength(); j++ ) {
					if ( bel.item(j).getNodeType() == Node.ELEMENT_NODE ) {
						billingTypes.add(bel.item(j).getNodeName());
					}
				}
			} else if ( nl.item(i).getNodeName().equals("agb") ) {
				// Only the first child's value is taken, which is the text when the element holds
				// plain text.
				agbUrl = nl.item(i).getChildNodes().item(0).getNodeValue();
			} else if ( nl.item(i).getNodeName().equals("ds") ) {
				dataProtectionUrl = nl.item(i).getChildNodes().item(0).getNodeValue();
			} else if ( nl.item(i).getNodeName().equals("abbr") ) {
				abbreviation = nl.item(i).getChildNodes().item(0).getNodeValue();
			}
		}
	}
	

	public Map getControlQuestions() {
		return controlQuestions;
	}

	public Map getCountries() {
		return countries;
	}

	public Vector getBillingTypes() {
		return billingTypes;
	}

}
