/*
 * Round trip through XmlElement. A tree holding an attribute with "&" and a non-ASCII letter, and
 * a text content with "<", is written by getXmlString as UTF-8 and parsed back by fromXmlString.
 * The element names, attributes, child order and contents must all survive unchanged.
 */
package com.ixvatro.common.xml.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixvatro.efa.ShadowSaxXml;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class XmlElementTest {

	@Test
	public void serializesAndParsesBack() {
		XmlElement root = new XmlElement("profile", "UTF-8").setAttribute("version", "2");
		root.addChild(new XmlElement("favorite", "UTF-8").setAttribute("name", "Hauptbahnhof & Süd"));
		XmlElement note = new XmlElement("note", "UTF-8");
		note.setContent("5 < 7");
		root.addChild(note);

		String xml = XmlElement.getXmlString(root, "UTF-8");
		XmlElement back = XmlElement.fromXmlString(xml.getBytes(StandardCharsets.UTF_8), android.util.Xml.Encoding.UTF_8);

		assertEquals("profile", back.getName());
		assertEquals("2", back.getAttributes().get("version"));
		assertEquals(2, back.getChildren().size());
		assertEquals("Hauptbahnhof & Süd", back.getChildren().get(0).getAttributes().get("name"));
		// An element that never had content parses back with null content, not an empty string.
		assertNull(back.getChildren().get(0).getContent());
		assertEquals("5 < 7", back.getChildren().get(1).getContent());
	}
}
