/*
 * Tallies how often each character occurs, from given character and count arrays, from one
 * CharSequence, or from one column of a list of equal-length aligned sequences that callers can
 * recount for another column and row subset. Unique characters sit in parallel characters/counts
 * slots 0..uniqueCount-1. charIndexes maps both the upper and lower case code of each character to
 * its slot, so lookups ignore case. For nucleotide data U is merged into T after the array-based
 * build and after every column count.
 */
package com.nordedex.geneious.common;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

/**
 * Note that the behaviour of this class is undefined if case is mixed (the same letter can appear upper and lowercase).
 *
 */
public class CharacterCounts {
    /**
     * Size of charIndexes and of the slot arrays in the sequence-based constructors; characters
     * are used directly as indexes into charIndexes, so their codes must be below this.
     */
    public static final int MAX_ALLOWABLE_CHARACTER = 128;
    /**
     * Indexed by character code; entries left over from earlier counts are not cleared, so
     * indexOfCharacter checks each one against uniqueCount and characters before using it.
     */
    private final int[] charIndexes;
    private final char[] characters;
    private final int[] counts;
    /**
     * Number of live slots; countColumn resets it to 0 and reuses the same arrays.
     */
    private int uniqueCount;
    private final SequenceType sequenceType;
    /**
     * Null when built from arrays or a CharSequence, in which case column selection is refused.
     */
    private List<SequenceCharSequence> sequences;
    /**
     * -1 when there are no sequences to select columns from; otherwise the shared length of all
     * sequences (0 for an empty list).
     */
    private final int sequenceLength;

    /**
     * Keeps the given arrays as its own storage. The counts of a repeated character are added into
     * its first slot in place, and the later slot is zeroed but still counts toward uniqueCount;
     * e.g. characters {A, C, A} with counts {2, 1, 3} become counts {5, 1, 0} with three slots.
     */
    public CharacterCounts(char[] characters, int[] counts, SequenceType sequenceType) {
        if(characters.length != counts.length) {
            throw new IllegalArgumentException("Expected identical array lengths, got " + characters.length + ", " + counts.length);
        }
        if(sequenceType == null) {
            throw new NullPointerException("sequenceType must be specified");
        }
        this.charIndexes = new int[MAX_ALLOWABLE_CHARACTER];
        this.characters = characters;
        this.counts = counts;
        this.sequences = null;
        this.uniqueCount = characters.length;
        this.sequenceType = sequenceType;
        this.sequenceLength = -1;

        // charIndexes starts as all zeros, which would point every character at slot 0; without
        // this reset, characters[0] would find itself at slot 0 on the first pass, fold its count
        // into itself and then be zeroed.
        for(int i=0; i<uniqueCount; i++) {
                charIndexes[characters[i]] = -1;
        }
        for(int i=0; i<uniqueCount; i++) {
            char c = characters[i];
            int index = indexOfCharacter(c);
            if(index != -1) {
                counts[index] += counts[i];
                counts[i] = 0;
            }
            else {
                // Both cases map to the slot, so a lookup of 'a' finds an 'A' entry.
                charIndexes[Character.toLowerCase(c)] = i;
                charIndexes[Character.toUpperCase(c)] = i;
            }
        }
        collapseUracil();
    }

    /**
     * Counts every character of seq in order of first appearance; no U-to-T merge is applied here,
     * and with no sequences, column selection throws.
     */
    public CharacterCounts(CharSequence seq, SequenceType sequenceType) {
        this.charIndexes = new int[MAX_ALLOWABLE_CHARACTER];
        this.characters = new char[MAX_ALLOWABLE_CHARACTER];
        this.counts = new int[MAX_ALLOWABLE_CHARACTER];
        int length = seq.length();
        for(int i=0; i<length; i++) {
            addCharacter(seq.charAt(i), 1);
        }
        this.sequenceType = sequenceType;
        this.sequences = null;
        sequenceLength = -1;
    }

