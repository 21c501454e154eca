/*
 * Produces two display strings for an overhang in the preview, each with a space between
 * characters. One is a stretch of the sequence as it stands; the other is the complement of a
 * shorter piece cut from inside the same stretch. The end decides where the stretch and the piece
 * lie. The context's flipped flag, inverted for the right end, decides whether the stretch is
 * shown plain and the piece complemented, or the reverse.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.preview;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.Nucleotides;

class OverhangSequences {

    /**
     * All positions are 1-based and inclusive. Left example: length 20, context length 6, offset 3
     * give the stretch 15..20, cut 18, and the piece 15..17. Right example: offset 3, end 6 give
     * the stretch 1..6 and the piece 4..6.
     */
    static List<String> sequencesFor(boolean leftSide, CharSequence sequence, OverhangInfo context) {
        if (leftSide) {
            int len = sequence.length();
            int cut = len - context.offset + 1;
            return collect(sequence, len - context.getLength() + 1, cut, len, false, context.flipped);
        }
        return collect(sequence, 1, context.offset, context.getEnd(), true, !context.flipped);
    }

    private static List<String> collect(
            CharSequence sequence, int segmentStart, int cutIdx, int segmentEnd, boolean forward, boolean flip) {
        SequencePair raw = slice(sequence, segmentStart, cutIdx, segmentEnd, forward);
        // With flip true, the stretch comes first and the piece is complemented; otherwise the
        // piece comes first and the stretch is complemented.
        return toStrings(flip ? raw : raw.swapped());
    }

    private static SequencePair slice(
            CharSequence sequence, int segmentStart, int cutIdx, int segmentEnd, boolean forward) {
        try {
            // Converts 1-based inclusive bounds to subSequence's 0-based start and exclusive end.
            CharSequence segment = sequence.subSequence(segmentStart - 1, segmentEnd);
            SequenceAnnotationInterval complement = intervalFor(forward, cutIdx, segmentEnd, segmentStart);
            CharSequence complementSegment = sequence.subSequence(complement.getMinimumIndex() - 1, complement.getMaximumIndex());
            return new SequencePair(segment, complementSegment);
        } catch (StringIndexOutOfBoundsException e) {
            throw e;
        }
    }

    private static SequenceAnnotationInterval intervalFor(
            boolean forward, int cutIdx, int segmentEnd, int segmentStart) {
        SequenceAnnotationInterval interval;
        if (forward) {
            // Forward takes the part after the cut up to the stretch end; otherwise it takes the
            // stretch start up to just before the cut. The cut position itself is excluded either
            // way.
            interval = new SequenceAnnotationInterval(cutIdx + 1, segmentEnd);
        } else {
            interval = new SequenceAnnotationInterval(segmentStart, cutIdx - 1);
        }
        return interval;
    }

    /**
     * An ordered pair; swapped returns a new pair, leaving this one as it is.
     */
    private static class SequencePair {
        private final CharSequence first;
        private final CharSequence second;

        private SequencePair(CharSequence first, CharSequence second) {
            this.first = first;
            this.second = second;
        }

        private SequencePair swapped() {
            return new SequencePair(second, first);
        }
    }

    private static List<String> toStrings(SequencePair candidates) {
        List<String> sequences = new ArrayList<String>();
        sequences.add(spaced(candidates.first));
        CharSequence complement = complement(candidates.second);
        String complementString = spaced(complement);
        sequences.add(complementString);
        return sequences;
    }

    private static CharSequence complement(CharSequence sequence) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < sequence.length(); i++) {
            char inputChar = sequence.charAt(i);
            // Each character is complemented in place through its nucleotide state, with no
            // reversal, so the result is the complement, not the reverse complement.
            String complementCode = Nucleotides.getComplementaryState(Nucleotides.getState(inputChar)).getCode();
            builder.append(complementCode);
        }
        return builder.toString();
    }

    /**
     * "ACG" becomes "A C G"; an empty sequence gives an empty string.
     */
    private static String spaced(CharSequence sequence) {
        if (sequence.length() == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder("" + sequence.charAt(0));
        for (int i = 1; i < sequence.length(); i++) {
            builder.append(" ").append(sequence.charAt(i));
        }
        return builder.toString();
    }
}
