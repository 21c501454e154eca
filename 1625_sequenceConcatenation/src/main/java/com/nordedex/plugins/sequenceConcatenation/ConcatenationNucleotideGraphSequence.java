package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.common.sequenceconcatenation.ConcatenationSequence;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceOfGaps;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

/**
 * A sequence that is composed of a concatenation of sequences.
 * <p/>
 * This is for internal use.
 *
 */
@Deprecated
public class ConcatenationNucleotideGraphSequence extends ConcatenationSequence implements NucleotideGraphSequenceDocument {

    public ConcatenationNucleotideGraphSequence() {
    }

    /**
     * Create a concatenation from a set of sequences.
     *
     * @param sourceSequences the sequences to concatenate.  These are assumed to be in the
     *                        correct order
     * @param name the name of this sequence document
     * @param description the description of this sequence document
     * @return a concatenation of the given source sequences
     */
    public static ConcatenationNucleotideGraphSequence create(SequenceDocument[] sourceSequences, String name, String description) {
        return new ConcatenationNucleotideGraphSequence(sourceSequences, name, description);
    }

    /**
     * Create a concatenation from a set of sequences.
     *
     * @param sourceSequences the sequences to concatenate.  These are assumed to be in the
     *                        correct order
     * @param isCircular true if the concatenation should be marked as being circular, false otherwise
     * @param indexOfDocumentContainingOrigin       Index of document (in sourceSequenceDocuments), or
     *                                              offset from end if negative, of a document in the map
     *                                              for a circular concatenation.  If the value is
     *                                              negative the offset is added to the end of the
     *                                              concatenation.  For example, -1 indicates the
     *                                              last document in the array should have the
     *                                              origin.  If value is 0-n, index into {@link #a()}
     *                                              to get document containing origin for circular
     *                                              sequence.
     * @return a concatenation of the given source sequences
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          if a {@link AnnotatedPluginDocument} cannot be converted to a {@link SequenceDocument}
     */
    @SuppressWarnings("unused")
    public static ConcatenationNucleotideGraphSequence create(AnnotatedPluginDocument[] sourceSequences, boolean isCircular,
                                                      int indexOfDocumentContainingOrigin) throws DocumentOperationException {
        return new ConcatenationNucleotideGraphSequence(sourceSequences, isCircular, indexOfDocumentContainingOrigin);
    }

    private ConcatenationNucleotideGraphSequence(SequenceDocument[] sourceSequences, String name, String description) {
        super(sourceSequences, name, description);
    }

    private ConcatenationNucleotideGraphSequence(AnnotatedPluginDocument[] sourceSequences, boolean isCircular,
                                             int indexOfDocWithOrigin) throws DocumentOperationException {
        super(sourceSequences, isCircular, indexOfDocWithOrigin);
    }

    /**
     * Holds -1 until the first call to getChromatogramLength, which then stores the summed length.
     * Child chromatogram lengths are assumed not to change once cached.
     */
    private int chromatogramLengthCache = -1;
    /**
     * Total chromatogram length is the sum over graph children only. Gap-only parts add nothing,
     * and any other child type throws IllegalStateException.
     */
    public int getChromatogramLength() {
        if (chromatogramLengthCache == -1) {
            int length = 0;
            for(int i = 0; i < a().length; i++) {
                if(a()[i] instanceof NucleotideGraphSequenceDocument) {
                    length += ((NucleotideGraphSequenceDocument)a()[i]).getChromatogramLength();
                } else if(!(a()[i] instanceof SequenceOfGaps)) {
                    throw new IllegalStateException("Sequence in ConcatenationNucleotideGraphSequence isn't a NucleotideGraphSequence");
                }
            }
            chromatogramLengthCache = length;
        }
        return chromatogramLengthCache;
    }

    /**
     * True only when there is at least one graph child and every graph child has values for this
     * index. Gap parts are ignored, so a concatenation of only gaps returns false.
     */
    public boolean hasChromatogramValues(int index) {
        boolean hasOneNucleotideGraphSequence = false;
        for(SequenceDocument doc : a()) {
            if(doc instanceof NucleotideGraphSequenceDocument) {
                hasOneNucleotideGraphSequence = true;
                if(!((NucleotideGraphSequenceDocument)doc).hasChromatogramValues(index)) {
                    return false;
                }
            }
        }
        return hasOneNucleotideGraphSequence;
    }

    /**
     * Maps a position in the joined chromatogram onto one child by subtracting each graph child's
     * length in order. For example, with children of length 100 and 50, position 120 becomes
     * position 20 of the second child.
     */
    public int getChromatogramValue(int index, int graphPosition) {
        final int originalGraphPosition = graphPosition;
        final int originalLength = getChromatogramLength();
        // The check uses the cached total, so a position equal to the length is rejected, even
        // though the message text reads "0 <".
        if(graphPosition < 0 || graphPosition >= originalLength) {
            throw new IndexOutOfBoundsException("Expected 0 < graphPosition < " + originalLength + ", got " + graphPosition);
        }

        // Gap parts have no chromatogram, so they are skipped without using up any graph
        // positions.
        for(SequenceDocument doc : a()) {
            if(doc instanceof NucleotideGraphSequenceDocument) {
                NucleotideGraphSequenceDocument graphDoc = (NucleotideGraphSequenceDocument)doc;
                if(graphPosition < graphDoc.getChromatogramLength()) {
                    return graphDoc.getChromatogramValue(index, graphPosition);
                } else {
                    graphPosition -= graphDoc.getChromatogramLength();
                }
            } else if(!(doc instanceof SequenceOfGaps)) {
                throw new IllegalStateException("Sequence in ConcatenationNucleotideGraphSequence isn't a NucleotideGraphSequence");
            }
        }
        // Reached only if the children's lengths add up to less than the cached total.
        throw new RuntimeException("Graph position was " + originalGraphPosition + ", but after subtracting " + originalLength + " there's still " + graphPosition + " left.");
    }