    /**
     * Returns the slot holding c, compared ignoring case, or -1. The extra checks reject stale
     * charIndexes entries: after a recount, a slot number may lie beyond uniqueCount or the slot
     * may now hold a different character.
     */
    private int indexOfCharacter(char c) {
        if(c<0 || c > 128) {
            throw new IllegalArgumentException("Character #" + (int)c + " out of range: " + c);
        }
        int index = charIndexes[c];
        if(index <0 || index >= uniqueCount || Character.toUpperCase(characters[index]) != Character.toUpperCase(c)) {
            return -1;
        }
        return index;
    }

    /**
     * Copies the list into an unmodifiable one, so later changes to the caller's list do not
     * affect counting. All sequences must have the same length, and every sequence is logged
     * before the mismatch exception is thrown.
     */
    public CharacterCounts(List<SequenceCharSequence> sequences, SequenceType sequenceType) {
        this.charIndexes = new int[MAX_ALLOWABLE_CHARACTER];
        this.characters = new char[MAX_ALLOWABLE_CHARACTER];
        this.counts = new int[MAX_ALLOWABLE_CHARACTER];
        this.sequences = Collections.unmodifiableList(new ArrayList<SequenceCharSequence>(sequences));
        this.sequenceType = sequenceType;
        
        if(!sequences.isEmpty()) {
            this.sequenceLength = sequences.get(0).length();
            for(SequenceCharSequence s : sequences) {
                if(s.length() != sequenceLength) {
                    for(SequenceCharSequence ss : sequences) {
                        Logs.warning("s=" + ss);
                    }
                    throw new IllegalArgumentException("Expected sequences of equal length, but got " + sequenceLength + " and "  + s.length() + " (and possibly other lengths)");
                }
            }
        }
        else {
            this.sequenceLength = 0;
        }
        
        if(sequenceLength > 0) {
            // An empty row selection with no extra character counts nothing, so this leaves zero
            // unique characters while checking that column 0 exists.
            selectRowsAndColumn(0, Collections.<Integer>emptySet(), null);
        }
    }

    public int getNumUniqueCharacters() {
        return uniqueCount;
    }

    /**
     * Sums the counts of all live slots, including duplicate slots merged down to zero.
     */
    public int getNumTotalCharacters() {
        int count=0;
        for(int i=0; i<getNumUniqueCharacters(); i++) {
            count += getCharacterCount(i);
        }
        return count;
    }

    public char getCharacter(int characterIndex) {
        if(characterIndex < 0 || characterIndex >= uniqueCount) {
            throw new IllegalArgumentException("Expected 0 <= characterIndex < " + uniqueCount + ", but got " + characterIndex);
        }
        return characters[characterIndex];
    }

    public int getCharacterCount(int characterIndex) {
        if(characterIndex < 0 || characterIndex >= uniqueCount) {
            throw new IllegalArgumentException("Expected 0 <= characterIndex < " + uniqueCount + ", but got " + characterIndex);
        }
        return counts[characterIndex];
    }

    /**
     * Out-of-range codes and an empty tally give 0 instead of an exception. With a single slot,
     * the stored character is compared exactly rather than looked up through charIndexes.
     */
    public int getCharacterCount(char c) {
        if(uniqueCount == 0 || c <0 || c > 128) {
            return 0;
        }
        else if(uniqueCount == 1) {
            return characters[0] == c ? counts[0] : 0;
        }
        else {
            int index = indexOfCharacter(c);
            return index == -1 ? 0 : counts[index];
        }
        
    }

    /**
     * Appends a new slot for an unseen character (case ignored) or adds count to its existing
     * slot; a count of 0 still creates a slot.
     */
    private void addCharacter(char c, int count) {
        if(c<0 || c >= 128) {
            throw new IllegalArgumentException("Character out of range: " + c);
        }
        int index = indexOfCharacter(c);
        if(index == -1) {
            assert uniqueCount < 128;
            charIndexes[Character.toUpperCase(c)] = charIndexes[Character.toLowerCase(c)] = uniqueCount;
            counts[uniqueCount] = count;
            characters[uniqueCount] = c;
            uniqueCount++;
        }
        else {
            counts[index] += count;
        }
    }

