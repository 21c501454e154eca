package com.nordedex.geneious.common.restrictionAnalysis;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

/**
 * One cut of a restriction enzyme, as offsets from the start of its recognition site on each strand, e.g.
 * 1 and 5 for G^AATTC.
 */
public class CutSite {
    /** Where the strand the site is read on is cut, counted from the start of the site. */
    public final int topStrandOffset;
    /** Where the other strand is cut, counted from the start of the site. */
    public final int bottomStrandOffset;

    public CutSite(CutPosition position) {
        topStrandOffset = position.forwardIndex;
        bottomStrandOffset = position.backwardIndex;
    }

    /**
     * @param interval where the site lies; from is its start, so it runs right to left on a reverse site
     * @return the residue index just after the cut of the displayed (forward) strand
     */
    public int getTopStrandCut(SequenceAnnotationInterval interval) {
        if (interval.getFrom() <= interval.getTo()) {
            return interval.getFrom() + topStrandOffset;
        }
        return interval.getFrom() - bottomStrandOffset + 1;
    }

    /**
     * @return the residue index just after the cut of the reverse strand
     * @see #getTopStrandCut(SequenceAnnotationInterval)
     */
    public int getBottomStrandCut(SequenceAnnotationInterval interval) {
        if (interval.getFrom() <= interval.getTo()) {
            return interval.getFrom() + bottomStrandOffset;
        }
        return interval.getFrom() - topStrandOffset + 1;
    }
}
