package com.nordedex.geneious.publicapi.utilities;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Presents multiple lists as a single List, without copying the contents of the lists
 * to the resulting list.
 */
public class ConcatenatedList<T> extends AbstractList<T> {
    /**
     * Create a list of Objects that consists of the concatenation of all the lists in {@code lists}
     *
     * @param lists a List of Lists
     * @param <T> The type of the elements in the concatenated list as well as all the child lists
     * @return a list whose {@link List#size() size} is the sum of the sizes of all of the child lists.
     *      Lists that are empty are ignored in the result, and if there is only one list will be returned by reference;
     */
    public static <T> List<? extends T> create(List<? extends List<? extends T>> lists) {
        // No lists gives an immutable empty list, and a single list is returned as is, not
        // wrapped.
        if(lists.isEmpty()) {
            return Collections.emptyList();
        } else if(lists.size() == 1) {
            return lists.get(0);
        } else if(lists.size() > 10 && sumSizes(lists) < 1000000) {
            // many lists with a moderate total size: cache the list and element index of every position
            return new IndexCachingConcatenatedList<T>(lists);
        } else {
            return new ConcatenatedList<T>(lists);
        }
    }

    public static <T> List<? extends T> create(List<? extends T>... lists) {
        return create(Arrays.asList(lists));
    }

    private List<? extends List<? extends T>> lists;
    private final int totalSize;
    private int[] listSizes;
    private int listCount;

    /**
     * The sizes are read once here, so the view assumes the child lists keep their length
     * afterwards.
     */
    private ConcatenatedList(List<? extends List<? extends T>> lists) {
        this.lists = lists;
        listCount = lists.size();
        int size = 0;
        listSizes = new int[listCount];
        for (int i = 0; i < listCount; i++) {
            listSizes[i] = lists.get(i).size();
            size += listSizes[i];
        }
        totalSize = size;
    }
    
    @Override
    public T get(int index) {
        // The message lists every child size; for example sizes 2 and 3 give "out of bounds 0->2;
        // 3".
        if (index < 0 || index >= totalSize) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < listCount; i++) {
                if(i != 0) {
                    sb.append("; ");
                }
                sb.append(listSizes[i]);
            }
            throw new IndexOutOfBoundsException("index=" + index + " out of bounds 0->" + sb);
        }
        // A linear walk over the lists: index 3 with sizes 2 and 3 skips the first and returns
        // element 1 of the second.
        for (int i = 0; i < listCount; i++) {
            List<? extends T> current = lists.get(i);
            if (index < listSizes[i]) {
                return current.get(index);
            } else {
                index -= listSizes[i];
            }
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     * Delegates to {@link AbstractList#set(int, Object)}, which does not support modification.
     * @param index the index of the element to replace
     * @param element element to be stored at the specified position
     * @return the element previously at the specified position
     */
    @Override
    public T set(int index, T element) {
        return super.set(index, element);
    }
    
    @Override
    public int size() {
        return totalSize;
    }

    /**
     * Summed as int, so totals past Integer.MAX_VALUE overflow.
     */
    static <T> int sumSizes(List<? extends List<? extends T>> lists) {
        int totalSize = 0;
        for (int i = 0; i < lists.size(); i++) {
            totalSize += lists.get(i).size();
        }
        return totalSize;
    }

    /**
     * Holds a cache of the list index and the index within that list for every element position.
     * @param <T> the type of the elements
     */
    private static class IndexCachingConcatenatedList<T> extends AbstractList<T> {

        private final int[] listIndices;
        private final int[] elementIndices;

        List<? extends List<? extends T>> lists;

        /**
         * Every position is mapped to its list and offset; for example sizes 2 and 1 give lists
         * 0,0,1 and offsets 0,1,0.
         */
        IndexCachingConcatenatedList(List<? extends List<? extends T>> lists) {
            int totalSize = sumSizes(lists);
            listIndices = new int[totalSize];
            elementIndices = new int[totalSize];

            int currentIndex = 0;
            for (int i = 0; i < lists.size(); i++) {
                for (int j = 0; j < lists.get(i).size(); j++) {
                    listIndices[currentIndex] = i;
                    elementIndices[currentIndex] = j;
                    currentIndex++;
                }
            }
            this.lists = lists;
        }

        @Override
        public T get(int index) {
            // Indexes outside 0..size-1 fail with ArrayIndexOutOfBoundsException from the cache
            // arrays.
            return lists.get(listIndices[index]).get(elementIndices[index]);
        }

        @Override
        public int size() {
            return listIndices.length;
        }
    }
}
