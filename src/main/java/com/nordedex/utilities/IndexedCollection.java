package com.nordedex.utilities;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * A collection of names that keeps their order and finds or removes a name without scanning the
 * whole collection; used for long lists of names.
 */
public class IndexedCollection extends LinkedHashSet<String> {

    public IndexedCollection(Collection<String> names) {
        super(names);
    }
}
