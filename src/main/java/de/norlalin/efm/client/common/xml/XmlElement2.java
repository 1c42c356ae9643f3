package de.norlalin.efm.client.common.xml;

/**
 * An XML element written from its name and text: &lt;name&gt;text&lt;/name&gt;.
 */
public class XmlElement2 extends XmlElement {

	public XmlElement2(String name, String text) {
		super(name, text);
	}

	private XmlElement2(XmlElement parsed) {
		super(parsed);
	}

	/** The element the XML text holds, or null when it holds none. */
	public static XmlElement2 fromXml(String xml) {
		XmlElement parsed = XmlElement.parse(xml);
		return parsed == null ? null : new XmlElement2(parsed);
	}
}
