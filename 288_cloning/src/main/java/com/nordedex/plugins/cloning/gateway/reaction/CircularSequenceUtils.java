package com.nordedex.plugins.cloning.gateway.reaction;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

public class CircularSequenceUtils {
    /**
     * Transform the document to be oriented such that the sequence from the annotations are in the correct arrangement.
     * @return a correctly oriented circular document
     */
    static NucleotideSequenceDocument orientSequence(NucleotideSequenceDocument doc, List<SequenceAnnotation> annotations) throws DocumentOperationException {
        SequenceAnnotation sA1 = annotations.get(0);
        SequenceAnnotationInterval.Direction d1 = sA1.getIntervals().get(0).getDirection();
        SequenceAnnotation sA2 = annotations.get(1);
        SequenceAnnotationInterval.Direction d2 = sA2.getIntervals().get(0).getDirection();
        final NucleotideSequenceDocument orientedSeq;
        // Only a left-pointing first site with a right-pointing second site counts as reversed;
        // any other direction mix is left unchanged.
        if (d2 == SequenceAnnotationInterval.Direction.leftToRight && d1 == SequenceAnnotationInterval.Direction.rightToLeft) {     // Reverse orientation
            orientedSeq = (NucleotideSequenceDocument) SequenceExtractionUtilities.reverseComplement(doc);
        } else {
            orientedSeq = doc;
        }
        // After reverse-complementing, the annotation indices still refer to the unreversed
        // sequence.
        boolean isInSwappedOrder = getStartIndex(sA1) > getStartIndex(sA2);
        // Rotation is needed when an unreversed document has its sites out of order, or a reversed
        // one has them in their original order.
        if ((orientedSeq == doc) == isInSwappedOrder) {
            return extractCircularFragment(orientedSeq, annotations, orientedSeq != doc);
        }
        return orientedSeq;
    }

    private static int getStartIndex(SequenceAnnotation sA1) {
        return sA1.getIntervals().get(0).getMinimumIndex();
    }

    /**
     * Rotates the circular sequence so that it starts midway between the two annotations
     * @param doc circular sequence to rotate
     * @param annotations corresponding to the next rx
     * @param isReversed if the sequence is the reverse complemented version of
     * the original
     * @return the rotated circular sequence
     */
    public static NucleotideSequenceDocument extractCircularFragment(NucleotideSequenceDocument doc, List<SequenceAnnotation> annotations, boolean isReversed) throws DocumentOperationException {
        // Midpoint between the first site's start and the second's end, e.g. 100 and 300 give 200.
        int moleculeOrientation = (annotations.get(0).getIntervals().get(0).getMinimumIndex() + annotations.get(1).getIntervals().get(0).getMaximumIndex()) / 2;
        if (isReversed) {
            // Mirrors the midpoint onto the reversed strand: 200 on a 1000 bp sequence becomes
            // 800.
            moleculeOrientation = doc.getSequenceLength() - moleculeOrientation;
        }
        DefaultNucleotideSequence sequence =
                (DefaultNucleotideSequence) SequenceExtractionUtilities.extract(doc, new SequenceExtractionUtilities.ExtractionOptions(moleculeOrientation, moleculeOrientation + doc.getSequenceLength() - 1));
        // Marked circular again because the extracted sequence is still the whole circle.
        sequence.setCircular(true);
        return sequence;
    }
}
