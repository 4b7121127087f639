package com.calmelio.iview.xmlservice.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calmelio.icm.xmlapi.extensions.bindings.AIRPAIRXMLAPIElement;
import com.calmelio.icm.xmlapi.extensions.bindings.MCURequestType;
import com.calmelio.icm.xmlapi.extensions.bindings.MCUXMLAPIElement;
import com.calmelio.icm.xmlapi.extensions.bindings.ObjectFactory;
import com.calmelio.icm.xmlapi.extensions.bindings.RequestType;
import com.calmelio.icm.xmlapi.sd.bindings.SDRequestType;

import org.junit.Test;
import org.w3c.dom.Node;

public class MarshallingTest {

    public static String asResponse(String request) {
        return request.replace("<Request>", "<Response>").replace("</Request>", "</Response>");
    }

    @Test
    public void requestComesBackAsResponseWithItsRequestId() throws Exception {
        MCURequestType mcu = new MCURequestType();
        mcu.setRequestID("1001");
        String mcuXml = MessageMarshaller.getInstance().createMCURequestString(mcu);
        MCURequestType mcuBack = (MCURequestType) MessageUnmarshaller.getInstance().getResonseElement(asResponse(mcuXml));
        assertEquals("1001", mcuBack.getRequestID());

        SDRequestType sd = new SDRequestType();
        sd.setRequestID("1002");
        String sdXml = SDMessageMarshaller.getInstance().createSDRequestString(sd);
        SDRequestType sdBack = (SDRequestType) SDMessageUnmarshaller.getInstance().getResonseElement(asResponse(sdXml));
        assertEquals("1002", sdBack.getRequestID());
    }

    @Test
    public void cdataMarkersAreRestoredInBytes() throws Exception {
        MCURequestType payload = new MCURequestType();
        payload.setRequestID("<![CDATA[a<b]]>\u00e9");
        ObjectFactory factory = new ObjectFactory();
        RequestType request = factory.createRequestType();
        request.setAny(payload);
        MCUXMLAPIElement document = factory.createMCUXMLAPIElement();
        document.setRequest(request);
        String xml = new String(MessageMarshaller.getInstance().marshal(document), "UTF-8");
        assertTrue(xml, xml.contains("<RequestID><![CDATA[a&lt;b]]>\u00e9</RequestID>"));
    }

    @Test
    public void aPayloadTheContextDoesNotKnowGivesNoDocument() {
        ObjectFactory factory = new ObjectFactory();
        RequestType request = factory.createRequestType();
        request.setAny(new Object());
        MCUXMLAPIElement document = factory.createMCUXMLAPIElement();
        document.setRequest(request);
        assertNull(MessageMarshaller.getInstance().marshalToString(document));
    }

    @Test
    public void aForbiddenCharacterStillGivesADocumentThatReadsBack() throws Exception {
        MCURequestType mcu = new MCURequestType();
        mcu.setRequestID("a\u0001b");
        String xml = MessageMarshaller.getInstance().createMCURequestString(mcu);
        assertEquals("a?b", ((MCURequestType) MessageUnmarshaller.getInstance().getResonseElement(asResponse(xml))).getRequestID());
    }

    @Test
    public void airpairDocumentGoesOutAndBack() throws Exception {
        String xml = MessageMarshaller.getInstance().marshalToString(new ObjectFactory().createAIRPAIRXMLAPIElement());
        assertTrue(xml, xml.contains("AIRPAIR_XML_API"));
        assertTrue(MessageUnmarshaller.getInstance().unmarshalToAirpairXML(xml) instanceof AIRPAIRXMLAPIElement);
    }

    @Test
    public void sdDocumentGoesThroughADomNode() {
        SDRequestType sd = new SDRequestType();
        sd.setRequestID("7001");
        com.calmelio.icm.xmlapi.sd.bindings.ObjectFactory factory = new com.calmelio.icm.xmlapi.sd.bindings.ObjectFactory();
        com.calmelio.icm.xmlapi.sd.bindings.RequestType request = factory.createRequestType();
        request.setAny(sd);
        com.calmelio.icm.xmlapi.sd.bindings.MCUXMLAPIElement document = factory.createMCUXMLAPIElement();
        document.setRequest(request);
        Node node = SDMessageMarshaller.getInstance().marshalToW3cNode(document);
        String back = SDMessageMarshaller.getInstance().marshalToString(SDMessageUnmarshaller.getInstance().unmarshal(node));
        assertTrue(back, back.contains("<SDRequest><RequestID>7001</RequestID></SDRequest>"));
    }
}
