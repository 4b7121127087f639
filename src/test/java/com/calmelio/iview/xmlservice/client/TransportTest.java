/*
 * Runs each transport end to end against XMLServiceStandIn servers started on demand. The tests
 * cover plain HTTP with Basic authentication, TCP with handlers and connection events, the local
 * socket server mode where the client listens and the server dials in, and TLS on all three.
 * Helpers build a loopback configuration and a marshalled MCU request. Every server, socket or
 * client a test opens goes into one list, which the @After method closes, so ports are freed even
 * when an assertion fails.
 */
package com.calmelio.iview.xmlservice.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calmelio.icm.xmlapi.extensions.bindings.MCUNotificationType;
import com.calmelio.icm.xmlapi.extensions.bindings.MCURequestType;
import com.calmelio.iview.xmlservice.client.AbstractClient.ConnectionType;
import com.calmelio.iview.xmlservice.client.connection.LocalSocketServer;
import com.calmelio.iview.xmlservice.client.exception.IViewException;
import com.calmelio.iview.xmlservice.client.logging.Logger;
import com.calmelio.iview.xmlservice.client.process.DefaultEventListener;
import com.calmelio.iview.xmlservice.client.process.DefaultMessageListener;
import com.calmelio.iview.xmlservice.client.process.IEventListener.EventType;
import com.calmelio.iview.xmlservice.client.util.MessageMarshaller;

import java.io.Closeable;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import standin.XMLServiceStandIn;

/**
 * Each transport against the stand-in server, through the factory as a caller uses it.
 */
public class TransportTest {
    private final List<Closeable> open = new ArrayList<Closeable>();

    public static XMLServiceConfiguration config(ConnectionType type, int port) {
        XMLServiceConfiguration config = new XMLServiceConfiguration();
        config.setConnectionType(type);
        config.setServer("127.0.0.1");
        config.setPort(port);
        config.setLogLevel(Logger.LogLEVEL.WARN);
        return config;
    }

    /**
     * Marshals an MCU request that holds only the given ID, which the servers echo back inside a
     * Response.
     */
    public static String request(String requestId) {
        MCURequestType request = new MCURequestType();
        request.setRequestID(requestId);
        return MessageMarshaller.getInstance().createMCURequestString(request);
    }

    private XMLServiceStandIn standIn(String... args) throws Exception {
        XMLServiceStandIn standIn = XMLServiceStandIn.start(args);
        open.add(standIn);
        return standIn;
    }

    /**
     * Lets the system pick an unused port and then releases it, so nothing listens on that number.
     * Connecting to it is refused, and binding to it normally succeeds.
     */
    private static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    private String resource(String name) {
        return getClass().getResource("/" + name).getPath();
    }

    private static void assertReplyTo(String requestId, String reply) {
        assertTrue(reply, reply.contains("<Response>") && reply.contains("<RequestID>" + requestId + "</RequestID>"));
    }

    @After
    public void closeStandIns() throws Exception {
        for (Closeable closeable : open) {
            closeable.close();
        }
    }

    @Test
    public void httpRequestReplyWithBasicAuthAndRefusedConnection() throws Exception {
        // The server requires the login and the member name joined by '@', so the request succeeds
        // only if the client sends them combined that way.
        XMLServiceStandIn server = standIn("http", "0", "admin@member", "secret");
        XMLServiceConfiguration config = config(ConnectionType.HTTP, server.getPort());
        config.setLoginID("admin");
        config.setMemberName("member");
        config.setPassword("secret");
        // The accented ID checks that a non-ASCII character survives the HTTP round trip.
        assertReplyTo("2001\u00e9", XMLServiceFactory.getXMLServiceClient(config).sendMessage(request("2001\u00e9")));

        // Nothing listens on the new port, so the connection is refused and the client reports it
        // as an IViewException with SERVER_CONNECTION_PROBLEM.
        config.setPort(freePort());
        try {
            XMLServiceFactory.getXMLServiceClient(config).sendMessage(request("2002"));
            fail("a closed port must fail");
        } catch (IViewException e) {
            assertEquals(IViewException.SERVER_CONNECTION_PROBLEM, e.getErrorID());
        }
    }

