package com.nordedex.utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List helpers.
 */
public class ListUtilities {

    private ListUtilities() {
    }

    /**
     * @return a new list with the elements in their natural order; the given list is not changed
     */
    public static <T extends Comparable<? super T>> List<T> sorted(List<T> list) {
        List<T> copy = new ArrayList<T>(list);
        Collections.sort(copy);
        return copy;
    }

    /**
     * Moves count elements, starting at index from, so that they start at index to (an index in
     * the list as it is without them). The other elements keep their order.
     */
    public static <T> void move(List<T> list, int from, int count, int to) {
        List<T> moved = new ArrayList<T>(list.subList(from, from + count));
        list.subList(from, from + count).clear();
        list.addAll(to, moved);
    }
}
