/*
 * Filters uncaught exceptions before handing them to a wrapped handler. The cause chain is walked
 * to its end, and only runtime exceptions and errors that are not ApiException reach the delegate.
 * Everything else is logged at info level and dropped.
 */
package com.nordedex.plugins.cloud;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.nucleus.rest.client.internal.ApiException;

import java.util.ArrayList;
import java.util.List;

public class CloudExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler delegate;

    public CloudExceptionHandler(Thread.UncaughtExceptionHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (shouldPropagate(e)) {
            delegate.uncaughtException(t, e);
        }
    }

    public static Throwable getRootCause(Throwable throwable) {
        List<Throwable> causes = new ArrayList<>(4);
        Throwable rootCause = throwable;
        Throwable current = throwable;
        do {
            // A cause seen before means the chain loops, so the last distinct cause is returned:
            // for A caused by B caused by A, the result is B.
            if (causes.contains(current)) {
                Logs.warning("WARNING: exception of type " + throwable.getClass().getSimpleName() + " had cyclic causality");
                return rootCause;
            }
            causes.add(current);
            rootCause = current;
        } while ((current = current.getCause()) != null);
        return rootCause;
    }

    public static boolean shouldPropagate(Throwable throwable) {
        Throwable cause = getRootCause(throwable);
        boolean shouldPropagate = cause instanceof RuntimeException || cause instanceof Error;
        boolean isUnhandledApiException = cause instanceof ApiException;
        // For example, a RuntimeException wrapping an IOException has an IOException root, so it
        // is only logged. An ApiException root is dropped whether or not it is unchecked.
        if (!shouldPropagate || isUnhandledApiException) {
            Logs.info("Async cloud operation failed or canceled: " + cause.getMessage() + " [exception class " + cause.getClass().getSimpleName() + "]");
            return false;
        } else {
            return true;
        }
    }

    public Thread.UncaughtExceptionHandler getDelegate() {
        return delegate;
    }

}
