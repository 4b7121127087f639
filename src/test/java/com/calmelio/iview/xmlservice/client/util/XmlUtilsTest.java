package com.calmelio.iview.xmlservice.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlUtilsTest {

    @Test
    public void parseRetriesOnceWithForbiddenCharactersReplaced() {
        Document doc = XmlUtils.parseDocument("<a>x\u0001y</a>");
        assertEquals("x?y", doc.getDocumentElement().getTextContent());
    }

    @Test
    public void replaceHelpers() {
        assertEquals("a?b\uD83D\uDE00", XmlUtils.replaceInvalidXmlCharacters("a\u0001b\uD83D\uDE00", '?'));
        assertEquals("a?", XmlUtils.replaceInvalidXmlCharacters("a\uD83D", '?'));
        assertEquals("a&amp;lt;b", XmlUtils.replaceEncodedXmlCharacters("a&lt;b"));
    }

    @Test
    public void pathLookupsAndTypedValues() {
        Element root = XmlUtils.parseDocument(
                "<r><a><b><c>first</c></b><b><c>last</c><n>3000000000</n><m>-3000000000</m><t>text</t></b></a></r>")
                .getDocumentElement();
        assertEquals("last", XmlUtils.getElementByFullTagName(root, "a>b>c").getTextContent());
        assertEquals(null, XmlUtils.getElementByFullTagName(root, "a>x>c"));
        assertEquals(2, XmlUtils.getElementsByFullTagName(root, "a>b").length);
        assertEquals(0, XmlUtils.getElementsByFullTagName(root, "a>x>b").length);
        assertEquals(Integer.MAX_VALUE, XmlUtils.getTagIntValue(root, "n", 7));
        assertEquals(Integer.MIN_VALUE, XmlUtils.getTagIntValue(root, "m", 7));
        assertEquals(7, XmlUtils.getTagIntValue(root, "t", 7));
        assertEquals(7, XmlUtils.getTagIntValue(root, "missing", 7));
    }

    @Test
    public void requestIdWrapsFrom19999To1000() {
        XmlUtils.requestID = 19999;
        assertEquals("19999", XmlUtils.getRequestId());
        assertEquals("1000", XmlUtils.getRequestId());
    }

    @Test
    public void createXMLNodeReusesAnExistingStepAndAppendsAMissingOne() {
        Document doc = XmlUtils.parseDocument("<r><a><old/></a></r>");
        Element root = doc.getDocumentElement();
        Element created = XmlUtils.createXMLNode(doc, root, "a>b");
        assertEquals("b", created.getNodeName());
        assertSame(root.getFirstChild(), created.getParentNode());
        assertEquals(1, root.getChildNodes().getLength());
        assertEquals(created, root.getFirstChild().getLastChild());
    }

    @Test
    public void transformWithAndWithoutFormatting() {
        Document doc = XmlUtils.parseDocument("<a><b/></a>");
        String formatted = XmlUtils.transformDocument(doc, true);
        assertTrue(formatted, formatted.matches("(?s).*<a>\\s+<b/>\\s+</a>.*"));
        assertTrue(XmlUtils.transformDocument(doc, false).endsWith("<a><b/></a>"));
        assertFalse(XmlUtils.transformDocument(doc, false).contains("\n"));
    }
}
