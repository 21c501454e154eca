/*
 * Prepares one input sequence for concatenation by reading its "overhang" annotations. An overhang
 * interval that touches the start of a part that is not FIRST, or the end of one that is not LAST,
 * is recorded. A right-to-left interval trims those residues from the kept range, while a
 * left-to-right interval leaves the range whole and keeps the annotation. The constructor does all
 * scanning and shifting, so toConcatenatedSequence only extracts the kept range and hands it, with
 * the overhang sizes and kept annotations, to a ConcatenatedSequence.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
* A class to hold all the information for a fragment of a sequence needed to create ConcatenatedSequences
*/
class SequencePart {
    private final int sequenceIndex;
    private final SequenceDocument sequenceDocument;
    private final ConcatenatedSequenceBuilder.Position position;
    /**
     * leftStart and rightEnd are 1-based inclusive bounds of the kept range; the overhang counts
     * are the residues removed from each end.
     */
    private int leftStart;
    private int rightEnd;
    private int leftOverhang;
    private int rightOverhang;
    private List<SequenceAnnotation> overhangAnnotations = new ArrayList<SequenceAnnotation>();

    ConcatenatedSequence toConcatenatedSequence() {
        List<SequenceAnnotationInterval> intervals = Collections.<SequenceAnnotationInterval>singletonList(new SequenceAnnotationInterval(leftStart, rightEnd));
        final SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(intervals)
                .setAllowReverseComplement(false).setRemoveGaps(false);
        // Extraction keeps gaps and never reverse-complements the interval.
        DefaultSequenceDocument concatenated = SequenceExtractionUtilities.extractIntervals(sequenceDocument, options);
        return new ConcatenatedSequence(sequenceIndex, concatenated, leftOverhang, rightOverhang, overhangAnnotations);
    }

    SequencePart(int sequenceIndex, SequenceDocument sequence, ConcatenatedSequenceBuilder.Position position) {
        this.sequenceIndex = sequenceIndex;
        this.sequenceDocument = sequence;
        this.position = position;
        // inclusive
        rightEnd = sequence.getSequenceLength();
        leftStart = 1;
        leftOverhang = 0;
        rightOverhang = 0;

        List<SequenceAnnotation> overhangs = SequenceUtilities.getAnnotationsOfType(sequence, "overhang");
        for (SequenceAnnotation overhang : overhangs) {
            scanOverhangIntervals(overhang);
        }
        shiftOverhangAnnotations();
    }

    private void scanOverhangIntervals(SequenceAnnotation annotation) {
        for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
            final boolean intervalIsReversed = interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
            // Because of the else-if, an interval spanning the whole sequence is treated only as a
            // left overhang unless the part is FIRST.
            if(interval.getMinimumIndex() == 1 && position != ConcatenatedSequenceBuilder.Position.FIRST) {
                recordLeftOverhang(annotation, interval, intervalIsReversed);
            } else if(interval.getMaximumIndex() == sequenceDocument.getSequenceLength() && position != ConcatenatedSequenceBuilder.Position.LAST) {
                recordRightOverhang(annotation, interval, intervalIsReversed, sequenceDocument.getSequenceLength());
            }
        }
    }

    /**
     * Example: length 100 and a reversed interval 91..100 set rightEnd to 90 and rightOverhang to
     * 10; a forward interval leaves rightEnd, so the overhang stays 0 unless an earlier reversed
     * interval trimmed it.
     */
    private void recordRightOverhang(SequenceAnnotation annotation, SequenceAnnotationInterval interval, boolean intervalIsReversed, int sequenceLength) {
        if(intervalIsReversed) {
            rightEnd = interval.getMinimumIndex() - 1;
        } else {
            overhangAnnotations.add(annotation);
        }
        rightOverhang = sequenceLength - rightEnd;
    }

    private void recordLeftOverhang(SequenceAnnotation annotation, SequenceAnnotationInterval interval, boolean intervalIsReversed) {
        if(intervalIsReversed) {
            // Example: a reversed interval 1..5 makes leftStart 6 and leftOverhang 5.
            leftStart = interval.getMaximumIndex() + 1;
        } else {
            overhangAnnotations.add(annotation);
        }
        leftOverhang = leftStart - 1;
    }

    private void shiftOverhangAnnotations() {
        // Runs once after every interval is scanned, so the final leftOverhang is used; kept
        // annotations are rebuilt with an offset of -leftOverhang to line up with the trimmed
        // start.
        if(leftOverhang != 0) {
            List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();
            for(SequenceAnnotation annotation : overhangAnnotations) {
                newAnnotations.add(new SequenceAnnotation(annotation, - leftOverhang));
            }
            overhangAnnotations = newAnnotations;
        }
    }
}
