/*
 * Counts how often each residue character occurs in one alignment column, for the
 * character-frequency interface of PairwiseSimilarityCalculator. Static tables map ASCII
 * characters of either case to the position of a jebl nucleotide or amino-acid state, with U
 * sharing T's position. Each instance assigns compact slots in order of first appearance, so
 * getCharacter and getCharacterCount are indexed 0 to getNumberOfUniqueCharacters() - 1, and clear
 * resets it for the next column.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

@SuppressWarnings({"ForLoopReplaceableByForEach"})
class SequenceListSummaryAlignmentColumnCharacters extends PairwiseSimilarityCalculator.CharacterFrequencies {
    private static final int[] nucleotideCharToIndex;
    private static final int nucleotideCount;
    private static final char[] nucleotideCodes;
    private static final int[] aminoAcidCharToIndex;
    private static final int aminoAcidCount;
    private static final char[] aminoAcidCodes;
    
    static {
        List<Character> allCodes = new ArrayList<Character>();
        for(State state : Nucleotides.getStates()) {
            allCodes.add(state.getCode().charAt(0));
        }
        nucleotideCount = allCodes.size();
        nucleotideCodes = new char[nucleotideCount];
        // Lookup table for any 7-bit character; -1 marks a character that is not a state code,
        // which add rejects.
        nucleotideCharToIndex = new int[128];
        Arrays.fill(nucleotideCharToIndex, -1);
        // Only the first character of each state code is used, and upper and lower case map to the
        // same position.
        for(int i = 0, length = allCodes.size() ; i < length ; i++) {
            char c = allCodes.get(i);
            nucleotideCodes[i] = c;
            nucleotideCharToIndex[c] = i;
            nucleotideCharToIndex[Character.toLowerCase(c)] = i;
        }
        // RNA U and u count as T, so a column that mixes T and U gets a single slot.
        nucleotideCharToIndex['u'] = nucleotideCharToIndex['t'];
        nucleotideCharToIndex['U'] = nucleotideCharToIndex['T'];

        allCodes.clear();
        for(AminoAcidState state : AminoAcids.getStates()) {
            allCodes.add(state.getCode().charAt(0));
        }
        aminoAcidCount = allCodes.size();
        aminoAcidCodes = new char[aminoAcidCount];
        aminoAcidCharToIndex = new int[128];
        Arrays.fill(aminoAcidCharToIndex, -1);
        for(int i = 0, length = allCodes.size() ; i < length ; i++) {
            char c = allCodes.get(i);
            aminoAcidCodes[i] = c;
            aminoAcidCharToIndex[c] = i;
            aminoAcidCharToIndex[Character.toLowerCase(c)] = i;
        }
    }

    private final boolean nucleotide;
    private int[] characterCounts; //Indexed by unique slot, see uniqueIndexes
    private char[] characters;
    // Maps alphabet position to unique slot; -1 until that character is first seen in the current
    // column.
    private int[] uniqueIndexes;
    private final int[] charToIndex;
    private final char[] codes;
    private int numUnique;
    private int totalChars;

    SequenceListSummaryAlignmentColumnCharacters(boolean nucleotide) {
        this.nucleotide = nucleotide;
        if(nucleotide) {
            characterCounts = new int[nucleotideCount];
            characters = new char[nucleotideCount];
            uniqueIndexes = new int[nucleotideCount];
            charToIndex = nucleotideCharToIndex;
            codes = nucleotideCodes;
        }
        else {
            characterCounts = new int[aminoAcidCount];
            characters = new char[aminoAcidCount];
            uniqueIndexes = new int[aminoAcidCount];
            charToIndex = aminoAcidCharToIndex;
            codes = aminoAcidCodes;
        }
        clear();
    }

    /**
     * For performance, does not check if it has overflowed {@link #characterCounts} array (based on size of alphabet).
     * Doesn't check for negative values
     */
    public void add(char c, int count) {
        // A character outside 0-127 or not in the alphabet throws IllegalArgumentException, so the
        // lookup table is never indexed out of range.
        if(c < 0 || c >= 128) {
            throw new IllegalArgumentException("Invalid character: " + c + " #=" + (int)c);
        }
        int index = charToIndex[c];
        if(index < 0) {
            throw new IllegalArgumentException("Invalid character: " + c + " #=" + (int)c);
        }
        else {
            // Example: add('u', 2) then add('T', 3) share T's position. The first call opens slot
            // 0, labelled 'U', with count 2; the second adds 3 to give 5 and relabels the slot
            // 'T'. totalChars becomes 5.
            int uniqueIndex = uniqueIndexes[index];
            if(uniqueIndex == -1) {
                uniqueIndexes[index] = numUnique;
                characterCounts[numUnique] = count;
                characters[numUnique] = codes[index];
                if(nucleotide && (c == 'U' || c == 'u')) {
                    characters[numUnique] = 'U';
                }
                numUnique++;
            }
            else {
                characterCounts[uniqueIndex] += count;
                if(nucleotide && (c == 'T' || c == 't')) {
                    characters[uniqueIndex] = 'T';
                }
            }
            totalChars += count;
        }
    }

    // Only the slot mapping and the totals are reset. Old counts and characters are overwritten
    // when slots are reassigned, because a new slot's count is set rather than added to.
    public void clear() {
        numUnique = 0;
        totalChars = 0;
        Arrays.fill(uniqueIndexes, -1);
    }

    @Override
    public int getNumberOfUniqueCharacters() {
        return numUnique;
    }

    @Override
    public int getCharacterCount(int index) {
        // index is a unique slot, not an alphabet position.
        return characterCounts[index];
    }

    @Override
    public char getCharacter(int index) {
        return characters[index];
    }

    public int getNumberOfChars() {
        return totalChars;
    }
}
