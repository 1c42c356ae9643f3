/*
 * Replaces android.util.Xml's parse methods when tests run under Robolectric. Both public
 * overloads wrap their input in a SAX InputSource and pass it to one private method, which builds
 * a namespace-aware JDK reader and streams every event to the caller's handler.
 */
package com.ixvatro.efa;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * android.util.Xml.parse runs on the native Expat parser, which the test JVM lacks: the JDK's SAX
 * parser takes its place in tests.
 */
@Implements(Xml.class)
public class ShadowSaxXml {

	@Implementation
	public static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws IOException, SAXException {
		InputSource source = new InputSource(in);
		// Xml.Encoding constants are spelled with underscores, such as UTF_8, and SAX expects
		// names such as UTF-8, so each underscore becomes a hyphen.
		source.setEncoding(encoding.name().replace('_', '-'));
		parse(source, contentHandler);
	}

	@Implementation
	public static void parse(String xml, ContentHandler contentHandler) throws IOException, SAXException {
		parse(new InputSource(new StringReader(xml)), contentHandler);
	}

	private static void parse(InputSource source, ContentHandler contentHandler) throws IOException, SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			reader.parse(source);
		} catch (ParserConfigurationException e) {
			// Wrapping keeps the IOException/SAXException signature of the Xml.parse method being
			// shadowed.
			throw new SAXException(e);
		}
	}
}
