package com.nordedex.utilities;

/**
 * Something to be told a value when an action completes.
 *
 * @param <T> the type of value passed to {@link #handle}
 */
public abstract class Callback<T> {

    /**
     * Called with the result of the action (which may be null).
     *
     * @return true if the value was handled
     */
    public abstract boolean handle(T value);
}
