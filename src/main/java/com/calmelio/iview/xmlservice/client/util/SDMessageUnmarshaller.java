/*
 * Turns XML text, a character stream or a DOM node into an MCUXMLAPIElement through JAXB, using
 * one context built from the bindings' ObjectFactory. The constructor fills a bounded queue with
 * ready unmarshallers. Each unmarshal call takes one without waiting, uses it and puts it back in
 * a finally block; when the queue is empty it makes a throwaway one instead. getResonseElement and
 * getNotificationElement unmarshal first and then read the any content of the response or the
 * notification. JAXB failures are logged and returned as null rather than thrown.
 */
package com.calmelio.iview.xmlservice.client.util;

import com.calmelio.icm.xmlapi.sd.bindings.MCUXMLAPIElement;
import com.calmelio.icm.xmlapi.sd.bindings.ObjectFactory;
import com.calmelio.iview.xmlservice.client.logging.Logger;

import java.io.Reader;
import java.io.StringReader;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.ValidationEventLocator;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Node;

public class SDMessageUnmarshaller {
    private JAXBContext jc = null;

    private LinkedBlockingQueue<Unmarshaller> unmarshallersQueue = null;

    /**
     * Used both as the queue capacity and as the number of unmarshallers made up front, so the
     * pool starts full.
     */
    private int queueSize = 5;

    private static SDMessageUnmarshaller instance = null;

    public SDMessageUnmarshaller() {
        try {
            jc = JAXBContext.newInstance(ObjectFactory.class);
            unmarshallersQueue = new LinkedBlockingQueue<Unmarshaller>(queueSize);
            for (int i = 0; i < queueSize; i++) {
                unmarshallersQueue.add(newUnmarshaller());
            }
        } catch (JAXBException je) {
            Logger.error(je.getMessage());
        }
    }

    /**
     * Lazily creates one shared instance, and is synchronized so that two first callers cannot
     * both construct it. The constructor is public, so other instances, each with its own pool,
     * can still be made.
     */
    public static synchronized SDMessageUnmarshaller getInstance() {
        if (instance == null) {
            instance = new SDMessageUnmarshaller();
        }
        return instance;
    }

    // get the response's "any" content
    public Object getResonseElement(String xml) {
        // unmarshal returns null after a logged JAXB failure, and that null is passed on instead
        // of reading the response.
        MCUXMLAPIElement element = unmarshal(xml);
        if (element != null)
            return element.getResponse().getAny();
        return null;
    }

    // get the notification's "any" content
    public Object getNotificationElement(String xml) throws JAXBException {
        MCUXMLAPIElement element = unmarshal(xml);
        if (element != null)
            return element.getNotification().getAny();
        return null;
    }

    public MCUXMLAPIElement unmarshal(String xml) {

        StringReader stringReader = new StringReader(xml);

        // borrow a pooled unmarshaller, or create a temporary one if the pool is empty
        Unmarshaller unmarshaller = unmarshallersQueue.poll();

        try {
            // DTDs and external entities are ignored, as in MessageUnmarshaller.
            XMLStreamReader source = MessageUnmarshaller.createSafeReader(stringReader);
            MCUXMLAPIElement element = null;
            // A null from poll means the pool was empty. The fresh unmarshaller made in that case
            // is used once and is never added to the pool.
            if (null != unmarshaller) {
                element = (MCUXMLAPIElement) unmarshaller.unmarshal(source);
            } else {
                element = (MCUXMLAPIElement) newUnmarshaller().unmarshal(source);
            }
            return element;
        } catch (JAXBException je) {
            // Only the exception message is logged, and the caller gets null.
            Logger.error(je.getMessage());
            return null;
        } finally {
            // Only an unmarshaller taken from the queue goes back, so the queue gets back no more
            // than it handed out.
            if (unmarshaller != null) {
                unmarshallersQueue.offer(unmarshaller);
            }
        }
    }

    public MCUXMLAPIElement unmarshal(Reader reader) {
        Unmarshaller unmarshaller = unmarshallersQueue.poll();
        try {
            XMLStreamReader source = MessageUnmarshaller.createSafeReader(reader);
            MCUXMLAPIElement element = null;
            if (null != unmarshaller) {
                element = (MCUXMLAPIElement) unmarshaller.unmarshal(source);
            } else {
                element = (MCUXMLAPIElement) newUnmarshaller().unmarshal(source);
            }
            return element;
        } catch (JAXBException je) {
            Logger.error(je.getMessage());
            return null;
        } finally {
            if (unmarshaller != null) {
                unmarshallersQueue.offer(unmarshaller);
            }
        }
    }

    /**
     * The node is already parsed, so it goes straight to JAXB without the stream reader that the
     * other overloads use.
     */
    public MCUXMLAPIElement unmarshal(Node node) {
        Unmarshaller unmarshaller = unmarshallersQueue.poll();
        try {
            MCUXMLAPIElement element = null;
            if (null != unmarshaller) {
                element = (MCUXMLAPIElement) unmarshaller.unmarshal(node);
            } else {
                element = (MCUXMLAPIElement) newUnmarshaller().unmarshal(node);
            }
            return element;
        } catch (JAXBException je) {
            Logger.error(je.getMessage());
            return null;
        } finally {
            if (unmarshaller != null) {
                unmarshallersQueue.offer(unmarshaller);
            }
        }
    }

    /**
     * Every unmarshaller, pooled or temporary, comes from here and shares the one context; null is
     * returned if creation fails.
     */
    private Unmarshaller newUnmarshaller() {
        try {
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            unmarshaller.setEventHandler(new ValidationEventHandler() {

                public boolean handleEvent(ValidationEvent event) {
                    // Only errors and fatal errors are logged, as warnings that include their
                    // location; warnings are ignored. Returning true lets JAXB keep going, so a
                    // document with errors may still produce an element instead of failing.
                    if (event.getSeverity() == ValidationEvent.FATAL_ERROR || event.getSeverity() == ValidationEvent.ERROR) {
                        ValidationEventLocator locator = event.getLocator();
                        Logger.warn("Invalid document: " + locator.getURL());
                        Logger.warn("Error: " + event.getMessage());
                        Logger.warn("Error at column " + locator.getColumnNumber() + ", line " +
                                locator.getLineNumber());
                    }

                    // always continue unmarshalling
                    return true;
                }
            });
            return unmarshaller;
        } catch (JAXBException je) {
            Logger.warn(je);
            return null;
        }
    }
}
