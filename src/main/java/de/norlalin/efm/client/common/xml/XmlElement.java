/*
 * Holds one XML element as a name, insertion-ordered attributes and a mixed list of text strings
 * and child elements, and writes it back as compact escaped XML through toString. parse() builds
 * such a tree from text with the platform DOM parser, copying element, text and CDATA nodes in
 * document order and dropping all other node kinds. Lookups by child name and by text index walk
 * the mixed list, so text and children keep their relative order.
 */
package de.norlalin.efm.client.common.xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A small XML element tree: name, attributes, text and child elements; toString() gives the XML
 * text (compact, escaped).
 */
public class XmlElement {

	private final String name;
	/**
	 * LinkedHashMap keeps attributes in insertion order, so toString writes them as they were set
	 * or parsed. Setting an existing key replaces its value in place.
	 */
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	/**
	 * Mixed content: String entries are text and XmlElement entries are children. toString and the
	 * lookups tell them apart with instanceof.
	 */
	private final List<Object> content = new ArrayList<Object>();

	public XmlElement(String name) {
		this.name = name;
	}

	public XmlElement(String name, String text) {
		this(name);
		if (text != null)
			content.add(text);
	}

	/** A copy of other's name, attributes and content. */
	protected XmlElement(XmlElement other) {
		this(other.name);
		attributes.putAll(other.attributes);
		// Only references are copied, so child elements are shared with other, not duplicated.
		content.addAll(other.content);
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	/** A null child (from parsing empty text) is left out. */
	public void addChild(XmlElement child) {
		if (child != null)
			content.add(child);
	}

	public XmlElement getChild(String childName) {
		for (Object o : content) {
			// The first child with the name wins; later children of the same name can't be reached
			// this way.
			if (o instanceof XmlElement && ((XmlElement) o).name.equals(childName))
				return (XmlElement) o;
		}
		return null;
	}

	/** The index-th text part of this element, "" when there is none. */
	public String getText(int index) {
		int i = 0;
		for (Object o : content) {
			// i counts only String entries, so children between text parts are skipped. With
			// content "a", <b/>, "c", getText(1) returns "c".
			if (o instanceof String && i++ == index)
				return (String) o;
		}
		return "";
	}

	/** Parses one XML element from text; empty or unparsable text gives null. */
	public static XmlElement parse(String xml) {
		if (xml == null || xml.trim().length() == 0)
			return null;
		try {
			// Any failure, including malformed XML, is caught below and yields null.
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			return fromNode(root);
		} catch (Exception e) {
			return null;
		}
	}

	private static XmlElement fromNode(Element node) {
		XmlElement element = new XmlElement(node.getNodeName());
		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			element.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Comments, processing instructions and other node kinds are skipped.
			if (child.getNodeType() == Node.ELEMENT_NODE)
				element.content.add(fromNode((Element) child));
			else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
				element.content.add(child.getNodeValue());
		}
		return element;
	}

	static String escape(String s) {
		// & is replaced first; otherwise the & of the entities added after it would be escaped
		// again. For example, "a<b" becomes "a&lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name);
		for (Map.Entry<String, String> a : attributes.entrySet())
			sb.append(' ').append(a.getKey()).append("=\"").append(escape(String.valueOf(a.getValue()))).append('"');
		// Only an element with no content at all becomes self-closing, such as <name/>. A single
		// empty text string still gives an opening and a closing tag.
		if (content.isEmpty())
			return sb.append("/>").toString();
		sb.append('>');
		for (Object o : content)
			sb.append(o instanceof String ? escape((String) o) : o.toString());
		return sb.append("</").append(name).append('>').toString();
	}
}
