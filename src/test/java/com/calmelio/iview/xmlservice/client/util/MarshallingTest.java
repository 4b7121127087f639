package com.calmelio.iview.xmlservice.client.util;

import static org.junit.Assert.assertEquals;

import com.calmelio.icm.xmlapi.extensions.bindings.MCURequestType;
import com.calmelio.icm.xmlapi.sd.bindings.SDRequestType;

import org.junit.Test;

public class MarshallingTest {

    static String asResponse(String request) {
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
}
