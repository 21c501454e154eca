/*
 * Renders a sequence document as an HTML fragment: a bold title or the supplied plain-text view,
 * then a preformatted block with a column ruler and the bases, uppercased. Documents that are
 * NucleotideGraphSequenceDocuments reporting qualities are laid out as 15-base groups with a
 * "Quals:" line above each group. Other documents are laid out as plain 50-base lines. Both
 * layouts stop after MAX_DISPLAY_LENGTH characters, mark the cut with "..." and add a warning
 * heading.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SequenceHtmlFragment {
    /**
     * Caps how many characters are rendered; getSequenceLines, getQualityLines and
     * getSequenceBlock all apply it, so the sequence and quality line counts stay equal.
     */
    private static final int MAX_DISPLAY_LENGTH = 60000;

    private static final int LINE_LENGTH = 50;
    private static final int GROUP_SIZE = 15;

    public static String get(SequenceDocument doc, String plainTextView) {

        StringBuilder html = new StringBuilder("");
        appendDescription(doc, plainTextView, html);

        int seqLen = doc.getSequenceLength();

        html.append("<p><b><pre>\n");

        //append the ruler
        html.append(getRuler(hasQualities(doc)));

        //append the sequence
        html.append(getSequenceBlock(doc));

        html.append("</pre></b></p>");

        //warn the user if the sequence has been truncated...
        if(seqLen > MAX_DISPLAY_LENGTH) {
            html.append("<h3>This sequence is very long (" + seqLen + "). Only the first " + MAX_DISPLAY_LENGTH + " characters shown.</h3>");
        }

        return html.toString();
    }

    /**
     * Falls back to the document name when the description is null or empty, but that fallback
     * only shows when no plain-text view is given, since a non-null view replaces the bold title
     * entirely.
     */
    private static void appendDescription(SequenceDocument doc, String plainTextView, StringBuilder html) {
        String description = doc.getDescription();
        if(description == null || description.length() == 0) {
            description = doc.getName();
        }
        if(plainTextView == null) {
            html.append("<p><b>").append(description).append("</b></p>");
        }
        if(plainTextView != null) {
            html.append(plainTextView);
        }
    }

    private static String formatLine(CharSequence line, int lineNum, boolean showQuality) {
        StringBuilder sb = new StringBuilder();
        // The seven-space indent with qualities puts each base in the same column as the middle
        // digit of its quality value, because "Quals:" is six characters and every value is three
        // wide.
        sb.append(showQuality ? "       " : "  ");

        if(showQuality) {
            sb.append(formatNucleotideGroups(line, lineNum));
        } else {
            sb.append(formatPlainLine(line, lineNum));            
        }

        return sb.toString();
    }

    private static String formatNucleotideGroups(CharSequence line, int lineNum) {
        StringBuilder formatted = new StringBuilder();
        // Indexes into the whole sequence rather than a pre-cut line; for lineNum 2 it reads
        // characters 30 to 44, each followed by two spaces, and stops early at the sequence end.
        for (int i = 0; i < GROUP_SIZE && (lineNum * GROUP_SIZE) + i < line.length(); i++) {
            formatted.append(Character.toUpperCase(line.charAt((lineNum * GROUP_SIZE) + i))).append("  ");
        }
        return formatted.toString();
    }

    private static String formatPlainLine(CharSequence line, int lineNum) {
        return line.subSequence(lineNum * LINE_LENGTH, Math.min(line.length(), (lineNum + 1) * LINE_LENGTH)).toString().toUpperCase();
    }

    /**
     * Get the sequence, as a list of formatted lines of bases.
     *
     * @param doc The SequenceDocument
     * @return The formatted lines of bases.
     */
    private static List<String> getSequenceLines(SequenceDocument doc) {
        List<String> formattedLines = new ArrayList<String>();

        boolean showQuality = hasQualities(doc);

        int bps = (showQuality ? GROUP_SIZE : LINE_LENGTH);

        SequenceCharSequence seq = doc.getCharSequence();
        //only the first MAX_DISPLAY_LENGTH characters are shown
        int seqLen = Math.min(MAX_DISPLAY_LENGTH, doc.getSequenceLength());
        // Ceiling division: 120 bases at 50 per line gives 119 / 50 + 1 = 3 lines. A zero-length
        // sequence still yields one empty line, because -1 / 50 truncates to 0.
        int numLines = (seqLen - 1) / bps + 1;

        for(int i = 0; i < numLines; i++) {
            formattedLines.add(formatLine(seq, i, showQuality));
        }
        return formattedLines;
    }

    private static String getRuler(boolean showQuality) {
        String ruler;
        if(showQuality) {
            // Column headers matching the indents and spacing that formatLine produces for each
            // layout.
            ruler = "       1           5              10             15\n" +
                    "       |           |              |              | \n";
        } else {
            ruler = "  1        10        20        30        40        50\n" +
                    "  |        |         |         |         |         |\n";
        }
        return ruler;
    }

    private static String getSequenceBlock(SequenceDocument doc) {
        List<String> sequence = getSequenceLines(doc);
        List<String> qualities = new ArrayList<String>();
        if (doc instanceof NucleotideGraphSequenceDocument) {
            qualities = getQualityLines((NucleotideGraphSequenceDocument)doc);
        }
        StringBuilder seqString = new StringBuilder();
        for (int i = 0; i < sequence.size(); i++) {
            // Qualities are non-empty only when hasQualities made the sequence use 15-base lines,
            // so both lists index the same groups; pairs after the first are separated by a blank
            // line.
            if (qualities.size() != 0) {
                if (seqString.length() != 0) {
                    seqString.append("\n");
                }
                seqString.append(qualities.get(i)).append("\n");
            }
            seqString.append(sequence.get(i)).append("\n");
        }
        if(doc.getSequenceLength() > MAX_DISPLAY_LENGTH) {
            seqString.append("...");
        }
        return seqString.toString();
    }

    private static List<String> getQualityLines(NucleotideGraphSequenceDocument doc) {
        if (!doc.hasSequenceQualities()) {
            return  Collections.emptyList();
        }
        List<String> formattedLines = new ArrayList<String>();
        int[] qualities = DefaultNucleotideGraph.getSequenceQualities(doc);
        int seqLen = Math.min(MAX_DISPLAY_LENGTH, doc.getSequenceLength());
        int numLines = (seqLen - 1) / GROUP_SIZE + 1;

        for (int i = 0; i < numLines; i++) {
            formattedLines.add(formatQualityLine(qualities, i));
        }

        return formattedLines;
    }

    private static String formatQualityLine(int[] qualities, int lineNum) {

        StringBuilder formatted = new StringBuilder("Quals:");
        int offset = lineNum * GROUP_SIZE;
        // The bound on qualities.length stops the last, partial group without reading past the
        // array.
        for (int i = 0; i < GROUP_SIZE && offset + i < qualities.length; i++) {
            formatted.append(formatQualityValue(qualities[offset + i]));
        }
        return formatted.toString();
    }

    private static String formatQualityValue(int quality) {
        if (quality > 999 || quality < 0) {
            return "   ";  // three characters wide to stay aligned with the ruler
        }
        // Pads each value to three characters, so 120 gives "120", 42 gives " 42" and 7 gives " 7
        // ".
        if (quality > 99) {
            return quality +"";
        }
        if (quality > 9) {
            return " " + quality;
        }
        return " " + quality + " ";
    }

    private static boolean hasQualities(SequenceDocument doc) {
        if(!(doc instanceof NucleotideGraphSequenceDocument)) {
            return false;
        }

        NucleotideGraphSequenceDocument doc2 = (NucleotideGraphSequenceDocument) doc;
        return doc2.hasSequenceQualities();
    }
}
