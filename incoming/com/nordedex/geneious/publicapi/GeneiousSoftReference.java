package com.nordedex.geneious.publicapi;

import java.lang.ref.SoftReference;

/**
 * A soft reference to a cached value, which the garbage collector may clear when memory runs low.
 */
public class GeneiousSoftReference<T> extends SoftReference<T> {

    public GeneiousSoftReference(T referent) {
        super(referent);
    }
}
