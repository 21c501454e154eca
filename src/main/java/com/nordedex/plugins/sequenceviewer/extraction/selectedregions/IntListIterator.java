/*
 * Walks an IntList by index and boxes each value for SelectedRegionIterator; removal is
 * unsupported.
 */
package com.nordedex.plugins.sequenceviewer.extraction.selectedregions;

import com.nordedex.utilities.IntList;

import java.util.Iterator;

class IntListIterator implements Iterator {
    private final IntList positions;
    private int index = 0;

    IntListIterator(IntList positions) {
        this.positions = positions;
    }

    @Override
    public boolean hasNext() {
        return index < positions.size();
    }

    public Integer nextPosition() {
        return positions.get(index++);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object next() {
        return nextPosition();
    }
}
