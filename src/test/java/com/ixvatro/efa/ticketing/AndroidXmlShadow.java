package com.ixvatro.efa.ticketing;

import android.util.Xml;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * android.util.Xml.parse runs on the native expat library, which Robolectric lacks; in tests the
 * JDK's namespace-aware SAX parser does the same work.
 */
@Implements(Xml.class)
public class AndroidXmlShadow {

	private static void parse(InputSource source, ContentHandler handler) throws org.xml.sax.SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(source);
		} catch (org.xml.sax.SAXException e) {
			throw e;
		} catch (Exception e) {
			throw new org.xml.sax.SAXException(e);
		}
	}

	@Implementation
	protected static void parse(String xml, ContentHandler handler) throws org.xml.sax.SAXException {
		parse(new InputSource(new StringReader(xml)), handler);
	}

	@Implementation
	protected static void parse(Reader in, ContentHandler handler) throws org.xml.sax.SAXException {
		parse(new InputSource(in), handler);
	}

	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws org.xml.sax.SAXException {
		InputSource source = new InputSource(in);
		source.setEncoding(encoding.name().replace('_', '-'));
		parse(source, handler);
	}
}
