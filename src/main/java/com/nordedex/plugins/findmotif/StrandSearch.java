/*
 * Pairs the forward and reverse-complement searches over one sequence so that no hit is reported
 * twice. Each search gets the other strand's pattern as its check pattern. The forward search
 * reports every forward match, with no direction when the match also fits the reverse pattern. The
 * reverse search skips such matches and marks the rest right-to-left. For example, motif ACG in
 * ACGT gives 1–3 left-to-right and 2–4 (CGT) right-to-left.
 */
package com.nordedex.plugins.findmotif;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.regex.Pattern;

/**
 * Each call to forwardSearch or reverseSearch creates a new search with its own matcher, so the
 * two do not share match state.
 */
class StrandSearch {
    private final Pattern forwardPattern;
    private final Pattern reversePattern;
    private final CharSequence sequence;

    StrandSearch(Pattern forwardPattern, Pattern reversePattern, CharSequence sequence) {
        this.forwardPattern = forwardPattern;
        this.reversePattern = reversePattern;
        this.sequence = sequence;
    }

    IntervalSearch forwardSearch() {
        // The reverse pattern is the check pattern here; for amino acids it is null, so every hit
        // is left-to-right.
        return new ForwardSearch(forwardPattern, reversePattern, sequence);
    }

    // Reverse-strand hits that also match the forward pattern were already reported by the forward search.
    IntervalSearch reverseSearch() {
        return new IntervalSearch(reversePattern, forwardPattern, sequence) {
            @Override
            SequenceAnnotationInterval createInterval() {
                // Returning null makes findIntervals skip this match.
                return !matchesCheckPattern() ? intervalFor(matcher, SequenceAnnotationInterval.Direction.rightToLeft) : null;
            }
        };
    }

    private static class ForwardSearch extends IntervalSearch {
        protected ForwardSearch(Pattern pattern, Pattern checkPattern, CharSequence sequence) {
            super(pattern, checkPattern, sequence);
        }

        @Override
        SequenceAnnotationInterval createInterval() {
            return intervalFor(matcher, directionForMatch());
        }

        // A hit that matches on both strands gets no direction.
        private SequenceAnnotationInterval.Direction directionForMatch() {
            // A palindromic motif such as GAATTC fits both patterns at the same place, so it is
            // reported once, with no direction.
            return matchesCheckPattern() ? SequenceAnnotationInterval.Direction.none : SequenceAnnotationInterval.Direction.leftToRight;
        }
    }
}
