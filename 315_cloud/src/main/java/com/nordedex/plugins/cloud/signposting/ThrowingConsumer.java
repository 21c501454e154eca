/*
 * Single-argument callback whose accept may throw the checked exception E.
 */
package com.nordedex.plugins.cloud.signposting;

@FunctionalInterface
public interface ThrowingConsumer<T, E extends Exception> {
    void accept(T t) throws E;
}
