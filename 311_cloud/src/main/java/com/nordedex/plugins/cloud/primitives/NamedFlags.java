/*
 * Immutable holder pairing a name with two flags, required and hidden, all set once in the
 * constructor.
 */
package com.nordedex.plugins.cloud.primitives;

public class NamedFlags {
    
    public final String name;
    public final boolean required;
    public final boolean hidden;

    public NamedFlags(String name, boolean required, boolean hidden) {
        this.name = name;
        this.required = required;
        this.hidden = hidden;
    }

}
