/*
 * Records, for each sequence, where its first and last non-gap positions lie, and answers whether
 * a position falls in a leading or trailing gap run. The bounds are computed once in the
 * constructor; a disabled helper computes nothing and reports no position as an end gap.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import jebl.util.ProgressListener;

/**
 * Determines which positions in a set of sequences are end gaps.
 */
public class EndGapsHelper {
    private int[] leadingGaps; //index of the first non-gap position in each sequence
    private int[] trailingGapEnds; //index of the last non-gap position in each sequence
    private final boolean enabled;

    /**
     * Disabled and given no sequences, so calculate returns before touching them and isEndGap
     * always gives false.
     */
    public static final EndGapsHelper NO_END_GAPS = new EndGapsHelper(null, false);

    public EndGapsHelper(CharSequence[] sequences, boolean enabled) {
        this.enabled = enabled;
        calculate(sequences, ProgressListener.EMPTY);
    }

    /**
     * A position is an end gap when it lies before the first or after the last non-gap position.
     * If a sequence has 2 leading gaps and its trailing gaps start at 4, positions 0, 1 and 4
     * onward are end gaps.
     */
    public boolean isEndGap(int index, int pos) {
        if(!enabled) {
            return false;
        }
        if(leadingGaps == null) {
            throw new IllegalStateException("Not initialized: calculate must be called before isEndGap may be called");
        }
        if(pos >= leadingGaps[index] && pos <= trailingGapEnds[index]) {
            return false;
        }
        return true;
    }

    private void calculate(CharSequence[] sequences, ProgressListener progressListener) {
        if(!enabled) {
            return;
        }
        int numSequences = sequences.length;
        // The arrays are reused when their length already matches the sequence count.
        if(leadingGaps == null || leadingGaps.length != numSequences) {
            leadingGaps = new int[numSequences];
        }
        if(trailingGapEnds == null || trailingGapEnds.length != numSequences) {
            trailingGapEnds = new int[numSequences];
        }
        for(int i=0; i<numSequences; i++) {
            // Progress runs from 0 toward 1 across the sequences; a true return from the listener
            // stops the pass.
            if(progressListener.setProgress((double)i / (double)numSequences)) {
                return;
            }
            CharSequence s = sequences[i];
            int leadingGapsLength = SequenceUtilities.getLeadingGapsLength(s);
            int firstBaseIndex = SequenceUtilities.getTrailingGapsStartIndex(s);
            leadingGaps[i] = leadingGapsLength;
            trailingGapEnds[i] = firstBaseIndex-1;
        }
    }
}
