/*
 * Grades a BLAST hit as a strong, moderate or weak vector match from its score and from whether it
 * lies near either end of the query, and builds the matching annotation. The real thresholds come
 * from VectorScreeningOptions for each tier; the constructor values are defaults exposed through
 * the getters. Tiers are tried in priority order, so a hit gets the strongest tier whose minimum
 * it reaches.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public enum MatchClassification {
    Strong(24, 30, "vector_strong", 1),
    Moderate(19, 25, "vector_moderate", 2),
    Weak(16, 23, "vector_weak", 3),;

    private final int defaultMinTerminalScore;
    private final int defaultMinInternalScore;
    private final String annotationType;
    private final int priority;

    MatchClassification(int minTerminalScore, int minNonTerminalScore, String annotationType, int priority) {
        this.defaultMinTerminalScore = minTerminalScore;
        this.defaultMinInternalScore = minNonTerminalScore;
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

    static MatchClassification forBlastHit(int matchInclusiveBeginIndex, int matchExclusiveEndIndex,
                                           int matchScore, int sequenceLength, VectorScreeningOptions options) {
        int terminalRegionLength = options.getTerminalRegionLength();
        // A hit counts as terminal if it starts, or ends, within terminalRegionLength residues of
        // a sequence end; for example, with length 500 and region 25, hit [480, 500) leaves 0
        // residues after it and is terminal.
        boolean isTerminal = matchInclusiveBeginIndex < terminalRegionLength ||
                sequenceLength - matchExclusiveEndIndex < terminalRegionLength;
        List<MatchClassification> valuesInPriorityOrder = Arrays.asList(values());
        // values() returns a fresh array, so sorting this list view leaves other callers
        // unaffected; priority 1 (Strong) comes first.
        Collections.sort(valuesInPriorityOrder, getComparatorStrongToWeak());
        for (MatchClassification classification : valuesInPriorityOrder) {
            boolean meetsCriteria = matchScore >= (isTerminal ?
                    options.getMinTerminalScore(classification) :
                    options.getMinInternalScore(classification));
            if (meetsCriteria) {
                return classification;
            }
        }
        // Returns null when the score reaches no tier's minimum, and callers drop such hits. If
        // the options return the defaults, a terminal score of 20 misses Strong (24) but meets
        // Moderate (19).
        return null;
    }

    static MatchClassification forBlastHit(SequenceAnnotationInterval interval, int matchScore, int sequenceLength,
                                           VectorScreeningOptions options) {
        // SequenceAnnotationInterval indices start at 1; convert to a 0-based inclusive begin index
        return forBlastHit(interval.getMinimumIndex() - 1, interval.getMaximumIndex(), matchScore, sequenceLength, options);
    }

    static Comparator<MatchClassification> getComparatorStrongToWeak() {
        return new Comparator<MatchClassification>() {
            public int compare(MatchClassification o1, MatchClassification o2) {
                // Sorts by ascending priority, so Strong comes before Moderate, which comes before
                // Weak.
                return o1.priority - o2.priority;
            }
        };
    }

    SequenceAnnotation getAnnotation() {
        return new SequenceAnnotation("Vector (" + name().toLowerCase() + " hit)", getAnnotationType());
    }
}
