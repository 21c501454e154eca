package com.nordedex.plugins.sequenceviewer.annotations;

/**
 * Keeps a sequence index pointing at the same sequence when sequences are inserted or removed.
 */
public final class EditIndexAdjuster {
    private EditIndexAdjuster() {
    }

    /**
     * @param index     the index to adjust
     * @param start     the first index of the edited block
     * @param oldLength the number of sequences the block had
     * @param newLength the number of sequences it has now
     * @return the adjusted index, or -1 if the sequence was removed
     */
    public static int adjustIndex(int index, int start, int oldLength, int newLength) {
        if (index < start) {
            return index;
        }
        if (index >= start + oldLength) {
            return index + newLength - oldLength;
        }
        return index - start < newLength ? index : -1;
    }

    /**
     * @param edits the new index of each old index, -1 for removed sequences
     * @return the adjusted index; a negative index is returned as it is
     */
    public static int adjustIndexForEdits(int index, int[] edits) {
        return index >= 0 && index < edits.length ? edits[index] : index;
    }
}
