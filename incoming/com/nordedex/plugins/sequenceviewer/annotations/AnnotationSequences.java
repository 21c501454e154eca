package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

/**
 * The residues covered by annotations.
 */
public final class AnnotationSequences {
    private AnnotationSequences() {
    }

    /**
     * The residues of an annotation, joined over its intervals in reading order.
     */
    public static class AnnotationSequence {
        private final String sequence;
        private final boolean firstFrame;

        public AnnotationSequence(String sequence, boolean firstFrame) {
            this.sequence = sequence;
            this.firstFrame = firstFrame;
        }

        public String getSequence() {
            return sequence;
        }

        /** @return whether the residues start at the annotation's real start, so codons start in frame 1 */
        public boolean isFirstFrame() {
            return firstFrame;
        }
    }

    /**
     * @param reverseStrand whether the annotation is read on the reverse strand of the sequence
     * @param keepGaps      whether gap characters are kept in the residues
     * @return the residues under the annotation, reverse complemented where it points left
     */
    public static AnnotationSequence create(SequenceDocument sequence, boolean reverseStrand, boolean keepGaps, SequenceAnnotationWrapper annotation) {
        CharSequence residues = sequence.getCharSequence();
        StringBuilder builder = new StringBuilder();
        boolean firstFrame = true;
        boolean first = true;
        for (SequenceAnnotationInterval interval : annotation.getSequenceAnnotation().getIntervals()) {
            boolean reverse = interval.getDirection().isDirectedLeft() != reverseStrand;
            CharSequence part = residues.subSequence(interval.getMinimumIndex() - 1, Math.min(interval.getMaximumIndex(), residues.length()));
            String text = reverse ? SequenceUtilities.reverseComplement(part).toString() : part.toString();
            if (!keepGaps) {
                text = text.replace("-", "");
            }
            if (first) {
                firstFrame = reverse ? !interval.isTruncatedAtMaximumIndex() : !interval.isTruncatedAtMinimumIndex();
                first = false;
            }
            builder.append(text);
        }
        return new AnnotationSequence(builder.toString(), firstFrame);
    }
}
