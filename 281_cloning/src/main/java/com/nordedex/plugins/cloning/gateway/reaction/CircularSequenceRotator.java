package com.nordedex.plugins.cloning.gateway.reaction;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval.Direction;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

/**
 *
 * Class for rotating a circular sequence based on the location of some annotations
 *
 * 
 */
public class CircularSequenceRotator {
    boolean reversed = false;
    int offset = 0;

    SequenceDocument orient(SequenceDocument sequenceDocument, List<SequenceAnnotation> annotations) throws DocumentOperationException {
        SequenceAnnotation firstSite = annotations.get(0);
        Direction firstDirection = firstSite.getIntervals().get(0).getDirection();

        SequenceAnnotation secondSite = annotations.get(1);
        Direction secondDirection = secondSite.getIntervals().get(0).getDirection();
        SequenceDocument oriented = sequenceDocument;
        // A pair that reads left-pointing then right-pointing is reverse complemented so the sites
        // face inward.
        if(secondDirection == Direction.leftToRight && firstDirection == Direction.rightToLeft) {
            oriented = SequenceExtractionUtilities.reverseComplement(sequenceDocument);
            reversed = true;
        }
        // Rotates only when the start order disagrees with the orientation; the reversed flag is
        // kept on the instance and never reset, so reusing a rotator carries it over.
        if((minIndexOf(firstSite) > minIndexOf(secondSite)) != reversed) {
            return rotate(oriented, annotations, reversed);
        } else {
            return oriented;
        }
    }

    private int minIndexOf(SequenceAnnotation a) {
        return a.getIntervals().get(0).getMinimumIndex();
    }

    /**
     * Rotates the document so that it starts midway between the first two annotations.
     * If the document has been reverse complemented, the offset is counted from the other end.
     *
     * @param documentToOrient document to rotate
     * @param annotations the pair of annotations to rotate between
     * @param orientedReversed whether the document has been reverse complemented
     * @return the rotated, circular sequence
     */
    public SequenceDocument rotate(SequenceDocument documentToOrient, List<SequenceAnnotation> annotations, boolean orientedReversed) throws DocumentOperationException {
        // Midpoint between the first site's start and the second site's end; for example, 100 and
        // 300 give an offset of 200, and with reversal on a 5000 base sequence that becomes 4800.
        offset = (annotations.get(0).getInterval(0).getMinimumIndex() + annotations.get(1).getInterval(0).getMaximumIndex()) / 2;
        if(orientedReversed) {
            offset = documentToOrient.getSequenceLength() - offset;
        }

        // Extracting from the offset to length+offset-1 wraps past the end, yielding a full-length
        // rotation that starts at the offset.
        DefaultNucleotideSequence extracted = (DefaultNucleotideSequence) SequenceExtractionUtilities.extract(documentToOrient, new SequenceExtractionUtilities.ExtractionOptions(offset, documentToOrient.getSequenceLength() + offset - 1));
        extracted.setCircular(true);
        return extracted;
    }

}
