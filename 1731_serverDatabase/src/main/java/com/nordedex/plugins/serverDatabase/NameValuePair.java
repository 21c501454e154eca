/*
 * Holds a string key and an object value in public final fields set at construction.
 */
package com.nordedex.plugins.serverDatabase;

/**
 * A simple name/value pair.
 */
public final class NameValuePair {
    public final String key;
    public final Object value;

    public NameValuePair(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
