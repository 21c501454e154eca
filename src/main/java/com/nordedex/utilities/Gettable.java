package com.nordedex.utilities;

/**
 * Computes a value, such as on another thread (see {@link Utils#invokeAndWait(Gettable)}).
 *
 * @param <T> the type of value
 */
public interface Gettable<T> {
    T get();
}