    @Test
    public void tcpRequestReplyHandlersAndEvents() throws Exception {
        XMLServiceStandIn server = standIn("tcp", "0");
        final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
        XMLServiceConfiguration config = config(ConnectionType.TCP, server.getPort());
        // GetStatus replies are marked as asynchronous, so the reply to request 3002 goes to the
        // response handler below.
        config.addAsynResponseName("GetStatus");
        config.addResponsehandler(info -> seen.add("response " + info.getMessage().contains("<RequestID>3002<")));
        XMLServiceSocketClient client = XMLServiceFactory.getXMLServiceSocketClient(config, false);
        // Notification handlers run in the order they were registered. The second handler marks
        // the message handled, so the third must never run, and the final poll checks this.
        client.addNotificationHandler(info -> seen.add("first"));
        client.addNotificationHandler(info -> {
            seen.add("second");
            info.setHandled(true);
        });
        client.addNotificationHandler(info -> seen.add("third"));
        client.addEventHandler(EventType.CONNECTED, () -> seen.add("connected"));
        client.addEventHandler(EventType.DISCONNECTED, () -> seen.add("disconnected"));
        // Five more live clients, each with its watch loop, leave the shared pool free for this one.
        for (int i = 0; i < 5; i++) {
            // Each extra client is registered through a shutdown method reference, so @After stops
            // it.
            open.add(XMLServiceFactory.getXMLServiceSocketClient(config(ConnectionType.TCP, server.getPort()), true)::shutdown);
        }
        client.start();
        // Each poll waits up to five seconds, so a missing callback fails the test instead of
        // hanging it.
        assertEquals("connected", seen.poll(5, TimeUnit.SECONDS));

        assertReplyTo("3001", client.sendMessage(request("3001")));
        client.sendMessageByAsyn("<MCU_XML_API><Version>8.5.0</Version><Request><GetStatus><RequestID>3002</RequestID>"
                + "</GetStatus></Request></MCU_XML_API>");
        // The handler adds "response true" only when the asynchronous reply carries RequestID
        // 3002.
        assertEquals("response true", seen.poll(5, TimeUnit.SECONDS));
        client.sendNotification(MessageMarshaller.getInstance().createNotificationString(new MCUNotificationType()));
        assertEquals("first", seen.poll(5, TimeUnit.SECONDS));
        assertEquals("second", seen.poll(5, TimeUnit.SECONDS));

        client.shutdown();
        assertEquals("disconnected", seen.poll(5, TimeUnit.SECONDS));
        // poll without a timeout returns null at once, so this checks that nothing else arrived
        // after the disconnect.
        assertNull("a handled notification goes no further", seen.poll());
    }