    /**
     * Recounts column columnIndex using only the rows whose indexes are in selectedRows. If
     * extraChar is given, it is added once per unselected row; e.g. with 10 rows and 3 selected,
     * extraChar gets 7 on top of what the 3 rows contribute.
     */
    public void selectRowsAndColumn(int columnIndex, Collection<Integer> selectedRows, Character extraChar) {
        if(selectedRows == null) {
            throw new NullPointerException("selectedSequenceNumbers must not be null; were you meaning to select the entire column? -- then call selectEntireColumn().");
        }
        countColumn(columnIndex, selectedRows, extraChar);
    }

    public void selectEntireColumn(int columnIndex) {
        countColumn(columnIndex, null, null);
    }

    /**
     * Recounts the characters in the given column; a null selectedRows counts every row.
     */
    private void countColumn(int columnIndex, Collection<Integer> selectedRows, Character extraChar) {
        if(sequences == null) {
            throw new UnsupportedOperationException("selectRowsAndColumn() may only be called on CharacterCounts constructed from SequenceCharSequnces");
        }
        if(columnIndex < 0 || columnIndex >= sequenceLength) {
            throw new IndexOutOfBoundsException("Expected 0 <= columnIndex < " + sequenceLength + ", got " + columnIndex);
        }
        int rowCount = sequences.size();
        int numRowsSelected = selectedRows == null ? rowCount : selectedRows.size();

        // Restarts the tally in the existing arrays; indexOfCharacter rejects the stale
        // charIndexes entries.
        uniqueCount = 0;
        if(extraChar != null) {
            addCharacter(extraChar, rowCount-numRowsSelected);
        }

        // A selection as large as the row count is treated as every row, and its indexes are not
        // read.
        if(numRowsSelected == rowCount) {
            for(SequenceCharSequence s : sequences) {
                addCharacter(s.charAt(columnIndex), 1);
            }
        }
        else {
            for(Integer i : selectedRows) {
                addCharacter(sequences.get(i).charAt(columnIndex), 1);
            }
        }
        collapseUracil();
    }

    /**
     * For nucleotides, folds U into T. When both exist, U's count joins T's and the last slot is
     * moved into U's slot to keep the slots contiguous; e.g. slots A,T,U,G with counts 1,2,3,4
     * become A,T,G with 1,5,4. When only U exists, its slot is renamed to T. Slot order can
     * change.
     */
    private void collapseUracil() {
        if(sequenceType != null && sequenceType.equals(SequenceType.NUCLEOTIDE)) {
            int t = indexOfCharacter('T');
            int u = indexOfCharacter('U');
            if(u != -1) {
                if(t != -1) {
                    counts[t] += counts[u];
                    if(u != uniqueCount - 1) {
                        char c = characters[uniqueCount - 1];
                        characters[u] = c;
                        counts[u] = counts[uniqueCount - 1];
                        charIndexes[Character.toUpperCase(c)] = u;
                        charIndexes[Character.toLowerCase(c)] = u;
                    }
                    uniqueCount--;
                }
                else {
                    characters[u] = 'T';
                    charIndexes[Character.toUpperCase('T')] = u;
                    charIndexes[Character.toLowerCase('T')] = u;
                }
            }
        }
    }

    /**
     * True when at most one slot has a nonzero count, so an empty tally, or one whose extra slots
     * are all zero, counts as identical.
     */
    public boolean isIdentical() {
        boolean foundFirstNonZeroCount = false;
        for(int i=0; i<uniqueCount; i++) {
            if(counts[i] > 0) {
                if(foundFirstNonZeroCount) {
                    return false;
                }
                else {
                    foundFirstNonZeroCount = true;
                }
            }
        }
        return true;
    }

    public SequenceType getSequenceType() {
        return sequenceType;
    }

    @Override
    public String toString() {
        StringBuilder bldr = new StringBuilder();
        // Lists nonzero slots in slot order, e.g. "A: 3, C: 1".
        for(int i=0; i < getNumUniqueCharacters(); i++) {
            if(getCharacterCount(i) > 0) {
                if(bldr.length() > 0) {
                    bldr.append(", ");
                }
                bldr.append(getCharacter(i)).append(": ").append(getCharacterCount(i));
            }
        }
        return bldr.toString();
    }

}
