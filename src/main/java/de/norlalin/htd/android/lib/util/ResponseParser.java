/*
 * Reads a server response node and keeps the values its mode calls for. Mode 0 builds a KvpConfig
 * from the same node, and modes 10 and 11 collect the err, procref and bezTyp texts. Any other
 * mode leaves all results at their defaults: null for the config and empty strings for the rest.
 */
package de.norlalin.htd.android.lib.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResponseParser {

	private KvpConfig kvpConfig = null;
	private String error = "";
	private String procRef = "";
	private String billingType = "";
	
	public ResponseParser( Node n ) {
		NodeList nl = n.getChildNodes();
		for ( int i = 0; i < nl.getLength(); i++ ) {
			Node node = nl.item(i);
			if ( node.getNodeName().compareTo("mode") == 0 ) {
				// The mode element needs text content that is an integer. Otherwise
				// Integer.parseInt throws NumberFormatException, or the missing child fails, and
				// the exception leaves the constructor.
				switch ( Integer.parseInt(node.getFirstChild().getNodeValue()) ) {
					case 0:		kvpConfig = new KvpConfig( n );
													break;
					case 10:
					// Rescans all siblings of the mode node, so err and procref are found even if
					// they come before mode. Empty err or procref elements are skipped.
					case 11: 	for ( int j = 0; j < nl.getLength(); j++ ) {
																node = nl.item(j);
																if ( node.getNodeName().compareTo("err") == 0 && node.hasChildNodes() )
																	error = node.getFirstChild().getNodeValue();
																else if ( node.getNodeName().compareTo("procref") == 0 && node.hasChildNodes() ) {
																	procRef = node.getFirstChild().getNodeValue();
																} else if ( node.getNodeName().compareTo("bezTyp") == 0 && node.hasChildNodes() ) {
																	billingType = node.getFirstChild().getNodeValue();
																}
															}
													break;
				}
			}
		}
	}
	
	public KvpConfig getKvpConfig() {
		return this.kvpConfig;
	}
	
	public String getError() {
		return this.error;
	}
	
	public String getProcRef() {
		return this.procRef;
	}
	
	public String getBillingType() {
		return this.billingType;
	}

}
