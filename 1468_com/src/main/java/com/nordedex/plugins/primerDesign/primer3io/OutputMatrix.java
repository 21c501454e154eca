/*
 * Stores one output tag's values as rows, each row a list of marker/value entries, with row 0 and
 * a null marker used when either is left out. get returns null past the last row and otherwise
 * searches the row with find. set goes through put, which first pads the row list with ensureRows
 * and then overwrites or appends an entry. Markers are matched by reference with ==. The row list
 * given to the constructor is kept as is, not copied, so it must be mutable and is changed by set.
 */
package com.nordedex.plugins.primerDesign.primer3io;

import java.util.ArrayList;
import java.util.List;

class OutputMatrix<F> {
    /**
     * Holds values that are associated with type markers.
     *
     * Each row of entries should only have one value for each unique type marker, except for types that have null
     * as their type marker.  These entries with no type marker are considered catch-alls, and only one is expected.
     */
    private final OutputTag<F, ? extends TagType<F>> tag;
    private final List<List<ValueEntry<F>>> rows;

    public OutputMatrix(OutputTag<F, ? extends TagType<F>> tag, List<List<ValueEntry<F>>> rows) {
        this.tag = tag;
        this.rows = rows;
    }

    public OutputTag<F, ? extends TagType<F>> getTag() {
        return tag;
    }

    /**
     * A row index at or past size() yields null rather than an exception; a negative index reaches
     * List.get and throws.
     */
    public F get(int row, TypeMarker type) {
        if(row >= rows.size()) {
            return null;
        }
        return find(rows.get(row), type);
    }

    public F get(int row) {
        return get(row, null);
    }

    public F get(TypeMarker type) {
        return get(0, type);
    }

    public F getFirst() {
        return get(0, null);
    }

    public void set(F value, int row, TypeMarker type) {
        put(value, row, type);
    }

    public void set(F value, int row) {
        put(value, row, null);
    }

    public void set(F value, TypeMarker type) {
        put(value, 0, type);
    }

    public void set(F value) {
        put(value, 0, null);
    }

    public int size() {
        return rows.size();
    }

    private <F> F find(List<ValueEntry<F>> entries, TypeMarker type) {
        if(type == null) {
            // A null marker returns the row's first entry whatever its marker, so an empty row,
            // such as one padded in by ensureRows, throws IndexOutOfBoundsException here.
            return entries.get(0).value;
        }
        for (ValueEntry<F> entry : entries) {
            if(entry.marker == type) {
                return entry.value;
            }
        }
        return null;
    }

    private void put(F value, int row, TypeMarker marker) {
        ensureRows(row);
        List<ValueEntry<F>> list = rows.get(row);
        ValueEntry<F> existing = null;
        for (ValueEntry<F> entry : list) {
            // With a null marker the first entry is taken and overwritten after the loop, with no
            // value-class check; only a marker match goes through the test below.
            if (marker == null) {
                existing = entry;
                break;
            } else if (entry.marker == marker) {
                // isAssignableFrom accepts the tag's value class or a subclass of it; e.g. a
                // String given to a matrix whose value class is Integer throws.
                if (tag.getValueType().getValueClass().isAssignableFrom(value.getClass())) {
                    entry.value = value;
                } else {
                    throw new IllegalArgumentException(
                            "Cannot assign a " + value.getClass() +
                            " to this matrix, which expects a " + tag.getValueType().getValueClass());
                }
            }
        }
        // existing is only set on the null-marker path; otherwise the value is appended as a new
        // entry with the given marker, and an empty row gets its first entry here.
        if(existing == null) {
            list.add(new ValueEntry<F>(value, marker));
        }
        else {
            existing.value = value;
        }
    }

    /**
     * Pads with empty rows up to and including index row; e.g. size 1 and row 3 adds rows 1, 2 and
     * 3, leaving size 4.
     */
    private void ensureRows(int row) {
        for (int i = rows.size(); i <= row; i++) {
            rows.add(new ArrayList<ValueEntry<F>>());
        }
    }

    public static class ValueEntry<E> {
        public E value;
        public final TypeMarker marker;

        public ValueEntry(E value, TypeMarker marker) {
            this.value = value;
            this.marker = marker;
        }

        @Override
        public String toString() {
            return marker + " -> " + value;
        }
    }
}
