/*
 * Represents one annotation of a sequence document as the residue blocks it covers, one block per
 * interval, and turns search hits for those blocks back into annotations. scoreMatches hands the
 * blocks to MatchGroupFinder and keeps the groups whose score passes their threshold. It rebuilds
 * each kept group as a copy of the original annotation with the hit coordinates but the original
 * interval directions and truncation. Blocks are read lazily from the document, and equality
 * depends only on the extracted blocks.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A wrapper around input sequence that reads the relevant sections.
 */
class FeatureSequence {
    /**
     * A Guava Lists.transform view over the annotation's intervals. Each block is extracted from
     * the document again every time it is read or iterated, so totalLength, equals and hashCode
     * re-read the sequence.
     */
    private final List<CharSequence> sequences;
    private final SequenceAnnotation annotation;
    private final String sequenceName;
    private final SequenceDocument.Alphabet alphabet;
    /**
     * Empty for annotations on the document itself and the track name for track annotations, as
     * FeatureCollector passes it.
     */
    private final String groupName;

    protected FeatureSequence(final SequenceDocument document, SequenceAnnotation annotation) {
        this(document, annotation, "");
    }

    protected FeatureSequence(final SequenceDocument document, SequenceAnnotation annotation, String name) {
        this.annotation = annotation;
        this.sequenceName = document.getName();
        groupName = name;
        alphabet = SequenceUtilities.getAlphabet(document);
        sequences = Lists.transform(annotation.getIntervals(), new Function<SequenceAnnotationInterval, CharSequence>() {
            public CharSequence toCharSequence(SequenceAnnotationInterval input) {
                return extractSequence(document.getCharSequence(), alphabet, input);
            }

            @Override
            public CharSequence apply(SequenceAnnotationInterval input) {
                return toCharSequence(input);
            }
        });
    }

    String getSequenceName() {
        return sequenceName;
    }

    String getGroupName() {
        return groupName;
    }

