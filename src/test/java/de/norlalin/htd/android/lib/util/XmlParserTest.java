package de.norlalin.htd.android.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

/** The dataportal answer is read as plain XML or, when it does not start with '<', as Base64. */
@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

    private static final String ANSWER = "<mserviceResponse><processes><process id=\"proc01\">"
            + "<tarifVersionResponse kvp=\"42\" version=\"1.2.3\"/></process></processes></mserviceResponse>";

    @Test
    public void plainAndBase64AnswersGiveTheSameTree() {
        Element plain = XmlParser.parseXml(ANSWER);
        Element encoded = XmlParser.parseXml(Base64.getEncoder().encodeToString(ANSWER.getBytes(StandardCharsets.UTF_8)));
        assertEquals("mserviceResponse", encoded.getNodeName());
        assertEquals("1.2.3", ((Element) encoded.getFirstChild().getFirstChild().getFirstChild()).getAttribute("version"));
        assertEquals(plain.getFirstChild().getFirstChild().getNodeName(),
                encoded.getFirstChild().getFirstChild().getNodeName());
    }

    @Test
    public void brokenAnswerGivesNull() {
        assertNull(XmlParser.parseXml("<mserviceResponse><processes>"));
    }
}
