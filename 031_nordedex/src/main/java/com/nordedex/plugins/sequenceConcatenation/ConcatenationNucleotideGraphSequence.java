/*
 * Nucleotide variant whose parts carry chromatogram traces. Children come from getSequences() and
 * may be graph sequences or SequenceOfGaps fillers. Each graph query walks the children in order,
 * subtracting each child's length from the requested position until the position falls inside one
 * child, then forwards the call to that child. Gap children add residues but no chromatogram
 * points, so residues inside them get fixed placeholder answers. Any other child type raises
 * IllegalStateException.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

public class ConcatenationNucleotideGraphSequence extends ConcatenationSequence implements NucleotideGraphSequenceDocument {

    public ConcatenationNucleotideGraphSequence() {
    }

    public static ConcatenationNucleotideGraphSequence forAlignment(SequenceDocument[] sequences, String consensus, String alignment){
        return new ConcatenationNucleotideGraphSequence(sequences, consensus, alignment);
    }

    public static ConcatenationNucleotideGraphSequence forSequence(AnnotatedPluginDocument[] sequences, boolean circular, int originIndex)throws DocumentOperationException {
        return new ConcatenationNucleotideGraphSequence(sequences, circular, originIndex);
    }

    private ConcatenationNucleotideGraphSequence(SequenceDocument[] sequences, String consensus, String alignment){
        super(sequences, consensus, alignment);
    }

    private ConcatenationNucleotideGraphSequence(AnnotatedPluginDocument[] sequences, boolean circular, int originIndex) throws DocumentOperationException {
        super(sequences, circular, originIndex);
    }

    /**
     * Cached total chromatogram length; -1 means not yet computed, and getChromatogramLength fills
     * it on first call.
     */
    private int graphLength = -1;

    /**
     * Sums the chromatogram lengths of the graph children once, skips gap children, and afterwards
     * returns the cached total.
     */
    public int getChromatogramLength() {
        if(graphLength == -1) {
            int length = 0;
            for(int i = 0; i < getSequences().length; i++) {
                if(getSequences()[i] instanceof NucleotideGraphSequenceDocument) {
                    length += ((NucleotideGraphSequenceDocument)getSequences()[i]).getChromatogramLength();
                } else if(getSequences()[i] instanceof SequenceOfGaps) {
                    continue;
                } else {
                    throw new IllegalStateException("Sequence in ConcatenationNucleotideGraphSequence isn't a NucleotideGraphSequence");
                }
            }
            graphLength = length;
        }
        return graphLength;
    }

    /**
     * True only when at least one graph child exists and every graph child has values for this
     * nucleotide; for example [graph(yes), gaps, graph(no)] gives false, and a list of only gap
     * children also gives false.
     */
    public boolean hasChromatogramValues(int nucleotide) {
        boolean found = false;
        for(SequenceDocument seq : getSequences()) {
            if(seq instanceof NucleotideGraphSequenceDocument) {
                found = true;
                if(!((NucleotideGraphSequenceDocument)seq).hasChromatogramValues(nucleotide)) {
                    return false;
                }
            }
        }
        return found;
    }

    /**
     * Maps a concatenated chromatogram position to a child: with graph lengths 100 and 80,
     * position 130 fails the first child (130 >= 100), becomes 30 and is read from the second
     * child.
     */
    public int getChromatogramValue(int channel, int graphPosition) {
        final int graphPositionOrig = graphPosition;
        int graphLength = getChromatogramLength();

        if(graphPosition < 0 || graphPosition >= graphLength) {
            throw new IndexOutOfBoundsException("Expected 0 < graphPosition < " + graphLength + ", got " + graphPosition);
        }
        for(SequenceDocument seq : getSequences()) {
            if(seq instanceof NucleotideGraphSequenceDocument) {
                NucleotideGraph graph = (NucleotideGraphSequenceDocument)seq;
                if(graphPosition < graph.getChromatogramLength()) {
                    return graph.getChromatogramValue(channel, graphPosition);
                } else {
                    graphPosition -= graph.getChromatogramLength();
                }
            } else if(seq instanceof SequenceOfGaps) {
                // Gap children own no chromatogram points, so they neither take the position nor
                // reduce it.
                continue;
            } else {
                throw new IllegalStateException("Sequence in ConcatenationNucleotideGraphSequence isn't a NucleotideGraphSequence");
            }
        }
        // The earlier bounds check against the summed length means a walk that runs past every
        // child indicates inconsistent child lengths; the message reports what is left.
        throw new RuntimeException("Graph position was " + graphPositionOrig + ", but after subtracting " + graphLength + " there's still " + graphPosition + " left.");
    }

    public boolean hasChromatogramPositionsForResidues() {
        boolean found = false;
        for(SequenceDocument seq : getSequences()) {
            if(seq instanceof NucleotideGraphSequenceDocument) {
                found = true;
                if(!((NucleotideGraphSequenceDocument)seq).hasChromatogramPositionsForResidues()) {
                    return false;
                }
            }
        }
        return found;
    }

    /**
     * Returns the chromatogram position of a residue by walking children by residue length while
     * chromatogramOffset accumulates the graph lengths of earlier graph children.
     */
    public int getChromatogramPositionForResidue(int residueIndex) {
        final int residueIndexOrig = residueIndex;
        int residueLength = getSequenceLength();
        if(residueIndex < 0 || residueIndex >= residueLength) {
            throw new IndexOutOfBoundsException("Expected 0 <= residueIndex < " + residueLength + ", but got " + residueIndex);
        }

        // Example: child A has 10 residues and 400 points, then 5 gap residues, then child B;
        // residue 17 becomes 7 after A with offset 400, then 2 after the gaps with offset still
        // 400, giving 400 plus B's position for residue 2.
        int chromatogramOffset = 0;
        for(SequenceDocument seq : getSequences()) {
            int length = seq.getSequenceLength();
            if(residueIndex < length) {
                if(seq instanceof NucleotideGraphSequenceDocument) {
                    return chromatogramOffset + ((NucleotideGraphSequenceDocument)seq).getChromatogramPositionForResidue(residueIndex);
                } else if(seq instanceof SequenceOfGaps) {
                    // Integer.MIN_VALUE is returned as the marker for a residue that lies in a gap
                    // filler and has no trace position.
                    return Integer.MIN_VALUE;
                } else {
                    throw new IllegalStateException("Sequence in ConcatenationNucleotideGraphSequence isn't a NucleotideGraphSequence: " + seq.getClass());
                }
            }
            residueIndex -= length;
            // Only graph children advance the offset, because gap children have residues but no
            // chromatogram.
            if(seq instanceof NucleotideGraphSequenceDocument) {
                chromatogramOffset += ((NucleotideGraphSequenceDocument)seq).getChromatogramLength();
            }
        }
        throw new RuntimeException("Residue index was " + residueIndexOrig + ", but after subtracting " + residueLength + " there's still " + residueIndex + " left.");

    }
    
    /**
     * Same rule as hasChromatogramValues: requires at least one graph child, and all graph
     * children must report qualities.
     */
    public boolean hasSequenceQualities() {
        boolean found = false;
        for(SequenceDocument seq : getSequences()) {
            if(seq instanceof NucleotideGraphSequenceDocument) {
                found = true;
                if(!((NucleotideGraphSequenceDocument)seq).hasSequenceQualities()) {
                    return false;
                }
            }
        }
        return found;
    }

    public int getSequenceQuality(int residueIndex) {
        final int residueIndexOrig = residueIndex;
        int residueLength = getSequenceLength();
        if(residueIndex < 0 || residueIndex >= residueLength) {
            throw new IndexOutOfBoundsException("Expected 0 <= residueIndex < " + residueLength + ", but got " + residueIndex);
        }

        for(SequenceDocument seq : getSequences()) {
            int length = seq.getSequenceLength();
            if(residueIndex < length) {
                if(seq instanceof NucleotideGraphSequenceDocument) {
                    return ((NucleotideGraphSequenceDocument)seq).getSequenceQuality(residueIndex);
                } else if(seq instanceof SequenceOfGaps) {
                    // Residues that fall in a gap filler report quality 0.
                    return 0;
                } else {
                    throw new IllegalStateException("Sequence in ConcatenationNucleotideGraphSequence isn't a NucleotideGraphSequence: " + seq.getClass());
                }
            }
            residueIndex -= length;
        }
        throw new RuntimeException("Residue index was " + residueIndexOrig + ", but after subtracting " + residueLength + " there's still " + residueIndex + " left.");

    }
}
