package com.quaderio.kicauan_cucak_ijo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call so no two intents match.
 */
final class RequestCodes {

    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int nextCode() {
        return next.getAndIncrement();
    }
}
