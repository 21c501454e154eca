package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;

import java.util.Collection;

import jebl.evolution.sequences.SequenceType;

/**
 * Counts of the residues in one column of an alignment, over the sequences that cover the column
 * (end gaps and trimmed residues are not counted).
 */
public class CharacterCounts {
    private static final int MAX_CHARACTER = 128;

    private final EndGapsManager endGapsManager;
    private final SequenceGraph.SequencePropertyRetriever retriever;
    private final SequenceType sequenceType;
    private final int[] counts = new int[MAX_CHARACTER];
    private final char[] uniqueCharacters = new char[MAX_CHARACTER];
    private int numberOfUniqueCharacters;
    private int numTotalCharacters;

    public CharacterCounts(EndGapsManager endGapsManager, SequenceGraph.SequencePropertyRetriever retriever, SequenceType sequenceType) {
        this.endGapsManager = endGapsManager;
        this.retriever = retriever;
        this.sequenceType = sequenceType;
    }

    /**
     * Counts the residues of the given column (0-based) over every sequence covering it.
     *
     * @return true (the column is always counted)
     */
    public boolean selectColumn(int column) {
        count(column, endGapsManager.getPotentialSequencesCoveringArray(column), null);
        return true;
    }

    /**
     * Counts the residues of the given column over the given candidate sequences.
     *
     * @param upperBoundExclusive the first column after this one whose candidate sequences differ; not needed for counting
     * @param potentialSequences  the sequences that may cover the column
     * @param selectedRows        if not null, only these sequences are counted
     * @param skipTrimmed         whether trimmed residues are left out
     * @param extraSequence       a sequence counted even if not among the candidates, or -1 for none
     */
    public void selectColumnWithLookAhead(int column, int upperBoundExclusive, int[] potentialSequences, Collection<Integer> selectedRows, boolean skipTrimmed, int extraSequence) {
        clear();
        for (int sequence : potentialSequences) {
            if (selectedRows == null || selectedRows.contains(sequence)) {
                add(sequence, column, skipTrimmed);
            }
        }
        if (extraSequence >= 0 && !contains(potentialSequences, extraSequence)) {
            add(extraSequence, column, skipTrimmed);
        }
    }

    private void count(int column, int[] sequences, Collection<Integer> selectedRows) {
        selectColumnWithLookAhead(column, column + 1, sequences, selectedRows, true, -1);
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    private void clear() {
        for (int i = 0; i < numberOfUniqueCharacters; i++) {
            counts[uniqueCharacters[i]] = 0;
        }
        numberOfUniqueCharacters = 0;
        numTotalCharacters = 0;
    }

    private void add(int sequence, int column, boolean skipTrimmed) {
        SequenceCharSequence chars = endGapsManager.getSequence(sequence);
        if (column >= chars.length() || chars.isEndGap(column)) {
            return;
        }
        if (skipTrimmed && retriever != null && retriever.isTrimmed(sequence, column)) {
            return;
        }
        char c = chars.charAt(column);
        if (c >= MAX_CHARACTER) {
            return;
        }
        if (counts[c] == 0) {
            uniqueCharacters[numberOfUniqueCharacters++] = c;
        }
        counts[c]++;
        numTotalCharacters++;
    }

    public int getNumTotalCharacters() {
        return numTotalCharacters;
    }

    public int getNumberOfUniqueCharacters() {
        return numberOfUniqueCharacters;
    }

    /** @return the characterIndex-th distinct character of the column, in order of first appearance */
    public char getCharacter(int characterIndex) {
        return uniqueCharacters[characterIndex];
    }

    /** @return how often the characterIndex-th distinct character occurs */
    public int getCharacterCount(int characterIndex) {
        return counts[uniqueCharacters[characterIndex]];
    }

    /** @return how often the character occurs, ignoring case */
    public int getCharacterCount(char c) {
        int count = 0;
        char upper = Character.toUpperCase(c);
        char lower = Character.toLowerCase(c);
        if (upper < MAX_CHARACTER) {
            count += counts[upper];
        }
        if (lower != upper && lower < MAX_CHARACTER) {
            count += counts[lower];
        }
        return count;
    }

    /** @return whether every counted residue is the same (ignoring case); true for an empty column */
    public boolean isIdentical() {
        char first = 0;
        for (int i = 0; i < numberOfUniqueCharacters; i++) {
            char c = Character.toUpperCase(uniqueCharacters[i]);
            if (i == 0) {
                first = c;
            } else if (c != first) {
                return false;
            }
        }
        return true;
    }

    public SequenceType getSequenceType() {
        return sequenceType;
    }
}
