package com.nordedex.blast;

import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.utilities.IntArray;

import java.util.Set;

import jebl.evolution.align.scores.Scores;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

/**
 * Maps sequences and sequence subsequences onto sets of integers.
 */
public class WordMapper {
    private int wordSize;
    private int alphabetSize;
    private int[][] codesByChar;    // one character code gives you many word codes
    private byte[] charToCode;
    private int numberOfWords;
    private int leadingPlaceValue;
    private char[] alphabet;
    private String name;
    private int maximumAmbiguity = 1;

    /**
     * For nucleotides the ambiguity states come from Nucleotides, otherwise from AminoAcids; every
     * canonical state must be a plain alphabet letter or construction fails.
     */
    private WordMapper(String name, int wordSize, String alphabet, char unknownCode, String ambiguityCodes, boolean processLowerCaseLetters, int maximumAmbiguity) {
        codesByChar = new int[256][];
        charToCode = new byte[256];
        this.maximumAmbiguity = maximumAmbiguity;
        this.wordSize = wordSize;
        this.name = name;
        this.alphabet = alphabet.toCharArray();
        this.alphabetSize = alphabet.length();

        for(int i=0; i<256; i++) {
            // Any byte not listed below maps to the unknown code, which is then expanded like an
            // ambiguity.
            charToCode[i] = (byte)unknownCode;
        }
        charToCode[(int)'-'] = (byte) '-';  // gap

        numberOfWords = 1;
        for(int i = 0; i< wordSize; i++) {
            // Checked before multiplying so alphabetSize^wordSize can never overflow an int.
            if(numberOfWords > Integer.MAX_VALUE/alphabetSize) {
                throw new IllegalArgumentException("word size is too large (alphabetSize ^ wordSize is too big)");
            }
            numberOfWords *= alphabetSize;
        }
        // Place value of a word's first character, e.g. 4^10/4 = 4^9 for ten-letter nucleotide
        // words; used to drop that character when sliding.
        leadingPlaceValue = numberOfWords/alphabetSize;


        // now add normal alphabet characters

        for(int i = 0; i<this.alphabet.length; i++) {
            char a = this.alphabet[i];
            charToCode[Character.toLowerCase(a)] = (byte) a;
            charToCode[Character.toUpperCase(a)] = (byte)a;
            codesByChar[(int)a] = new int[] { i };
        }

        if(processLowerCaseLetters) {
            // U maps to T so RNA sequences use the same word codes as DNA.
            charToCode[(int)'u'] = charToCode[(int)'t'];
            charToCode[(int)'U'] = charToCode[(int)'t'];
        }
        String ambiguitiesWithUnknown = unknownCode+ambiguityCodes;
        for(int j=0; j<ambiguitiesWithUnknown.length(); j++) {
            char c = ambiguitiesWithUnknown.charAt(j);
            charToCode[Character.toLowerCase(c)] = (byte)c;
            charToCode[Character.toUpperCase(c)] = (byte)c;
            Set<? extends State> states;
            if(processLowerCaseLetters) {
                states = Nucleotides.getState(c).getCanonicalStates();
            } else {
                states = AminoAcids.getState(c).getCanonicalStates();
            }
            int[] codes = new int[states.size()];
            int pos = 0;
            for(State state1 : states) {
                char len = state1.getCode().charAt(0);
                // Each canonical state's letter is looked up through charToCode, so the plain
                // alphabet must already be filled in above.
                int[] data = codesByChar[charToCode[len]];
                if(data == null) {
                    throw new IllegalStateException("state1="+state1);
                }
                assert data.length == 1;
                codes[pos++] = data[0];
            }
            codesByChar[(int)c] = codes;
            charToCode[Character.toLowerCase(c)] = (byte)c;
            charToCode[Character.toUpperCase(c)] = (byte)c;
        }
    }

    public int getWordSize() {
        return wordSize;
    }

