/*
 * Runs a local affine-gap alignment of two sequences in the constructor and keeps the aligned
 * strings along with, for each input, the 1-based interval its aligned part covers.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import jebl.evolution.align.SmithWatermanLinearSpaceAffine;
import jebl.util.ProgressListener;

public class PairwiseAlignmentResult {
    /**
     * Holds one entry per input in input order; an entry is null when that input's aligned string
     * is all gaps.
     */
    private final SequenceAnnotationInterval[] intervals;
    private final String[] matches;

    public PairwiseAlignmentResult(String[] unalignedSequences, ProgressListener cancelListener, SmithWatermanLinearSpaceAffine alignment) {
        // The inputs at index 0 and index 1 are aligned, and getMatch returns their aligned
        // strings in that same order.
        alignment.doAlignment(unalignedSequences[0], unalignedSequences[1], cancelListener);
        this.matches = alignment.getMatch();
        intervals = toIntervals(unalignedSequences, matches);

    }

    private static SequenceAnnotationInterval[] toIntervals(String[] unalignedSequences, String[] matches) {
        return new SequenceAnnotationInterval[]{toInterval(unalignedSequences[0], matches[0]), toInterval(unalignedSequences[1], matches[1])};
    }


    public String[] getMatches() {
        return matches;
    }

    private static SequenceAnnotationInterval toInterval(String fullSequence, String match) {
        String trimmedMatch = match.replace("-", "");
        if(trimmedMatch.length() == 0) {
            return null;
        }
        // The first occurrence of the ungapped text is used; for example, "AC-GT" in "TTACGT"
        // becomes "ACGT" at index 2, giving 3..6.
        int starts = fullSequence.indexOf(trimmedMatch);

        return new SequenceAnnotationInterval(starts+1, starts + trimmedMatch.length());
    }
}
