package com.nordedex.geneious.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds new lists from others.
 */
public final class CollectionHelper {
    private CollectionHelper() {
    }

    /**
     * @return a new, modifiable list holding first and then the elements of rest
     */
    public static <T> List<T> createList(T first, List<? extends T> rest) {
        List<T> result = new ArrayList<T>(rest.size() + 1);
        result.add(first);
        result.addAll(rest);
        return result;
    }

    public static <T> List<T> combine(T first, List<? extends T> rest) {
        return createList(first, rest);
    }

    /**
     * @return a new list holding the elements of all the collections, in order
     */
    public static <T> List<T> concat(Collection<? extends T>... collections) {
        List<T> result = new ArrayList<T>();
        for (Collection<? extends T> collection : collections) {
            result.addAll(collection);
        }
        return result;
    }
}
