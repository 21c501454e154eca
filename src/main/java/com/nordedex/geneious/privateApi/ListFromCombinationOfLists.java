package com.nordedex.geneious.privateApi;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A read-only list made of several lists one after the other, without copying their elements. It
 * reflects later changes to the lists.
 */
public class ListFromCombinationOfLists<T> extends AbstractList<T> {

    private final List<List<T>> lists;

    private ListFromCombinationOfLists(List<List<T>> lists) {
        this.lists = new ArrayList<List<T>>(lists);
    }

    /**
     * @param lists the lists to combine, in order
     */
    public ListFromCombinationOfLists(Collection<? extends List<? extends T>> lists) {
        this(views(lists));
    }

    /**
     * @param lists the lists to combine, in order
     */
    @SafeVarargs
    public ListFromCombinationOfLists(List<? extends T>... lists) {
        this(views(Arrays.asList(lists)));
    }

    private static <T> List<List<T>> views(Collection<? extends List<? extends T>> lists) {
        List<List<T>> views = new ArrayList<List<T>>();
        for (List<? extends T> list : lists) {
            views.add(Collections.unmodifiableList(list));
        }
        return views;
    }

    /**
     * @param lists the lists to combine, in order
     * @return a list of all their elements
     */
    public static <T> ListFromCombinationOfLists<T> of(List<List<T>> lists) {
        return new ListFromCombinationOfLists<T>(lists);
    }

    @Override
    public T get(int index) {
        if (index >= 0) {
            int remaining = index;
            for (List<T> list : lists) {
                if (remaining < list.size()) {
                    return list.get(remaining);
                }
                remaining -= list.size();
            }
        }
        throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
    }

    @Override
    public int size() {
        int size = 0;
        for (List<T> list : lists) {
            size += list.size();
        }
        return size;
    }
}
