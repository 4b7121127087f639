package com.calmelio.iview.xmlservice.client.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.calmelio.icm.xmlapi.extensions.bindings.MCUNotificationType;
import com.calmelio.icm.xmlapi.extensions.bindings.MCURequestType;
import com.calmelio.icm.xmlapi.sd.bindings.SDRequestType;
import com.calmelio.iview.xmlservice.client.AbstractClient.ConnectionType;
import com.calmelio.iview.xmlservice.client.TransportTest;
import com.calmelio.iview.xmlservice.client.exception.IViewException;

import org.junit.Test;

import standin.XMLServiceStandIn;

public class XMLServiceAPIProxyTest {

    @Test
    public void objectRequestsComeBackInTheirOwnFamily() throws Exception {
        XMLServiceStandIn server = XMLServiceStandIn.start("tcp", "0");
        try {
            XMLServiceAPIProxy proxy = new XMLServiceAPIProxy(TransportTest.config(ConnectionType.TCP, server.getPort()));
            MCURequestType mcu = new MCURequestType();
            mcu.setRequestID("6001");
            assertEquals("6001", ((MCURequestType) proxy.sendMessage(mcu)).getRequestID());
            SDRequestType sd = new SDRequestType();
            sd.setRequestID("6002");
            assertEquals("6002", ((SDRequestType) proxy.sendMessage(sd)).getRequestID());
            assertNull(proxy.sendMessage(new MCUNotificationType()));
            try {
                proxy.sendMessage((Object) "<MCU_XML_API/>");
                fail("a String is not a request object");
            } catch (IViewException e) {
                assertEquals(IViewException.WRONG_REQUEST_MESSAGE, e.getErrorID());
            }
        } finally {
            server.close();
        }
    }
}
