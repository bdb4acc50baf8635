package com.renvafen.maqaril1;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ within a run, so PendingIntents don't replace each other.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