    /**
     * Follows the same rule as hasChromatogramValues: at least one graph child is needed, and all
     * graph children must agree.
     */
    public boolean hasChromatogramPositionsForResidues() {
        boolean hasOneNucleotideGraphSequence = false;
        for(SequenceDocument doc : a()) {
            if(doc instanceof NucleotideGraphSequenceDocument) {
                hasOneNucleotideGraphSequence = true;
                if(!((NucleotideGraphSequenceDocument)doc).hasChromatogramPositionsForResidues()) {
                    return false;
                }
            }
        }
        return hasOneNucleotideGraphSequence;
    }

    /**
     * Walks the children by residue length while also adding up the chromatogram lengths of the
     * graph children passed so far, so that a child's local chromatogram position is shifted into
     * the joined chromatogram. For example, with children of 10 residues/300 points and 5
     * residues/200 points, residue 12 maps to 300 plus the second child's position for residue 2.
     */
    public int getChromatogramPositionForResidue(int residueIndex) {
        final int originalResidueIndex = residueIndex;
        final int originalLength = getSequenceLength();
        if(residueIndex < 0 || residueIndex >= originalLength) {
            throw new IndexOutOfBoundsException("Expected 0 <= residueIndex < " + originalLength + ", but got " + residueIndex);
        }

        int graphLengthOfLastSequence = 0;
        for(SequenceDocument doc : a()) {
            int thisLength = doc.getSequenceLength();
            if(residueIndex < thisLength) {
                if(doc instanceof NucleotideGraphSequenceDocument) {
                    NucleotideGraphSequenceDocument graphSequence = (NucleotideGraphSequenceDocument)doc;
                    return graphLengthOfLastSequence + graphSequence.getChromatogramPositionForResidue(residueIndex);
                } else if(doc instanceof SequenceOfGaps) {
                    return Integer.MIN_VALUE;
                } else {
                    throw new IllegalStateException(
                    "Sequence in ConcatenationNucleotideGraphSequence isn't a NucleotideGraphSequence: " +
                    doc.getClass());
                }
            } else {
                residueIndex-=thisLength;
            }
            // The offset is advanced only after the residue has moved past this child, and only
            // graph children add to it, so gap parts leave the chromatogram offset unchanged.
            if(doc instanceof NucleotideGraphSequenceDocument) {
                graphLengthOfLastSequence+=((NucleotideGraphSequenceDocument)doc).getChromatogramLength();
            }
        }
        throw new RuntimeException("Residue index was " + originalResidueIndex + ", but after subtracting " + originalLength + " there's still " + residueIndex + " left.");
    }

    public boolean hasSequenceQualities() {
        boolean hasOneNucleotideGraphSequence = false;
        for(SequenceDocument doc : a()) {
            if(doc instanceof NucleotideGraphSequenceDocument) {
                hasOneNucleotideGraphSequence = true;
                if(!((NucleotideGraphSequenceDocument)doc).hasSequenceQualities()) {
                    return false;
                }
            }
        }
        return hasOneNucleotideGraphSequence;
    }

    /**
     * Finds the child holding the residue by subtracting the residue lengths in order. Residues
     * that fall in gap parts report a quality of 0.
     */
    public int getSequenceQuality(int residueIndex) {
        final int originalResidueIndex = residueIndex;
        final int originalLength = getSequenceLength();
        if(residueIndex < 0 || residueIndex >= originalLength) {
            throw new IndexOutOfBoundsException("Expected 0 <= residueIndex < " + originalLength + ", but got " + residueIndex);
        }

        for(SequenceDocument doc : a()) {
            int thisLength = doc.getSequenceLength();
            if(residueIndex < thisLength) {
                if(doc instanceof NucleotideGraphSequenceDocument) {
                    NucleotideGraphSequenceDocument graphSequence = (NucleotideGraphSequenceDocument)doc;
                    return graphSequence.getSequenceQuality(residueIndex);
                } else if(doc instanceof SequenceOfGaps) {
                    return 0;
                } else {
                    throw new IllegalStateException(
                    "Sequence in ConcatenationNucleotideGraphSequence isn't a NucleotideGraphSequence: " +
                    doc.getClass());
                }
            } else {
                residueIndex-=thisLength;
            }
        }
        throw new RuntimeException("Residue index was " + originalResidueIndex + ", but after subtracting " + originalLength + " there's still " + residueIndex + " left.");
    }
}
