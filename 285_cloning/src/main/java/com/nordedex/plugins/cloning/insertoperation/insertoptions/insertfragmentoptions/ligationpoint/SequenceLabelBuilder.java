/*
 * Builds the two base rows for one side: the bases of that side's span, and a shorter stretch that
 * leaves out the spec.overlapLength bases at the sequence's end (left side) or start (right side).
 * Each row prints its bases with single spaces between them, and only the second row is
 * complemented. spec.forward decides, in opposite senses for the two sides, whether the plain row
 * shows the full span and the complemented row the short stretch, or the other way round.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.ligationpoint;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;

class SequenceLabelBuilder {
    /**
     * Positions are 1-based and inclusive. Left example with 20 bases, overlapLength 4 and
     * leftSpan 6: the span is 15-20 and the stretch is 15-16, leaving out 17-20. Right example
     * with the same overlapLength and rightSpan 6: the span is 1-6 and the stretch is 5-6.
     */
    static List<String> buildLabels(boolean left, CharSequence sequence, LigationSpec spec) {
        if (left) {
            int length = sequence.length();
            int start = length - spec.overlapLength + 1;
            return buildPair(sequence, length - spec.leftSpan() + 1, start, length, false, spec.forward);
        }
        return buildPair(sequence, 1, spec.overlapLength, spec.rightSpan(), true, !spec.forward);
    }

    private static List<String> buildPair(CharSequence sequence, int from, int to, int boundary, boolean forward, boolean ordered) {
        SequencePair pair = extractPair(sequence, from, to, boundary, forward);
        return labelsOf(ordered ? pair : pair.swap());
    }

    private static SequencePair extractPair(CharSequence sequence, int start, int cutoff, int end, boolean forward) {
        CharSequence s1;
        try {
            s1 = sequence.subSequence(start - 1, end);
        } catch (StringIndexOutOfBoundsException e) {
            throw e;
        }
        SequenceAnnotationInterval r2 = pairInterval(forward, cutoff, end, start);
        // Taking the minimum and maximum index makes the slice independent of the interval's
        // direction.
        CharSequence s2 = sequence.subSequence(r2.getMinimumIndex() - 1, r2.getMaximumIndex());
        return new SequencePair(s1, s2);
    }

    private static SequenceAnnotationInterval pairInterval(boolean forward, int cutoff, int end, int start) {
        SequenceAnnotationInterval r2;
        if (forward) {
            r2 = new SequenceAnnotationInterval(cutoff + 1, end);
        } else {
            r2 = new SequenceAnnotationInterval(start, cutoff - 1);
        }
        return r2;
    }

    private static class SequencePair {
        private final CharSequence first;
        private final CharSequence second;

        private SequencePair(CharSequence s1, CharSequence s2) {
            this.first = s1;
            this.second = s2;
        }

        private SequencePair swap() {
            return new SequencePair(second, first);
        }
    }

    private static List<String> labelsOf(SequencePair pair) {
        List<String> labels = new ArrayList<String>();
        labels.add(spaced(pair.first));
        // Complements the second sequence base by base through jebl's Nucleotides, without
        // reversing its order.
        labels.add(spaced(complement(pair.second)));
        return labels;
    }

    private static CharSequence complement(CharSequence r) {
        StringBuilder complement = new StringBuilder();
        for (int i = 0; i < r.length(); i++) {
            NucleotideState state = Nucleotides.getState(r.charAt(i));
            NucleotideState comp = Nucleotides.getComplementaryState(state);
            complement.append(comp.getCode());
        }
        return complement.toString();
    }

    private static String spaced(CharSequence string) {
        if(string.length() == 0) {
            return "";
        }
        // n bases become 2n - 1 characters, so "ACG" becomes "A C G". This is the spacing against
        // which the 2i - 3 gaps elsewhere are measured.
        StringBuilder spaced = new StringBuilder("" + string.charAt(0));
        for (int i = 1; i < string.length(); i++) {
            char c = string.charAt(i);
            spaced.append(" ").append(c);
        }
        return spaced.toString();
    }
}
