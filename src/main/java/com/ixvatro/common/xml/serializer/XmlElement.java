/*
 * Represents an XML element tree in memory: each element holds a name, attributes, child elements
 * and text content. A tree can be built by parsing bytes or a stream and can be serialized back to
 * a string. Parsing hands the input to HttpRequest with an XmlElementParser and returns that
 * parser's root element. Serialization runs an XmlSerializer over a byte buffer and walks the tree
 * recursively through writeToSerializer. Elements made with the one-argument constructor take
 * their encoding from the active profile, and toString serializes with that encoding.
 */
package com.ixvatro.common.xml.serializer;

import android.util.Xml;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlSerializer;

public class XmlElement {

	public static String DEFAULT_ENCODING = "UTF-8";

	public static XmlElement fromXmlString(byte[] xml, Xml.Encoding encoding) {

		XmlElementParser parser = new XmlElementParser();

		HttpRequest.parseXmlResponse(xml, encoding, parser);

		return parser.getRootElement();

	}

	public static XmlElement fromXmlString(byte[] xml) {

		XmlElementParser parser = new XmlElementParser();
		HttpRequest.parseXmlResponse(xml, parser);
		return parser.getRootElement();

	}

	public static XmlElement fromXmlString(InputStream in) {

		XmlElementParser parser = new XmlElementParser();
		HttpRequest.parseXmlResponse(in, parser);
		return parser.getRootElement();

	}

	/**
	 * Always writes the XML declaration.
	 */
	public static String getXmlString(XmlElement xml, String encoding) {
		return getXmlString(xml, encoding, true);
	}

	/**
	 * Converts a given XMLElement into a String.
	 * 
	 * @param xml
	 * @param encoding
	 * @param writeXmlDeclation
	 * @return the serialized XML, or null if serialization failed
	 */
	public static String getXmlString(XmlElement xml, String encoding, boolean writeXmlDeclation) {

		// Output goes into an in-memory buffer, which is decoded with the same encoding once the
		// document ends. Any exception is logged and leaves the result null.
		XmlSerializer ser = Xml.newSerializer();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String s = null;
		try {
			ser.setOutput(out, encoding);
			if (writeXmlDeclation) {
				ser.startDocument(encoding, true);
			}
			xml.writeToSerializer(ser);
			ser.endDocument();
			s = out.toString(encoding);
		} catch (Exception e) {
			MDVLogger.e("XML", "Xml could not be serialized to a sting: " + e.toString());
			e.printStackTrace();
		}
		return s;
	}

	private final HashMap<String, String> attributes = new HashMap<String, String>();
	private final ArrayList<XmlElement> children = new ArrayList<XmlElement>();
	private String content = null;
	private final String name;
	/**
	 * Always null, so tags and attributes are written without a namespace.
	 */
	private final String nameSpace = null;

	private String encoding = "UTF8";

	public XmlElement(String name) {
		this.name = name;
		// Reads the encoding from the active profile, so a profile with an active EFA must be
		// available when this constructor runs.
		this.encoding = ProfileManager.getInstance().getActiveEfa().XMLEncoding;
	}

	public XmlElement(String name, String encoding) {
		this.name = name;
		this.encoding = encoding;
	}

	public XmlElement addChild(XmlElement child) {
		children.add(child);
		return this;
	}

	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	public ArrayList<XmlElement> getChildren() {
		return children;
	}

	public String getContent() {
		return content;
	}

	public String getEncoding() {
		return encoding;
	}

	public String getName() {
		return name;
	}

	public XmlElement setAttribute(String key, String value) {
		attributes.put(key, value);
		return this;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	@Override
	public String toString() {
		return getXmlString(this, encoding);
	}

	protected void writeToSerializer(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag(nameSpace, name);
		if (attributes != null) {
			// Attributes come out in HashMap iteration order, not in the order they were set.
			Iterator<String> attr = attributes.keySet().iterator();
			while (attr.hasNext()) {
				String attrName = attr.next();
				String attrValue = attributes.get(attrName);
				serializer.attribute(nameSpace, attrName, attrValue);
			}

		}
		// An element with children never writes its content; text is emitted only for elements
		// without children.
		if (children != null && children.size() > 0) {
			for (XmlElement child : children) {
				child.writeToSerializer(serializer);
			}
		} else if (content != null) {
			serializer.text(content);
		}
		serializer.endTag(nameSpace, name);
	}
}
