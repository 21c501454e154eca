/*
 * Holds one restriction fragment: its document name, range, start and end enzyme names, and an
 * offset. Fragments sort by comparing their ranges.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import com.nordedex.options.e;

class Fragment implements Comparable {
    private final String name;
    private final e range;
    private final String startEnzyme;
    private final String endEnzyme;
    private final int offset;

    Fragment(String name, e range, String startEnzyme, String endEnzyme, int offset) {
        this.name = name;
        this.range = range;
        this.startEnzyme = startEnzyme;
        this.endEnzyme = endEnzyme;
        this.offset = offset;
    }

    int getStart() {
        return range.b();
    }

    int getEnd() {
        // An offset of -1 subtracts nothing; any other offset is taken off range.c(), so an offset
        // of 2 with c() returning 100 gives 98.
        return range.c() - (offset == -1 ? 0 : offset);
    }

    int getLength() {
        return range.d();
    }

    String getStartEnzyme() {
        return startEnzyme;
    }

    String getEndEnzyme() {
        return endEnzyme;
    }

    String getDocumentName() {
        return name;
    }

    public int compareRanges(Fragment f) {
        return range.a(f.range);
    }

    /**
     * The cast is unchecked, so comparing with a non-Fragment throws ClassCastException.
     */
    @Override public int compareTo(Object o) {
        Fragment f = (Fragment)o;

        return compareRanges(f);
    }
}
