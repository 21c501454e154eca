package com.nordedex.utilities;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * A hash set that keeps its elements in insertion order, used in place of a long list so that
 * contains and remove are fast while listing keeps the order.
 *
 * @param <E> the element type
 */
public class OrderedSet<E> extends LinkedHashSet<E> {

    public OrderedSet(Collection<? extends E> elements) {
        super(elements);
    }
}
