/*
 * Wraps the JAXP DOM parser and transformer with small pools, and offers lookups over DOM element
 * trees. A static initializer sets up a non-validating factory with external entities disabled,
 * then fills a bounded queue of document builders and one of transformers. The parse methods and
 * transformDocument poll an instance without waiting, fall back to a fresh one when the queue is
 * empty, and offer the pooled one back in finally. Lookups search direct children, all
 * descendants, or '>'-separated paths; get variants return null or a caller default, take variants
 * throw. Parse and transform failures are logged through Logger and turned into null or partial
 * output.
 */
package com.calmelio.iview.xmlservice.client.util;

import com.calmelio.iview.xmlservice.client.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML utilities
 */

public final class XmlUtils {

    /**
     * Used only by newDocument to create empty documents; it never parses, so it is kept outside
     * the pool.
     */
    private static DocumentBuilder          defaultBuilder;
    /**
     * Bounded pool; parse methods take a builder with poll and give it back with offer, so each
     * pooled builder serves one parse at a time.
     */
    private static LinkedBlockingQueue<DocumentBuilder> buildersQueue;
    /**
     * Read once in the static initializer; changing it later neither grows nor shrinks the queue
     * already built.
     */
    private static int builderPoolSize = 10;

    /**
     * Same pattern as the builder pool, used only by transformDocument.
     */
    private static LinkedBlockingQueue<Transformer> transformerQueue;
    private static int transformerPoolSize = 5;
    
    /**
     * Next id handed out by getRequestId, which keeps it cycling from 1000 to 19999.
     */
    public static int               requestID       = 1000;

    public static String            CHAR_SET        = "UTF-8";
    public static String            XML_API_VERSION = "8.5.0";

    static {
        // Pooled builders share the settings of newDocumentBuilder, so pooled and fallback
        // builders parse alike.
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setValidating(false);
        disableExternalEntities(builderFactory);
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        
        try {
            // Any exception here or in the loops below is logged and skips the remaining steps of
            // the initializer.
            defaultBuilder = builderFactory.newDocumentBuilder();
            
            buildersQueue = new LinkedBlockingQueue<DocumentBuilder>(builderPoolSize);
            // Fills the queue exactly to its capacity, so add cannot fail for lack of room.
            for (int i = 0; i < builderPoolSize; i++) {
                buildersQueue.add(builderFactory.newDocumentBuilder());
            }
            
            transformerQueue = new LinkedBlockingQueue<Transformer>(transformerPoolSize);
            for (int i = 0; i < transformerPoolSize; i++) {
                transformerQueue.add(transformerFactory.newTransformer());
            }
            
        } catch (Exception e) {
            Logger.warn(e);
        }
    }
    

    private XmlUtils() {
    }

    // Keeps parsers from resolving external entities and external DTDs
    private static void disableExternalEntities(DocumentBuilderFactory builderFactory) {
        String[] disabledFeatures = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };

