/*
 * Tallies how often each residue character occurs in one alignment column. Distinct characters are
 * kept in the order they are first seen, and callers read them back by slot number. Tables built
 * once in the static block map ASCII characters, in either case, to nucleotide or amino acid state
 * indexes, and each instance picks one table when it is constructed. add fills the slots, and
 * clear resets them so the same object can count the next column without new arrays.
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
 * Counts the characters in an alignment column, for either nucleotide or amino acid sequences.
 * See {@link #SequenceListSummaryAlignmentColumnCharacters(boolean)}
 *
 */
class SequenceListSummaryAlignmentColumnCharacters extends PairwiseSimilarityCalculator.CharacterFrequencies {
    private int[] counts;
    private char[] characters;
    /**
     * Maps a state index to its slot in counts and characters, or to -1 if that state has not been
     * added since the last clear.
     */
    private int[] characterIndexes;
    private int uniqueCount;
    private int totalCount;
    private final boolean isNucleotide;
    private static final int[] nucleotideIndexMap;
    private static final int nucleotideStateCount;
    private static final char[] nucleotideCodes;
    private static final int[] aminoAcidIndexMap;
    private static final int aminoAcidStateCount;
    private static final char[] aminoAcidCodes;
    private final int[] indexMap;
    private final char[] codes;

    // caches for nucleotide and amino acid characters map, state count, and array of ordered characters.
    static {
        List<Character> nucleotideCharacters = new ArrayList<Character>();
        for (State state : Nucleotides.getStates()) {
            nucleotideCharacters.add(state.getCode().charAt(0));
        }

        nucleotideStateCount = nucleotideCharacters.size();
        nucleotideCodes = new char[nucleotideStateCount];

        // The 128 entries cover ASCII, and characters no state claims stay -1 so that add rejects
        // them.
        nucleotideIndexMap = new int[128];
        Arrays.fill(nucleotideIndexMap, -1);

        for (int i = 0, n = nucleotideCharacters.size(); i < n; ++i) {
            char c = nucleotideCharacters.get(i);
            nucleotideCodes[i] = c;
            nucleotideIndexMap[c] = i;
            nucleotideIndexMap[Character.toLowerCase(c)] = i;
        }
        // U and u take whatever index T got in the loop above, so this has to run after it, and
        // uracil and thymine then count as one state.
        nucleotideIndexMap['U'] = nucleotideIndexMap['T'];
        nucleotideIndexMap['u'] = nucleotideIndexMap['T'];

        List<Character> aminoAcidCharacters = new ArrayList<Character>();
        for (AminoAcidState state : AminoAcids.getStates()) {
            aminoAcidCharacters.add(state.getCode().charAt(0));
        }

        aminoAcidStateCount = aminoAcidCharacters.size();
        aminoAcidCodes = new char[aminoAcidStateCount];

        aminoAcidIndexMap = new int[128];
        Arrays.fill(aminoAcidIndexMap, -1);

        for (int i = 0, n = aminoAcidCharacters.size(); i < n; ++i) {
            char c = aminoAcidCharacters.get(i);
            aminoAcidCodes[i] = c;
            aminoAcidIndexMap[c] = i;
            aminoAcidIndexMap[Character.toLowerCase(c)] = i;
        }
    }

    SequenceListSummaryAlignmentColumnCharacters(boolean isNucleotide) {
        this.isNucleotide = isNucleotide;
        if (isNucleotide) {
            counts = new int[nucleotideStateCount];
            characters = new char[nucleotideStateCount];
            characterIndexes = new int[nucleotideStateCount];
            indexMap = nucleotideIndexMap;
            codes = nucleotideCodes;
        } else {
            counts = new int[aminoAcidStateCount];
            characters = new char[aminoAcidStateCount];
            characterIndexes = new int[aminoAcidStateCount];
            indexMap = aminoAcidIndexMap;
            codes = aminoAcidCodes;
        }
        // Without this, characterIndexes would start as all zeros and every state would seem to
        // own slot 0 already.
        clear();
    }

    public void add(char character, int count) {
        // The index maps hold only 128 entries, so larger character values are rejected before
        // they are used as an index.
        if (character < 0 || character >= 128) {
            throw new IllegalArgumentException("Invalid character: " + character + " #=" + (int) character);
        }
        int i = indexMap[character];
        if (i < 0) {
            throw new IllegalArgumentException("Invalid character: " + character + " #=" + (int) character);
        }
        // A state's first add since clear takes the next free slot. For example, adding ('A',3),
        // then ('C',1), then ('a',2) gives slot 0 = A with 5 and slot 1 = C with 1, with
        // uniqueCount 2 and totalCount 6.
        int index = characterIndexes[i];
        if (index == -1) {
            characterIndexes[i] = uniqueCount;
            counts[uniqueCount] = count;
            characters[uniqueCount] = codes[i];
            // The slot shows the canonical code for the state, except that it shows U when the
            // state is first seen as U or u.
            if (isNucleotide && (character=='U' || character=='u')) {
                characters[uniqueCount] = 'U';
            }
            ++uniqueCount;
        } else {
            counts[index] += count;
            // A later T or t switches a slot that shows U back to T.
            if (isNucleotide && (character=='T' || character=='t')) {
                characters[index] = 'T';
            }
        }
        totalCount += count;
    }

    public void clear() {
        // Only the slot lookup needs resetting, because a slot's count and character are
        // overwritten when a state first claims that slot again.
        uniqueCount = 0;
        totalCount = 0;
        Arrays.fill(characterIndexes, -1);
    }

    @Override
    public int getNumberOfUniqueCharacters() {
        return uniqueCount;
    }


    @Override
    public int getCharacterCount(int index) {
        // index is a slot number below uniqueCount, not a state index; slots above that may hold
        // values from before the last clear.
        return counts[index];
    }


    @Override
    public char getCharacter(int index) {
        return characters[index];
    }

    public int getNumberOfChars() {
        // The sum of every count added, unlike uniqueCount, which counts distinct states.
        return totalCount;
    }

}
