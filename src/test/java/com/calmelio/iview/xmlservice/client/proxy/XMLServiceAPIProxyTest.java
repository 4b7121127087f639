/*
 * Tests XMLServiceAPIProxy in two ways. Full object round trips run against a TCP
 * XMLServiceStandIn. Parsing, password masking and refused sends run over RecordingClient, which
 * has no network and only stores the last string handed to it. assertCode compares IViewException
 * error IDs and fails if the call returns normally.
 */
package com.calmelio.iview.xmlservice.client.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calmelio.icm.xmlapi.extensions.bindings.MCUNotificationType;
import com.calmelio.icm.xmlapi.extensions.bindings.MCURequestType;
import com.calmelio.icm.xmlapi.sd.bindings.SDNotificationType;
import com.calmelio.icm.xmlapi.sd.bindings.SDRequestType;
import com.calmelio.iview.xmlservice.client.AbstractClient;
import com.calmelio.iview.xmlservice.client.AbstractClient.ConnectionType;
import com.calmelio.iview.xmlservice.client.TransportTest;
import com.calmelio.iview.xmlservice.client.XMLServiceConfiguration;
import com.calmelio.iview.xmlservice.client.XMLServiceHttpClient;
import com.calmelio.iview.xmlservice.client.exception.IViewException;
import com.calmelio.iview.xmlservice.client.logging.Logger;
import com.calmelio.iview.xmlservice.client.util.MarshallingTest;
import com.calmelio.iview.xmlservice.client.util.MessageMarshaller;
import com.calmelio.iview.xmlservice.client.util.SDMessageMarshaller;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import standin.XMLServiceStandIn;

public class XMLServiceAPIProxyTest {

    @Test
    public void objectRequestsComeBackInTheirOwnFamily() throws Exception {
        XMLServiceStandIn server = XMLServiceStandIn.start("tcp", "0");
        try {
            // The proxy can be built straight from a configuration as well as from a client.
            XMLServiceAPIProxy proxy = new XMLServiceAPIProxy(TransportTest.config(ConnectionType.TCP, server.getPort()));
            MCURequestType mcu = new MCURequestType();
            mcu.setRequestID("6001");
            assertEquals("6001", ((MCURequestType) proxy.sendMessage(mcu)).getRequestID());
            SDRequestType sd = new SDRequestType();
            sd.setRequestID("6002");
            assertEquals("6002", ((SDRequestType) proxy.sendMessage(sd)).getRequestID());
            // A notification object gets no reply, so the proxy returns null.
            assertNull(proxy.sendMessage(new MCUNotificationType()));
            try {
                // The cast to Object selects the object overload, which rejects a raw String with
                // WRONG_REQUEST_MESSAGE.
                proxy.sendMessage((Object) "<MCU_XML_API/>");
                fail("a String is not a request object");
            } catch (IViewException e) {
                assertEquals(IViewException.WRONG_REQUEST_MESSAGE, e.getErrorID());
            }
        } finally {
            server.close();
        }
    }

    /**
     * Records what the proxy hands it; the inherited sendMessage(String) is the library's own.
     */
    private static class RecordingClient extends AbstractClient {
        /**
         * Holds the last text passed to any of the three send methods and is overwritten on each
         * call.
         */
        String sent;

        public boolean isConnected() {
            return false;
        }

        public void sendMessageByAsyn(String request) {
            sent = request;
        }

        /**
         * Always returns null, so only tests that need no reply use this path.
         */
        public String sendMessage(String request, String requestID) {
            sent = request;
            return null;
        }

        public void sendNotification(String message) {
            sent = message;
        }
    }

    /**
     * Passes only if the call throws IViewException with exactly this code; a normal return fails.
     */
    private static void assertCode(int code, Callable call) {
        try {
            call.run();
            fail("expected code " + code);
        } catch (IViewException e) {
            assertEquals(code, e.getErrorID());
        }
    }

    /**
     * A local interface, so that lambdas may throw the checked IViewException.
     */
    private interface Callable {
        void run() throws IViewException;
    }

    @Test
    public void parsingTriesSdThenMcu() throws Exception {
        XMLServiceAPIProxy proxy = new XMLServiceAPIProxy(new RecordingClient());
        // This document carries the SD namespace and parses as SD, while the notification built by
        // the MCU marshaller below parses as MCU.
        String sdNotification = "<MCU_XML_API xmlns=\"urn:calmelio:icm:xmlapi:sd\"><Version>8.5.0</Version>"
                + "<Notification><SDNotification/></Notification></MCU_XML_API>";
        assertTrue(proxy.GetNotificationElement(sdNotification) instanceof SDNotificationType);
        String mcuNotification = MessageMarshaller.getInstance().createNotificationString(new MCUNotificationType());
        assertTrue(proxy.GetNotificationElement(mcuNotification) instanceof MCUNotificationType);
        // Text that parses as neither family gives NOTIFICATION_UNMARSHALL_FAILED.
        assertCode(IViewException.NOTIFICATION_UNMARSHALL_FAILED, () -> proxy.GetNotificationElement("not xml"));

        SDRequestType sd = new SDRequestType();
        sd.setRequestID("8001");
        // asResponse swaps the Request tags for Response tags, which turns a marshalled request
        // into a reply of the same family.
        String sdReply = MarshallingTest.asResponse(SDMessageMarshaller.getInstance().createSDRequestString(sd));
        assertEquals("8001", ((SDRequestType) proxy.GetResponseElement(sdReply)).getRequestID());
        String mcuReply = MarshallingTest.asResponse(TransportTest.request("8002"));
        assertEquals("8002", ((MCURequestType) proxy.GetResponseElement(mcuReply)).getRequestID());
        assertCode(IViewException.RESPONSE_UNMARSHALL_FAILED, () -> proxy.GetResponseElement("not xml"));
    }

    @Test
    public void passwordsAreMaskedInTheLogOnly() throws Exception {
        RecordingClient client = new RecordingClient();
        // Two Password elements check that every one is masked, not only the first.
        String request = "<Request><Password>one</Password><Name>x</Name><Password>two</Password></Request>";
        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        Logger.LogLEVEL level = Logger.getLogLevel();
        try {
            System.setOut(new PrintStream(log, true, "UTF-8"));
            // INFO lets the proxy's log line through so that it can be checked.
            Logger.setLogLevel(Logger.LogLEVEL.INFO);
            new XMLServiceAPIProxy(client).sendMessageByAsyn(request);
        } finally {
            System.setOut(console);
            Logger.setLogLevel(level);
        }
        String logged = log.toString("UTF-8");
        assertTrue(logged, logged.contains("<Password>****</Password><Name>x</Name><Password>****</Password>"));
        assertFalse(logged, logged.contains("one") || logged.contains("two"));
        // The client still receives the request with the real passwords; only the logged copy is
        // masked.
        assertEquals(request, client.sent);
    }

    @Test
    public void clientsRefuseWhatTheyCannotSend() throws Exception {
        // The refusal comes from AbstractClient's sendMessage(String), which RecordingClient
        // leaves as inherited.
        assertCode(IViewException.WRONG_REQUEST_MESSAGE, () -> new RecordingClient().sendMessage("<MCU_XML_API/>"));
        XMLServiceConfiguration config = TransportTest.config(ConnectionType.HTTP, 1);
        config.setMemberName("");
        XMLServiceHttpClient http = new XMLServiceHttpClient(config);
        assertCode(IViewException.SEND_MESSAGE_FAILED, () -> http.sendMessageByAsyn(TransportTest.request("8003")));
    }
}
