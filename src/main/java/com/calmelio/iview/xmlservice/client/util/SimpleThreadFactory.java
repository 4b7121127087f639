/*
 * Builds named daemon threads for thread pools, numbered in the order they are created.
 */
package com.calmelio.iview.xmlservice.client.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread after the pool with a running number, e.g. "MessageProcessor-1". The threads
 * are daemons, because the static pools that use this factory are never shut down and must not
 * keep the caller's JVM alive.
 */
public class SimpleThreadFactory implements ThreadFactory {

    private final String name;

    /**
     * The counter starts at 1 and is atomic, so threads made at the same time by one factory never
     * share a number. Each factory instance counts on its own.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public SimpleThreadFactory(String name) {
        this.name = name;
    }

    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, name + "-" + threadNumber.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
