package com.nordedex.components;

import java.util.List;

/**
 * An ordering model over a list, which is reordered in place.
 *
 * @param <T> the type of the items
 */
public abstract class ListObjectOrderingModel<T> extends ObjectOrderingModel {

    private final int visibleRows;
    private final List<T> items;

    /**
     * @param visibleRows the number of rows to show without scrolling
     * @param items       the list to reorder; it is changed directly
     */
    protected ListObjectOrderingModel(int visibleRows, List<T> items) {
        this.visibleRows = visibleRows;
        this.items = items;
    }

    public int getItemCount() {
        return items.size();
    }

    public int getVisibleRowCount() {
        return visibleRows;
    }

    public List<T> getItems() {
        return items;
    }

    public void moveItem(int from, int to) {
        if (from == to) {
            return;
        }
        items.add(to, items.remove(from));
        fireChanged();
    }
}
