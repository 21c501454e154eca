/*
 * Immutable pair of a name and any value; the constructor's type argument becomes name.
 */
package com.nordedex.plugins.serverDatabase;

public final class NameValuePair {
    public final String name;
    public final Object value;

    public NameValuePair(String type, Object value) {
        this.name = type;
        this.value = value;
    }
}
