package com.nordedex.geneious.common;

import java.util.Arrays;

/**
 * A list that leaves out null elements, which can also be made from an array.
 */
public class NullIgnoringList<T> extends com.nordedex.geneious.privateApi.NullIgnoringList<T> {

    public NullIgnoringList() {
    }

    /**
     * @param elements the elements to copy, except the nulls
     */
    @SafeVarargs
    public NullIgnoringList(T... elements) {
        super(Arrays.asList(elements));
    }
}
