/*
 * Feed this handler to a SAX parser, then read getRootElement after parsing ends. A stack of open
 * elements links each new element to its parent, and the first element becomes the root. Text is
 * gathered between events and stored only on elements that end without children.
 */
package com.ixvatro.common.xml.serializer;

import java.util.ArrayDeque;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds an {@link XmlElement} tree from SAX events. Text content is kept trimmed; whitespace-only
 * text is ignored.
 */
public class XmlElementParser extends DefaultHandler {

	private final ArrayDeque<XmlElement> open = new ArrayDeque<XmlElement>();
	private final StringBuilder text = new StringBuilder();
	private XmlElement rootElement = null;

	public XmlElement getRootElement() {
		return rootElement;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Falls back to the qualified name when the parser gives an empty local name, as a parser
		// without namespace support does.
		String name = localName != null && localName.length() > 0 ? localName : qName;
		XmlElement element = new XmlElement(name, XmlElement.DEFAULT_ENCODING);
		for (int i = 0; i < attributes.getLength(); i++) {
			String attrName = attributes.getLocalName(i);
			element.setAttribute(attrName != null && attrName.length() > 0 ? attrName : attributes.getQName(i), attributes.getValue(i));
		}
		if (open.isEmpty()) {
			rootElement = element;
		} else {
			open.peek().addChild(element);
		}
		open.push(element);
		// Cleared here so text before a child, such as the x in <a>x<b/></a>, never reaches the
		// child.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one text node over several calls, so the pieces are appended.
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		XmlElement element = open.pop();
		String content = text.toString().trim();
		// Mixed content is dropped: an element that has children keeps none of its own text.
		if (content.length() > 0 && element.getChildren().isEmpty()) {
			element.setContent(content);
		}
		text.setLength(0);
	}
}
