/*
 * Checks StringHelper.pickupXmlStrings, which takes whole MCU_XML_API documents off the front of a
 * mutable buffer, returns them in order and leaves any unfinished tail in the buffer. The second
 * test cuts a document whose CDATA holds the end tag short of its real end, then runs it through
 * both a StringBuffer and a StringBuilder.
 */
package com.calmelio.iview.xmlservice.client.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringHelperTest {

    @Test
    public void completeDocumentsComeOffTheFrontAndTheRestStays() {
        String withCdata = "<MCU_XML_API><A><![CDATA[</MCU_XML_API>]]></A></MCU_XML_API>";
        String plain = "<MCU_XML_API><B/></MCU_XML_API>";
        String partial = "<MCU_XML_API><C>";
        StringBuffer buffer = new StringBuffer(withCdata + plain + partial);

        assertArrayEquals(new String[] {withCdata, plain}, StringHelper.pickupXmlStrings(buffer, "MCU_XML_API"));
        assertEquals(partial, buffer.toString());
        // With only the partial tail left in the buffer, the call returns an empty array, not
        // null.
        assertEquals(0, StringHelper.pickupXmlStrings(buffer, "MCU_XML_API").length);
    }

    @Test
    public void anEndTokenInsideCdataWaitsForTheRealEnd() {
        String plain = "<MCU_XML_API><B/></MCU_XML_API>";
        String withCdata = "<MCU_XML_API><A><![CDATA[</MCU_XML_API>]]></A></MCU_XML_API>";
        // Dropping the final "API>" leaves only one whole end tag, the one inside the CDATA, so
        // splitting there would return a broken document.
        String head = withCdata.substring(0, withCdata.length() - 4);
        for (String start : new String[] {"", plain}) {
            StringBuffer buffer = new StringBuffer(start + head);
            StringBuilder builder = new StringBuilder(start + head);
            String[] complete = start.isEmpty() ? new String[0] : new String[] {start};
            assertArrayEquals(complete, StringHelper.pickupXmlStrings(buffer, "MCU_XML_API"));
            assertArrayEquals(complete, StringHelper.pickupXmlStrings(builder, "MCU_XML_API"));
            buffer.append("API>");
            builder.append("API>");
            // The first call already took the plain document, so only the now-completed CDATA
            // document comes out.
            assertArrayEquals(new String[] {withCdata}, StringHelper.pickupXmlStrings(buffer, "MCU_XML_API"));
            assertArrayEquals(new String[] {withCdata}, StringHelper.pickupXmlStrings(builder, "MCU_XML_API"));
        }
    }
}
