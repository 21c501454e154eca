package com.nordedex.utilities;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A set holding at most a fixed number of elements; adding to a full set drops the element added
 * longest ago. Not synchronized.
 *
 * @param <T> the element type
 */
public class LimitedSizeSet<T> extends LinkedHashSet<T> {

    private final int maximumSize;

    public LimitedSizeSet(int maximumSize) {
        this.maximumSize = maximumSize;
    }

    @Override
    public boolean add(T element) {
        boolean added = super.add(element);
        if (size() > maximumSize) {
            Iterator<T> oldest = iterator();
            oldest.next();
            oldest.remove();
        }
        return added;
    }
}
