/*
 * Adapts ResultListener so subclasses only implement resultIs: each result goes to resultIs and is
 * reported as accepted. ignoringListener returns one that does nothing with results.
 */
package com.nordedex.utilities;

public abstract class AcceptingResultListener<T> extends ResultListener<T> {
    public static <T> AcceptingResultListener<T> ignoringListener() {
        return new AcceptingResultListener<T>() {
            @Override
            public void resultIs(T result) {

            }
        };
    }

    @Override
    public final boolean resultAccepted(T result) {
        resultIs(result);
        return true;
    }

    public abstract void resultIs(T result);
}
