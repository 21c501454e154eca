package com.nordedex.plugins.fileimportexport.bamexporter;

/**
 * Maps column indexes of a gapped sequence to positions in the same sequence without its gaps.
 */
class GappedIndexMapper {
    /** ungappedBefore[i] is the number of non-gap characters before column i. */
    private final int[] ungappedBefore;

    private GappedIndexMapper(int[] ungappedBefore) {
        this.ungappedBefore = ungappedBefore;
    }

    static GappedIndexMapper create(CharSequence gapped) {
        int length = gapped.length();
        int[] ungappedBefore = new int[length + 1];
        for (int i = 0; i < length; i++) {
            ungappedBefore[i + 1] = ungappedBefore[i] + (gapped.charAt(i) == '-' ? 0 : 1);
        }
        return new GappedIndexMapper(ungappedBefore);
    }

    /**
     * The 0-based ungapped position of a column; a gap column maps to the next residue. Columns
     * past the end map past the last residue.
     */
    int toUngapped(int gappedIndex) {
        if (gappedIndex < 0) {
            return 0;
        }
        int last = ungappedBefore.length - 1;
        if (gappedIndex > last) {
            return ungappedBefore[last] + gappedIndex - last;
        }
        return ungappedBefore[gappedIndex];
    }
}
