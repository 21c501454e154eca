/*
 * Produces the two spaced-out strand rows for one document's end at the cut. For the top document
 * these come from its last flank-plus-site letters, and for the bottom document from its first
 * ones, paired with the letters of the flank alone. The pair is swapped according to the
 * geometry's flipped flag, and formatPair complements whichever sequence ends up second.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.Nucleotides;

class OverhangSequences {
    static List<String> describeEnds(boolean top, CharSequence sequence, FragmentGeometry geometry) {
        if (top) {
            // For example, with 20 letters, inner 4 and left 3, the region is letters 14-20, the
            // site starts at 17 and the flank is 14-16.
            int innerStart = sequence.length() - geometry.innerLength + 1;
            return describeRegion(sequence, sequence.length() - geometry.getLeftEnd() + 1, innerStart, sequence.length(), false, geometry.flipped);
        } else {
            // For the bottom document the region is letters 1 to rightEnd, and the flank runs from
            // innerLength + 1 to rightEnd, for example 5-7 for inner 4 and right 3.
            return describeRegion(sequence, 1, geometry.innerLength, geometry.getRightEnd(), true, !geometry.flipped);
        }
    }

    private static List<String> describeRegion(CharSequence sequence, int regionStart, int from, int regionEnd, boolean leftToRight, boolean topStrand) {
        StrandPair parts = splitRegion(sequence, regionStart, from, regionEnd, leftToRight);
        return formatPair(topStrand ? parts : parts.swap());
    }

    private static StrandPair splitRegion(CharSequence sequence, int regionStart, int from, int regionEnd, boolean leftToRight) {
        // Positions are 1-based and inclusive, so subtracting 1 from the start converts them to
        // subSequence bounds.
        CharSequence over = sequence.subSequence(regionStart - 1, regionEnd);
        SequenceAnnotationInterval innerRegion = intervalFor(leftToRight, from, regionEnd, regionStart);
        CharSequence under = sequence.subSequence(innerRegion.getMinimumIndex() - 1, innerRegion.getMaximumIndex());
        return new StrandPair(over, under);
    }

    private static SequenceAnnotationInterval intervalFor(boolean leftToRight, int from, int regionEnd, int regionStart) {
        return leftToRight ? new SequenceAnnotationInterval(from + 1, regionEnd) : new SequenceAnnotationInterval(regionStart, from - 1);
    }

    private static class StrandPair {
        private final CharSequence top;
        private final CharSequence bottom;

        private StrandPair(CharSequence top, CharSequence bottom) {
            this.top = top;
            this.bottom = bottom;
        }

        private StrandPair swap() {
            return new StrandPair(bottom, top);
        }
    }

    private static List<String> formatPair(StrandPair result) {
        List<String> worker = new ArrayList<>();
        worker.add(spaceOut(result.top));
        worker.add(spaceOut(complement(result.bottom)));
        return worker;
    }

    private static CharSequence complement(CharSequence bottom) {
        StringBuilder complementedSequence = new StringBuilder();
        for (int i = 0; i < bottom.length(); i++) {
            // Each letter is mapped through jebl's nucleotide state to its complementary state's
            // code.
            complementedSequence.append(Nucleotides.getComplementaryState(Nucleotides.getState(bottom.charAt(i))).getCode());
        }
        return complementedSequence.toString();
    }

    private static String spaceOut(CharSequence rawSequence) {
        if (rawSequence.length() == 0) {
            return "";
        }
        // Puts one space between letters, so 7 letters become 13 characters; empty input gives an
        // empty string.
        StringBuilder result = new StringBuilder("" + rawSequence.charAt(0));
        for (int i = 1; i < rawSequence.length(); i++) {
            result.append(" ").append(rawSequence.charAt(i));
        }
        return result.toString();
    }
}
