package com.mivorio.dev453956.app918959;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fresh request code per PendingIntent, so intents that differ only in extras stay separate.
 */
public final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
