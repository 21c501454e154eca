package com.nordedex.plugins.sequenceviewer.actions.gotoresidue;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.util.List;

/**
 * Handles indexing, if necessary, and searching for a residue index.
 */
class ResidueJumpFinder extends ResidueIndexBase {

    /**
     * Creates a new ResidueJumpFinder for the given viewer.
     * @param viewer the viewer.
     */
    ResidueJumpFinder(SequenceViewerManager viewer) {
        super(viewer);
    }

    /**
     * @see com.nordedex.plugins.sequenceviewer.actions.gotoresidue.ResidueIndexBase#getLength(int)
     */
    @Override
    public int getLength(int nonGappedIndex) throws DocumentOperationException {
        // Per-document lengths from the list are used only in sequence list mode when the other
        // mode check is false and the index is non-negative; every other case, including a
        // negative index, goes to the viewer's sequence data.
        if(!viewer.isSequenceListMode(false) || viewer.isSequenceListMode(true) || nonGappedIndex < 0) {
            return viewer.sequenceData.getSequenceLength(nonGappedIndex);
        }
        return getSequenceLength2(viewer.getDocument(nonGappedIndex, true, false), viewer.getAlphabet(), nonGappedIndex);
    }

    /**
     * Takes the document at the given index and looks up the sequence at that same offset in its
     * nucleotide or amino acid list, chosen by the viewer alphabet; any alphabet other than
     * nucleotide reads the amino acid list.
     */
    private static int getSequenceLength2(AnnotatedPluginDocument aDoc, SequenceDocument.Alphabet alphabet, int offset) throws DocumentOperationException {
        SequenceListDocument sequenceList = (SequenceListDocument)aDoc.getDocument();
        List<? extends SequenceDocument> sequences = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? sequenceList.getNucleotideSequences() : sequenceList.getAminoAcidSequences();
        return sequences.get(offset).getSequenceLength();
    }


    /** 
     * Looks for the given query in the index.
     * @param query the text to look up
     * @return -1 if the viewer is too large to search or the index gives -2, otherwise the index's result.
     */
    @Override
    int findResidue(String query) {
        // Over 10000 sequences the index is not consulted at all and the caller gets -1, the same
        // as a -2 from the index.
        if(isTooLarge()) {
            return -1;
        }
        final int jumpPosition = lookupIndex(query);
        // A -2 from the index is folded into -1, so callers only ever see -1 for no result; other
        // values pass through unchanged.
        if(jumpPosition == -2) {
            return -1;
        }
        return jumpPosition;
    }

    private int lookupIndex(String aQuery) {
       return viewer.residueIndex.find(aQuery, false);
    }


    @Override
    public int getMaxLength(Interval r) throws DocumentOperationException {
       int end = 0;
       // Visits every index in the half-open interval, so an empty interval returns 0.
       for(int i = r.getMin(); i < r.getMaxExclusive(); i++) {
           end = Math.max(getLength(i), end);
       }
       return end;
    }

    @Override
    public boolean isAvailable() {
       // Jumping is offered only when exactly one sequence is counted and the viewer reports a
       // residue index.
       return getSequenceCount(true) == 1 && (viewer.isResidueIndexAvailable());
    }

    @Override
    boolean isTooLarge() {
        return getSequenceCount(false) > 10000;
    }

    @Override
    public SequenceDocument.Alphabet getResidueAlphabet() {
        return viewer.getAlphabet();
    }

}
