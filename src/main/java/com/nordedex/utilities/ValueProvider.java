package com.nordedex.utilities;

/**
 * Supplies a value, read each time it is asked for.
 *
 * @param <T> the type of value
 */
public interface ValueProvider<T> {
    T getValue();
}
