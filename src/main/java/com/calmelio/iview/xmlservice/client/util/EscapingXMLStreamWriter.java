/*
 * Decorates an XMLStreamWriter so that character data cannot break the document. Every method
 * forwards to the wrapped writer, and only the calls that carry values (attributes, characters and
 * CDATA) first pass their text through clean. Names, namespaces, comments, processing
 * instructions, the DTD and entity references go through unchanged. The wrapper holds no state
 * except the wrapped writer, so namespace context, properties, flushing and closing are all the
 * wrapped writer's own.
 */
package com.calmelio.iview.xmlservice.client.util;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Passes every call to the wrapped writer. Text and attribute values first have each character
 * that XML 1.0 forbids replaced by '?', so the output always parses; the wrapped writer still
 * escapes '<', '>' and '&'.
 */
public class EscapingXMLStreamWriter implements XMLStreamWriter {

    /**
     * Every call ends here, and the wrapper adds no buffering, so flush and close act on this
     * writer directly.
     */
    private final XMLStreamWriter writer;

    public EscapingXMLStreamWriter(XMLStreamWriter writer) {
        this.writer = writer;
    }

    /**
     * Null passes through untouched, so the wrapped writer decides how to treat it. Any other
     * value is copied with each forbidden character swapped for '?', so a, U+0001, b becomes a?b,
     * which is why such a request ID still reads back.
     */
    private static String clean(String value) {
        return value == null ? null : XmlUtils.replaceInvalidXmlCharacters(value, '?');
    }

    public void writeStartElement(String localName) throws XMLStreamException {
        writer.writeStartElement(localName);
    }

    public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
        writer.writeStartElement(namespaceURI, localName);
    }

    public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        writer.writeStartElement(prefix, localName, namespaceURI);
    }

    public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
        writer.writeEmptyElement(namespaceURI, localName);
    }

    public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        writer.writeEmptyElement(prefix, localName, namespaceURI);
    }

    public void writeEmptyElement(String localName) throws XMLStreamException {
        writer.writeEmptyElement(localName);
    }

    public void writeEndElement() throws XMLStreamException {
        writer.writeEndElement();
    }

    public void writeEndDocument() throws XMLStreamException {
        writer.writeEndDocument();
    }

    public void close() throws XMLStreamException {
        writer.close();
    }

    public void flush() throws XMLStreamException {
        writer.flush();
    }

    /**
     * All three overloads clean the attribute value but not the attribute name.
     */
    public void writeAttribute(String localName, String value) throws XMLStreamException {
        writer.writeAttribute(localName, clean(value));
    }

    public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException {
        writer.writeAttribute(prefix, namespaceURI, localName, clean(value));
    }

    public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
        writer.writeAttribute(namespaceURI, localName, clean(value));
    }

    public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
        writer.writeNamespace(prefix, namespaceURI);
    }

    public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
        writer.writeDefaultNamespace(namespaceURI);
    }

    /**
     * Comment text is forwarded as given, with no replacement.
     */
    public void writeComment(String data) throws XMLStreamException {
        writer.writeComment(data);
    }

    public void writeProcessingInstruction(String target) throws XMLStreamException {
        writer.writeProcessingInstruction(target);
    }

    public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
        writer.writeProcessingInstruction(target, data);
    }

    /**
     * CDATA content is cleaned too, so a forbidden character cannot end up inside a CDATA section
     * either.
     */
    public void writeCData(String data) throws XMLStreamException {
        writer.writeCData(clean(data));
    }

    /**
     * The DTD text is forwarded without replacement.
     */
    public void writeDTD(String dtd) throws XMLStreamException {
        writer.writeDTD(dtd);
    }

    public void writeEntityRef(String name) throws XMLStreamException {
        writer.writeEntityRef(name);
    }

    public void writeStartDocument() throws XMLStreamException {
        writer.writeStartDocument();
    }

    public void writeStartDocument(String version) throws XMLStreamException {
        writer.writeStartDocument(version);
    }

    public void writeStartDocument(String encoding, String version) throws XMLStreamException {
        writer.writeStartDocument(encoding, version);
    }

    public void writeCharacters(String text) throws XMLStreamException {
        writer.writeCharacters(clean(text));
    }

    /**
     * The range is copied into a String first so that it can be cleaned. An out-of-range start or
     * len makes the String constructor throw before anything is written.
     */
    public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
        writer.writeCharacters(clean(new String(text, start, len)));
    }

    public String getPrefix(String uri) throws XMLStreamException {
        return writer.getPrefix(uri);
    }

    public void setPrefix(String prefix, String uri) throws XMLStreamException {
        writer.setPrefix(prefix, uri);
    }

    public void setDefaultNamespace(String uri) throws XMLStreamException {
        writer.setDefaultNamespace(uri);
    }

    public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
        writer.setNamespaceContext(context);
    }

    public NamespaceContext getNamespaceContext() {
        return writer.getNamespaceContext();
    }

    /**
     * Properties come from the wrapped writer, so callers see its settings and not anything of the
     * wrapper's.
     */
    public Object getProperty(String name) throws IllegalArgumentException {
        return writer.getProperty(name);
    }
}
