/*
 * Runs one Smith-Waterman local alignment of two strings in the constructor. It keeps the aligned
 * pair and, for each input, the 1-based inclusive range the aligned region covers in that ungapped
 * input. The getters hand out the stored arrays, and an input with no aligned part gets a null
 * range.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import jebl.evolution.align.SmithWatermanLinearSpaceAffine;
import jebl.util.ProgressListener;

public class AlignmentIntervals {

    private final SequenceAnnotationInterval[] intervals;
    private final String[] alignedSequences;

    public AlignmentIntervals(String[] unalignedStrings, ProgressListener progressListener, SmithWatermanLinearSpaceAffine alignment) {
        alignment.doAlignment(unalignedStrings[0], unalignedStrings[1], progressListener);
        alignedSequences = alignment.getMatch();
        intervals = intervalsFor(unalignedStrings, alignedSequences);
    }

    private static SequenceAnnotationInterval[] intervalsFor(String[] unalignedStrings, String[] alignedSequences) {
        return new SequenceAnnotationInterval[]{intervalOf(unalignedStrings[0], alignedSequences[0]), intervalOf(unalignedStrings[1], alignedSequences[1])};
    }

    public String[] getAlignedSequences() {
        return alignedSequences;
    }

    public SequenceAnnotationInterval[] getIntervals() {
        return intervals;
    }

    /**
     * The aligned row minus gaps is located in the input by its first occurrence. For input GGACGT
     * and row AC-GT, ACGT is found at index 2, giving the range 3 to 6.
     */
    private static SequenceAnnotationInterval intervalOf(String unaligned, String aligned) {
        String unalignedSegment = aligned.replace("-", "");
        if(unalignedSegment.length() == 0) return null; //no aligned segment
        int start = unaligned.indexOf(unalignedSegment);
        return new SequenceAnnotationInterval(start + 1, start + unalignedSegment.length());
    }
}
