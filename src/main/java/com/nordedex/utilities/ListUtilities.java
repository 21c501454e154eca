package com.nordedex.utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Small helpers that build lists.
 */
public class ListUtilities {

    private ListUtilities() {
    }

    /**
     * @return a new list holding the elements in their natural order; the given collection is not changed
     */
    public static <T extends Comparable<? super T>> List<T> sorted(Collection<T> elements) {
        List<T> result = new ArrayList<T>(elements);
        Collections.sort(result);
        return result;
    }

    /**
     * @return a new list holding element count times
     */
    public static <T> List<T> repeat(T element, int count) {
        return new ArrayList<T>(Collections.nCopies(count, element));
    }
}
