/*
 * Serializes SD-binding MCUXMLAPIElement envelopes into bytes, a string or a DOM Document.
 * createSDRequestString wraps an SDRequestType in a Request stamped with XmlUtils.XML_API_VERSION
 * and passes it to marshalToString. XMLServiceAPIProxy uses that path for SD requests. As in
 * MessageMarshaller, a synchronized lazy singleton owns one JAXBContext and a bounded queue of
 * five marshallers. Each call polls one, uses an unpooled newMarshaller when the queue is empty,
 * and offers the borrowed one back in finally. Failures are logged and returned as null. The
 * constructor is public, so instances with their own pools can also be made outside getInstance.
 */
package com.calmelio.iview.xmlservice.client.util;

import com.calmelio.icm.xmlapi.sd.bindings.MCUXMLAPIElement;
import com.calmelio.icm.xmlapi.sd.bindings.ObjectFactory;
import com.calmelio.icm.xmlapi.sd.bindings.RequestType;
import com.calmelio.icm.xmlapi.sd.bindings.SDRequestType;
import com.calmelio.iview.xmlservice.client.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * <b>MessageMarshaller In Simple</b>
 */
public class SDMessageMarshaller {
	/**
	 * To marshal java objects into message synchronously.
	 */
	private LinkedBlockingQueue<Marshaller> marshallersQueue = null;

	/**
	 * Built from the SD ObjectFactory, so it is separate from MessageMarshaller's context. The SD
	 * envelope is a different class with the same simple name.
	 */
	private JAXBContext jc = null;

	private int queueSize = 5;

	protected static ObjectFactory of = new ObjectFactory();

	private static SDMessageMarshaller instance = null;

	/**
	 * Contructor.
	 */
	public SDMessageMarshaller() {
		// Fills the pool up front. A context failure is logged, not thrown, so construction always
		// completes.
		try {
			jc = JAXBContext.newInstance(ObjectFactory.class);
			marshallersQueue = new LinkedBlockingQueue<Marshaller>(queueSize);
			for (int i = 0; i < queueSize; i++) {
				marshallersQueue.add(newMarshaller());
			}
		} catch (JAXBException je) {
			Logger.error(je.getMessage());
		}
	}

	/**
	 * Get Singleton Pattern Marshaller.
	 * 
	 * @return SDMessageMarshaller
	 */
	public synchronized static SDMessageMarshaller getInstance() {
		// Only callers that go through getInstance share this instance; a direct new gets its own
		// context and pool.
		if (instance == null) {
			instance = new SDMessageMarshaller();
		}
		return instance;
	}

	/**
	 * Marshal a MCUXMLAPIElement to byte[].
	 * 
	 * @param message
	 * @return byte[] transferred
	 */
	public byte[] marshal(MCUXMLAPIElement message) {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		OutputStreamWriter osw = null;
		try {
			osw = new OutputStreamWriter(bs, XmlUtils.CHAR_SET);
		} catch (UnsupportedEncodingException e1) {
			Logger.error(e1.getMessage());
		}

		// poll does not wait. A sixth concurrent caller finds the queue empty and takes the
		// unpooled fallback below.
		Marshaller m = marshallersQueue.poll();

		try {
			XMLStreamWriter xmlStreamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(osw);
			EscapingXMLStreamWriter filter = new EscapingXMLStreamWriter(xmlStreamWriter);
			if (null != m) {
				m.marshal(message, filter);
			} else {
				newMarshaller().marshal(message, filter);
			}
		} catch (XMLStreamException e) {
			// Unlike MessageMarshaller.marshal, JAXBException is caught here as well, so every
			// failure comes back as null and the method declares no exception.
			Logger.error(e.getMessage());
			return null;
		} catch (FactoryConfigurationError e) {
			Logger.error(e.getMessage());
			return null;
		} catch (JAXBException e) {
			Logger.error(e.getMessage());
			return null;
		} finally {
			// Running this in finally returns the borrowed marshaller on every exit path.
			if (m != null) {
				marshallersQueue.offer(m);
			}
		}

		try {
			// Closing flushes characters buffered in the OutputStreamWriter into bs, so the
			// document is complete before toByteArray.
			if (osw != null) {
				osw.close();
			}
		} catch (IOException e) {
			Logger.warn(e.getMessage());
		}
		// The bytes are returned as written, with no CDATA marker restoration, unlike
		// MessageMarshaller.marshal.
		return bs.toByteArray();
	}

	/**
	 * Marshal to SDRequestType pojo.
	 * 
	 * @param any
	 * @return XML String
	 */
	public String createSDRequestString(SDRequestType any) {
		MCUXMLAPIElement mcuXMLAPI = of.createMCUXMLAPIElement();

		mcuXMLAPI.setVersion(XmlUtils.XML_API_VERSION);
		RequestType request = of.createRequestType();

		// The caller's SDRequestType becomes the any content of the Request; a null string comes
		// back if serialization fails.
		request.setAny(any);
		mcuXMLAPI.setRequest(request);

		return marshalToString(mcuXMLAPI);
	}

	/**
	 * Marshal a MCUXMLAPIElement to String.
	 * 
	 * @param message
	 * @return XML Element transferred in String type
	 */
	public String marshalToString(MCUXMLAPIElement message) {
		// Writes through EscapingXMLStreamWriter into a StringWriter. Closing the StringWriter
		// later has no effect, so toString still returns the whole document.
		StringWriter osw = new StringWriter();
		Marshaller m = marshallersQueue.poll();

		try {
			XMLStreamWriter xmlStreamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(osw);
			EscapingXMLStreamWriter filter = new EscapingXMLStreamWriter(xmlStreamWriter);
			if (null != m) {
				m.marshal(message, filter);
			} else {
				newMarshaller().marshal(message, filter);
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
			osw.close();
		} catch (IOException e) {
			Logger.error(e.getMessage());
		}
		return osw.toString();
	}

	/**
	 * Marshal a MCUXMLAPIElement to W3c Node.
	 * 
	 * @param message
	 * @return Node
	 */
	public Node marshalToW3cNode(MCUXMLAPIElement message) {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness keeps the namespaces of marshalled elements in the DOM tree.
		dbf.setNamespaceAware(true);
		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			Logger.warn(e1);
			return null;
		}
		Document doc = db.newDocument();

		// DOM output bypasses EscapingXMLStreamWriter, so this node can differ from the string and
		// byte forms.
		Marshaller m = marshallersQueue.poll();

		try {

			if (null != m) {
				m.marshal(message, doc);
			} else {
				newMarshaller().marshal(message, doc);
			}
		} catch (JAXBException e) {
			Logger.error(e.getMessage());
			return null;
		} finally {
			if (m != null) {
				marshallersQueue.offer(m);
			}
		}
		// The Document itself is returned, not its root element.
		return doc;
	}

	public Marshaller newMarshaller() {
		try {
			Marshaller m = jc.createMarshaller();
			// Output is always unformatted, whatever the formatting property that
			// MessageMarshaller reads. A null return after a logged warning signals failure.
			m.setProperty("jaxb.formatted.output", false);
			return m;
		} catch (JAXBException je) {
			Logger.warn(je.getMessage());
			return null;
		}
	}
}
