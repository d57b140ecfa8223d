package com.eltato.djsnaketakitaki;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, a new one on each call, so PendingIntents are never merged. */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
