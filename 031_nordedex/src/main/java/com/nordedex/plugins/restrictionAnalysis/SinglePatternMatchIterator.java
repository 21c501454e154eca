/*
 * Walks one restriction pattern's matches through a sequence, returning one Match per start
 * position in order, and null when no more remain. A case-insensitive combined regex finds hits in
 * any orientation. Unless the pattern is palindromic, separate forward and reverse regexes then
 * label each hit's direction. For a circular sequence the search text is the sequence followed by
 * its first length − 1 characters, so sites spanning the origin are found. Start positions stay
 * within the original sequence.
 */
package com.nordedex.plugins.restrictionAnalysis;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SinglePatternMatchIterator extends MatchIterator {
    private final RestrictionPattern pattern;
    private final java.util.regex.Pattern forwardPattern;
    private final java.util.regex.Pattern backwardPattern;
    private final Matcher matcher;
    /**
     * Search cursor; since each find restarts here, consecutive calls walk forward through the
     * text.
     */
    private int nextStart = 0;
    private final int lastStart;

    private int matchCount = 0;

    public SinglePatternMatchIterator(final RestrictionPattern pattern, final String s, boolean circular) {
        this.pattern = pattern;

        // first match for all patterns
        final String allPattern = "(" + pattern.getCombinedRegex() + ")";
        // then check for matches to forwards and backwards separately
        forwardPattern = java.util.regex.Pattern.compile(pattern.getForwardRegex(), Pattern.CASE_INSENSITIVE);
        backwardPattern = java.util.regex.Pattern.compile(pattern.getReverseRegex(), Pattern.CASE_INSENSITIVE);

        final CharSequence search;
        if(!circular) {

            search = s;

        } else {
            // wraps the start of the sequence around to its end so matches may span the origin
            search = new CharSequence() {
                private final String text = s;
                // With a 10-character text and a 6-character pattern, length is 15; indices 10 to
                // 14 read characters 0 to 4, so a site starting at index 9 can complete.
                private final int totalLength = text.length() + pattern.getLength() - 1;
                private final int textLength = text.length();
                public int length() {
                    return totalLength;
                }

                public char charAt(final int index) {
                    if (index < 0 || index >= totalLength) {
                        throw new IndexOutOfBoundsException("Index " + index + " out of bounds [0.." + totalLength + "[");
                    }
                    if (index < text.length()) {
                        return text.charAt(index);
                    }
                    else return text.charAt(index - textLength);
                }


                // Splits a range that crosses the origin into two pieces: with a text length of
                // 10, subSequence(8, 12) returns text[8..10) followed by text[0..2).
                public CharSequence subSequence(final int start, final int end) {
                    if (start < 0 || end < 0 || start > totalLength || start > end) {
                        throw new IllegalArgumentException("subsequence(" + start + "," + end + ") requested on sequence of length " + totalLength);
                    }
                    if (end < textLength) {
                        return text.substring(start, end);
                    }
                    else if (start >= textLength) {
                        return text.substring(start - textLength, end - textLength);
                    }
                    else {
                        return text.substring(start, textLength) +
                               text.substring(0, end - textLength);
                    }
                }
            };
        }
        // The search runs over the circular wrapper when one was built, so the regex sees the
        // wrapped tail without copying the text.
        this.matcher = java.util.regex.Pattern.compile(allPattern, Pattern.CASE_INSENSITIVE).matcher(search);
        // Starts are limited to the original sequence, so a site found in the wrapped tail is not
        // reported a second time at a start beyond the origin.
        this.lastStart = s.length() - 1;
    }

    @Override
    final public Match nextMatch() {
        // find(nextStart) resets the matcher and searches from that index; null means no start
        // remains at or before lastStart.
        if(nextStart > lastStart || !matcher.find(nextStart)) {
            return null;
        }
        final int start = matcher.start();
        final MatchDirection forward;
        if(pattern.isPalindromic()) {
            forward = MatchDirection.forwardAndBackard;
        } else {
            final String match = matcher.group();
            // matches() requires the whole matched text to fit each orientation, and fromFlags
            // takes the backward flag first, then the forward flag.
            boolean isForward = forwardPattern.matcher(match).matches();
            boolean isBackward = backwardPattern.matcher(match).matches();
            forward = MatchDirection.fromFlags(isBackward, isForward);
        }
        final Match result = new Match(pattern, start, forward);
        // Searching again from one past this start lets overlapping sites each be reported.
        nextStart = start + 1;
        return result;
    }
}
