/*
 * Finds restriction-enzyme recognition sites in a sequence one at a time, searching
 * case-insensitively with the pattern's search regex. For circular sequences the search runs over
 * a CircularSequence view, so sites that cross the origin are found too. Each match is given a
 * direction: both strands for palindromic patterns, otherwise whichever of the forward and reverse
 * regexes fully matches the matched text.
 */
package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.restrictionAnalysis.RecognitionPattern;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SiteMatchIterator extends MatchIterator {

    private final RecognitionPattern searchPattern;
    private final Pattern forwardPattern;
    private final Pattern reversePattern;
    private final Matcher matcher;
    /**
     * Index where the next search begins. It is set to one past the last match start, so
     * overlapping sites are still reported.
     */
    private int nextStart = 0;
    private final int lastStart;
    private int matchCount = 0;

    public SiteMatchIterator(RecognitionPattern searchPattern, CharSequence sequence, boolean isCircular) {
        this.searchPattern=searchPattern;
        final Pattern pattern = Pattern.compile(searchPattern.getSearchRegex(), Pattern.CASE_INSENSITIVE);
        forwardPattern = Pattern.compile(searchPattern.getForwardRegex(), Pattern.CASE_INSENSITIVE);
        reversePattern = Pattern.compile(searchPattern.getReverseRegex(), Pattern.CASE_INSENSITIVE);

        CharSequence seqToSearch;
        if(!isCircular) {
            seqToSearch = sequence;
        } else {
            // The wrapped view lets a site that begins near the end and continues into the start
            // be matched.
            seqToSearch = new CircularSequence(sequence, searchPattern);
        }
        matcher = pattern.matcher(seqToSearch);

        // Taken from the original length, so searching only resumes from starts inside the real
        // sequence, never from the appended wrap-around tail.
        lastStart = sequence.length() - 1;
    }

    private static class CircularSequence implements CharSequence {
        //A view onto sequence which matches sequence sequentially but that wraps around the start for searchPattern.getLength() - 1
        // characters at the end
        private final int length;
        private final int splitIndex;
        private final CharSequence wrapped;

        CircularSequence(CharSequence seq, RecognitionPattern searchPattern) {
            wrapped = seq;
            // With a sequence of length 10 and a pattern of length 4, the view has length 13: one
            // more than a site starting at index 9 needs.
            length = wrapped.length() + searchPattern.getLength() - 1;
            splitIndex = wrapped.length();
        }

        @Override
        public int length() {
            return length;
        }

        @Override
        public char charAt(int index) {
            if(index < 0 || index >= length) {
                throw new IndexOutOfBoundsException("Index " + index + " out of bounds [0.." + length + "[");
            }
            return charAtWrapped(index);
        }

        private char charAtWrapped(int index) {
            boolean beforeSplit = index < wrapped.length();
            // Indexes past the real end map back to the start: with splitIndex 10, index 11 reads
            // character 1.
            index = beforeSplit ? index : index - splitIndex;
            return wrapped.charAt(index);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            if(start < 0 || end < 0 || start > length || start > end) {
                throw new IllegalArgumentException("subsequence("+start+","+end+") requested on sequence of length " + length);
            }
            // The whole range lies before the origin, so it can be read directly.
            if(end < splitIndex) {
                return wrapped.subSequence(start, end);
            }
            return subSequenceWrapped(start, end);
        }

        private CharSequence subSequenceWrapped(int start, int end) {
            if(start >= splitIndex) {
                return wrapped.subSequence(start - splitIndex, end - splitIndex);
            }
            // The range straddles the origin, so the tail of the sequence is joined to its head.
            return CharSequenceUtilities.concatenate(Arrays.asList(
                    wrapped.subSequence(start, splitIndex),
                    wrapped.subSequence(0, end - splitIndex)
            ));
        }
    }

    public int getMatchCount() {
        return matchCount;
    }

    @Override
    protected final RestrictionMatch nextMatch() {
        // find(int) resets the matcher and searches from nextStart, which allows restarting one
        // position after the previous match.
        while(nextStart <= lastStart && matcher.find(nextStart)) {
            int start = matcher.start();
            MatchDirection dir;
            if (searchPattern.isPalindromic()) {
                dir = MatchDirection.forwardAndBackard;
            } else {
                String matchingText = matcher.group();
                final boolean forward = forwardPattern.matcher(matchingText).matches();
                final boolean reverse = reversePattern.matcher(matchingText).matches();
                // A match may fit either strand's regex, and both results go to valueOf.
                dir = MatchDirection.valueOf(reverse, forward);
            }
            final RestrictionMatch restrictionMatch = new RestrictionMatch(searchPattern, start, dir);
            nextStart = start + 1;
            return restrictionMatch;
        }
        return null;
    }
}
