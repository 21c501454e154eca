/*
 * Presents a chain of sequences as one nucleotide sequence with chromatogram data, by mapping each
 * index of the whole onto the element of a() that holds it. Each lookup walks a() in order,
 * subtracting each element's chromatogram length or residue length until the index falls inside
 * one element, and then delegates to that element. SequenceOfGaps elements add residues but no
 * chromatogram points. The total chromatogram length is computed once and cached, and
 * getChromatogramValue bounds-checks against it. An element that is neither a graph sequence nor a
 * SequenceOfGaps makes the length and index lookups throw IllegalStateException.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.common.sequenceconcatenation.ConcatenationSequence;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceOfGaps;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

/**
 * A sequence which is composed of a series of shorter NucleotideGraphSequences.
 */
public class ConcatenationNucleotideGraphSequence extends ConcatenationSequence implements NucleotideGraphSequenceDocument {

    /**
     * Does no work of its own; cachedChromatogramLength still starts at -1, so the first
     * getChromatogramLength call computes the total.
     */
    public ConcatenationNucleotideGraphSequence() {
    }

    /**
     * Builds from sequence documents that are already resolved, passing urn and name unchanged to
     * the superclass constructor.
     */
    public static ConcatenationNucleotideGraphSequence createFromSequences(SequenceDocument[] sequences, String urn, String name) {
        return new ConcatenationNucleotideGraphSequence(sequences, urn, name);
    }

    /**
     * Builds from annotated documents, passing the circular flag and the picked origin to the
     * superclass constructor, which may throw DocumentOperationException.
     */
    public static ConcatenationNucleotideGraphSequence createFromDocuments(AnnotatedPluginDocument[] documentTypes, boolean makeCircular, int pickedOrigin) throws DocumentOperationException {
        return new ConcatenationNucleotideGraphSequence(documentTypes, makeCircular, pickedOrigin);
    }

    private ConcatenationNucleotideGraphSequence(SequenceDocument[] sequences, String urn, String name) {
        super(sequences, urn, name);
    }

    private ConcatenationNucleotideGraphSequence(AnnotatedPluginDocument[] documentTypes, boolean makeCircular, int pickedOrigin) throws DocumentOperationException {
        super(documentTypes, makeCircular, pickedOrigin);
    }

    /**
     * -1 means not yet computed; a summed length is zero or more, so it never collides with -1.
     * Once set, this class never clears it.
     */
    private int cachedChromatogramLength = -1;

    public int getChromatogramLength() {
        if (cachedChromatogramLength == -1) {
            int newLength = 0;
            // For example, graph elements of 300 and 450 chromatogram points with a gap element
            // between them give 750; the gap element adds nothing.
            for (int i = 0; i < a().length; i++) {
                if (a() [i] instanceof NucleotideGraphSequenceDocument) {
                    newLength += ((NucleotideGraphSequenceDocument)a() [i]).getChromatogramLength();
                }
                else if(!(a()[i] instanceof SequenceOfGaps)) {
                    throw new IllegalStateException("Sequence in ConcatenationNucleotideGraphSequence isn't a NucleotideGraphSequence");
                }
            }
            cachedChromatogramLength = newLength;
        }
        return cachedChromatogramLength;
    }

    /**
     * True only when at least one graph element exists and every graph element has values for
     * whichSet. Gap elements are ignored, so a chain with no graph elements reports false.
     */
    public boolean hasChromatogramValues(int whichSet) {
        boolean hasValues = false;
        for (SequenceDocument seq : a()) {
            if (seq instanceof NucleotideGraphSequenceDocument) {
                hasValues = true;
                if (!((NucleotideGraphSequenceDocument)seq).hasChromatogramValues(whichSet)) {
                    return false;
                }
            }
        }
        return hasValues;
    }

    public int getChromatogramValue(int whichSet, int index) {
        int originalIndex = index;
        int chromatogramLength = getChromatogramLength();
        // Calling getChromatogramLength here also fills the cache that the walk below depends on.
        if (index < 0 || index >= chromatogramLength) {
            throw new IndexOutOfBoundsException("Expected 0 < graphPosition < " + chromatogramLength + ", got " + index);
        }
        // Worked example with elements of 300 and 450 points and index 500: the first element
        // leaves 500 - 300 = 200, and the second element returns its value at 200.
        for (SequenceDocument seq : a()) {
            if (seq instanceof NucleotideGraphSequenceDocument) {
                NucleotideGraphSequenceDocument ng = (NucleotideGraphSequenceDocument) seq;
                if (index < ng.getChromatogramLength()) {
                    return ng.getChromatogramValue(whichSet, index);
                }
                else {
                    index -= ng.getChromatogramLength();
                }
            }
            else if(!(seq instanceof SequenceOfGaps)) {
               throw new IllegalStateException("Sequence in ConcatenationNucleotideGraphSequence isn't a NucleotideGraphSequence");
            }
        }
        // Reached only if the elements' chromatogram lengths no longer add up to the cached total.
        throw new RuntimeException("Graph position was " + originalIndex + ", but after subtracting " + chromatogramLength + " there's still " + index + " left.");
    }

