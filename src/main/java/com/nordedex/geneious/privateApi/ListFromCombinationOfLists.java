package com.nordedex.geneious.privateApi;

import java.util.AbstractList;
import java.util.ArrayList;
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
