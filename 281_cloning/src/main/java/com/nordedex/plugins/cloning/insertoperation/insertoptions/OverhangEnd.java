/*
 * Models one end of an insert as an overhang length plus the annotated interval for that end, and
 * supplies a helper that reshapes an insert to match. applyOverhangs trims bases off either end
 * for negative lengths, extracts the trimmed region, drops every existing "overhang" annotation
 * and adds fresh ones sized from each end's interval minus its overhang. When both lengths are
 * zero the input document itself is returned, and InsertFragmentOptions.isModified relies on that
 * identity.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.List;

public interface OverhangEnd {
    int getOverhangLength();

    SequenceAnnotationInterval getInterval();

    class OverhangApplier {

        public static SequenceDocument applyOverhangs(SequenceDocument insert, OverhangEnd left, OverhangEnd right) {
            int leftOverhang = left.getOverhangLength();
            int rightOverhang = right.getOverhangLength();

            if(leftOverhang == 0 && rightOverhang == 0) {
                return insert;
            }

            // Only negative lengths change the clip; positive ones never widen it. For a 20-base
            // insert with left -2 and right 0, the clip is 3..20.
            SequenceAnnotationInterval clip = new SequenceAnnotationInterval(
                    1 + (leftOverhang < 0 ? Math.abs(leftOverhang) : 0),
                    insert.getSequenceLength() - (rightOverhang < 0 ? Math.abs(rightOverhang) : 0)
            );

            // The extracted copy is cast so its annotation list can be replaced through
            // setAnnotations further down.
            DefaultNucleotideSequence sequence = (DefaultNucleotideSequence) SequenceExtractionUtilities.extractIntervals(insert, new SequenceAnnotationInterval[] {clip});

            //remove all old overhang annotations
            List<SequenceAnnotation> allAnnotations = sequence.getSequenceAnnotations();
            // Old overhang annotations are removed first so ends from before the trim don't
            // survive next to the new ones.
            allAnnotations.removeAll(SequenceUtilities.getAnnotationsOfType(sequence, "overhang", false));

            //add new overhang annotations
            SequenceAnnotation leftOverhangAnnotation = createOverhangAnnotation(left.getInterval(), leftOverhang, -1);
            if(leftOverhangAnnotation != null) {
                allAnnotations.add(leftOverhangAnnotation);
            }
            SequenceAnnotation rightOverhangAnnotation = createOverhangAnnotation(right.getInterval(), rightOverhang, sequence.getSequenceLength());
            if(rightOverhangAnnotation != null) {
                allAnnotations.add(rightOverhangAnnotation);
            }

            sequence.setAnnotations(allAnnotations);
            return sequence;
        }

        private static SequenceAnnotation createOverhangAnnotation(SequenceAnnotationInterval annotationInterval, int overhangLength, int endActualPosition) {
            // The excess is the end interval's length minus the absolute overhang; a null interval
            // gives 0, so that end gets no annotation. An interval of length 4 with overhang -1
            // leaves an excess of 3.
            int excessLength = getExcessLength(annotationInterval, Math.abs(overhangLength));
            if (excessLength > 0) {
                // With excess 3, the left end becomes 1..3, and the right end of an 18-base
                // sequence becomes 16..18. The original interval's direction is kept.
                int start = endActualPosition == -1 ? 1 : endActualPosition - excessLength + 1;
                int end = endActualPosition == -1 ? excessLength : endActualPosition;
                return toAnnotation(new SequenceAnnotationInterval(start, end, annotationInterval.getDirection()));
            }
            return null;
        }

        static int getExcessLength(SequenceAnnotationInterval annotationInterval, int overhang) {
            return annotationInterval == null ? 0 : annotationInterval.getLength() - overhang;
        }

        private static SequenceAnnotation toAnnotation(SequenceAnnotationInterval overhangInterval) {
            return new SequenceAnnotation("Overhang", "overhang",
                    new SequenceAnnotationInterval[] { overhangInterval });
        }
    }    
}
