/*
 * Checks HttpConnection's form encoding and checks that its retry loop stops once the server is
 * gone.
 */
package com.calmelio.iview.xmlservice.client.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calmelio.iview.xmlservice.client.AbstractClient.ConnectionType;
import com.calmelio.iview.xmlservice.client.TransportTest;
import com.calmelio.iview.xmlservice.client.XMLServiceConfiguration;
import com.calmelio.iview.xmlservice.client.exception.IViewException;

import java.util.Properties;

import org.junit.Test;

import standin.XMLServiceStandIn;

public class HttpConnectionTest {

    @Test
    public void encodeToStringJoinsEncodedPairs() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("a", "1 2");
        properties.setProperty("b", "x");
        String encoded = HttpConnection.encodeToString(properties);
        // Properties iterate in no fixed order, so either pair order is accepted, and a space is
        // encoded as '+'.
        assertTrue(encoded, encoded.equals("a=1+2&b=x") || encoded.equals("b=x&a=1+2"));
        // No properties give an empty string with no stray '&'.
        assertEquals("", HttpConnection.encodeToString(new Properties()));
    }

    /**
     * The timeout turns a retry loop that never stops into a test failure instead of a hung build.
     */
    @Test(timeout = 3000)
    public void aFiniteRetryCountAfterAnEndlessOneStillStops() throws Exception {
        XMLServiceStandIn server = XMLServiceStandIn.start("http", "0", "admin", "secret");
        XMLServiceConfiguration config = TransportTest.config(ConnectionType.HTTP, server.getPort());
        config.setLoginID("admin");
        config.setMemberName("");
        config.setPassword("secret");
        HttpConnection connection = new HttpConnection(config);
        // This first send, with a retry count of -1, succeeds while the server runs. After the
        // close, the second call's count of 2 must make it give up and raise
        // SERVER_CONNECTION_PROBLEM within three seconds.
        connection.writeProperties(TransportTest.request("6001"), -1, 20);
        server.close();
        try {
            connection.writeProperties(TransportTest.request("6002"), 2, 500);
            fail("the server is gone");
        } catch (IViewException e) {
            assertEquals(IViewException.SERVER_CONNECTION_PROBLEM, e.getErrorID());
        }
    }
}
