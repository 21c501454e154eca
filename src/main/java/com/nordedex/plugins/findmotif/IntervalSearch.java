/*
 * Finds all regex matches of one pattern over a sequence, overlapping ones included, and turns
 * them into annotation intervals. Subclasses decide, through createInterval, how each match
 * becomes an interval or is skipped. They can use matchesCheckPattern to test the current match
 * against a second pattern, and intervalFor to convert coordinates.
 */
package com.nordedex.plugins.findmotif;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The shared matcher holds the current match state, so createInterval must only be called from
 * inside the loop in findIntervals.
 */
abstract class IntervalSearch {
    protected final Matcher matcher;
    protected final Pattern checkPattern;
    protected final CharSequence sequence;

    protected IntervalSearch(Pattern pattern, Pattern checkPattern, CharSequence sequence) {
        // A null pattern leaves the matcher null, which makes findIntervals return no intervals.
        matcher = pattern == null ? null : pattern.matcher(sequence);
        this.checkPattern = checkPattern;
        this.sequence = sequence;
    }

    abstract SequenceAnnotationInterval createInterval();

    // Restarts one past each match start so overlapping occurrences are found too.
    List<SequenceAnnotationInterval> findIntervals() {
        if (matcher == null) {
            return Collections.emptyList();
        }
        List<SequenceAnnotationInterval> result = new ArrayList<SequenceAnnotationInterval>();
        // find(int) resets the matcher before each search. For example, "AA" in "AAAA" matches at
        // starts 0, 1 and 2, giving intervals 1–2, 2–3 and 3–4.
        for (int startIndex = 0; startIndex < sequence.length() && matcher.find(startIndex); startIndex = matcher.start() + 1) {
            SequenceAnnotationInterval motifInterval = createInterval();
            if (motifInterval != null){
                result.add(motifInterval);
            }
        }
        return result;
    }

    protected boolean matchesCheckPattern() {
        // Requires the whole matched text to fit the check pattern, not just part of it; a null
        // check pattern always counts as no match.
        return checkPattern != null && checkPattern.matcher(matchedText(sequence, matcher)).matches();
    }

    private CharSequence matchedText(CharSequence sequence, Matcher matcher) {
        return sequence.subSequence(matcher.start(), matcher.end());
    }

    // Converts the 0-based, end-exclusive match to a 1-based, inclusive interval.
    protected static SequenceAnnotationInterval intervalFor(Matcher matcher, SequenceAnnotationInterval.Direction direction) {
        // For example, a match with start 4 and end 7 covers indexes 4 to 6 and becomes the
        // interval 5–7.
        return new SequenceAnnotationInterval(matcher.start() + 1, matcher.end() + 1 - 1, direction);
    }
}
