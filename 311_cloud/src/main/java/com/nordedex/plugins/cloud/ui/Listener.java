/*
 * Single-method callback that receives events of type T and can be written as a lambda.
 */
package com.nordedex.plugins.cloud.ui;

@FunctionalInterface
public interface Listener<T> {
    void onEvent(T event);
}
