package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fixed list of character sets (alphabets) that compactly stored sequences use: each stored
 * residue is an index into its sequence's set, so the smaller the set the fewer bits a residue takes.
 * A set is identified in stored data by its index in the list, so the list must only ever be added to.
 */
public final class SequenceCharacterSets {

    /** Characters allowed in a nucleotide sequence. */
    private static final String NUCLEOTIDE_CHARACTERS = "ACGTURYKMSWBDHVN-acgturykmswbdhvn";

    private static final List<CharacterSet> CHARACTER_SETS;

    static {
        List<CharacterSet> sets = new ArrayList<CharacterSet>();
        String[] definitions = {
                "ACGT",
                "ACGU",
                "ACGTN-",
                "ACGUN-",
                "ACGTacgt",
                "ACGTNacgtn-",
                "ACGTRYKMSWBDHVN-",
                "ACGURYKMSWBDHVN-",
                NUCLEOTIDE_CHARACTERS,
                "ACDEFGHIKLMNPQRSTVWY",
                "ACDEFGHIKLMNPQRSTVWYBZJUOX*-",
                "ACDEFGHIKLMNPQRSTVWYBZJUOX*-acdefghiklmnpqrstvwybzjuox",
                printableAscii()
        };
        for (String definition : definitions) {
            sets.add(new CharacterSet(definition.toCharArray(), sets.size()));
        }
        CHARACTER_SETS = Collections.unmodifiableList(sets);
    }

    private SequenceCharacterSets() {
    }

    private static String printableAscii() {
        StringBuilder builder = new StringBuilder();
        for (char c = ' '; c < 127; c++) {
            builder.append(c);
        }
        return builder.toString();
    }

    /**
     * @return the first (smallest) set in the list holding every character of sequence from start
     *         (inclusive) to end (exclusive), matching case; or null if no set holds them all.
     */
    public static CharacterSet getCharacterSet(CharSequence sequence, int start, int end) {
        boolean[] present = new boolean[CharacterSet.TABLE_SIZE];
        for (int i = start; i < end; i++) {
            char c = sequence.charAt(i);
            if (c >= CharacterSet.TABLE_SIZE) {
                return null;
            }
            present[c] = true;
        }
        for (CharacterSet characterSet : CHARACTER_SETS) {
            if (characterSet.containsAll(present)) {
                return characterSet;
            }
        }
        return null;
    }

    /**
     * @return the set with the given {@link CharacterSet#getIndexInCharacterSetList() index}.
     */
    public static CharacterSet getCharacterSetForIndex(int index) {
        return CHARACTER_SETS.get(index);
    }

    /**
     * @return the complement of a nucleotide character (keeping its case); A complements to U in a
     *         set with U but no T.
     */
    private static char complement(char c, boolean rna) {
        boolean lower = Character.isLowerCase(c);
        char upper = Character.toUpperCase(c);
        char result;
        switch (upper) {
            case 'A': result = rna ? 'U' : 'T'; break;
            case 'T': case 'U': result = 'A'; break;
            case 'C': result = 'G'; break;
            case 'G': result = 'C'; break;
            case 'R': result = 'Y'; break;
            case 'Y': result = 'R'; break;
            case 'K': result = 'M'; break;
            case 'M': result = 'K'; break;
            case 'B': result = 'V'; break;
            case 'V': result = 'B'; break;
            case 'D': result = 'H'; break;
            case 'H': result = 'D'; break;
            default: result = upper; break;  // S, W, N and gaps complement to themselves
        }
        return lower ? Character.toLowerCase(result) : result;
    }

    /**
     * One alphabet: an ordered array of characters (states), with tables from character to state.
     */
    public static final class CharacterSet {
        /** Tables cover 7-bit characters. */
        static final int TABLE_SIZE = 128;

        private final char[] characters;
        private final int indexInList;
        private final int[] indexByCharacterCaseSensitive = new int[TABLE_SIZE];
        private final int[] indexByCharacterCaseInsensitive = new int[TABLE_SIZE];
        private final boolean validNucleotideSet;
        private final boolean reverseComplementSupported;

        private CharacterSet(char[] characters, int indexInList) {
            this.characters = characters;
            this.indexInList = indexInList;
            java.util.Arrays.fill(indexByCharacterCaseSensitive, -1);
            for (int i = 0; i < characters.length; i++) {
                indexByCharacterCaseSensitive[characters[i]] = i;
            }
            for (char c = 0; c < TABLE_SIZE; c++) {
                int index = indexByCharacterCaseSensitive[c];
                if (index < 0) {
                    char otherCase = Character.isUpperCase(c) ? Character.toLowerCase(c) : Character.toUpperCase(c);
                    index = otherCase < TABLE_SIZE ? indexByCharacterCaseSensitive[otherCase] : -1;
                }
                indexByCharacterCaseInsensitive[c] = index;
            }
            boolean nucleotide = true;
            for (char c : characters) {
                nucleotide &= NUCLEOTIDE_CHARACTERS.indexOf(c) >= 0;
            }
            this.validNucleotideSet = nucleotide;
            boolean rna = contains('U') && !contains('T');
            boolean closed = nucleotide;
            for (char c : characters) {
                closed &= contains(complement(c, rna));
            }
            this.reverseComplementSupported = closed;
        }

        private boolean contains(char c) {
            return c < TABLE_SIZE && indexByCharacterCaseSensitive[c] >= 0;
        }

        boolean containsAll(boolean[] present) {
            for (int c = 0; c < present.length; c++) {
                if (present[c] && indexByCharacterCaseSensitive[c] < 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * @return the characters of this set, indexed by state (do not modify).
         */
        public char[] getCharacterSet() {
            return characters;
        }

        /**
         * @return for each 7-bit character, its state in this set, or -1 if not in the set (do not modify).
         */
        public int[] getIndexByCharacterCaseSensitive() {
            return indexByCharacterCaseSensitive;
        }

        /**
         * Like {@link #getIndexByCharacterCaseSensitive()}, but a character not in the set maps to the
         * state of its other case if that is in the set (do not modify).
         */
        public int[] getIndexByCharacterCaseInsensitive() {
            return indexByCharacterCaseInsensitive;
        }

        /**
         * @return true if every character of this set may appear in a nucleotide sequence.
         */
        public boolean isValidNucleotideSet() {
            return validNucleotideSet;
        }

        /**
         * @return true if this is a nucleotide set holding the complement of each of its characters,
         *         so a reverse complement can be stored with the same set.
         */
        public boolean reverseComplementSupported() {
            return reverseComplementSupported;
        }

        /**
         * @return the index of this set in the list; see {@link SequenceCharacterSets#getCharacterSetForIndex}.
         */
        public int getIndexInCharacterSetList() {
            return indexInList;
        }

        @Override
        public String toString() {
            return new String(characters);
        }
    }
}
