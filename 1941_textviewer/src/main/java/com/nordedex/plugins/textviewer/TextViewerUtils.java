package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.awt.Color;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;

/**
 * Provides utility methods for the text viewer plugin.
 *
 */
class TextViewerUtils {
    /**
     * Calculates the frame offset at a point compared to a given previous point.
     *
     * @param currentIndex    The index of the current point
     * @param previousIndex   The index of the previous point
     * @param frameLength     The length of the frame
     * @return                The frame offset of the current point, or -1 if {@code frameLength} is negative
     */
    static int frameOffset(int currentIndex, int previousIndex, int frameLength) {
        // Only negative lengths are rejected here; zero still reaches the modulo below.
        if(frameLength < 0) {
            return -1;
        }
        // Result lies in [1-frameLength, 0]. Example: currentIndex 0, previousIndex 4, frameLength
        // 3 gives ((4+2)%3)+1-3 = -2. A frameLength of zero is not caught by the check above and
        // divides by zero.
        return ((previousIndex-currentIndex + frameLength-1) % frameLength)+1-frameLength;
    }

    /**
     * Formats a string of nucleotides or amino acids into a human-readable sequence.
     *
     * @param bases           String of bases or amino acid residues
     * @param spaced          {@code true} if a space should follow every symbol
     * @param textCase        The case of the bases.  For example, uppercase or lowercase.
     * @param amino           Whether each symbol should be written as its three-letter amino acid name.
     * @param start           The start position of the subsequence being formatted
     * @param length          The length of the subsequence being formatted
     * @param reverse         Whether to return the sequence in reverse or not.  This will not modify the actual
     *                        nucleotide bases characters.
     * @param preceededBySpace Column to pad to before the first symbol; if negative, no space is put before it.
     * @param followedBySpace  Number of spaces to append at the end; if negative, no space is put after the last symbol.
     * @return A formatted sequence of the input nucleotides or amino acids
     */
    static String formatSequence(CharSequence bases, boolean spaced, PatentFormatOptions.Case textCase, boolean amino,
            int start, int length, boolean reverse, int preceededBySpace, int followedBySpace) {
        StringBuilder builder = new StringBuilder();
        CharSequence charSequence;
        final int oldPreceeded = preceededBySpace;
        final int oldFollowed = followedBySpace;
        // Reversing swaps the leading and trailing padding so the padding stays on the same visual
        // side as the original neighbouring text.
        if(reverse) {
            StringBuilder sb = new StringBuilder(length);
            // The subsequence is copied into a builder because CharSequence has no reverse.
            sb.append(bases.subSequence(start, start+length));
            charSequence = sb.reverse();
            preceededBySpace = oldFollowed;
            followedBySpace = oldPreceeded;
        } else {
            charSequence = bases.subSequence(start, start + length);
        }
        for(int i = 0; i < charSequence.length(); i++) {
            char character = charSequence.charAt(i);
            // Padding is only applied before the first symbol, and only for a positive column;
            // zero or negative means no padding.
            if(i == 0 && preceededBySpace > 0)
                padTo(builder, preceededBySpace);
            if(amino) {
                // Three-letter names are four columns apart only when spaced is true, matching the
                // four-column step used by codonNumbers.
                AminoAcidState state = AminoAcids.getState(character);
                if (state == null) {
                    throw new IllegalArgumentException("Character has no valid state: " + character);
                }
                builder.append(state.getThreeLetterName());
            } else {
                // In single-letter mode each symbol is surrounded by spaces; the outer ones are
                // dropped when the matching padding argument is negative.
                if(i > 0 || preceededBySpace >= 0)
                    builder.append(' ');
                builder.append(character);
                if(i < charSequence.length()-1 || followedBySpace >= 0)
                    builder.append(' ');
            }
            if(spaced)
                builder.append(' ');
        }

        // A negative followedBySpace makes the target shorter than the builder, so padTo adds
        // nothing.
        padTo(builder, builder.length() + followedBySpace);
        return applyCase(builder, textCase);
    }

    static void padTo(StringBuilder builder, int length) {
        // Padding never truncates: if the builder is already at or past length, nothing is
        // appended.
        int spacesNeeded = length-builder.length();
        builder.append(spacesNeeded > 0 ? Stream.generate(() -> " ").limit(spacesNeeded).collect(Collectors.joining()) : "");
    }

    private static String applyCase(CharSequence bases, PatentFormatOptions.Case caseOption) {
        switch (caseOption) {
            case Upper:
                return bases.toString().toUpperCase();
            case Lower:
                return bases.toString().toLowerCase();
            default:
                return bases.toString();
        }
    }

    static char applyCaseToChar(char character, PatentFormatOptions.Case caseOption) {
        switch (caseOption) {
            case Upper:
                return Character.toUpperCase(character);
            case Lower:
                return Character.toLowerCase(character);
            default:
                return character;
        }
    }

