package de.norlalin.htd.android.lib.util;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Text and XML helpers for the mservice data: element text, XML elements as strings, parsing.
 */
public class TextUtil {

	/** Text of the element's first child, "" for an empty element. */
	public static String getNodeText(Node node) {
		Node child = node.getFirstChild();
		return (child != null && child.getNodeValue() != null) ? child.getNodeValue() : "";
	}

	public static String getText(Node node) {
		return getNodeText(node);
	}

	public static String readNodeText(Node node) {
		return getNodeText(node);
	}

	public static boolean isNotEmpty(String s) {
		return StringUtils2.isNotEmpty(s);
	}

	public static boolean hasText(String s) {
		return StringUtils2.hasText(s);
	}

	/** &lt;name&gt;text&lt;/name&gt; */
	public static String createXmlTag(String name, String text) {
		return GlobalUtil.buildXmlElement(name, text, null, null);
	}

	public static String element(String name, String text) {
		return createXmlTag(name, text);
	}

	public static String a(String name, String text) {
		return createXmlTag(name, text);
	}

	public static String formatKeyValue(String name, String text) {
		return createXmlTag(name, text);
	}

	public static String openTag(String name) {
		return "<" + name + ">";
	}

	public static String closeTag(String name) {
		return "</" + name + ">";
	}

	public static Node parseXml(String xml) {
		return XmlParser.parseXml(xml);
	}

	/** The root element of the text, or null when the text is no XML. */
	public static Node toXmlNode(String xml) {
		if (xml == null || !xml.trim().startsWith("<"))
			return null;
		return XmlParser.parseXml(xml.trim());
	}

	/** The node as XML text, without an XML declaration. */
	public static String nodeToString(Node node) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
