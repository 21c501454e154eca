package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.common.EndGapsManager;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

/**
 * Counts of the characters in a column of an alignment, as in {@link com.nordedex.geneious.common.CharacterCounts},
 * with the rows chosen as arrays of row indices.
 */
public class CharacterCounts extends com.nordedex.geneious.common.CharacterCounts {

    /**
     * Counts that are given rather than counted.
     */
    public CharacterCounts(char[] characters, int[] counts, SequenceType sequenceType) {
        super(characters, counts, sequenceType);
    }

    /**
     * Counts columns of the sequences held by the end gaps manager; the first column is counted to begin with.
     */
    public CharacterCounts(EndGapsManager sequences, SequenceType sequenceType) {
        super(sequencesOf(sequences), sequenceType);
    }

    private static List<SequenceCharSequence> sequencesOf(EndGapsManager endGapsManager) {
        List<SequenceCharSequence> sequences = new ArrayList<SequenceCharSequence>(endGapsManager.getSequenceCount());
        for (int i = 0; i < endGapsManager.getSequenceCount(); i++) {
            sequences.add(endGapsManager.getSequence(i));
        }
        return sequences;
    }

    public int getNumberOfUniqueCharacters() {
        return getNumUniqueCharacters();
    }

    /**
     * Counts the column over the given rows only.
     *
     * @param rows      the indices of the rows to count
     * @param extraChar a character to count as present with a count of 0 if no row has it, or null
     */
    public void selectRowsAndColumn(int column, int[] rows, Character extraChar) {
        List<Integer> selected = new ArrayList<Integer>(rows.length);
        for (int row : rows) {
            selected.add(row);
        }
        selectRowsAndColumn(column, selected, extraChar);
    }
}