    /**
     * True only when there is at least one interval and every interval is rightToLeft. An empty
     * list, or any interval with another direction, gives false.
     */
    private static boolean isReverseStranded(SequenceAnnotation annotation) {
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        if(intervals.isEmpty()) {
            return false;
        }
        for(SequenceAnnotationInterval interval : intervals) {
            if(interval.getDirection() != SequenceAnnotationInterval.Direction.rightToLeft) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keys are new annotations that hold hit coordinates, and values are the score as a fraction,
     * so a 92.5 percent score becomes 0.925. The LinkedHashMap keeps the order of findMatches,
     * which puts forward groups before reverse ones.
     */
    Map<SequenceAnnotation, Double> scoreMatches(BlastHitFinder hitFinder) throws DocumentOperationException {
        Map<SequenceAnnotation, Double> matches = new LinkedHashMap<SequenceAnnotation, Double>();
        for(ScoredIntervals match : findMatches(hitFinder)) {
            if(match.isAboveThreshold()) {
                SequenceAnnotation newAnnotation = annotation.copyWithoutIntervals();
                List<SequenceAnnotationInterval> intervals = match.getIntervals();
                // Protein blocks are never reverse complemented, so hits for a reverse-stranded
                // protein feature come back in forward orientation. They are reversed here before
                // directions are aligned.
                if(alphabet == SequenceDocument.Alphabet.PROTEIN && isReverseStranded(annotation)) {
                    intervals = reverseIntervals(intervals);
                }
                newAnnotation.addIntervals(alignDirections(intervals, annotation.getIntervals()));
                matches.put(newAnnotation, (match.getScore().toPercentage().floatValue() / 100.0d));
            }
        }
        return matches;
    }

    /**
     * Each interval keeps its coordinates, flips its direction and has its two truncation flags
     * passed in swapped positions. The list order is then reversed, so [10..20 leftToRight, 30..40
     * leftToRight] becomes [30..40 rightToLeft, 10..20 rightToLeft].
     */
    private List<SequenceAnnotationInterval> reverseIntervals(List<SequenceAnnotationInterval> intervals) {
        List<SequenceAnnotationInterval> reversed = new ArrayList<SequenceAnnotationInterval>();
        for(SequenceAnnotationInterval interval : intervals) {
            reversed.add(new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(),
                    interval.getDirection().reverse(), interval.isTruncatedAtMaximumIndex(),
                    interval.isTruncatedAtMinimumIndex()));
        }
        Collections.reverse(reversed);
        return reversed;
    }

    /**
     * Pairs hit intervals with the original intervals by position, and the two lists must be the
     * same size. When the first hit and the first original point opposite ways, the originals are
     * reversed first so the pairs line up. Each result takes its coordinates from the hit and its
     * direction from the original, and it is truncated at an end if either interval was. A pair
     * whose original is leftToRight or rightToLeft but differs in direction from the hit throws
     * IllegalArgumentException.
     */
    private List<SequenceAnnotationInterval> alignDirections(List<SequenceAnnotationInterval> newIntervals, List<SequenceAnnotationInterval> oldIntervals) {
        if(oldIntervals.size() != newIntervals.size()) {
            throw new IllegalArgumentException("truncatedIntervals=" + oldIntervals + " intervals=" + newIntervals);
        }
        if(newIntervals.get(0).getDirection() == SequenceAnnotationInterval.Direction.rightToLeft &&
                        oldIntervals.get(0).getDirection() != SequenceAnnotationInterval.Direction.rightToLeft)
        {
            // The hit being shown is on the other strand to the match.  We reverse the order.
            oldIntervals = reverseIntervals(oldIntervals);
        } else if(newIntervals.get(0).getDirection() == SequenceAnnotationInterval.Direction.leftToRight &&
                        oldIntervals.get(0).getDirection() == SequenceAnnotationInterval.Direction.rightToLeft)
        {
            // The sequence we have loaded is on the reverse strand.  We reverse the order to match the sequence.
            oldIntervals = reverseIntervals(oldIntervals);
        }
        List<SequenceAnnotationInterval> result = new ArrayList<SequenceAnnotationInterval>();
        for(int i = 0; i < newIntervals.size(); i++) {
            SequenceAnnotationInterval newInterval = newIntervals.get(i);
            SequenceAnnotationInterval oldInterval = oldIntervals.get(i);
            if((oldInterval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight || oldInterval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft)
                        && !newInterval.getDirection().equals(oldInterval.getDirection())) {
                throw new IllegalArgumentException("truncatedIntervals=" + oldIntervals + " intervals=" + newIntervals);
            }
            result.add(new SequenceAnnotationInterval(newInterval.getMinimumIndex(), newInterval.getMaximumIndex(),
                    oldInterval.getDirection(), newInterval.isTruncatedAtMinimumIndex() || oldInterval.isTruncatedAtMinimumIndex(),
                    newInterval.isTruncatedAtMaximumIndex() || oldInterval.isTruncatedAtMaximumIndex()));
        }
        return result;
    }

    /**
     * Number of residues covered by all intervals together.
     */
    int totalLength() {
        int result = 0;
        for(CharSequence block : sequences) {
            result += block.length();
        }
        return result;
    }

    /**
     * Indexes are 1-based and inclusive, so the slice runs from minimum-1 to maximum. When the
     * maximum passes the end, as for an interval that wraps a circular sequence, the input is
     * repeated enough times to cover it. For length 100 with interval 95..105, that gives
     * 105/100+1 = 2 copies and an 11-residue slice: 95..100 followed by 1..5.
     */
    private static CharSequence extractSequence(CharSequence input, SequenceDocument.Alphabet alphabet, SequenceAnnotationInterval interval) {
        if(interval.getMaximumIndex() > input.length()) {
            // Circular
            input = CharSequenceUtilities.repeatedCharSequence(input, (interval.getMaximumIndex() / input.length()) + 1);
        }
        CharSequence result = input.subSequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex());
        // Only nucleotide rightToLeft blocks are reverse complemented; protein blocks keep
        // document order.
        if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE && interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
            result = SequenceUtilities.reverseComplement(result);
        }
        return result;
    }

    private List<ScoredIntervals> findMatches(BlastHitFinder hitFinder) throws DocumentOperationException {
        return new MatchGroupFinder().findMatches(hitFinder, sequences);
    }

    SequenceAnnotation getAnnotation() {
        return annotation;
    }

    /**
     * Compares only the extracted blocks, so features from different documents or annotations with
     * identical residues are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        FeatureSequence that = (FeatureSequence) other;

        if (sequences != null ? !sequences.equals(that.sequences) : that.sequences != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return sequences != null ? sequences.hashCode() : 0;
    }

}
