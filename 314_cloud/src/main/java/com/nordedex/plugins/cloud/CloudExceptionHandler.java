/*
 * Forwards an uncaught exception to the wrapped handler only when its innermost cause is an
 * unchecked exception or error. Two cases are dropped with an info log instead: an ApiException
 * root, and a chain ending in an IOException followed by an IllegalStateException. Each helper
 * rebuilds the cause chain with a guard that stops at the first repeated cause, so a cause that
 * loops back ends the walk.
 */
package com.nordedex.plugins.cloud;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.nucleus.rest.client.internal.ApiException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CloudExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler delegate;

    public CloudExceptionHandler(Thread.UncaughtExceptionHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // When shouldReport returns false it has already logged the root cause, so a dropped
        // exception still leaves an info line.
        if(shouldReport(e)) {
            delegate.uncaughtException(t, e);
        }
    }

    public static Throwable rootCause(Throwable exception) {
        List<Throwable> chain = causeChain(exception);
        // For a non-null exception the chain holds at least that exception, so the last index is
        // never negative; with no cause the exception is its own root.
        return chain.get(chain.size() - 1);
    }

    static List<Throwable> causeChain(Throwable exception) {
        ArrayList<Throwable> chain = new ArrayList<>();
        Throwable cause = exception;

        do {
            // A repeat means the causes loop, and the list collected so far is returned: A caused
            // by B caused by A yields [A, B].
            if(chain.contains(cause)) {
                Logs.warning("WARNING: exception of type " + exception.getClass().getSimpleName() + " had cyclic causality");
                return chain;
            }
            chain.add(cause);
        } while((cause = cause.getCause()) != null);

        return chain;
    }

    public static boolean shouldReport(Throwable exception) {
        Throwable root =  rootCause(exception);

        // A RuntimeException wrapping an IOException has an IOException root, which is checked, so
        // it is not reported.
        boolean shouldReport = root instanceof RuntimeException || root instanceof Error;
        shouldReport = shouldReport && !(root instanceof ApiException);
        // For a chain [X, IOException, IllegalStateException] the root is unchecked but this test
        // still suppresses it.
        shouldReport = shouldReport && !endsWithIoAndIllegalState(exception);

        if(shouldReport) {
            return true;
        }else {
            Logs.info("Async cloud operation failed or canceled: " + root.getMessage() +
                    " [exception class " + root.getClass().getSimpleName() + "]");
            return false;
        }
    }

    private static boolean endsWithIoAndIllegalState(Throwable exception) {
        List<Throwable> chain = causeChain(exception);
        return chain.size() >= 2 &&
                chain.get(chain.size() - 2) instanceof IOException &&
                chain.get(chain.size() - 1) instanceof IllegalStateException;
    }
}
