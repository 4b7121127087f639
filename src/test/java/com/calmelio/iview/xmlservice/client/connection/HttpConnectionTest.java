package com.calmelio.iview.xmlservice.client.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class HttpConnectionTest {

    @Test
    public void encodeToStringJoinsEncodedPairs() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("a", "1 2");
        properties.setProperty("b", "x");
        String encoded = HttpConnection.encodeToString(properties);
        assertTrue(encoded, encoded.equals("a=1+2&b=x") || encoded.equals("b=x&a=1+2"));
        assertEquals("", HttpConnection.encodeToString(new Properties()));
    }
}
