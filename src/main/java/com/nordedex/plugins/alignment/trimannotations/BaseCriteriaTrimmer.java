package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Trims by per-base criteria (ambiguities, low quality bases): the ends are cut until the rest stays within
 * every criterion's limit.
 */
class BaseCriteriaTrimmer {
    private BaseCriteriaTrimmer() {
    }

    /**
     * @param trimmableEnds the ends that may be trimmed; null when neither may
     */
    static Trimmage getTrimmage(NucleotideSequenceDocument sequence, TrimmableEnds trimmableEnds, List<Criterion> criteria) {
        if (trimmableEnds == null || criteria.isEmpty() || sequence.getSequenceLength() == 0) {
            return Trimmage.EMPTY;
        }
        TrimOffsets offsets = TrimRegionFinder.findTrimRange(TrimOffsets.ZERO, sequence, trimmableEnds, new ArrayList<BoundedCounter>(criteria));
        return new Trimmage(offsets.start, offsets.end);
    }
}
