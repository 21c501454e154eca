/*
 * Splits accept into a test and two outcomes. accept calls isAcceptable, then processResult for an
 * acceptable result or onRejected otherwise, and returns the verdict. The default processResult
 * throws IllegalStateException if given a result that fails isAcceptable.
 */
package com.nordedex.utilities;

public abstract class ValidatingResultListener extends ResultListener {
    public abstract boolean isAcceptable(Object result);

    public void processResult(Object result) {
        if (!isAcceptable(result))
            throw new IllegalStateException("processResult() called on " + result + ", which is not acceptable.");
    }

    public void onRejected() {}

    @Override
    public final boolean accept(Object obj) {
        boolean accepted = isAcceptable(obj);

        if (accepted)
            processResult(obj);
        else
            onRejected();

        return accepted;
    }
}
