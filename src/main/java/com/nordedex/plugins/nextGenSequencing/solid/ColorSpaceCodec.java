/*
 * Turns SOLiD colour-space text into nucleotide strings. The input either starts with a nucleotide
 * followed by colour digits 0 to 3, decoded left to right, or ends with one, decoded right to
 * left. Each step looks up the neighbouring base and the colour in a table filled once from
 * computeNucleotide, which does the index arithmetic on jebl nucleotide states. decodeProcessed
 * and decodeUnprocessed differ only in whether the first output character is dropped.
 */
package com.nordedex.plugins.nextGenSequencing.solid;

import java.util.regex.Pattern;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

/**
 * Decodes SOLiD color space strings to nucleotides. A color is the difference of the state indexes
 * of two neighbouring nucleotides, mirrored when the first of the two is a pyrimidine.
 */
public class ColorSpaceCodec {

    private ColorSpaceCodec() {
    }

    final static Pattern NUCLEOTIDE_PATTERN = Pattern.compile("[ACGT]+");

    final static Pattern COLOR_PATTERN = Pattern.compile("[ACGT][0-3]*");

    final static Pattern REVERSE_COLOR_PATTERN = Pattern.compile("[0-3]*[ACGT]");

    /**
     * Indexed directly by char values; entries left at 0 mark pairs that were never filled.
     */
    private static final char[][] forwardTable = buildForwardTable();
    private static final char[][] reverseTable = buildReverseTable();

    /**
     * Fills entries for upper- and lower-case nucleotides against every colour digit, so
     * lookupNucleotide needs no arithmetic.
     */
    private static char[][] buildForwardTable() {
        char[][] decodeTable = new char[128][128];
        for (char nucleotide : "ACGTacgt".toCharArray()) {
            for (char color : "0123".toCharArray()) {
                decodeTable[nucleotide][color] = computeNucleotide(nucleotide, color);
            }
        }
        return decodeTable;
    }

    /**
     * Same layout keyed by two nucleotides, holding the colour between them.
     */
    private static char[][] buildReverseTable() {
        char[][] decodeTable = new char[128][128];
        for (char nucleotide1 : "ACGTacgt".toCharArray()) {
            for (char nucleotide2 : "ACGTacgt".toCharArray()) {
                decodeTable[nucleotide1][nucleotide2] = computeColor(nucleotide1, nucleotide2);
            }
        }
        return decodeTable;
    }

    /**
     * A zero entry means the pair was never filled, so a base outside ACGT or a colour outside 0
     * to 3 ends in IllegalArgumentException.
     */
    static char lookupNucleotide(char nucleotide, char colorCode) {
        if (((nucleotide >= 0) && (nucleotide < 128))
                && ((colorCode >= 0) && (colorCode <= 128))) {
            char decoded = forwardTable[nucleotide][colorCode];
            if (decoded != 0) return decoded;
        }
        throw new IllegalArgumentException("Expected nucleotide and color, got " + nucleotide + ", " + colorCode);
    }

    static boolean isNucleotides(CharSequence text) {
        return COLOR_PATTERN.matcher(text).matches();
    }

    static boolean endsWithNucleotide(CharSequence text) {
        return REVERSE_COLOR_PATTERN.matcher(text).matches();
    }

    private static NucleotideState getNucleotideState(char nucleotideCode) {
        NucleotideState nucleotideState = Nucleotides.getState(nucleotideCode);
        if (nucleotideState != null && !nucleotideState.isAmbiguous()) return nucleotideState;
        throw new IllegalArgumentException("Expected nucleotide, got " + nucleotideState);
    }

    /**
     * Adds the colour to the previous state's index modulo 4. After a pyrimidine the colour c is
     * first mirrored to (4 - c) % 4, which maps 1 and 3 onto each other and leaves 0 and 2
     * unchanged. For example, a purine at index 0 with colour 2 gives index 2.
     */
    static char computeNucleotide(char nucleotideCode, final char colorCode) {
        State previous = getNucleotideState(nucleotideCode);
        int colorIndex = colorCode - '0';
        if (colorIndex < 0 || colorIndex > 3) throw new IllegalArgumentException("Expected 0..3, got " + colorCode);
        if (Nucleotides.isPyrimidine(previous)) {
            // colors are mirrored after a pyrimidine
            colorIndex = (4 - colorIndex) % 4;
        }
        int nucleotideIndex = (previous.getIndex() + colorIndex + 4) % 4;
        return Nucleotides.getState(nucleotideIndex).getCode().charAt(0);
    }

    static char computeColor(char firstCode, char secondCode) {
        State first = getNucleotideState(firstCode);
        int firstIndex = first.getIndex();
        NucleotideState second = getNucleotideState(secondCode);
        int secondIndex = second.getIndex();
        // Index difference modulo 4, where the +4 keeps it non-negative, then mirrored after a
        // pyrimidine as in computeNucleotide.
        int colorIndex = (secondIndex - firstIndex + 4) % 4;
        // colors are mirrored after a pyrimidine
        if (Nucleotides.isPyrimidine(first)) {
            colorIndex = (4 - colorIndex) % 4;
        }
        return (char) (colorIndex + '0');
    }

    /**
     * The output array is as long as the input, with the given nucleotide taking one slot. The
     * offset then trims from the front, so offset 1 returns one character fewer; "T0123", for
     * instance, yields 4 bases.
     */
    private static String decode(CharSequence colorSpace, final int offset) {
        final char[] nucleotides = new char[colorSpace.length()];
        if (isNucleotides(colorSpace)) {
            nucleotides[0] = colorSpace.charAt(0);

            for (int i = 1; i < colorSpace.length(); i++) {
                final char colorCode = colorSpace.charAt(i);
                nucleotides[i] = lookupNucleotide(nucleotides[i-1], colorCode);
            }
        } else if (endsWithNucleotide(colorSpace)) {
            int lastNucleotideIndex = colorSpace.length() - 1;
            nucleotides[lastNucleotideIndex] = colorSpace.charAt(lastNucleotideIndex);
            for (int i = colorSpace.length() - 2; i >= 0; i--) {
                char colorCode = colorSpace.charAt(i);
                nucleotides[i] = lookupNucleotide(nucleotides[i+1], colorCode);
            }
        } else throw new IllegalArgumentException("Invalid color space string " + colorSpace);
        String decoded = new String(nucleotides, offset, nucleotides.length - offset);
        assert NUCLEOTIDE_PATTERN.matcher(decoded).matches() : decoded;
        return decoded;
    }

    public static String decodeProcessed(CharSequence colorSpace) {
        return decode(colorSpace, 1);
    }

    public static String decodeUnprocessed(CharSequence colorSpace) {
        return decode(colorSpace, 0);
    }
}
