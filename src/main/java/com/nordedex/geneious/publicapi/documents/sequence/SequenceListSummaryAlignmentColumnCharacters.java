/*
 * Counts how often each nucleotide or amino acid state occurs in one alignment column. A static
 * initializer builds a 128-entry ASCII-to-state table for each alphabet, covering upper and lower
 * case, and precomputes shared empty and single-count instances. Calling add on one of these
 * shared, cacheable instances never changes it: add returns a shared singleton or a fresh private
 * copy, while other instances are updated in place. Distinct states are stored in the order first
 * seen, and that order numbers getCharacter and getCharacterCount.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

/**
 * Character counts for one alignment column. Cacheable instances are shared for the empty
 * and single-character cases and return a new instance when added to.
 */
class SequenceListSummaryAlignmentColumnCharacters extends PairwiseSimilarityCalculator.CharacterFrequencies {
    

    /**
     * Characters at or above this code, or below zero, are rejected by indexOf.
     */
    private static final int ASCII_SIZE = 128;
    private static final int[] nucleotideCharToIndex;
    private static final int nucleotideStateCount;
    private static final char[] nucleotideCodes;
    private static final int[] aminoAcidCharToIndex;
    private static final int aminoAcidStateCount;
    private static final char[] aminoAcidCodes;

    private static SequenceListSummaryAlignmentColumnCharacters emptyNucleotide;
    private static SequenceListSummaryAlignmentColumnCharacters emptyProtein;
    private static SequenceListSummaryAlignmentColumnCharacters[] nucleotideSingletons;
    private static SequenceListSummaryAlignmentColumnCharacters[] proteinSingletons;

    static {
        List<Character> nucleotideCodeList = new ArrayList<Character>();
        for (State s : Nucleotides.getStates()) {
            nucleotideCodeList.add(s.getCode().charAt(0));
        }
        nucleotideStateCount = nucleotideCodeList.size();
        nucleotideCodes = new char[nucleotideStateCount];
        nucleotideCharToIndex = new int[ASCII_SIZE];
        Arrays.fill(nucleotideCharToIndex, -1);
        int codesSize = nucleotideCodeList.size();
        for (int i=0; i<codesSize; i++) {
            char c = nucleotideCodeList.get(i);
            nucleotideCodes[i] = c;
            nucleotideCharToIndex[c] = i;
            nucleotideCharToIndex[Character.toLowerCase(c)] = i;
        }
        // U and u share T's slot, so U and T in one column add to a single count.
        nucleotideCharToIndex['U'] = nucleotideCharToIndex['T'];
        nucleotideCharToIndex['u'] = nucleotideCharToIndex['T'];

        List<Character> aminoAcidCodeList = new ArrayList<Character>();
        for (AminoAcidState s : AminoAcids.getStates()) {
            aminoAcidCodeList.add(s.getCode().charAt(0));
        }
        aminoAcidStateCount = aminoAcidCodeList.size();
        aminoAcidCodes = new char[aminoAcidStateCount];
        aminoAcidCharToIndex = new int[ASCII_SIZE];
        Arrays.fill(aminoAcidCharToIndex, -1);
        int aminoAcidCodesSize = aminoAcidCodeList.size();
        for (int i=0; i<aminoAcidCodesSize; i++) {
            char c = aminoAcidCodeList.get(i);
            aminoAcidCodes[i] = c;
            aminoAcidCharToIndex[c] = i;
            aminoAcidCharToIndex[Character.toLowerCase(c)] = i;
        }

        // These instances are cacheable, so callers can hold them freely; add never mutates them.
        emptyNucleotide = new SequenceListSummaryAlignmentColumnCharacters(true, true);
        emptyProtein = new SequenceListSummaryAlignmentColumnCharacters(false, true);

        nucleotideSingletons = new SequenceListSummaryAlignmentColumnCharacters[nucleotideStateCount];
        proteinSingletons = new SequenceListSummaryAlignmentColumnCharacters[aminoAcidStateCount];

        for (int i=0; i<nucleotideCodes.length; i++) {
            // Each nucleotide and amino acid singleton holds a count of 1 for exactly one state
            // and is returned by add for a first count of 1.
            nucleotideSingletons[i] = new SequenceListSummaryAlignmentColumnCharacters(true, true);
            nucleotideSingletons[i].addCount(nucleotideCodes[i], 1);
        }
        for (int i=0; i<aminoAcidCodes.length; i++) {
            proteinSingletons[i] = new SequenceListSummaryAlignmentColumnCharacters(false, true);
            proteinSingletons[i].addCount(aminoAcidCodes[i], 1);
        }

    }