        for (String feature : disabledFeatures) {
            try {
                // Each feature is set on its own, so a parser that rejects one name logs it and
                // still gets the others disabled.
                builderFactory.setFeature(feature, false);
            } catch (ParserConfigurationException e) {
                Logger.warn(e);
            }
        }
    }

    /**
     * Synchronized so concurrent callers of this method get distinct ids. Trace: after returning
     * "19999" the field holds 20000; the next call resets it to 1000 and returns "1000", leaving
     * 1001.
     */
    public static synchronized String getRequestId() {
        if (requestID == 20000) {
            requestID = 1000;
        }

        return String.valueOf(requestID++);
    }
    
    /**
     * Uses the shared defaultBuilder; any exception, including one from a builder that was never
     * created, is logged and gives null.
     */
    public static Document newDocument() {
        try {
            return defaultBuilder.newDocument();
        } catch (Exception e) {
            Logger.warn(e);
            return null;
        }
    }

    /**
     * Fresh builder with the pool's settings, used when the pool is empty; it is never added to
     * the pool. Gives null if configuration fails.
     */
    public static DocumentBuilder newDocumentBuilder() {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setValidating(false);
        disableExternalEntities(builderFactory);

        try {
            return builderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            Logger.warn(e);
            return null;
        }
    }

    public static Document parseDocument(byte[] data) {
        // poll does not wait; when every pooled builder is busy it yields null and a one-off
        // builder parses instead.
        DocumentBuilder builder = buildersQueue.poll();
        
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            if (builder != null) {
                return builder.parse(bis);
            } else {
                return newDocumentBuilder().parse(bis);
            }
        } catch (Exception e) {
            Logger.warn(e);
            return null;
        } finally {
            // Only a pooled builder goes back; the one-off builder is dropped. offer on the
            // bounded queue cannot push it past its capacity.
            if (builder != null) {
                buildersQueue.offer(builder);
            }
        }
    }
    
    public static String replaceInvalidXmlCharacters(String xmlString, char replaceChar) {
        char[] data = new char[xmlString.length()];
        xmlString.getChars(0, xmlString.length(), data, 0);

        for (int i = 0; i < data.length; i++) {
            char c = data[i];
            // A surrogate pair stands for one character beyond 0xFFFF, which XML allows.
            if (Character.isHighSurrogate(c) && i + 1 < data.length && Character.isLowSurrogate(data[i + 1])) {
                // Skips the low half as well, so the whole pair is kept unchanged.
                i++;
                continue;
            }
            
            boolean valid = ((c == 0x9) || (c == 0xA) || (c == 0xD) ||
                             ((c >= 0x20) && (c <= 0xD7FF)) || ((c >= 0xE000) && (c <= 0xFFFD)) ||
                             ((c >= 0x10000) && (c <= 0x10FFFF)));
            
            if (!valid) {
                data[i] = replaceChar;
            }
        }
        
        return new String(data);
    }

    /**
     * Escapes every '&', including one that already starts an entity: "a&lt;b" becomes
     * "a&amp;lt;b". When there is no '&', the same instance is returned.
     */
    public static String replaceEncodedXmlCharacters(String xmlString) {
        // Built even when nothing changes; the counter decides which string comes back.
        StringBuilder sb = new StringBuilder();
        int len = xmlString.length();
        int replaces = 0;
        
        for (int i = 0; i < len; i++) {
            char c = xmlString.charAt(i);
            if (c == '&') {
                replaces++;
                sb.append("&amp;");
            } else {
                sb.append(c);
            }
        }
        
        if (replaces > 0) {
            return sb.toString();
        }
        
        return xmlString;
    }
    
    public static Document parseDocument(String xmlString) {
        InputSource is = new InputSource(new StringReader(xmlString));
        Document document = parseDocument(is);

        // parseDocument(InputSource) logs a failure and gives null. The retry is made once, and only
        // when the text holds a character that XML forbids; each such character becomes '?'.
        String replaced = document == null ? replaceInvalidXmlCharacters(xmlString, '?') : xmlString;
        if (!replaced.equals(xmlString)) {
            return parseDocument(new InputSource(new StringReader(replaced)));
        }
        return document;
    }

    public static Document parseDocument(InputStream is) {
        DocumentBuilder builder = buildersQueue.poll();

        try {
            if (builder != null) {
                return builder.parse(is);
            } else {
                return newDocumentBuilder().parse(is);
            }
        } catch (Exception e) {
            Logger.warn(e);
            return null;
        } finally {
            if (builder != null) {
                buildersQueue.offer(builder);
            }
        }
    }

    /**
     * The String overload calls this for both of its attempts, and each attempt takes its own
     * builder from the pool.
     */
    public static Document parseDocument(InputSource is) {
        DocumentBuilder builder = buildersQueue.poll();

        try {
            if (builder != null) {
                return builder.parse(is);
            } else {
                return newDocumentBuilder().parse(is);
            }
        } catch (Exception e) {
            Logger.warn(e);
            return null;
        } finally {
            if (builder != null) {
                buildersQueue.offer(builder);
            }
        }
    }

    /**
     * Searches all descendants in document order, not only children, and returns the first match;
     * an empty list gives null before any item is read.
     */
    public static Element getElementByTagNameRecursive(Element root, String tagName) {
        NodeList list = root.getElementsByTagName(tagName);

        if (list.getLength() == 0) {
            return null;
        }

        Node node = list.item(0);

        if ((node != null) && (node instanceof Element)) {
            return (Element) node;
        }

        return null;
    }

    /**
     * Only direct children are checked and the first match wins. Names are compared with
     * getNodeName, which keeps any namespace prefix, so "ns:item" does not match "item".
     */
    public static Element getElementByTagName(Element root, String tagName) {
        NodeList list = root.getChildNodes();

        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);

            if ((node instanceof Element) && (node.getNodeName().equals(tagName))) {
                return (Element) node;
            }
        }

        return null;
    }

    /**
     * Direct children only, in document order; gives an empty array, never null, when none match.
     */
    public static Element[] getElementsByTagName(Element root, String tagName) {
        NodeList list = root.getChildNodes();
        ArrayList<Element> elements = new ArrayList<Element>(list.getLength());

        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);

            if ((node instanceof Element) && (node.getNodeName().equals(tagName))) {
                elements.add((Element) node);
            }
        }

        return elements.toArray(new Element[elements.size()]);
    }

    /**
     * Adds the matching children of root first, then recurses into each non-matching child
     * element. A matching element is not searched further, so an "item" nested in another "item"
     * is left out. Example: a root with children item(A) and group, where group holds item(B),
     * gives [A, B].
     */
    public static Collection<Element> getAllElementsByTagName(Element root, String tagName) {
        ArrayList<Element> allEelements = new ArrayList<Element>();
        
        allEelements.addAll(getElementsByTagNameInColl(root, tagName));
        
        NodeList list = root.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if ((node instanceof Element) && !(node.getNodeName().equals(tagName))) {
               allEelements.addAll(XmlUtils.getAllElementsByTagName((Element) node,tagName));
            }
        }
        

        return allEelements;
    }
    
    /**
     * Collection form of getElementsByTagName; getAllElementsByTagName uses it at each level.
     */
    public static Collection<Element> getElementsByTagNameInColl(Element root, String tagName) {
        NodeList list = root.getChildNodes();
        Collection<Element> elements = new ArrayList<Element>(list.getLength());

        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);

            if ((node instanceof Element) && (node.getNodeName().equals(tagName))) {
                elements.add((Element) node);
            }
        }

        return elements;
    }

    /**
     * A path like "order>line>qty" is walked one step at a time over the children of the element
     * reached so far, and each step keeps the last matching child, not the first. A missing step
     * gives null. StringTokenizer drops empty tokens, so "a>>b" walks like "a>b" and an empty path
     * gives null.
     */
    public static Element getElementByFullTagName(Element root, String fullTagName) {
        StringTokenizer tokenizer = new StringTokenizer(fullTagName, ">");
        Element element = null;

        while (tokenizer.hasMoreTokens()) {
            String tagName = tokenizer.nextToken();
            NodeList list = root.getChildNodes();
            Element tmpElement = null;

            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);

                if ((node instanceof Element) && (node.getNodeName().equals(tagName))) {
                    tmpElement = (Element) node;
                }
            }

            if (tmpElement == null) {
                break;
            } else if (tokenizer.hasMoreTokens()) {
                root = tmpElement;
            } else {
                element = tmpElement;
            }
        }

        return element;
    }

    public static Element[] getElementsByFullTagName(Element root, String fullTagName) {
        StringTokenizer tokenizer = new StringTokenizer(fullTagName, ">");
        Element element = null;

        ArrayList elements = new ArrayList();

        // Intermediate steps use the last matching child; a step with none gives an empty array.
        // Only the final step collects every match.
        while (tokenizer.hasMoreTokens()) {
            String tagName = tokenizer.nextToken();
            NodeList list = root.getChildNodes();
            boolean lastTag = !tokenizer.hasMoreTokens();

            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);

                if ((node instanceof Element) && (node.getNodeName().equals(tagName))) {
                    if (lastTag) {
                        elements.add(node);
                    } else {
                        element = (Element) node;
                    }
                }
            }

            if ((element != null) && tokenizer.hasMoreTokens()) {
                root = element;
                element = null;
            } else if (tokenizer.hasMoreTokens()) {
                break;
            }
        }

        // An empty path never enters the loop and gives an empty array.
        return (Element[]) elements.toArray(new Element[elements.size()]);
    }

    /**
     * Reads only the first child node. The result is null when the element is missing, has no
     * children, or starts with a child element, because an element's node value is null.
     */
    public static String getTagValueByFullName(Element root, String fullTagName) {
        Element el = getElementByFullTagName(root, fullTagName);
        if (el != null) {
            Node child = el.getFirstChild();
            if (child != null) {
                return child.getNodeValue();
            }
        }
        return null;
    }

    /**
     * Turns every null from the get variant into an exception naming the path, so an element that
     * exists but is empty also throws.
     */
    public static String takeTagValueByFullName(Element root, String fullTagName) throws Exception {
        String ret = getTagValueByFullName(root, fullTagName);
        if (ret == null) {
            throw new Exception("No such element [" + fullTagName + "]!");
        }
        return ret;
    }

    /**
     * The default also covers an element that exists but is empty.
     */
    public static String getTagValueByFullName(Element root, String fullTagName, String defaultValue) {
        String value = getTagValueByFullName(root, fullTagName);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }

    /**
     * item(0) on an empty DOM list gives null, so this matches getElementByTagNameRecursive
     * without the length check.
     */
    public static Element getFirstElementByTagName(Element root, String tagName) {
        NodeList list = root.getElementsByTagName(tagName);
        Node node = list.item(0);

        if ((node != null) && (node instanceof Element)) {
            return (Element) node;
        }

        return null;
    }

    /**
     * Skips text nodes such as whitespace between tags; null when root has no element child.
     */
    public static Element getFirstElement(Element root) {
        NodeList list = root.getChildNodes();

        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);

            if (node instanceof Element) {
                return (Element) node;
            }
        }

        return null;
    }

    /**
     * Searches descendants at any depth and takes the first in document order. Only the first
     * child's node value counts, so looking up "a" in "<a><b>x</b></a>" gives null.
     */
    public static String getTagValue(Element root, String tagName) {
        String returnString = null;
        NodeList list = root.getElementsByTagName(tagName);
        Node node = list.item(0);

        if (node != null) {
            Node child = node.getFirstChild();

            if (child != null) {
                returnString = child.getNodeValue();
            }
        }

        return returnString;
    }

    public static String getTagValue(Element root, String tagName, String defaultValue) {
        String ret = getTagValue(root, tagName);
        if (ret == null) {
            return defaultValue;
        }
        return ret;
    }

    public static String takeTagValue(Element root, String tagName) throws Exception {
        String ret = getTagValue(root, tagName);
        if (ret == null) {
            throw new Exception("No such tag [" + tagName + "]");
        }
        return ret;
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case; a present value such as "yes" or
     * "1" gives false, not defaultValue.
     */
    public static boolean getTagBooleanValue(Element root, String tagName, boolean defaultValue) {
        String ret = getTagValue(root, tagName);
        if (ret == null) {
            return defaultValue;
        }

        return Boolean.valueOf(ret).booleanValue();
    }

    public static boolean takeTagBooleanValue(Element root, String tagName) throws Exception {
        String ret = takeTagValue(root, tagName);
        return Boolean.valueOf(ret).booleanValue();
    }

    public static boolean getTagBooleanValueByFullName(Element root, String tagName, boolean defaultValue) {
        String ret = getTagValueByFullName(root, tagName);
        if (ret == null) {
            return defaultValue;
        }

        return Boolean.valueOf(ret).booleanValue();
    }

    /**
     * A missing tag gives defaultValue; present text goes through parseStringToInt, which clamps
     * large numbers instead of failing.
     */
    public static int getTagIntValue(Element root, String tagName, int defaultValue) {
        String ret = getTagValue(root, tagName);
        if (ret == null) {
            return defaultValue;
        }
        return parseStringToInt(ret, defaultValue);
    }

    public static long getTagLongValue(Element root, String tagName, long defaultValue) {
        String ret = getTagValue(root, tagName);
        if (ret == null) {
            return defaultValue;
        }
        return parseStringToLong(ret, defaultValue);
    }

    /**
     * Unlike the get variants there is no clamping: text outside the int range or non-numeric text
     * is rethrown wrapped in Exception.
     */
    public static int takeTagIntValue(Element root, String tagName) throws Exception {
        String ret = takeTagValue(root, tagName);
        try {
            return Integer.parseInt(ret);
        } catch (NumberFormatException ne) {
            throw new Exception(ne);
        }
    }

    /**
     * The default covers only a missing or empty tag; text that does not parse still throws.
     */
    public static int takeTagIntValue(Element root, String tagName, int defaultValue) throws Exception {
        String ret = getTagValue(root, tagName);
        if (ret == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(ret);
        } catch (NumberFormatException ne) {
            throw new Exception(ne);
        }
    }

    /**
     * Path form of getTagIntValue, with the same clamping and defaults.
     */
    public static int getTagIntValueByFullName(Element root, String tagName, int defaultValue) {
        String ret = getTagValueByFullName(root, tagName);
        if (ret == null) {
            return defaultValue;
        }
        return parseStringToInt(ret, defaultValue);
    }

    public static long getTagLongValueByFullName(Element root, String tagName, long defaultValue) {
        String ret = getTagValueByFullName(root, tagName);
        if (ret == null) {
            return defaultValue;
        }
        return parseStringToLong(ret, defaultValue);
    }

    public static int takeTagIntValueByFullName(Element root, String fullTagName) throws Exception {
        String ret = takeTagValueByFullName(root, fullTagName);
        try {
            return Integer.parseInt(ret);
        } catch (NumberFormatException nfe) {
            throw new Exception(nfe);
        }
    }

    public static int takeTagIntValueByFullName(Element root, String fullTagName, int defaultValue) throws Exception {
        String ret = getTagValueByFullName(root, fullTagName);
        if (ret == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(ret);
        } catch (NumberFormatException nfe) {
            throw new Exception(nfe);
        }
    }

    /**
     * Values that fit a long but not an int are clamped. Example: "3000000000" gives
     * Integer.MAX_VALUE and "-3000000000" gives Integer.MIN_VALUE, while "abc", "1.5" or a number
     * beyond the long range gives defaultValue.
     */
    private static int parseStringToInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            long tmpLong;
            try {
                tmpLong = Long.parseLong(value);
                if (tmpLong > Integer.MAX_VALUE) {
                    return Integer.MAX_VALUE;
                } else if (tmpLong < Integer.MIN_VALUE) {
                    return Integer.MIN_VALUE;
                }
            } catch (NumberFormatException ne) {
                return defaultValue;
            }

            return (int) tmpLong;
        }
    }

    /**
     * No clamping here: text outside the long range falls back to defaultValue.
     */
    private static long parseStringToLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Null when there is no child or the first child is an element, whose node value is null.
     */
    public static String getFirstChildValue(Element element) {
        Node child = element.getFirstChild();

        if ((child != null) && (child.getNodeValue() != null)) {
            return child.getNodeValue();
        }

        return null;
    }

    /**
     * One-off transformer for when the pool is empty; a factory failure is logged and gives null.
     */
    public static Transformer newTransformer() {
        try {
            return TransformerFactory.newInstance().newTransformer();
        } catch (Exception e) {
            Logger.warn(e);
            return null;
        }
    }

    public static String transformDocument(Document doc, boolean format) {
        StringWriter out = new StringWriter();
        // Takes a pooled transformer without waiting, as the parse methods do with builders.
        Transformer transformer = transformerQueue.poll();
        
        try {
            if (transformer != null) {
                if (format) {
                    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                } else {
                    // pooled transformers keep settings from earlier calls
                    transformer.setOutputProperty(OutputKeys.INDENT, "no");
                }
                transformer.transform(new DOMSource(doc), new StreamResult(out));
            } else {
                // Not returned to the pool; INDENT is set only for format, since a new transformer
                // starts from default output properties.
                Transformer tmpTransformer = newTransformer();
                if (format) {
                    tmpTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
                }
                tmpTransformer.transform(new DOMSource(doc), new StreamResult(out));
            }
        } catch (Exception e) {
            // The failure is logged and whatever was written to out so far is returned, possibly
            // an empty string.
            Logger.warn(e);
        } finally {
            if (transformer != null) {
                transformerQueue.offer(transformer);
            }
        }
        
        return out.toString();
    }
    
    /**
     * Walks a '>' path, reusing the first existing element named by each step and creating and
     * appending one when none exists, then returns the deepest element. getElementsByTagName
     * searches all descendants, so a reused match may sit anywhere below the current element.
     * Example: "a>b" on an empty root appends a under root and b under a, and returns b.
     */
    public static Element createXMLNode(Document doc, Element root, String pathBase) {
        Element newNode;
        if (pathBase == null) {
            return null;
        }

        String[] nodes = pathBase.split("\\>");

        for (String node : nodes) {
            NodeList result = root.getElementsByTagName(node);
            newNode = null;
            if (result.getLength() == 0) {
                newNode = doc.createElement(node);
                root.appendChild(newNode);
            } else {
                newNode = (Element) result.item(0);
            }
            // The next step searches under the element just found or created.
            root = newNode;
        }

        return root;
    }

}
