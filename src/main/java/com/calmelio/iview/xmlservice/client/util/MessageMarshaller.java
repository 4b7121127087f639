/*
 * Serializes extensions-binding MCUXMLAPIElement envelopes, and the AIRPAIRXMLAPIElement type, to
 * XML text or bytes. createMCURequestString and createNotificationString wrap a caller's payload
 * in a Request or Notification stamped with XmlUtils.XML_API_VERSION, then hand it to
 * marshalToStringFromDoc. A lazily built singleton owns one JAXBContext and a bounded queue of
 * reusable Marshaller objects. Each call borrows one, makes an unpooled one when the queue is
 * empty, and gives the borrowed one back in finally. All output goes through
 * EscapingXMLStreamWriter, and most failures are logged and returned as null.
 */
package com.calmelio.iview.xmlservice.client.util;

import com.calmelio.icm.xmlapi.extensions.bindings.AIRPAIRXMLAPIElement;
import com.calmelio.icm.xmlapi.extensions.bindings.MCUNotificationType;
import com.calmelio.icm.xmlapi.extensions.bindings.MCURequestType;
import com.calmelio.icm.xmlapi.extensions.bindings.MCUXMLAPIElement;
import com.calmelio.icm.xmlapi.extensions.bindings.NotificationType;
import com.calmelio.icm.xmlapi.extensions.bindings.ObjectFactory;
import com.calmelio.icm.xmlapi.extensions.bindings.RequestType;
import com.calmelio.iview.xmlservice.client.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class MessageMarshaller {

    /**
     * Only marshallers polled from this queue are offered back, so its count stays within the
     * capacity set in the constructor.
     */
    private LinkedBlockingQueue<Marshaller> marshallersQueue = null;

    private JAXBContext jc = null;

    /**
     * Used both as the queue capacity and as the number of marshallers created up front, so
     * raising it grows the pool and the start-up cost together.
     */
    private int queueSize = 5;
    
    String CHAR_SET = "UTF-8";

    protected static ObjectFactory of = new ObjectFactory();

    private static MessageMarshaller instance = null;

    /**
     * Every marshaller, pooled or made later by newMarshaller, comes from the single context built
     * here from the extensions ObjectFactory.
     */
    private MessageMarshaller() {
        try {
            jc = JAXBContext.newInstance(ObjectFactory.class);
            marshallersQueue = new LinkedBlockingQueue<Marshaller>(queueSize);
            for (int i = 0; i < queueSize; i++) {
                marshallersQueue.add(newMarshaller());
            }
        } catch (JAXBException je) {
        
        }
    }

	/**
	 * Get Singleton Pattern Marshaller.
	 * 
	 * @return MessageMarshaller
	 */
	public synchronized static MessageMarshaller getInstance() {
        // Because getInstance is synchronized, the null check and construction happen as one step,
        // so concurrent first callers still share one instance and one pool.
        if (instance == null) {
            instance = new MessageMarshaller();
        }
        return instance;
    }

    /**
     * Marshal a MCUXMLAPIElement to byte[].
     * 
     * @param message -
     * @return byte[] transferred
     * @throws JAXBException
     */
    public byte[] marshal(MCUXMLAPIElement message) throws JAXBException {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        OutputStreamWriter osw = null;
        try {
            // An encoding that cannot be used ends the call with a null result before any
            // marshaller is borrowed.
            osw = new OutputStreamWriter(bs, XmlUtils.CHAR_SET);
        } catch (UnsupportedEncodingException e1) {
            return null;
        }

        // poll does not wait; with five pooled marshallers, a sixth concurrent caller gets null
        // here and takes the fallback below.
        Marshaller m = marshallersQueue.poll();

        try {
            XMLStreamWriter xmlStreamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(osw);
            EscapingXMLStreamWriter filter = new EscapingXMLStreamWriter(xmlStreamWriter);
            if (null != m) {
                m.marshal(message, filter);
            } else {
                // The fallback marshaller is used once and discarded; it never joins the pool.
                newMarshaller().marshal(message, filter);
            }
        } catch (XMLStreamException e) {
            // Stream and factory failures become a null result, but a JAXBException from marshal
            // is not caught and reaches the caller, as the signature declares.
            Logger.error(e.getMessage());
            return null;
        } catch (FactoryConfigurationError e) {
            Logger.error(e.getMessage());
            return null;
        } finally {
            // Running this in finally returns the borrowed marshaller even when marshalling throws
            // or the method returns early.
            if (m != null) {
                marshallersQueue.offer(m);
            }
        }
        try {
            // Closing flushes characters still buffered in the OutputStreamWriter into bs, so the
            // document is complete before toByteArray reads it.
            osw.close();
        } catch (IOException e) {
        }
        // The bytes are decoded with the same charset so the CDATA replacements can work on text,
        // then re-encoded for the return value.
        String returnStr = new String(bs.toByteArray(), Charset.forName(XmlUtils.CHAR_SET));
        // Turns escaped CDATA markers back into markup, so "&lt;![CDATA[x]]&gt;" becomes
        // "<![CDATA[x]]>". Every "]]&gt;" is restored, even outside CDATA.
        returnStr = returnStr.replaceAll("&lt;!\\[CDATA\\[", "<!\\[CDATA[").replaceAll("]]&gt;", "]]>");
        return returnStr.getBytes(Charset.forName(XmlUtils.CHAR_SET));
    }

	/**
	 * Marshal to MCURequestType pojo.
	 * 
	 * @param any
	 * @return XML String
	 */
	public String createMCURequestString(MCURequestType any) {
		// The payload becomes the any content of a fresh Request; a serialization failure reaches
		// the caller as a null string.
		MCUXMLAPIElement mcuXMLAPI = of.createMCUXMLAPIElement();

		mcuXMLAPI.setVersion(XmlUtils.XML_API_VERSION);
		RequestType request = of.createRequestType();

		request.setAny(any);
		mcuXMLAPI.setRequest(request);

		return marshalToStringFromDoc(mcuXMLAPI);
	}

	/**
     * Marshal to MCUNotificationType pojo.
     * 
     * @param any
     * @return XML String
     */
    public String createNotificationString(MCUNotificationType any) {
        // Same shape as a request, but the payload goes into a Notification. XMLServiceAPIProxy
        // sends this for MCUNotificationType and expects no response.
        MCUXMLAPIElement mcuXMLAPI = of.createMCUXMLAPIElement();

        mcuXMLAPI.setVersion(XmlUtils.XML_API_VERSION);
        NotificationType notificationType = of.createNotificationType();

        notificationType.setAny(any);
        mcuXMLAPI.setNotification(notificationType);

        return marshalToStringFromDoc(mcuXMLAPI);
    }
    
	
    /**
     * Marshal a MCUXMLAPIElement to String.
     * 
     * @param message -
     * @return XML Element transferred in String type
     */
    public String marshalToString(MCUXMLAPIElement message) {
        // Unlike marshal, this returns text, lets no exception escape, and skips the CDATA
        // restoration.
        return marshalToStringFromDoc(message);
    }


	/**
	 * Marshal an AIRPAIRXMLAPIElement to String.
	 * 
	 * @param message
	 * @return XML String
	 */
	public String marshalToString(AIRPAIRXMLAPIElement message) {
		// Uses the same pooled marshallers as the MCU envelopes.
		return marshalToStringFromDoc(message);
	}

	/**
	 * Any JAXB, stream or factory failure is logged and turned into null, so callers of the string
	 * methods see null rather than an exception.
	 */
	private String marshalToStringFromDoc(Object object) {
        StringWriter osw = new StringWriter();
        Marshaller m = marshallersQueue.poll();

        try {
            XMLStreamWriter xmlStreamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(osw);
            EscapingXMLStreamWriter filter = new EscapingXMLStreamWriter(xmlStreamWriter);
            if (null != m) {
                m.marshal(object, filter);
            } else {
                newMarshaller().marshal(object, filter);
            }
        } catch (JAXBException e) {
            Logger.error(e.getMessage());
            return null;
        } catch (XMLStreamException e) {
            Logger.error(e.getMessage());
            return null;
        } catch (FactoryConfigurationError e) {
            Logger.error(e.getMessage());
            return null;
        } finally {
            if (m != null) {
                marshallersQueue.offer(m);
            }
        }

        try {
            // Closing a StringWriter has no effect, so toString below still returns the full
            // document.
            osw.close();
        } catch (IOException e) {
        }
        return osw.toString();
    }

    private Marshaller newMarshaller() {
        try {
            Marshaller m = jc.createMarshaller();
            // Formatting stays on unless the property is set to anything but exactly "true". For
            // example, "TRUE" turns it off. The property is read only when a marshaller is
            // created, so pooled ones keep the value seen at construction.
            if (System.getProperty("iview.xmlservice.formatted.output","true").equals("true")){
                m.setProperty("jaxb.formatted.output",true);
            }else {
                m.setProperty("jaxb.formatted.output",false);
            }
            return m;
        } catch (JAXBException je) {
            // The caller receives null and the cause appears only as a warning in the log.
            Logger.warn(je);
            return null;
        }
    }
}