    /**
     * Generates a string of codon or block positions to line up with a human-readable sequence of formatted
     * nucleotides or amino acids.  Only positions that are multiples of {@code stride}, and position 1, are
     * written; all other positions are left blank.
     *
     * @param firstCodon            Index of the first codon to mark.
     * @param numCodons             Number of codons that the sequence represents.  The position of each codon will be placed
     *                              at the start of the codon's corresponding amino acid residue (or block for nucleotides)
     *                              in the formatted sequence.
     * @param amino                 If true, each position takes four columns, otherwise three.
     * @param stride                How often codons positions should be marked
     * @param reverse               True if the product of this method will be part of the result of the
     *                              {@link com.nordedex.plugins.textviewer.TextViewerUtils#formatSequence(CharSequence, boolean, PatentFormatOptions.Case, boolean, int, int, boolean, int, int)}
     *                              with {@code reverse} set to true.  In this case, the format codon numbers will be oriented to
     *                              align with the symbols of the reversed sequence.
     *
     * @return A string containing codon positions which should line up with a sequence of symbols matching that of
     *           {@code TextViewerUtils.formatSequence(...)}, or an empty string if no position is marked
     */
    static CharSequence codonNumbers(int firstCodon, int numCodons, boolean amino, int stride, boolean reverse) {
        StringBuilder out = new StringBuilder();
        // Stays true while every position is blank, so a line of pure spaces becomes an empty
        // string.
        boolean onlyFirst = true;
        int numColumns = amino ? 4 : 3;
        String codonNumberFormat = "%-"+numColumns+"d";
        String numberPrefix = amino ? "    " : "   ";
        int step, start;
        if(reverse) {
            step = -1;
            start = numCodons-1;
        } else {
            step = 1;
            start = 0;
        }
        // Reverse iteration writes the highest codon first so numbers align with a reversed
        // formatSequence output.
        for(int i=start; reverse ? i>=0 : i < numCodons; i+=step) {
            int index = firstCodon + i;
            int number = index+1;
            // Positions are 1-based; position 1 is always labelled so the first codon carries a
            // number even when stride exceeds the line.
            if(number % stride == 0 || number==1) {
                out.append(String.format(codonNumberFormat, number));
                onlyFirst = false;
            } else {
                out.append(numberPrefix);
            }
        }

        if(onlyFirst)
            return "";
        return out;
    }

    static void clearBuilders(StringBuilder... builders) {
        for(StringBuilder builder : builders) {
            if(builder != null)
                builder.setLength(0);
        }
    }

    /**
     * Writes an optional left number column, the line, an optional right-aligned end number and a
     * newline. Start or stop values of zero or below suppress their number.
     */
    static void writeLine(StringBuilder lineToWrite, Writer writer, int numberColumnDefaultWidth, int totalCodonsPerLine, int lineBufferLength, int sequenceStart, int sequenceStop, int newLineLength) throws IOException {
        if(numberColumnDefaultWidth > 0) {
            if(sequenceStart > 0)
                writer.write(String.format("%-"+numberColumnDefaultWidth+"d", sequenceStart));
            else
                writer.write(String.format("%"+numberColumnDefaultWidth+"c", ' '));
        }
        writer.write(lineToWrite.toString());

        if(sequenceStop > 0)
            writer.write(String.format("%"+(totalCodonsPerLine-lineBufferLength+newLineLength)+"d", sequenceStop));
        writer.write('\n');
    }

    static String spanOpenTag(Color textColour) {
        return spanOpenTagWithBackground(textColour, null);
    }

    private static String spanOpenTagWithBackground(Color textColour, Color backgroundColour) {
        return "<span style=\"" +
                String.format("color:rgb(%d,%d,%d);", textColour.getRed(), textColour.getGreen(), textColour.getBlue()) +
                (backgroundColour == null ? "" : String.format("background-color:rgb(%d,%d,%d);", backgroundColour.getRed(), backgroundColour.getGreen(), backgroundColour.getBlue())) + "\">";
    }

    static String spanCloseTag() {
        return "</span>";
    }

    /**
     * Rounds a value down to the next lowest multiple of 3.
     * @param value The value to round.
     * @return The next lowest multiple of 3.
     */
    static int floorToCodon(int value) {
        // Integer division truncates toward zero, so negative values round up, e.g. -4 gives -3.
        return 3*(value/3);
    }

    /**
     * Assumes the input is sorted by start. Each region is cut to begin where the previously kept
     * one ends; regions left empty are dropped, and the colour of the earlier region wins the
     * overlap.
     */
    public static List<Pair<Interval, Color>> removeOverlaps(List<Pair<Interval, Color>> coloredRegions) {
        List<Pair<Interval, Color>> deconflicted = new ArrayList<>();
        Interval last = null;
        for(Pair<Interval, Color> pair : coloredRegions) {
            if(last == null || !last.intersects(pair.getItemA())) {
                last = pair.getItemA();
                deconflicted.add(pair);
            } else {
                // Only the start is clipped, so a region extending beyond the previous one keeps
                // its tail.
                Interval reduced = pair.getItemA().clipToRange(last.getMaxExclusive(), Integer.MAX_VALUE);
                if(reduced.getLength() > 0) {
                    last = reduced;
                    deconflicted.add(new Pair<>(reduced, pair.getItemB()));
                }
            }
        }
        return deconflicted;
    }
}
