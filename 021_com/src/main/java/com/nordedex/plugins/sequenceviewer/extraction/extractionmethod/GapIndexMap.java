package com.nordedex.plugins.sequenceviewer.extraction.extractionmethod;

import java.util.Arrays;

import com.nordedex.utilities.IndexSet;
import unnamed.ProgressLog;

/**
 * Maps sequence indices to row indices of the built alignment, leaving out all gap sequences.
 */
class GapIndexMap {
    final int maxSequenceIndex;
    private final int[] sequenceToColumn;
    /**
     * Each value in this array is the number of all gap sequences up to and including that index.
     */
    private final int[] gapCounts;
    private int lastGapIndex = -1;


    GapIndexMap(IndexSet indices, boolean separateGapSequence) {
        int max = 0;
        for (int i = 0; i < indices.size(); i++) {
            int index = indices.get(i);
            if(!separateGapSequence || index != -1) {
                if(index > max) {
                    max = index;
                }
            }
        }
        maxSequenceIndex = max;
        // The array is sized to the largest index plus one; indices not in the set map to -1.
        sequenceToColumn = new int[max + 1];
        Arrays.fill(sequenceToColumn, -1);

        //look for all gap sequences to mark column
        boolean hadGapSequence = false;
        for (int i = 0; i < indices.size(); i++) {
            int index = indices.get(i);
            if (index == -1) {
                // Once a -1 is seen and separated, every later index is shifted down one row to
                // leave out the gap row.
                hadGapSequence = true && separateGapSequence;
            } else {
                sequenceToColumn[index] = i - (hadGapSequence ? 1 : 0);
            }
        }
        // One slot per position in the index set, matching the positions passed to recordGap.
        gapCounts = new int[indices.size()];
    }

    /**
     * Positions must be recorded in increasing order; positions between recorded gaps are filled
     * with the running count. Example: gaps at 1 and 3 give counts [0,1,1,2].
     */
    void recordGap(int index) {
        ProgressLog.log("All gap sequence at new index: " + index);
        int lastCount = lastGapIndex == -1 ? 0 : gapCounts[lastGapIndex];
        for (int i = lastGapIndex + 1; i < index; i++) {
            gapCounts[i] = lastCount;
        }
        gapCounts[index] = lastCount + 1;
        lastGapIndex = index;
    }
    int size() {
        return sequenceToColumn.length;
    }

    private int gapsBefore(int index) {
        if (lastGapIndex == -1) {
            return 0;
        }
        // Positions past the last recorded gap take the final count, because later slots were
        // never filled.
        return gapCounts[index < lastGapIndex ? index : lastGapIndex];
    }

    int mapIndex(int sequenceIndex) {
        //if it has an index for gaps we shouldn't look at them
        int column = sequenceToColumn[sequenceIndex];
        if (column == -1) {
            return column;
        }

        // A column that is itself a recorded gap maps to -1, meaning it has no row in the
        // alignment.
        if (isGapStart(column)) {
            return -1;
        }
        return column - gapsBefore(column);
    }

    /**
     * True if the specified column index is the start of a gap.
     *
     * @param i - column index
     * @return true if and only if column is the start of a gap block.
     */
    private boolean isGapStart(int i) {
        int gapsBefore = gapsBefore(i);
        return i == 0 ? gapsBefore != 0 : gapsBefore > gapsBefore(i - 1);
    }
}