    /**
     * @param bytes the subsequence within the sequence
     * @param bytesOffset the offset within a particular seqeunce.
     * @param result the result int for the given sequence. This and all following data are destroyed.
     */
    public IntArray wordToIntegers(byte[] bytes, int bytesOffset, IntArray result) {
        result.length = 1;
        result.array[0] = 0;
        for(int j=0; j<wordSize; j++) {
            byte b = bytes[bytesOffset+j];
            // Bytes must be non-negative, as they index 256-entry tables.
            int[] integers = codesByChar[charToCode[b]];
            if(integers.length == 1) {
                // unambiguous happy route
                int position = integers[0];
                for(int i=0; i<result.length; i++) {
                    result.array[i] = result.array[i]*alphabetSize+position;
                }
            } else {
                // there is an ambiguity to deal with.
                int productOfLengths = result.length* integers.length;
                // If expanding the ambiguities would exceed the array's capacity the word yields
                // no codes at all.
                if(productOfLengths > result.array.length) {
                    // big expansions mean no results, it will match everything badly and take forever to expand
                    // and is therefore a bad idea.
                    result.length = 0;
                    break;
                }
                // subsequent characters can still change subsequent result strings so we need to do a big expansion.
                for(int k=0; k<result.length; k++) {
                    for(int l= integers.length-1; l>=0; l--) {
                        // Writing from the highest l down keeps result.array[k] intact until its
                        // last use, since l = 0 writes back to k itself.
                        result.array[l*result.length+k] = result.array[k]*alphabetSize+integers[l];
                    }
                }
                result.length *= integers.length;
            }
        }
        return result;
    }

    /**
     * changes an existing mapping so it starts one character later.
     */
    public IntArray wordToIntegers(IntArray existingWords, byte[] bytes, int bytesOffset) {
        // An empty list cannot be slid, so the word is rebuilt from scratch.
        if(existingWords.length == 0) {
            return wordToIntegers(bytes, bytesOffset, existingWords);
        }

        IntArray result = existingWords;

        // step 1 - remove the first character to move all existing words along
        byte b = bytes[bytesOffset-1];
        int[] integers = codesByChar[charToCode[b]];
        if(integers.length == 1) {
            // unambiguous happy route
            int position = integers[0];
            for(int i=0; i<existingWords.length; i++) {
                existingWords.array[i] = existingWords.array[i]-leadingPlaceValue*position;
            }
        } else {
            // there is an ambiguity to deal with.
            int productOfLengths = existingWords.length /integers.length;
            // slightly trickier than the one character case.
            for(int k=0; k<productOfLengths; k++) {
                int firstChar = integers[0];
                result.array[k] = result.array[k*integers.length]-leadingPlaceValue*firstChar;
            }
            result.length = productOfLengths;
        }

        // step 2 - add a character to the end of the word
        b = bytes[bytesOffset+wordSize-1];
        integers = codesByChar[charToCode[b]];
        if(integers.length == 1) {
            // unambiguous happy route
            int position = integers[0];
            for(int i=0; i<result.length; i++) {
                result.array[i] = result.array[i]*alphabetSize+position;
            }
        } else {
            // there is an ambiguity to deal with.
            int productOfLengths = result.length* integers.length;
            if(productOfLengths > result.array.length) {
                // big expansions mean no results, it will match everything badly and take forever to expand
                // and is therefore a bad idea.
                result.length = 0;
                return result;
            }
            // subsequent characters can still change subsequent result strings so we need to do a big expansion.
            for(int k=0; k<result.length; k++) {
                for(int l= integers.length-1; l>=0; l--) {
                    result.array[l*result.length+k] = result.array[k]*alphabetSize+integers[l];
                }
            }
            result.length *= integers.length;
        }
        return result;
    }

    public int getNumberOfWords() {
        return numberOfWords;
    }

    public String getName() {
        return name;
    }

