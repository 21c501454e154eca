/*
 * Holds one table row: an enzyme range together with a name, a sequence string and an offset. Rows
 * order by their ranges alone.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import com.nordedex.options.IntRange;

class EnzymeRow implements Comparable {

    private final IntRange enzyme;
    private final String name;
    private final String sequence;
    private final int offset;

    EnzymeRow(IntRange e, String n, String s, int offset) {
        this.enzyme = e;
        this.name = n;
        this.sequence = s;
        this.offset = offset;
    }

    int getStart() {
        return enzyme.getStart();
    }

    // an offset of -1 means none is subtracted
    int getLength() {
        // Example: a range of length 10 with offset 3 gives 7, while offset -1 gives 10.
        return enzyme.getLength() - (offset == -1 ? 0 : offset);
    }

    int getEnd() {
        return enzyme.getEnd();
    }

    String getName() {
        return name;
    }

    String getSequence() {
        return sequence;
    }

    public int compareEnzymes(EnzymeRow e) {
        return enzyme.compareTo(e.enzyme);
    }

    /**
     * The argument is cast to EnzymeRow, so comparing with any other type throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareEnzymes((EnzymeRow) o);
    }
}
