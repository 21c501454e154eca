/*
 * Describes where a BLAST hit lies in a fetched record, as an annotation interval. For extended
 * fetches it also holds the trimmed slice of the retrieved sequence and the offset of that slice
 * within it. An offset of -1 marks the whole-record case, which FullBlastElementHandler reads as
 * not a subsequence.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.plugins.ncbi.IntRange;

class HitRegion {
    final SequenceAnnotationInterval interval;
    final int offset;
    final SequenceCharSequence trimmedSequence;

    HitRegion(IntRange hitRange) {
        this.interval = new SequenceAnnotationInterval(hitRange.getStart(), hitRange.getEnd());
        this.offset = -1;
        this.trimmedSequence = null;
    }

    HitRegion(IntRange hitRange, int rangeToExtend, SequenceCharSequence completeSequence, SimilarRangedDocuments associatedRangedDocument) {
        assert associatedRangedDocument != null;

        IntRange intervalToRetrieve = associatedRangedDocument.getIntervalToRetrieve();

        SequenceAnnotationInterval requestedInterval = new SequenceAnnotationInterval(intervalToRetrieve.getStart(), intervalToRetrieve.getEnd());

        // For hit 500..800 with 100 extra and a group interval starting at 301: originalStart is
        // 399, the zero-based start of the extended region; offset is 399 - 300 = 99 into the
        // retrieved slice; the hit annotation becomes 101..401.
        int originalStart = Math.max(0, Math.min(hitRange.getStart(), hitRange.getEnd()) - rangeToExtend - 1);

        this.offset = originalStart - (requestedInterval.getMinimumIndex() - 1);

        assert offset >= 0;

        int end = Math.min(completeSequence.length(), hitRange.getEnd() + rangeToExtend - 1 - offset);

        this.trimmedSequence = completeSequence.subSequence(offset, end);

        this.interval = getInterval(hitRange, originalStart);
    }

    private static SequenceAnnotationInterval getInterval(IntRange hitRange, int originalStart) {
        int start = hitRange.getStart() - originalStart;
        int end = hitRange.getEnd() - originalStart;
        return new SequenceAnnotationInterval(start, end);
    }
}
