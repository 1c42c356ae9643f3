/*
 * Parses a server response into its DOM root element. Input that does not start with '<' is first
 * Base64-decoded.
 */
package de.norlalin.htd.android.lib.util;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import de.norlalin.sys4.lib.Base64Codec;

public class XmlParser {
	public static Element parseXml(String responseData) {
		Element ret = null;
		String responseData2;
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			// never resolve external entities
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			responseData2 = responseData;
			if (responseData.charAt(0) != '<') {
				byte[] decodedXmlData = Base64Codec.decode(responseData);
				// Decoded bytes are turned into text with the platform default charset.
				responseData2 = new String(decodedXmlData);
			}
			Document document = builder.parse(new InputSource(new StringReader(
					responseData2)));

			ret = document.getDocumentElement();
		} catch (ParserConfigurationException e) {
			Log.e("HttpsResultHandler", "ParserConfigurationException");
		} catch (IOException e) {
			Log.e("HttpsResultHandler", "IOException");
		} catch (SAXException e) {
			Log.e("HttpsResultHandler", "SAXException");
		}

		// Null if configuration, reading or parsing failed; callers must handle a null root.
		return ret;
	}
}
