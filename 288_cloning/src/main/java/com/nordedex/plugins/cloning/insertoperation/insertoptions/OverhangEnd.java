/*
 * Describes an overhang end by a length and an interval, and supplies a helper that cuts a
 * fragment by any negative overhang lengths. The helper then rebuilds the fragment's "overhang"
 * annotations so they fit the shortened ends.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.List;

/**
 * Describes an end of an Insert overhang which can ligate to a Vector Cut Site.
 */
public interface OverhangEnd {

    /**
     * Get the overhang length; a negative value trims that many nucleotides from the fragment end
     * @return the overhang length
     */
    int getOverhangLength();

    SequenceAnnotationInterval getInterval();

    public static class OverhangApplier {
        /**
         * Only negative lengths trim bases. Example: a 100-base fragment with left -2 and right 0
         * is cut to 3..100, a 98-base result. When both lengths are 0, the input document itself
         * is returned unchanged.
         */
        public static NucleotideSequenceDocument applyOverhangs(NucleotideSequenceDocument fragment,
                                                  OverhangEnd leftOverhangEnd, OverhangEnd rightOverhangEnd) {
            int leftOverhang = leftOverhangEnd.getOverhangLength();
            int rightOverhang = rightOverhangEnd.getOverhangLength();
            if(leftOverhang == 0 && rightOverhang == 0) {
                return fragment;
            }
            SequenceAnnotationInterval interval = new SequenceAnnotationInterval(
                    1 + (leftOverhang < 0 ? Math.abs(leftOverhang) : 0),
                    fragment.getSequenceLength() - (rightOverhang < 0 ? Math.abs(rightOverhang) : 0));
            DefaultNucleotideSequence trimmedSequence = (DefaultNucleotideSequence) SequenceExtractionUtilities.extractIntervals(
                    fragment, new SequenceAnnotationInterval[]{interval});

            List<SequenceAnnotation> annotations = trimmedSequence.getSequenceAnnotations();
            // Old overhang annotations are removed before the recalculated ones are added, so the
            // result keeps none of the overhang annotations copied over by extraction.
            annotations.removeAll(SequenceUtilities.getAnnotationsOfType(trimmedSequence, "overhang", false));
            // Passing -1 anchors the left overhang at index 1 of the trimmed sequence.
            SequenceAnnotation leftOverhangAnnotation = createOverhangAnnotation(
                    leftOverhangEnd.getInterval(), leftOverhang, -1);
            if(leftOverhangAnnotation != null) {
                annotations.add(leftOverhangAnnotation);
            }
            // The right overhang is anchored at the last index of the trimmed sequence, not of the
            // original fragment.
            SequenceAnnotation rightOverhangAnnotation = createOverhangAnnotation(
                    rightOverhangEnd.getInterval(), rightOverhang, trimmedSequence.getSequenceLength());
            if(rightOverhangAnnotation != null) {
                annotations.add(rightOverhangAnnotation);
            }
            trimmedSequence.setAnnotations(annotations);
            return trimmedSequence;
        }

        // lastIndex is -1 for the left end, otherwise the last index of the sequence
        private static SequenceAnnotation createOverhangAnnotation(SequenceAnnotationInterval overhang, int trim, int lastIndex) {
            // The remaining length is the interval's length minus the absolute trim. For example,
            // a 4-base overhang with trim -1 leaves 3; a null interval gives 0.
            int remainingLength = getTrimmedLength(overhang, Math.abs(trim));
            if(remainingLength > 0) {
                // Left end: 1..remaining. Right end: for example, a trimmed length of 98 with 3
                // remaining gives 96..98.
                int startIndex = lastIndex == -1 ? 1 : lastIndex - remainingLength + 1;
                int endIndex = lastIndex == -1 ? remainingLength : lastIndex;
                return toOverhangAnnotation(new SequenceAnnotationInterval(startIndex, endIndex, overhang.getDirection()));
            }
            // Null means nothing of the overhang survives, and the caller then adds no annotation.
            return null;
        }

        static int getTrimmedLength(SequenceAnnotationInterval overhang, int trim) {
            return overhang == null ? 0 : overhang.getLength() - trim;
        }

        private static SequenceAnnotation toOverhangAnnotation(SequenceAnnotationInterval interval) {
            // The type "overhang" matches the type searched for and removed above, so a later pass
            // over this sequence finds it.
            return new SequenceAnnotation("Overhang", "overhang", new SequenceAnnotationInterval[]{interval});
        }
    }
}
