/*
 * Splits complete messages off the front of a growing text buffer, each message ending at a given
 * end token, and removes them from the buffer so that only an unfinished tail stays for the next
 * read. The StringBuffer and StringBuilder versions run the same steps. The XML variants build a
 * closing tag from a root element name and pass it on. An end token inside a CDATA section does
 * not end a message: the scan joins on up to the next token, or, when none has arrived yet, puts
 * the text back and stops.
 */
package com.calmelio.iview.xmlservice.client.util;

import java.util.ArrayList;

public class StringHelper {
    /*
     * used for get XML content from the buffer
     */
    public static String[] pickupStrings(StringBuffer buf, String endToken) {
        ArrayList<String> strs = new ArrayList<String>();
        int index = buf.indexOf(endToken);
        // if the end token is not found
        if (index == -1)
            return new String[0];
        // check if found the index is at the buffer end
        if (index + endToken.length() >= buf.length()) {
            // The first token ends the buffer, so the whole content is one message and the buffer
            // is emptied. No CDATA check is done on this path.
            strs.add(buf.toString());
            buf.delete(0, buf.length());
        } else {
            // check if exists CDATA, if yes, then go ahead
            String tmpStr = buf.substring(0, index + endToken.length());
            int cdataStartIndex = buf.indexOf("<![CDATA[");
            int cdataEndIndex = buf.indexOf("]]>");
            // Only the first CDATA start and the first "]]>" in the current buffer are compared,
            // and a message is extended by at most one more token. With no CDATA at all, both
            // indexes are -1, so index < -1 fails and nothing is joined.
            if (cdataStartIndex < index && index < cdataEndIndex) {
                buf.delete(0, index + endToken.length());
                index = buf.indexOf(endToken);
                if (index != -1) {
                    tmpStr += buf.substring(0, index + endToken.length());
                } else {
                    // the real end has not arrived: put the text back and wait for it
                    buf.insert(0, tmpStr);
                    return new String[0];
                }
            }

            strs.add(tmpStr);
            // After a join, index points at the token that follows the CDATA one, so this delete
            // removes the second piece as well.
            buf.delete(0, index + endToken.length());

            // if found
            index = buf.indexOf(endToken);
            while (index != -1) {
                tmpStr = buf.substring(0, index + endToken.length());
                cdataStartIndex = buf.indexOf("<![CDATA[");
                cdataEndIndex = buf.indexOf("]]>");
                if (cdataStartIndex < index && index < cdataEndIndex) {
                    buf.delete(0, index + endToken.length());
                    index = buf.indexOf(endToken);
                    if (index != -1) {
                        tmpStr += buf.substring(0, index + endToken.length());
                    } else {
                        // Restores the removed first part so the buffer again starts at the
                        // incomplete message. Messages already collected are still returned.
                        buf.insert(0, tmpStr);
                        break;
                    }
                }
                strs.add(tmpStr);
                buf.delete(0, index + endToken.length());
                index = buf.indexOf(endToken);
            }
        }
        return strs.toArray(new String[strs.size()]);
    }

    public static String[] pickupStrings(StringBuilder builder, String endToken) {
        ArrayList<String> strs = new ArrayList<String>();
        int index = builder.indexOf(endToken);
        // if the end token is not found
        if (index == -1)
            return new String[0];
        // check if found the index is at the buffer end
        if (index + endToken.length() >= builder.length()) {
            strs.add(builder.toString());
            builder.delete(0, builder.length());
        } else {
            // check if exists CDATA, if yes, then go ahead
            String tmpStr = builder.substring(0, index + endToken.length());
            int cdataStartIndex = builder.indexOf("<![CDATA[");
            int cdataEndIndex = builder.indexOf("]]>");
            if (cdataStartIndex < index && index < cdataEndIndex) {
                builder.delete(0, index + endToken.length());
                index = builder.indexOf(endToken);
                if (index != -1) {
                    tmpStr += builder.substring(0, index + endToken.length());
                } else {
                    // the real end has not arrived: put the text back and wait for it
                    builder.insert(0, tmpStr);
                    return new String[0];
                }
            }

            strs.add(tmpStr);
            builder.delete(0, index + endToken.length());

            // if found
            index = builder.indexOf(endToken);
            while (index != -1) {
                tmpStr = builder.substring(0, index + endToken.length());
                cdataStartIndex = builder.indexOf("<![CDATA[");
                cdataEndIndex = builder.indexOf("]]>");
                if (cdataStartIndex < index && index < cdataEndIndex) {
                    builder.delete(0, index + endToken.length());
                    index = builder.indexOf(endToken);
                    if (index != -1) {
                        tmpStr += builder.substring(0, index + endToken.length());
                    } else {
                        builder.insert(0, tmpStr);
                        break;
                    }
                }
                strs.add(tmpStr);
                builder.delete(0, index + endToken.length());
                index = builder.indexOf(endToken);
            }
        }
        return strs.toArray(new String[strs.size()]);
    }

    public static String[] pickupXmlStrings(StringBuffer buf, String rootElementName) {
        // For a root name "root", the token is "</root>", so each returned string ends with that
        // closing tag.
        String endToken = "</" + rootElementName + ">";
        return pickupStrings(buf, endToken);
    }

    public static String[] pickupXmlStrings(StringBuilder builder, String rootElementName) {
        String endToken = "</" + rootElementName + ">";
        return pickupStrings(builder, endToken);
    }
}
