/*
 * Grades a BLAST hit as Strong, Moderate or Weak by comparing its raw score with per-grade
 * minimums read from VectorScreeningOptions. A hit near either end of the sequence is judged
 * against the terminal minimums, and any other hit against the internal ones. Grades are tried
 * from strongest to weakest, and the first whose minimum the score reaches is returned; null means
 * the hit is not a vector match. Each grade also supplies its default minimums and the annotation
 * it produces.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public enum MatchClassification {
    /**
     * Arguments are the default terminal minimum, the default internal minimum, the annotation
     * type and the priority; a lower priority number is a stronger grade and is tried first.
     */
    Strong(24, 30, "vector_strong", 1), Moderate(19, 25, "vector_moderate", 2), Weak(16, 23, "vector_weak", 3);

    private final int defaultMinTerminalScore;
    private final int defaultMinInternalScore;
    private final String annotationType;
    private final int priority;

    MatchClassification(int defaultMinTerminalScore, int defaultMinInternalScore, String annotationType, int priority) {
        this.defaultMinTerminalScore = defaultMinTerminalScore;
        this.defaultMinInternalScore = defaultMinInternalScore;
        this.annotationType = annotationType;
        this.priority = priority;
    }

    public int getDefaultMinTerminalScore() {
        return defaultMinTerminalScore;
    }

    int getDefaultMinInternalScore() {
        return defaultMinInternalScore;
    }

    public String getAnnotationType() {
        return annotationType;
    }

    static MatchClassification forBlastHit(
            int matchInclusiveBeginIndex, int matchExclusiveEndIndex, int matchScore, int sequenceLength,
            VectorScreeningOptions options
    ) {
        // The hit is terminal if it starts within terminalRegionLength bases of the start or ends
        // within that many of the end. For example, with length 100 and region 25, a hit [80,90)
        // leaves 10 < 25 and is terminal, while [30,60) leaves 30 and 40 and is internal.
        boolean isTerminal = matchInclusiveBeginIndex < options.getTerminalRegionLength() || sequenceLength - matchExclusiveEndIndex < options.getTerminalRegionLength();

        // values() returns a fresh array, so sorting this list view leaves the enum untouched; the
        // sort makes the order depend on priority rather than on declaration order.
        List<MatchClassification> sortedStrongToWeak = Arrays.asList(values());
        Collections.sort(sortedStrongToWeak, getComparatorStrongToWeak());

        for (MatchClassification classification : sortedStrongToWeak) {
            // With the defaults, an internal hit scoring 22 fails Strong (30), Moderate (25) and
            // Weak (23) and yields null. A terminal hit scoring 20 fails Strong (24) but passes
            // Moderate (19).
            int minScore = !isTerminal ? options.getInternalMinScore(classification) : options.getTerminalMinScore(classification);
            if (matchScore >= minScore) {
                return classification;
            }
        }
        return null;
    }

    static MatchClassification forBlastHit(
            SequenceAnnotationInterval interval, int matchScore, int sequenceLength, VectorScreeningOptions options
    ) {
        // Treats the interval as 1-based and inclusive, and converts it to a 0-based begin with an
        // exclusive end: 5..10 becomes begin 4 and end 10.
        int beginIndex = interval.getMinimumIndex() - 1;
        int endIndexExclusive = interval.getMaximumIndex();
        return forBlastHit(beginIndex, endIndexExclusive, matchScore, sequenceLength, options);
    }

    static Comparator<MatchClassification> getComparatorStrongToWeak() {
        return new Comparator<MatchClassification>() {
            @Override
            public int compare(MatchClassification o1, MatchClassification o2) {
                // Priorities are 1 to 3, so the subtraction cannot overflow.
                return o1.priority - o2.priority;
            }
        };
    }

    SequenceAnnotation getAnnotation() {
        // Produces, for example, "Vector (strong hit)" with type "vector_strong".
        return new SequenceAnnotation("Vector (" + name().toLowerCase() + " hit)", getAnnotationType());
    }
}
