/*
 * Keeps setting values keyed by Primer3Tag in the order each tag was first set, typed by the tag
 * so the compiler checks each value; constructors and putAll copy entries into this instance's own
 * map, and asMap gives a read-only live view.
 */
package com.nordedex.plugins.primerDesign.primer3io;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Primer3Settings {
    private final LinkedHashMap<Primer3Tag, Object> values;

    public Primer3Settings() {
        this(Collections.<Primer3Tag, Object>emptyMap());
    }

    public Primer3Settings(Primer3Settings other) {
        this(other.values);
    }

    private Primer3Settings(Map<Primer3Tag, Object> map) {
        this.values = new LinkedHashMap<Primer3Tag, Object>(map);
    }

    public <T> Primer3Settings set(Primer3Tag<T, ? extends TagType<T>> tag, T value) {
        values.put(tag, value);
        return this;
    }

    public void putAll(Primer3Settings other) {
        values.putAll(other.values);
    }

    public Map<Primer3Tag, Object> asMap() {
        return Collections.unmodifiableMap(values);
    }

    public <T> T get(Primer3Tag<T, ? extends TagType<T>> tag) {
        // Keys match by identity, as Primer3Tag does not override equals; an unset tag yields
        // null.
        return (T) values.get(tag);
    }
}
