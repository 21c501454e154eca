package com.nordedex.plugins.sequenceviewer.actions.gotoresidue;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Default information about a sequence viewer's sequences
 */
abstract class SequenceData {
    protected SequenceViewerManager manager;

    SequenceData(SequenceViewerManager manager) {
        this.manager = manager;
    }

    /**
     * The number of sequences, as reported by the manager
     * @return the number of sequences (or rows in the case of an alignment)
     */
    int getSequenceCount(boolean allData) {
        return manager.getSequenceCount(allData);
    }

    public SequenceViewerManager getManager() {
        return manager;
    }

    /**
     * @param index the index of the sequence
     * @return length of the given sequence, or the alignment length for alignments and contigs
     */
    abstract int getSequenceLength2(int index) throws DocumentOperationException;

    /**
     * Find that sequence with the given name
     * @param name the sequence name
     * @return the index of the sequence with the given name, -1 if no such sequence or if {@link #isLarge()}
     */
    int findSequence(String name) {
        if(isLarge()) {
            return -1;
        }
        int result = manager.names.findIndex(name, false);
        // The lookup gives -2 for no match; callers here only expect -1.
        return result == -2 ? -1 : result;
    }

    /**
     * Returns the maximum sequence length for the given sequences
     *
     * @return  maximum sequence length or alignment length
     */
    abstract int getMaxLength(Interval sequenceInterval) throws DocumentOperationException;


    /**
     * @return true if the viewer shows an alignment
     */
    boolean isSingleSequenceMode() {
        return manager.isAlignment();
    }

    SequenceDocument.Alphabet getAlphabet() {
        return manager.getAlphabet();
    }


    /**
     * If single sequence then this reflects whether it is circular
     *
     * @return true if the viewed sequence is circular
     */
    abstract boolean isCircular();

    /**
     * @return true if there are too many sequences for some operations to be performed
     * on the whole dataset
     */
    abstract boolean isLarge();

    /**
     * The maximum sequence length in the viewer
     *
     * @param allSequences if false and a current sequence is shown, the maximum length of the loaded sequences is computed instead
     */
    int getResidueCount(boolean allSequences) throws DocumentOperationException {
        // If all sequences are wanted or none is current, the viewer's stored maximum is returned
        // directly.
        if(allSequences || manager.getCurrentSequenceIndex() == -1) {
            return manager.maxSequenceLength;
        }
        // Otherwise the longest of the loaded sequences is measured.
        return getMaxLength(new Interval(0, manager.getSequenceCount(false)));
    }

    /**
     * The names of the loaded sequences
     *
     * @return an empty list if many sequences otherwise the name of each sequence
     */
    List<String> getSequenceNames() {
        if(isLarge()) {
            return Collections.emptyList();
        }

        List<String> result = new ArrayList<String>();
        // Names are gathered only for loaded sequences, not all data.
        for (int i = 0; i < getSequenceCount(false); i++) {
            result.add(manager.names.getName(i));
        }
        return result;
    }

    /**
     *
     * @return the index of the selected sequence, or -1 if none
     */
    public int getSelectedSequenceIndex() {
        return -1;
    }

    /**
     *
     * @param sequenceIndex the index of the sequence
     * @param columnIndex the column of the sequence (the column can be a gap)
     * @param nextIfGap whether to provide the next residue (otherwise the previous one) if there is a gap at the given column
     * @return the ungapped residue index
     */
    public int getUngappedIndex(int sequenceIndex, int columnIndex, boolean nextIfGap) {
        // Only data that has a selected sequence overrides this; callers use it only when
        // getSelectedSequenceIndex is not -1.
        throw new UnsupportedOperationException();
    }

    public int getGappedIndex(int sequenceIndex, int residueIndex) {
        throw new UnsupportedOperationException();
    }
}