    /**
     * Uses the same rule as hasChromatogramValues: at least one graph element, and every graph
     * element must answer true.
     */
    public boolean hasChromatogramPositionsForResidues() {
        boolean hasChromatogramPositions = false;
        for (SequenceDocument seq : a()) {
            if (seq instanceof NucleotideGraphSequenceDocument) {
                hasChromatogramPositions = true;
                if (!((NucleotideGraphSequenceDocument)seq).hasChromatogramPositionsForResidues()) {
                    return false;
                }
            }
        }
        return hasChromatogramPositions;
    }

    /**
     * Maps a residue index to a chromatogram position by adding the chromatogram lengths of all
     * earlier graph elements. For example, take elements of 100 residues (300 points), 20 gap
     * residues and 80 residues. Residue 130 leaves 30 after the first element, with an offset of
     * 300. It then leaves 10 after the gap element, with the offset unchanged. The result is 300
     * plus the third element's position for residue 10. A residue inside a gap element yields
     * Integer.MIN_VALUE, which callers must treat as no position.
     */
    public int getChromatogramPositionForResidue(int residueIndex) {
        int originalResidueIndex = residueIndex;
        int sequenceLength = getSequenceLength();
        if (residueIndex < 0 || residueIndex >= sequenceLength) {
            throw new IndexOutOfBoundsException("Expected 0 <= residueIndex < "+sequenceLength+", but got " + residueIndex);
        }
        int totalGraphOffset = 0; //add this to any returned value from the NucleotideGraphSequenceDocuments
        for (SequenceDocument seq : a()) {
            int seqLength = seq.getSequenceLength();
            if (residueIndex < seqLength) {
                if (seq instanceof NucleotideGraphSequenceDocument) {
                    return (totalGraphOffset + ((NucleotideGraphSequenceDocument) seq).getChromatogramPositionForResidue(residueIndex));
                }
                else if(seq instanceof SequenceOfGaps) {
                    // gaps have no position in the chromatogram
                    return Integer.MIN_VALUE;
                }
                else {
                    throw new IllegalStateException("Sequence in ConcatenationNucleotideGraphSequence isn't a NucleotideGraphSequence: " + seq.getClass());
                }
            }
            else {
                // The residue index always shrinks past an element, but the offset grows only for
                // graph elements, because gap elements have residues and no chromatogram points.
                residueIndex -= seqLength;
                if (seq instanceof NucleotideGraphSequenceDocument) {
                    totalGraphOffset += ((NucleotideGraphSequenceDocument) seq).getChromatogramLength();
                }
            }
        }
        throw new RuntimeException("Residue index was " + originalResidueIndex + ", but after subtracting " + sequenceLength + " there's still " + residueIndex + " left.");
    }

    /**
     * Same rule again: false if there are no graph elements, or if any graph element has no
     * qualities.
     */
    public boolean hasSequenceQualities() {
        boolean hasQualities = false;
        for (SequenceDocument seq : a()) {
            if (seq instanceof NucleotideGraphSequenceDocument) {
                hasQualities = true;
                if (!((NucleotideGraphSequenceDocument)seq).hasSequenceQualities()) {
                    return false;
                }
            }
        }
        return hasQualities;
    }

    /**
     * Qualities are per residue, so unlike the chromatogram lookup no offset is added; the
     * element-local residue index is passed through as it is.
     */
    public int getSequenceQuality(int residueIndex) {
        int originalResidueIndex = residueIndex;
        int sequenceLength = getSequenceLength();
        if (residueIndex < 0 || residueIndex >= sequenceLength) {
            throw new IndexOutOfBoundsException("Expected 0 <= residueIndex < "+sequenceLength+", but got " + residueIndex);
        }
        for (SequenceDocument seq : a()) {
            int seqLength = seq.getSequenceLength();
            if (residueIndex < seqLength) {
                if (seq instanceof NucleotideGraphSequenceDocument) {
                    return ((NucleotideGraphSequenceDocument) seq).getSequenceQuality(residueIndex);
                }
                else if(seq instanceof SequenceOfGaps) {
                    // A gap residue reports quality 0 rather than throwing.
                    return 0;
                }
                else {
                    throw new IllegalStateException("Sequence in ConcatenationNucleotideGraphSequence isn't a NucleotideGraphSequence: " + seq.getClass());
                }
            }
            else {
                residueIndex -= seqLength;
            }
        }
        throw new RuntimeException("Residue index was " + originalResidueIndex + ", but after subtracting " + sequenceLength + " there's still " + residueIndex + " left.");
    }
}
