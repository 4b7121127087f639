/*
 * Parses XML strings into extensions-binding envelopes and pulls out the payload of their Response
 * or Notification. A lazily built, synchronized singleton holds one JAXBContext and a bounded
 * queue of unmarshallers. Each parse borrows one, makes an unpooled one when the queue is empty,
 * and returns the borrowed one in finally. Input is always read through createSafeReader, which
 * turns off DTD and external-entity support. XMLServiceAPIProxy uses getResonseElement for MCU
 * replies and tries this class after the SD unmarshaller fails.
 */
package com.calmelio.iview.xmlservice.client.util;

import com.calmelio.icm.xmlapi.extensions.bindings.AIRPAIRXMLAPIElement;
import com.calmelio.icm.xmlapi.extensions.bindings.MCUXMLAPIElement;
import com.calmelio.icm.xmlapi.extensions.bindings.ObjectFactory;
import com.calmelio.iview.xmlservice.client.logging.Logger;

import java.io.Reader;
import java.io.StringReader;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * <b>MessageUnmarshaller</b>
 */
public class MessageUnmarshaller {
	/**
	 * To unmarshal message into java object synchronously.
	 */
	private JAXBContext jc = null;

	
	/**
	 * Only unmarshallers polled from this queue are offered back, so it never holds more than its
	 * capacity.
	 */
	private LinkedBlockingQueue<Unmarshaller> unmarshallersQueue = null;

    /**
     * Used as both the queue capacity and the number created up front, twice the size of the
     * marshaller pools.
     */
    private int queueSize = 10;

	private static MessageUnmarshaller instance = null;

	/**
	 * Constructor.
	 */
	private MessageUnmarshaller() {
		try {
			jc = JAXBContext.newInstance(ObjectFactory.class);
            unmarshallersQueue = new LinkedBlockingQueue<Unmarshaller>(queueSize);
            for (int i = 0; i < queueSize; i++) {
                unmarshallersQueue.add(newUnmarshaller());
            }
		}  catch (JAXBException e) {    

		}
	}

	/**
	 * Singleton Pattern for MessageUnmarshaller.
	 * 
	 * @return MessageUnmarshaller
	 */
	public synchronized static MessageUnmarshaller getInstance() {
		// Synchronization makes concurrent first callers share one instance and one pool.
		if (instance == null) {
			instance = new MessageUnmarshaller();
		}
		return instance;
	}
	    
	   /**
     * Get Response from XML String.
     * 
     * @param str -
     * @return Response Element
     * @throws JAXBException
     */
    public Object getResonseElement(String str) throws javax.xml.bind.JAXBException {
        // Returns the any content of the envelope's Response, and null only when unmarshalling
        // itself yields null.
        MCUXMLAPIElement ele = unmarshalToMCUXML(str);
        if(ele != null)
            return ele.getResponse().getAny();
        else
            return null;
    }

    /**
     * Get Notification from XML String.
     * 
     * @param str -
     * @return Notification Element
     * @throws JAXBException
     */
    public Object getNotificationElement(String str) throws JAXBException {
        // Same as getResonseElement, but reads the Notification part of the envelope.
        MCUXMLAPIElement ele = unmarshalToMCUXML(str);
        if(ele != null)
            return ele.getNotification().getAny();
        else
            return null;
    }

   

    /**
     * The result is cast, so a document whose root maps to another class ends in
     * ClassCastException, not JAXBException.
     */
    public MCUXMLAPIElement unmarshalToMCUXML(String str) throws JAXBException {  
        StringReader sr = new StringReader(str);
        XMLStreamReader ss = createSafeReader(sr);
        // poll does not wait. When all ten are in use, a fresh unmarshaller is made for this one
        // parse and then discarded.
        Unmarshaller unmarshaller  = unmarshallersQueue.poll();
        MCUXMLAPIElement jbe = null;
        try {
            if (null != unmarshaller) {
                jbe = (MCUXMLAPIElement) unmarshaller.unmarshal(ss);
            } else {
                jbe = (MCUXMLAPIElement) newUnmarshaller().unmarshal(ss);
            }
        } finally {
            // Running this in finally returns the borrowed unmarshaller even when parsing throws.
            if (unmarshaller != null) {
                unmarshallersQueue.offer(unmarshaller);
            }
        }
        return jbe;
    }
    
    /**
     * Same flow and pool as unmarshalToMCUXML, but the root must map to AIRPAIRXMLAPIElement.
     */
    public AIRPAIRXMLAPIElement unmarshalToAirpairXML(String str) throws JAXBException {
        StringReader sr = new StringReader(str);
        XMLStreamReader ss = createSafeReader(sr);
        Unmarshaller unmarshaller  = unmarshallersQueue.poll();
        AIRPAIRXMLAPIElement jbe = null;
        try {
            if (null != unmarshaller) {
                jbe = (AIRPAIRXMLAPIElement) unmarshaller.unmarshal(ss);
            } else {
                jbe = (AIRPAIRXMLAPIElement) newUnmarshaller().unmarshal(ss);
            }
        } finally {
            if (unmarshaller != null) {
                unmarshallersQueue.offer(unmarshaller);
            }
        }
        return jbe;
    }

    /**
     * Creates a stream reader that ignores DTDs and external entities.
     */
    static XMLStreamReader createSafeReader(Reader sr) throws JAXBException {
        // A new factory is built on each call. Any XMLStreamException is wrapped in JAXBException,
        // so callers handle a single checked exception type.
        try {
            XMLInputFactory xif = XMLInputFactory.newInstance();
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            return xif.createXMLStreamReader(sr);
        } catch (XMLStreamException e) {
            throw new JAXBException(e);
        }
    }
    

	private Unmarshaller newUnmarshaller() {
		try {
			Unmarshaller unmarshaller = jc.createUnmarshaller();
			// ERROR and FATAL_ERROR events are printed to standard error; warnings are not
			// printed.
			unmarshaller.setEventHandler(new ValidationEventHandler() {
				public boolean handleEvent(ValidationEvent ve) {
					if (ve.getSeverity() == ValidationEvent.FATAL_ERROR
							|| ve.getSeverity() == ValidationEvent.ERROR) {
						System.err.println("UnmarshallerError: " + ve);
					}
					// Returning true tells JAXB to go on after each event, so reported errors do
					// not by themselves stop the unmarshal.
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