    /**
     * Returns a shared empty instance, so callers must keep the value returned by add rather than
     * expect this one to change.
     */
    public static SequenceListSummaryAlignmentColumnCharacters create(boolean nucleotides) {
        return nucleotides ? emptyNucleotide : emptyProtein;
    }

    /**
     * charIndexes maps each state index to its position in the first-seen arrays, with -1 meaning
     * unseen; the lookup and code tables are the shared static ones.
     */
    private SequenceListSummaryAlignmentColumnCharacters(boolean nucleotides, boolean cacheable) {
        this.nucleotide = nucleotides;
        this.cacheable = cacheable;
        if (nucleotides) {

            characterCounts = new int[nucleotideStateCount];
            characters = new char[nucleotideStateCount];
            charIndexes = new int[nucleotideStateCount];
            charToIndex = nucleotideCharToIndex;
            indexToCode = nucleotideCodes;
        }
        else {
            characterCounts = new int[aminoAcidStateCount];
            characters = new char[aminoAcidStateCount];
            charIndexes = new int[aminoAcidStateCount];
            charToIndex = aminoAcidCharToIndex;
            indexToCode = aminoAcidCodes;
        }
        uniqueCount = 0;
        totalCount = 0;
        Arrays.fill(charIndexes, -1);
    }

    private final boolean nucleotide;
    private final boolean cacheable;

    private int[] characterCounts;
    private char[] characters;
    private int[] charIndexes;
    private final int[] charToIndex;
    private final char[] indexToCode;
    private int uniqueCount;
    private int totalCount;

    /**
     * For example, empty nucleotide add('A', 1) returns the A singleton, while add('A', 2) returns
     * a new copy with A:2. Calling the singleton's add('C', 1) copies A:1 into a new instance and
     * then adds C:1. indexOf runs first, so an invalid character throws even on the copy path.
     */
    public SequenceListSummaryAlignmentColumnCharacters add(char c, int count) {
        if (cacheable) {
            int index = indexOf(c);
            if (totalCount == 0 && count == 1) {
                return nucleotide ?  nucleotideSingletons[index] : proteinSingletons[index];
            }
            SequenceListSummaryAlignmentColumnCharacters result = new SequenceListSummaryAlignmentColumnCharacters(nucleotide, false);
            for (int i=0; i<this.getNumberOfUniqueCharacters(); i++) {
                result.addCount(this.getCharacter(i), this.getCharacterCount(i));
            }
            result.addCount(c, count);
            return result;
        }
        addCount(c, count);
        return this;
    }

    /**
     * Throws IllegalArgumentException both for codes outside ASCII and for ASCII characters that
     * map to no state of this alphabet.
     */
    private int indexOf(char c) {
        if (c < 0 || c >= ASCII_SIZE) {
            throw new IllegalArgumentException("Invalid character: " + c +" #="+((int)c));
        }
        int index = charToIndex[c];
        if (index < 0) {
            throw new IllegalArgumentException("Invalid character: " + c +" #="+((int)c));
        }
        return index;
    }

    /**
     * A new state takes the next first-seen slot and is labelled with the alphabet's code. A slot
     * first created by U or u is labelled 'U', and a later T or t relabels it 'T'. So adding U
     * then T gives one slot 'T' with count 2, while T then U stays 'T'.
     */
    private void addCount(char c, int count) {
        final int index = indexOf(c);
        int charIndex = charIndexes[index];
        if (charIndex == -1) {
            charIndexes[index] = uniqueCount;
            this.characterCounts[uniqueCount] = count;
            characters[uniqueCount] = indexToCode[index];
            if (nucleotide && (c == 'U' || c == 'u')) {
                characters[uniqueCount] = 'U';
            }
            uniqueCount++;

        }
        else {
            this.characterCounts[charIndex] += count;
            if (nucleotide && (c == 'T' || c == 't')) {
                characters[charIndex] = 'T';
            }
        }
        totalCount += count;
    }

    public int getNumberOfUniqueCharacters() {
        return uniqueCount;
    }

    /**
     * Valid positions run from 0 to getNumberOfUniqueCharacters() - 1; the arrays are sized for
     * the whole alphabet.
     */
    public int getCharacterCount(int uniqueCharacterNumber) {
        return characterCounts[uniqueCharacterNumber];
    }

    public char getCharacter(int uniqueCharacterNumber) {
        return characters[uniqueCharacterNumber];
    }

    public int getNumTotalCharacters() {
        return totalCount;
    }
}
