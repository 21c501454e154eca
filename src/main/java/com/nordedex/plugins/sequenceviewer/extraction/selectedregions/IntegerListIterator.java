/*
 * Walks an IntList front to back as boxed Integers for SelectedRegionIterator; removal is not
 * supported.
 */
package com.nordedex.plugins.sequenceviewer.extraction.selectedregions;

import com.nordedex.utilities.IntList;

import java.util.Iterator;

class IntegerListIterator implements Iterator<Integer> {
    private final IntList positions;
    private int index = 0;

    IntegerListIterator(IntList positions) {
        this.positions = positions;
    }

    public boolean hasNext() {
        return index < positions.size();
    }

    /**
     * Reads the element at index, then advances index by one.
     */
    public Integer nextInteger() {
        return positions.get(index++);
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Integer next() {
        return nextInteger();
    }
}
