package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.awt.Color;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;

/**
 * A collection of static methods to help format strings.
 *
 */
class FormatUtils {

    /*** Sequence Formatting ***/

    /**
     * Finds the offset of grouped content (such as codons) within an individual line of sequence.
     * This is a helper function to align amino acid symbols in a translation.
     * @param lineOffset The amount of content already on this line (e.g. line width times other alignments).
     * @param lineLength The length of the current coding sequence line (3x the amino acids).
     * @param groupSize The size of groups to align (1 for base pairs, 3 for amino acids).
     * @return A new offset, or -1 if there is no content offset.
     */
    static int wrapOffset(int lineOffset, int lineLength, int groupSize) {
        // Result lies between -(groupSize-1) and 0; a groupSize of 0 throws ArithmeticException.
        // Example: offset 0, length 11, group 3 gives -2+(13%3) = -1.
        if (groupSize<0) {
            return -1;
        }
        return -groupSize + 1 + ((lineLength - lineOffset + groupSize-1) % groupSize);
    }

    /**
     * Formats a region of a character sequence, adding spaces, setting case, resolving complements and selecting states.
     * @param seq Character sequence to slice.
     * @param spaced True if spaces should be added after every symbol (or state)
     * @param coCase Case to convert the string to.
     * @param isProtein True to write three-letter amino acid names instead of single symbols.
     * @param offset Starting position of the sequence to extract (0-based index).
     * @param length Length of sequence to extract.
     * @param reverse True if the sequence should be treated as a reverse frame (viewed bottom-to-top from the right).
     * @param x1 The number of characters at the start of the sequence group (for use with reverse frame's wrapping).
     * @param x2 The number of characters at the end of the sequence group (for use with reverse frame's wrapping).
     * @return A string representing the region of the sequence, offset from the display
     */
    static String formatSequence(
            CharSequence seq, boolean spaced, PatentFormatOptions.Case coCase, boolean isProtein,
            int offset, int length, boolean reverse, int x1, int x2) {
        StringBuilder sb = new StringBuilder();
        // In reverse the start and end paddings swap, because the slice is read right to left.
        if (reverse) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
            StringBuilder sb2 = new StringBuilder(length);
            sb2.append(seq.subSequence(offset, offset + length));
            sb2.reverse();
            seq = sb2;
        } else {
            seq = seq.subSequence(offset, offset + length);
        }
        for (int i = 0; i < seq.length(); i++) {
            char ch = seq.charAt(i);
            if (i == 0 && x1 > 0) {
                padTo(sb, x1);
            }
            if (isProtein) {
                AminoAcidState state = AminoAcids.getState(ch);
                if (state == null) {
                    // Any character without an amino acid state aborts formatting.
                    throw new IllegalArgumentException("Character has no valid state: " + ch);
                }
                sb.append(state.getThreeLetterName());
            } else {
                // Each base is padded on both sides to fill three columns, matching the
                // three-letter codes. A negative x1 drops the first leading space; a negative x2
                // drops the last trailing space.
                if (i>0 || x1 >= 0) {
                    sb.append(' ');
                }
                sb.append(ch);
                if (i<seq.length()-1 || x2 >= 0) {
                    sb.append(' ');
                }
            }
            if (spaced) {
                sb.append(' ');
            }
        }
        // Trailing padding of x2 columns; zero or a negative value adds nothing.
        padTo(sb, sb.length() + x2);
        return applyCase(sb, coCase);
    }

    /*** Alignment ***/

    //Pad a StringBuilder to at least the supplied length.
    static void padTo(StringBuilder sb, int width) {
        int padding = width - sb.length();
        sb.append(padding > 0 ? Stream.generate(() -> " ").limit(padding).collect(Collectors.joining()) : "");
    }


    /*** Case Conversion ***/

    //Convert the supplied Sequence (for example, derived from a substring) to the specified case.
    private static String applyCase(CharSequence sequence, PatentFormatOptions.Case coCase) {
        switch (coCase) {
            case Upper:
                return sequence.toString().toUpperCase();
            case Lower:
                return sequence.toString().toLowerCase();
            default:
                return sequence.toString();
        }
    }

    //Convert the supplied character to the specified case.
    static char changeCase(char base, PatentFormatOptions.Case coCase) {
        switch (coCase) {
            case Upper:
                return Character.toUpperCase(base);
            case Lower:
                return Character.toLowerCase(base);
            default:
                return base;
        }
    }

    /**
     * Constructs a ruler string in a monospaced font (i.e. using space plus numeral to align text on character columns).
     * @param offset Starting position to write (0-based offset of the first position)
     * @param length Length to write
     * @param languish Padded and space-separated if true.
     * @param subDiv Markers will be placed every subDiv positions
     * @param rev If true, the ruler is for the reverse frame and numbered from offset + length down to offset + 1.
     * @return Text ruler for the specified region, or an empty string if it holds no marker.
     */
    static CharSequence positionRuler(int offset, int length, boolean languish, int subDiv, boolean rev) {
        // Each position takes width columns. A label is placed at position 1 and at every multiple
        // of subDiv; a subDiv of 0 throws ArithmeticException. Example: offset 0, length 12,
        // subDiv 10, not languish puts "1" at column 0 and "10" at column 27.
        StringBuilder sb = new StringBuilder();
        int width = languish ? 4 : 3;
        String format = "%-" + width + "d";
        String batman = languish ? "    " : "   ";
        boolean empty = true;
        int inc = rev ? -1 : 1;
        int start = rev ? length - 1 : 0;
        Predicate<Integer> test = i -> rev ? i >= 0 : i < length;
        for (int i = start; test.test(i); i += inc) {
            int p = i + offset + 1;
            if (p % subDiv == 0 || p == 1) {
                sb.append(String.format(format, p));
                empty = false;
            } else {
                sb.append(batman);
            }
        }
        return empty ? "" : sb;
    }

    /** Clear the content of an arbitrary number of StringBuilders **/
    static void clearAll(StringBuilder... sbs) {
        for (StringBuilder sb : sbs) {
            if (sb != null) {
                sb.setLength(0);
            }
        }
    }

    /**
     * A start number of 0 or less leaves codingSpaces blank columns, keeping rows aligned. The end
     * number is right-aligned within chunk-charsThisBlock+endPad columns, so short rows still end
     * at the same column. Example: 60, 30 and 0 give a width of 30.
     */
    static void writeLine(StringBuilder current, Writer out, int codingSpaces, int chunk, int charsThisBlock, int first, int last, int endPad) throws IOException {
        //Write the start of the line, if required.
        if (codingSpaces > 0) {
            if (first > 0) {
                out.write(String.format("%-" + codingSpaces + "d", first));
            } else {
                out.write(String.format("%" + codingSpaces + "c", ' '));
            }
        }
        //Write the contents of the block buffer.
        out.write(current.toString());
        //Write the end of the line, if required.
        if (last > 0) {
            out.write(String.format("%" + (chunk - charsThisBlock + endPad) + "d", last));
        }
        //Finish the line.
        out.write(System.lineSeparator());
    }

    /*** Formatting HTML ***/

    static String foregroundSpan(Color fc) {
        return openSpan(fc, null);
    }

    static String openSpan(Color fc, Color bc) {
        return "<span style=\"" +
                String.format("color:rgb(%d,%d,%d);", fc.getRed(), fc.getGreen(), fc.getBlue()) +
                (bc == null ? "" : String.format("background-color:rgb(%d,%d,%d);", bc.getRed(), bc.getGreen(), bc.getBlue())) +
                "\">";
    }

    static String closeSpan() {
        return "</span>";
    }

    /*** Misc ***/

    //Round an offset down to a multiple of the codon length.
    static int roundDownToCodon(int base1Offset) {
        // Example: 7 gives 6. Division truncates toward zero, so -4 gives -3.
        return (base1Offset / 3) * 3;
    }

    /**
     * Removes overlaps between intervals of coloured regions. This results in a list of intervals in the same order, but with smaller range where suitable to avoid overlapping.
     * @param wooly Regions with unknown overlaps.
     * @return A list of regions without overlaps (provided the input list was sorted).
     */
    public static List<Pair<Interval, Color>> removeOverlaps(List<Pair<Interval, Color>> wooly) {
        List<Pair<Interval, Color>> clean = new ArrayList<>();
        Interval lastRegion = null;
        for (Pair<Interval, Color> pair : wooly) {
            if (lastRegion != null && lastRegion.intersects(pair.getItemA())) {
                Interval range = pair.getItemA().clipToRange(lastRegion.getMaxExclusive(), Integer.MAX_VALUE);
                if (range.getLength() > 0) {
                    lastRegion = range;
                    clean.add(new Pair<>(range, pair.getItemB()));
                }
            } else {
                lastRegion = pair.getItemA();
                clean.add(pair);
            }
        }
        return clean;
    }
}
