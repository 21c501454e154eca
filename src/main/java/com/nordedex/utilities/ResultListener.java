/*
 * Callback that judges results one at a time; ignoringListener returns a listener that accepts
 * every result by returning true.
 */
package com.nordedex.utilities;

public abstract class ResultListener<T> {

    public abstract boolean resultAccepted(T result);

    public static <T> ResultListener<T> ignoringListener() {
        return new ResultListener<T>() {
            @Override
            public boolean resultAccepted(T result) {
                return true;
            }
        };
    }
}
