package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.restrictionAnalysis.p;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds recognition sites one by one, each search starting one base after the previous match start
 * so overlapping sites are found.
 */
public final class RestrictionMatchIterator extends MatchIterator {
    /**
     * A special character sequence that wraps a circular sequence so that the recognition site search patterns can be
     * used to find recognition sites that wrap around the circular sequence's origin.
     */
    private static class CircularCharSequence implements CharSequence {
        /** Length of the wrapped circular sequence */
        private final int length;
        /** Offset that defines where wrapping begins */
        private final int wrapOffset;
        /** The original sequence */
        private final CharSequence sequence;

        /**
         * Creates a new stateless CircularCharSequence that wraps around the given sequence by the length of the given
         * recognition site specification minus one.
         *
         * @param s    the sequence to wrap
         * @param spec the recognition site search patterns
         */
        CircularCharSequence(CharSequence s, p spec) {
            this.sequence = s;
            // Appends the first spec.a()-1 bases after the end, e.g. length 100 with spec.a()=6
            // gives length 105, so a site crossing the origin can match.
            this.length = s.length() + spec.a() - 1;
            this.wrapOffset = s.length();
        }

        @Override
        public int length() {
            return length;
        }

        @Override
        public char charAt(int index) {
            if (index < 0 || index >= length) {
                throw new IndexOutOfBoundsException("Index " + index + " out of bounds [0.." + length + "[");
            }
            return charAtWrapped(index);
        }

        /** Gets charAt(index) but assumes that index is within bounds. */
        private char charAtWrapped(int index) {
            boolean start = index < sequence.length();
            // Indexes past the real end map back to the start of the sequence.
            return sequence.charAt(start ? index : index - wrapOffset);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            if (start < 0 || end < 0 || start > length || start > end) {
                throw new IllegalArgumentException("subsequence(" + start + "," + end + ") requested on sequence of length " + length);
            }
            // Ranges ending before the wrap point are delegated directly; others may need
            // concatenation.
            return end < wrapOffset ? sequence.subSequence(start, end) : subSequenceWrapped(start, end);
        }

        /** Gets subSequence(start, end), but assumes that 0 <= start <= end <= length. */
        private CharSequence subSequenceWrapped(int start, int end) {
            if (start >= wrapOffset) {
                // result is completely in the wrapped part of this sequence
                return sequence.subSequence(start - wrapOffset, end - wrapOffset);
            }
            // result contains both wrapped and unwrapped part
            return CharSequenceUtilities.concatenate(Arrays.asList(sequence.subSequence(start, wrapOffset), sequence.subSequence(0, end - wrapOffset)));
        }
    }

    /** The recognition site spec to use */
    private final p siteSpec;
    /** The left site pattern in the spec */
    private final Pattern leftPattern;
    /** The right site pattern in the spec */
    private final Pattern rightPattern;
    /** Used to match sequence against the spec */
    private final Matcher matcher;
    /** Where to begin the next search */
    private int searchPosition = 0;
    /** The rightmost starting position for a recognition site */
    private final int lastStart;

    /** The number of matches returned so far. */
    private int matchCount = 0;

    /**
     * Creates a new RestrictionMatchIterator for searching the given sequence of the given length according to the given
     * recognition site specification.  Optionally the sequence can be assumed to be circular.
     * <p/>
     * Each recognition site found is returned as a RestrictionMatch object by {@link #nextMatch()}.
     *
     * @param siteSpec   the recognition site specification
     * @param s          the sequence to match
     * @param isCircular whether or not the input sequence {@code s} is to be assumed to be circular
     */
    public RestrictionMatchIterator(p siteSpec, final CharSequence s, boolean isCircular) {
        this.siteSpec = siteSpec;
        // All three patterns are case-insensitive, so lower-case sequence matches.
        Pattern defaultPattern = Pattern.compile(siteSpec.e(), Pattern.CASE_INSENSITIVE);
        leftPattern = Pattern.compile(siteSpec.c(), Pattern.CASE_INSENSITIVE);
        rightPattern = Pattern.compile(siteSpec.d(), Pattern.CASE_INSENSITIVE);

        CharSequence input = (!isCircular) ? s : new CircularCharSequence(s, siteSpec);
        matcher = defaultPattern.matcher(input);
        // Uses the unwrapped length, so in circular mode matches may extend into the wrapped tail
        // but never start there, which avoids reporting a site twice.
        lastStart = s.length() - 1;
    }

    public int getMatchCount() {
        return matchCount;
    }

    @Override
    protected final RestrictionMatch nextMatch() {
        if (searchPosition <= lastStart && matcher.find(searchPosition)) {
            final int start = matcher.start();

            MatchDirection matchDirection;
            // When siteSpec.b() holds, both orientations are reported without testing the
            // one-sided patterns.
            if (siteSpec.b()) {
                matchDirection = MatchDirection.forwardAndBackward;
            } else {
                String match = matcher.group();
                boolean matchesLeft = leftPattern.matcher(match).matches();
                boolean matchesRight = rightPattern.matcher(match).matches();
                // Argument order is right match then left match.
                matchDirection = MatchDirection.valueOf(matchesRight, matchesLeft);
            }

            final RestrictionMatch restrictionMatch = new RestrictionMatch(siteSpec, start, matchDirection);
            // Advances by one rather than past the match so overlapping sites are not skipped.
            searchPosition = start + 1;

            return restrictionMatch;
        }
        return null;
    }
}
