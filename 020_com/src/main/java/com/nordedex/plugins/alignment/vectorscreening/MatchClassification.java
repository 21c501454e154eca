/*
 * Classifies a BLAST hit against a vector database as strong, moderate or weak from its raw score.
 * A hit near either end of the query sequence is held to a terminal threshold, and any other hit
 * to an internal one. Each constant carries default minimum scores that VectorScreeningOptions
 * uses to seed its editable thresholds. forBlastHit reads the current thresholds back from those
 * options and tests classes from highest to lowest priority, returning the first one the score
 * meets.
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
     * Priority orders the constants strong (1) to weak (3). Each terminal default is below its
     * internal default, so a hit near a sequence end needs a lower score, e.g. 24 rather than 30
     * for Strong.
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

    /**
     * type used for sequence annotations
     * @return sequence annotation type
     */
    public String getAnnotationType() {
        return annotationType;
    }

    /**
     * A hit is terminal when its zero-based start, or the distance from its end to the sequence
     * end, is below the terminal region length. Example with region 25 and a 500-base sequence: a
     * hit ending at 490 leaves 10 bases, so it is terminal, and a score of 20 fails Strong (24)
     * but meets Moderate (19) under the defaults. The method returns null when no class matches,
     * e.g. a terminal score below 16 or an internal score below 23.
     */
    static MatchClassification forBlastHit(int zeroBasedMin, int end, int score, int sequenceLength, VectorScreeningOptions options) {
        int endDistToDocumentEnd = sequenceLength - end;
        boolean terminal = zeroBasedMin < options.getTerminalRegionLength() || endDistToDocumentEnd < options.getTerminalRegionLength();
        // Arrays.asList wraps a fresh values() array, so the sort reorders only this copy. Sorting
        // makes the loop return the strongest matching class whatever the declaration order.
        List<MatchClassification> matchClassifications = Arrays.asList(values());
        Collections.sort(matchClassifications, getComparatorStrongToWeak());
        for (MatchClassification classification : matchClassifications) {
            boolean thereMinScore = score >= (terminal ? options.getMinTerminalScore(classification) : options.getMinInternalScore(classification));
            if (thereMinScore) {
                return classification;
            }
        }
        return null;
    }

    static MatchClassification forBlastHit(SequenceAnnotationInterval interval, int score, int sequenceLength, VectorScreeningOptions options) {
        // Annotation intervals are one-based and inclusive, so subtracting one gives the
        // zero-based start, while the maximum index already equals the exclusive zero-based end;
        // interval 1..10 becomes 0 and 10.
        int zeroBasedMin = interval.getMinimumIndex() - 1;
        int end = interval.getMaximumIndex();
        return forBlastHit(zeroBasedMin, end, score, sequenceLength, options);
    }

    static Comparator<MatchClassification> getComparatorStrongToWeak() {
        return new Comparator<MatchClassification>(){

            public int compare(MatchClassification o1, MatchClassification o2) {
                // Lower priority numbers sort first, so Strong precedes Weak; with priorities from
                // 1 to 3 the subtraction cannot overflow.
                return o1.priority - o2.priority;
            }
        };
    }

    SequenceAnnotation getAnnotation() {
        // The name embeds the lowercase constant name, e.g. "Vector (strong hit)", and the
        // annotation takes this classification's annotation type.
        SequenceAnnotation annotation = new SequenceAnnotation("Vector (" + this.name().toLowerCase() + " hit)", getAnnotationType());
        return annotation;
    }
}
