package com.nordedex.utilities;

import java.util.Collection;
import java.util.HashSet;

/**
 * A hash set used in place of a long list where fast contains and remove matter more than order.
 *
 * @param <E> the element type
 */
public class LookupSet<E> extends HashSet<E> {

    public LookupSet(Collection<? extends E> elements) {
        super(elements);
    }
}