    /**
     * @param series a byte array containing data
     * @return true if every byte maps onto itself. False if some changes needs to be made. This is useful
     * as an optimisation to see if you have to normalize() the series.
     */
    private boolean isNormalized(byte[] series) {
        for(byte b : series) {
            if(charToCode[b] != b) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param sequence a CharSequence.
     * @return a byte array whose contents have been normalized. This may return the internal byte[].
     */
    public byte[] asNormalizedSequence(CharSequence sequence) {
        // Unwrap to reach a byte-backed sequence whose bytes can be returned directly without
        // copying.
        if(sequence instanceof SequenceCharSequence) {
            sequence = ((SequenceCharSequence)sequence).getInternalCharSequence();
        }
        if(sequence instanceof ByteBackedCharSequence) {
            byte[] sequenceBytes = ((ByteBackedCharSequence)sequence).getBytes();
            // The returned array may be shared with the sequence, so callers must not modify it.
            if(isNormalized(sequenceBytes)) {
                return sequenceBytes;
            }
        }
        // Gaps are removed, so positions in the result are ungapped positions.
        int length = sequence.length()- CharSequenceUtilities.count('-', sequence);
        byte[] bytes = new byte[length];

        int j = 0;
        for(int i=0; i<sequence.length(); i++) {
            char c = sequence.charAt(i);
            if(c != '-') {
                byte b = charToCode[c];
                bytes[j++] = b;
            }
        }
        assert j == length;
        return bytes;
    }

    /**
     * Indexed by char; only entries below 128 are filled, the rest stay zero.
     */
    private static byte[] complementTable = new byte[65535];
    static {
        for(char c = 0; c < 128; c++) {
            if(c < 128) {
                NucleotideState ns = Nucleotides.getState(c);
                if(ns != null) {
                    char c2 = Nucleotides.getComplementaryState(ns).getCode().charAt(0);
                    // Preserves the case of the original letter.
                    complementTable[c] = (byte) (Character.isUpperCase(c) ? Character.toUpperCase(c2) : Character.toLowerCase(c2));
                }
            }
        }
    }

    public byte[] reverseComplement(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for(int i = 0; i < bytes.length; i++) {
            // The complement is passed back through charToCode, so unknown bytes end up as the
            // unknown code.
            result[bytes.length-1-i] = charToCode[complementTable[bytes[i]]];
        }
        return result;
    }

    /**
     * Produces an integer for each word and all words within a particular scoreComparison distance.
     * @param bytes the sequence containing the word
     * @param sequencePosition position within the sequence
     * @param integers result
     * @param neighborhoodThreshold how far away from the normal score a neighbour can be.
     */
    public IntArray wordToIntegers(byte[] bytes, int sequencePosition, IntArray integers, Scores scores, float neighborhoodThreshold) {
        IntArray list = wordToIntegers(bytes, sequencePosition, integers);
        if(neighborhoodThreshold == 0 || list.length == 0) {
            return list;
        }
        String word = new String(bytes, sequencePosition, wordSize);
        float[] maxScores = new float[wordSize];
        char[] wordArray = word.toCharArray();
        // Built from the end backwards: maxScores[i] is the running total needed at position i so
        // that the best possible remaining positions can still reach the threshold.
        for(int i = maxScores.length-1; i>=0; i--) {
            maxScores[i] = neighborhoodThreshold;
            float maxScoreForNextSymbol = Float.MIN_VALUE;
            for(int j = 0; j < alphabetSize; j++) {
                float score = scores.score[wordArray[i]][alphabet[j]];
                if(score > maxScoreForNextSymbol) {
                    maxScoreForNextSymbol = score;
                }
            }
            neighborhoodThreshold -= maxScoreForNextSymbol;
        }
        // A single exact code is kept so collectNeighbors can skip a duplicate of it; an ambiguous
        // expansion is discarded and recomputed exhaustively.
        if(list.length != 1) {
            list.clear();
        }
        // we have to do an exhaustive search, otherwise we will miss neighbourhood matches if the original word
        // has any ambiguities in it.
        collectNeighbors(0, 0, 0, maxScores, wordArray, scores, list, list.array.length);
        return list;
    }

    private void collectNeighbors(int position, float score, int currentCode, float[] maxScores, char[] targetWord, Scores scores, IntArray integers, int maximumSize) {
        if(position == wordSize) {
            // Stops adding at maximumSize and skips a code equal to the first stored one.
            if(integers.length < maximumSize && (integers.length < 1 || integers.array[0] != currentCode)) {
                integers.add(currentCode);
            }
            return;
        }
        for(int j = 0; j < alphabetSize; j++) {
            float nextScore = scores.score[targetWord[position]][alphabet[j]];
            // Prunes a branch whose score cannot reach the threshold even with the best later
            // symbols.
            if(score + nextScore < maxScores[position]) {
                continue;
            }
            collectNeighbors(position+1, score+nextScore, currentCode*alphabetSize+j, maxScores, targetWord, scores, integers, maximumSize);
        }
    }

    /**
     * Nucelotide mapper with no ambiguities allowed
     * @param wordSize words from ACGT only.
     * @return a new mapper.
     */
    public static WordMapper nucleotideMapper(int wordSize) {
        return new WordMapper("Nucleotide", wordSize, "ACGT", 'N', "RYMWSKBDHV", true, 1);
    }
    public static WordMapper nucleotideMapper(int wordSize, int maximumAmbiguity) {
        return new WordMapper("Nucleotide", wordSize, "ACGT", 'N', "RYMWSKBDHV", true, maximumAmbiguity);
    }

    public static WordMapper proteinMapper(int wordSize) {
        // the last character, O is to represent pyrrolysine
        return new WordMapper("Protein", wordSize, "GAPVILFMSCTNQHYWDEKRUO", 'X', "BZJ", false, 1);
    }

    public int getMaximumAmbiguity() {
        return maximumAmbiguity;
    }
}
