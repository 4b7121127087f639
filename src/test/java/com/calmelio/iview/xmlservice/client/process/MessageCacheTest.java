/*
 * Checks MessageCache's expiry and checks that add wakes a thread blocked in get for the same key.
 */
package com.calmelio.iview.xmlservice.client.process;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MessageCacheTest {

    @Test
    public void expiredReplyIsNullAndAnAddWakesAWaitingGet() throws Exception {
        final MessageCache cache = MessageCache.getInstance();
        // With 0 as the last argument, the entry has already expired, so get returns null instead
        // of the message.
        cache.add("9001", new MessageInfo("old", "127.0.0.1", 0));
        assertNull(cache.get("9001"));

        final MessageInfo reply = new MessageInfo("new", "127.0.0.1", 30000);
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            cache.add("9002", reply);
        }).start();
        long start = System.currentTimeMillis();
        assertSame(reply, cache.get("9002"));
        long waited = System.currentTimeMillis() - start;
        // The add happens 100 ms in, so finishing under 450 ms shows that get was notified by the
        // add.
        assertTrue("woken at once, not by the 500 ms poll: " + waited, waited < 450);
    }
}