    @Test
    public void localSocketServerKeepsOnlyTheServerAddress() throws Exception {
        int port = freePort();
        // In this mode the client listens on the local socket server port, so the ordinary server
        // port stays 0.
        XMLServiceConfiguration config = config(ConnectionType.LOCALSOCKETSERVER, 0);
        config.setLocalSocketServerPort(port);
        AbstractClient client = XMLServiceFactory.getXMLServiceClient(config);
        try {
            // No server has dialled in yet, so there is no socket to send on.
            client.sendMessage(request("4001"));
            fail("no connection yet");
        } catch (IViewException e) {
            assertEquals(IViewException.NO_SOCKET_READY, e.getErrorID());
        }

        // This connection comes from a second loopback address, not the configured server address.
        // It is closed at once: the read sees end of stream and the client stays disconnected.
        Socket stranger = new Socket();
        open.add(stranger);
        stranger.bind(new InetSocketAddress("127.0.0.2", 0));
        stranger.connect(new InetSocketAddress("127.0.0.1", port));
        assertEquals(-1, stranger.getInputStream().read());
        assertFalse(client.isConnected());

        // This server dials in from the configured address, so its connection is the one the
        // client keeps.
        standIn("iview", "127.0.0.1", String.valueOf(port));
        assertReplyTo("4002", awaitConnection(client).sendMessage(request("4002")));

        try {
            // A second client on the same port cannot open its listener. The factory reports
            // DONOT_ESTABLISHED_CONNECTION with CREATE_SOCKET_SERVER_FAILED as its cause.
            XMLServiceFactory.getXMLServiceClient(config);
            fail("the port is taken");
        } catch (IViewException e) {
            assertEquals(IViewException.DONOT_ESTABLISHED_CONNECTION, e.getErrorID());
            assertEquals(IViewException.CREATE_SOCKET_SERVER_FAILED, ((IViewException) e.getCause()).getErrorID());
        }

        config.setLocalSocketServerPort(freePort());
        LocalSocketServer closed = new LocalSocketServer(config, new DefaultMessageListener(), new DefaultEventListener());
        closed.start();
        Thread.sleep(200); // the server now waits in accept
        closed.close();
        // the accept thread, woken by the close, lets go of the port
        ServerSocket again = null;
        // Tries the bind up to 50 times, 100 ms apart, about five seconds in all, because the
        // accept thread may release the port a little after close returns.
        for (int i = 0; again == null && i < 50; i++) {
            try {
                again = new ServerSocket(config.getLocalSocketServerPort());
            } catch (BindException e) {
                Thread.sleep(100);
            }
        }
        assertNotNull("the port is free again", again);
        again.close();
    }

    private static AbstractClient awaitConnection(AbstractClient client) throws InterruptedException {
        // Waits at most about five seconds (50 × 100 ms) and returns the client either way, so a
        // client that never connected shows up as a failed send in the caller.
        for (int i = 0; i < 50 && !client.isConnected(); i++) {
            Thread.sleep(100);
        }
        return client;
    }

    @Test
    public void tlsOnTcpAndHttps() throws Exception {
        String keystore = resource("server.jks");
        // Passing a keystore makes this server use TLS, so the client needs the matching
        // truststore.
        XMLServiceStandIn tcp = standIn("tcp", "0", keystore, "changeit");
        XMLServiceConfiguration config = config(ConnectionType.TCP, tcp.getPort());
        config.setSecure(true);
        config.setClientTrustKeystoreFilePath(resource("truststore.jks"));
        config.setClientTrustKeystorePwd("changeit");
        XMLServiceSocketClient client = (XMLServiceSocketClient) XMLServiceFactory.getXMLServiceClient(config);
        assertReplyTo("5001", client.sendMessage(request("5001")));
        client.shutdown();

        XMLServiceStandIn https = standIn("http", "0", "admin", "secret", keystore, "changeit");
        config.setConnectionType(ConnectionType.HTTP);
        config.setPort(https.getPort());
        config.setLoginID("admin");
        // With an empty member name, the server expects the login alone.
        config.setMemberName("");
        config.setPassword("secret");
        assertReplyTo("5002", XMLServiceFactory.getXMLServiceClient(config).sendMessage(request("5002")));

        config.setConnectionType(ConnectionType.LOCALSOCKETSERVER);
        config.setLocalSocketServerPort(freePort());
        // Here the client acts as the TLS server, so it needs the keystore, while the server that
        // dials in is given the truststore.
        config.setClientKeystoreFilePath(keystore);
        config.setClientKeystorePwd("changeit");
        AbstractClient server = XMLServiceFactory.getXMLServiceClient(config);
        standIn("iview", "127.0.0.1", String.valueOf(config.getLocalSocketServerPort()), resource("truststore.jks"), "changeit");
        assertReplyTo("5003", awaitConnection(server).sendMessage(request("5003")));
    }
}
