/*
 * Keeps the most recent uncaught throwable in an atomic reference for other threads to read; each
 * new one overwrites the last.
 */
package com.nordedex.plugins.cloud;

import java.util.concurrent.atomic.AtomicReference;

class ExceptionCapturingHandler implements Thread.UncaughtExceptionHandler {
    public final AtomicReference<Throwable> lastException = new AtomicReference<>();

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        lastException.set(ex);
    }
}
