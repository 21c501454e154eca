/*
 * Steps through a fixed array of Label items by an index that starts at 0; next and previous move
 * one place and return the item there without bounds checks, so callers consult isAtStart, isAtEnd
 * or isNearEnd before stepping.
 */
package com.nordedex.plugins.cloningvalidation.mapping;

public class CyclicCursor {

    private final Label[] items;
    private int index;

    public CyclicCursor(Label... items) {
        assert items.length >= 1;
        this.items = items;
    }

    public Label next() {
        index++;
        return items[index];
    }

    public Label previous() {
        index--;
        return items[index];
    }

    public boolean isAtStart() {
        return index == 0;
    }

    public boolean isAtEnd() {
        return index >= (items.length-1);
    }

    public boolean isNearEnd() {
        // True on the last two positions: with 4 items, index 2 or 3.
        return index >= (items.length-2);
    }

    public static class Label {
        public final String text;

        public Label(final String s) {
            text = s;
        }
    }
}
