/*
 * Finds every start of a restriction pattern in a sequence, one per call to computeNext, and
 * reports for each match which strands it reads on. A single case-insensitive regex covering both
 * strands drives the search, while separate forward and backward regexes classify each hit unless
 * the pattern is palindromic. For circular sequences the matcher runs over CircularCharSequence, a
 * view that appends the sequence's first pattern-length-minus-one characters so a site can span
 * the origin. The search position moves to one past each reported start, so overlapping sites are
 * all found, and the search stops once that position passes the last index of the original
 * sequence.
 */
package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PatternMatchIterator extends MatchIterator {
    /**
     * These two only classify a match that has already been found: matches() must cover the whole
     * matched text, and the search itself never runs on them.
     */
    private final Pattern forwardPattern;
    private final Pattern backwardPattern;
    /**
     * Built once over either the raw sequence or the circular view; each find(int) call resets it,
     * so searchStart is the only state carried from one match to the next.
     */
    private final Matcher matcher;

    private final RestrictionPattern pattern;

    /**
     * Index where the next find begins; it is set one past the last reported start so sites may
     * overlap, e.g. a two-letter pattern of one repeated base reports starts 0 and 1 in a run of
     * three.
     */
    private int searchStart = 0;
    /**
     * Highest value searchStart may take; it comes from the original length, not the circular
     * view, so a search never begins inside the appended wrap region.
     */
    private final int lastStartIndex;

    @SuppressWarnings("UnusedDeclaration")
    private int offset = 0;

    /**
     * Create a new iterator over pattern matches.  The pattern defines the
     * expression whose matches will be returned.  The sequence is the data
     * which will be matched against the given pattern.  If circular is true,
     * matches may wrap around from the end of the sequence to its start.
     *
     * @param pattern  The pattern whose matches will be returned.
     * @param sequence The sequence against which the pattern will be matched.
     * @param circular Whether the sequence should be treated as circular.
     */
    public PatternMatchIterator(
        RestrictionPattern pattern, CharSequence sequence, boolean circular
    ) {
        this.pattern = pattern;
        // Case-insensitive so lower-case residues match too; this combined regex finds sites on
        // either strand in one pass.
        final Pattern eitherPattern = Pattern.compile(pattern.forwardOrBackwardRegex(), Pattern.CASE_INSENSITIVE);
        this.forwardPattern = Pattern.compile(pattern.forwardRegex(), Pattern.CASE_INSENSITIVE);
        this.backwardPattern = Pattern.compile(pattern.backwardRegex(), Pattern.CASE_INSENSITIVE);

        final CharSequence baseSequence;
        if (!circular) {
            baseSequence = sequence;
        } else {
            // Only the matcher sees the circular view; lastStartIndex below still uses the
            // original sequence.
            baseSequence = new CircularCharSequence(sequence, pattern);
        }

        this.matcher = eitherPattern.matcher(baseSequence);
        this.lastStartIndex = sequence.length() - 1;
    }

    /* Extends the sequence by the start of itself so matches can span the origin. */
    private static class CircularCharSequence implements CharSequence {
        private final int length;
        private final int wrapIndex;
        private final CharSequence sequence;

        CircularCharSequence(
            CharSequence sequence, RestrictionPattern pattern
        ) {
            this.sequence = sequence;
            // Only pattern.length() - 1 extra characters are needed, because a site of that length
            // starting at the last original index ends exactly there; e.g. a 10-base sequence and
            // a 4-base pattern give length 13, with indices 10 to 12 mapping back to 0 to 2.
            this.length = sequence.length() + pattern.length() - 1;
            this.wrapIndex = sequence.length();
        }

        public int length() {
            return length;
        }

        public char charAt(int index) {
            if ( index < 0 || index >= length ) {
                throw new IndexOutOfBoundsException(
                    "Index " + index + " out of bounds [0.." + length + "["
                );
            }
            return resolveChar(index);
        }

        private char resolveChar(int index) {
            final boolean beforeWrap = index < sequence.length();
            // Indices at or past the original length wrap by subtracting wrapIndex; charAt has
            // already rejected indices outside [0, length).
            return sequence.charAt( beforeWrap ? index : index - wrapIndex );
        }

        public CharSequence subSequence(int start, int end) {
            if (
                start < 0   ||
                end   < 0   ||
                start > length    ||
                start > end
            ) {
                throw new IllegalArgumentException(
                    "subsequence(" + start + ',' + end + ") requested on " +
                    "sequence of length " + this.length
                );
            }

            // A range ending before the wrap point lies wholly in the original sequence and is
            // delegated unchanged.
            if (end < wrapIndex) {
                return sequence.subSequence(start, end);
            }
            return subSequenceWrapped(start, end);
        }

        private CharSequence subSequenceWrapped(int start, int end) {
            // A range starting at or after the wrap point lies wholly in the appended copy, so
            // both ends shift back by wrapIndex.
            if ( start >= wrapIndex ) {
                return sequence.subSequence(
                    start - wrapIndex, end - wrapIndex
                );
            }
            // A range straddling the origin joins the original tail with the head; e.g. with a
            // 10-base sequence, subSequence(8, 12) is sequence[8,10) followed by sequence[0,2).
            return CharSequenceUtilities.concatenate(
                Arrays.asList(
                    sequence.subSequence(start, wrapIndex),
                    sequence.subSequence(0, end - wrapIndex)
                )
            );
        }
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected final PatternMatch computeNext() {
        // The bound check comes first, so find is only called with a start inside the original
        // sequence; null is returned once no site remains.
        if ( searchStart > lastStartIndex || !matcher.find(searchStart) ) {
            return null;
        }
        final int start = matcher.start();

        final MatchDirection dir;
        // A palindromic site reads the same on both strands, so it is reported in both directions
        // without testing the strand regexes.
        if ( pattern.isPalindromic() ) {
            dir = MatchDirection.forwardAndBackard;
        } else {
            final String actualMatch = matcher.group();
            final boolean matchesForward  = forwardPattern.matcher(actualMatch).matches();
            final boolean matchesBackward = backwardPattern.matcher(actualMatch).matches();
            // Each strand regex must match the whole matched text; MatchDirection.valueOf receives
            // the backward result first, then the forward one.
            dir = MatchDirection.valueOf(matchesBackward, matchesForward);
        }

        final PatternMatch match = new PatternMatch(
            pattern, start, dir
        );
        // Moving one past the start, not past the end, is what lets overlapping sites be found.
        searchStart = start + 1;
        return match;
    }
}
