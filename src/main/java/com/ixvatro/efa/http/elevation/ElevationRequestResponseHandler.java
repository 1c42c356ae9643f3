/*
 * Parses the elevation XML by tracking the path of open elements as a slash-separated string that
 * startElement extends and endElement cuts back. The text inside each element is gathered and,
 * when the element ends, stored according to its path: name/value pairs under attrs go into a map,
 * and the ur element sets the elevation URL. At document end the map is copied into the shared
 * ElevationData and then cleared.
 */
package com.ixvatro.efa.http.elevation;

import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ElevationRequestResponseHandler extends EfaResponseHandler
{
	private HashMap<String, String> attributes = new HashMap<String, String>();
	
	private String attributeName;
	private String currentText;
	private String innerText;
	private String xPath="";
	private boolean inDataSection;
	private final ElevationData elevationData;
	
		
	public ElevationRequestResponseHandler(ElevationData elevationData)
	{
		super();
		this.elevationData = elevationData;
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException 
	{
		super.characters(ch, start, length);
		// appended because sax may deliver the text of one element in multiple sections
		this.innerText += new String(ch, start, length);	
	}
	
	@Override
	public void endDocument() throws SAXException
	{	
		super.endDocument();
		
		elevationData.fillFromAttributes(this.attributes);
		this.attributes.clear();
	}
	
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		super.endElement(uri, localName, qName);
		
		
		// Each value is stored under the most recent name, so every n element must come before its
		// v.
		if(xPath.endsWith("/dl/attrs/attr/n"))
			attributeName = innerText;
		else if(xPath.endsWith("/dl/attrs/attr/v"))
			attributes.put(attributeName, this.innerText);
		else if (xPath.endsWith("/dl/ur"))
			elevationData.setElevationUrl(innerText);
		
		// remove last section
		StringBuilder sb = new StringBuilder(xPath);
		sb.delete(xPath.lastIndexOf("/"), xPath.length());
		xPath=sb.toString();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
		
		xPath+="/"+localName;
		
		innerText="";
	}
}
