/*
 * Decides how much of a nucleotide sequence to keep at its ends based on its "overhang"
 * annotations. Right-to-left overhangs are cut off the sequence. Forward overhangs stay in the
 * sequence and are carried along as annotations. The constructor scans every overhang annotation
 * to set the kept bounds, the overhang lengths and the carried annotations, then shifts those
 * annotations. Finally, build extracts the kept region into a ConcatenatedSequence, or returns
 * null when the cuts leave nothing valid.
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

class OverhangTrimmer {

    /**
     * The piece's start offset within the concatenation, as passed in by
     * ConcatenatedSequenceBuilder.
     */
    private final int index;
    private final SequenceDocument document;
    private final ConcatenatedSequenceBuilder.Position position;

    /**
     * Set when a 5' cut would begin after the current end, which makes build return null.
     */
    private boolean invalid = false;

    private int start;
    private int end;
    private int leadingOverhang;
    private int trailingOverhang;

    private List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

    OverhangTrimmer(int index, SequenceDocument document, ConcatenatedSequenceBuilder.Position position) {
        this.index = index;
        this.document = document;
        this.position = position;
        // start and end are 1-based inclusive bounds of the kept region, initially the whole
        // sequence.
        this.end = document.getSequenceLength();
        this.start = 1;
        this.leadingOverhang = 0;
        this.trailingOverhang = 0;

        List<SequenceAnnotation> overhangAnnotations = SequenceUtilities.getAnnotationsOfType(document, "overhang");
        for(SequenceAnnotation overhangAnnotation : overhangAnnotations) {
            applyOverhang(overhangAnnotation);
        }

        shiftAnnotations();
    }

    private void applyOverhang(SequenceAnnotation annotation) {
        for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
            boolean revComp = interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
            // An interval touching residue 1 is treated as 5' unless this piece is FIRST. Only
            // otherwise is it checked as 3', so an interval spanning the whole sequence is never
            // treated as 3'.
            if(interval.getMinimumIndex() == 1 && position != ConcatenatedSequenceBuilder.Position.FIRST) {
                applyFivePrimeOverhang(annotation, interval, revComp);
            }else if(interval.getMaximumIndex() == document.getSequenceLength() && position != ConcatenatedSequenceBuilder.Position.LAST) {
                applyThreePrimeOverhang(annotation, interval, revComp, document.getSequenceLength());
            }
        }
    }

    private void applyThreePrimeOverhang(SequenceAnnotation annotation, SequenceAnnotationInterval interval, boolean revComp, int length) {
        if(revComp) {
            // The cut stops just before the overhang, so length 100 with an overhang of 91..100
            // gives end 90 and trailingOverhang 10. A forward overhang leaves end unchanged.
            this.end = interval.getMinimumIndex() - 1;
        }else {
            annotations.add(annotation);
        }
        this.trailingOverhang = length - end;
    }

    private void applyFivePrimeOverhang(SequenceAnnotation annotation, SequenceAnnotationInterval interval, boolean revComp) {
        if(revComp) {
            // An overhang of 1..8 moves start to 9 and gives leadingOverhang 8. If an earlier 3'
            // cut already left end below that, the piece is invalid.
            this.start = interval.getMaximumIndex() + 1;
            if(start > end) {
                invalid = true;
                return;
            }
        }else {
            annotations.add(annotation);
        }
        this.leadingOverhang = start-1;
    }

    private void shiftAnnotations() {
        // Carried annotations move left by the leading cut so their coordinates match the trimmed
        // sequence. With a cut of 8, an annotation at 20 moves to 12.
        if(leadingOverhang != 0) {
            List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();
            for(SequenceAnnotation annotation : this.annotations) {
                newAnnotations.add(new SequenceAnnotation(annotation, -leadingOverhang));
            }
            annotations = newAnnotations;
        }
    }

    ConcatenatedSequence build() {
        if(invalid) return null;
        List<SequenceAnnotationInterval> intervals = Collections.singletonList(new SequenceAnnotationInterval( start, end ));
        // No reverse complement is taken and gaps are kept, so the extracted piece has exactly
        // end-start+1 characters.
        SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(intervals).setAllowReverseComplement(false).setRemoveGaps(false);
        DefaultSequenceDocument trimmedSequence = SequenceExtractionUtilities.extractIntervals(document, extractionOptions);
        return new ConcatenatedSequence(index, trimmedSequence, leadingOverhang, trailingOverhang, annotations);
    }

}
