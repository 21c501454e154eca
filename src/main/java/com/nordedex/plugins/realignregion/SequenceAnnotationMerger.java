/*
 * Joins split annotation intervals on every sequence of an alignment, and on the sequence's tracks
 * when the sequence references no other document. Annotations are first split by type, then
 * grouped by equality once their intervals are stripped. Within each group, intervals are sorted
 * and joined in one pass wherever two meet exactly and both are marked truncated at that boundary.
 * The annotation objects passed in are changed in place: their intervals are cleared and refilled
 * with the merged ones. Any annotation whose intervals were all absorbed into another annotation
 * is left out of the result.
 */
package com.nordedex.plugins.realignregion;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

/**
 * Holds no state; every method is static, and each call works only on the annotations it is given.
 */
class SequenceAnnotationMerger {
    /**
     * Merges adjacent annotations on each sequence of the given alignment. For sequences that don't reference
     * another document, the annotations on the sequence's tracks are merged too.
     *
     * @param alignment the alignment whose adjacent annotations should be merged
     */
    static void mergeDocumentAnnotations(SequenceAlignmentDocument alignment) {
        for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
            SequenceDocument sequence = alignment.getSequence(i);
            alignment.setAnnotations(i, mergeAnnotationsByType(sequence.getSequenceAnnotations()), true);
            // Track annotations are merged only for sequences whose referenced document is null;
            // other sequences get only their own annotations merged.
            if (alignment.getReferencedDocument(i) == null) {
                SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(sequence);
                if (trackManager != null) {
                    List<SequenceTrack> tracks = (List<SequenceTrack>) (List) trackManager.getTracks();
                    for (SequenceTrack track : tracks) {
                        track.setAnnotations(mergeAnnotationsByType(track.getSequenceAnnotations(ProgressListener.EMPTY)));
                    }
                }
            }
        }
    }

    private static List<SequenceAnnotation> mergeAnnotationsByType(List<SequenceAnnotation> sequenceAnnotations) {
        Set<String> processedTypes = new HashSet<String>();
        List<SequenceAnnotation> allAnnotations = new ArrayList<SequenceAnnotation>(sequenceAnnotations);
        List<SequenceAnnotation> mergedAnnotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : allAnnotations) {
            String type = annotation.getType();
            // The first annotation of each type pulls in every annotation of that type, so each
            // type is merged once and the output follows the order in which types first appear.
            if (processedTypes.add(type)) {
                List<SequenceAnnotation> annotationsOfThisType = SequenceUtilities.getAnnotationsOfType(allAnnotations, type);
                mergedAnnotations.addAll(mergeAnnotationGroups(annotationsOfThisType));
            }
        }
        return mergedAnnotations;
    }

    /**
     * Expects annotations of a single type; different types are never grouped together here.
     */
    static List<SequenceAnnotation> mergeAnnotationGroups(List<SequenceAnnotation> annotationsOfType) {
        List<SequenceAnnotation> merged = new ArrayList<SequenceAnnotation>();
        // Annotations that are equal once their intervals are ignored share a group, so only their
        // intervals can be joined.
        Map<SequenceAnnotation, List<SequenceAnnotation>> groupedAnnotations = groupAnnotationsByKey(annotationsOfType);
        for (List<SequenceAnnotation> annotationGroup : groupedAnnotations.values()) {
            merged.addAll(joinAdjacentIntervals(annotationGroup));
        }
        return merged;
    }

    private static List<SequenceAnnotation> joinAdjacentIntervals(List<SequenceAnnotation> annotations) {
        Map<SequenceAnnotationInterval, SequenceAnnotation> intervalToMergedAnnotation = mapIntervalsToAnnotations(annotations);
        List<SequenceAnnotationInterval> sortedIntervals = sortedIntervals(intervalToMergedAnnotation);

        // A single left-to-right pass. A joined interval replaces slot i+1 so that it can absorb
        // the following one too. For example, 1-10 (truncated at max), 11-20 (truncated at both
        // ends) and 21-30 (truncated at min) become 1-20 and then 1-30.
        for (int i = 0; i < sortedIntervals.size() - 1; i++) {
            SequenceAnnotationInterval now = sortedIntervals.get(i);
            SequenceAnnotationInterval next = sortedIntervals.get(i + 1);
            if (areJoinable(now, next, intervalToMergedAnnotation)) {
                SequenceAnnotationInterval sti = combineIntervals(now, next);
                intervalToMergedAnnotation.remove(now);                   // remove current
                // The combined interval is owned by the annotation that held next, which may
                // differ from the annotation that held now.
                intervalToMergedAnnotation.put(sti, intervalToMergedAnnotation.remove(next)); // replace next
                sortedIntervals.set(i + 1, sti);
            }
        }
        // Each surviving annotation is cleared the first time it is met and then gets back only
        // the intervals still mapped to it.
        List<SequenceAnnotation> notMerged = new ArrayList<SequenceAnnotation>();
        for (Map.Entry<SequenceAnnotationInterval, SequenceAnnotation> entry : intervalToMergedAnnotation.entrySet()) {
            SequenceAnnotation annotation = entry.getValue();
            if (!notMerged.contains(annotation)) {
                notMerged.add(annotation);
                removeAllIntervals(annotation);
            }
            annotation.addInterval(entry.getKey());
        }
        return notMerged;
    }

    private static SequenceAnnotationInterval combineIntervals(SequenceAnnotationInterval now, SequenceAnnotationInterval next) {
        // The combined interval keeps now's direction, which areJoinable has already matched to
        // next's. It keeps the truncation flags of the two outer ends.
        return new SequenceAnnotationInterval(now.getMinimumIndex(), next.getMaximumIndex(), now.getDirection(),
                now.isTruncatedAtMinimumIndex(), next.isTruncatedAtMaximumIndex());
    }

    private static boolean areJoinable(SequenceAnnotationInterval now, SequenceAnnotationInterval next,
                                       Map<SequenceAnnotationInterval, SequenceAnnotation> intervalToMergedAnnotation) {
        // Both inner ends must be truncated, the intervals must touch with no gap or overlap (a
        // maximum of 10 and a minimum of 11 qualify), and their directions must be equal.
        return  (now.isTruncatedAtMaximumIndex() && next.isTruncatedAtMinimumIndex()) &&
                      (now.getMaximumIndex() == next.getMinimumIndex() - 1) &&
                      (now.getDirection() == next.getDirection());
    }

    private static List<SequenceAnnotationInterval> sortedIntervals(final Map<SequenceAnnotationInterval, SequenceAnnotation> intervalToMergedAnnotation) {
        ArrayList<SequenceAnnotationInterval> sortedIntervals = new ArrayList<SequenceAnnotationInterval>(intervalToMergedAnnotation.keySet());
        Collections.sort(sortedIntervals, new Comparator<SequenceAnnotationInterval>(){
            public int compare(SequenceAnnotationInterval one, SequenceAnnotationInterval two) {
                // Orders intervals by minimum index, ascending, so that a join can only happen
                // between neighbours in this order.
                return one.getMinimumIndex() - two.getMinimumIndex();
            }
        });
        return sortedIntervals;
    }

    private static Map<SequenceAnnotationInterval, SequenceAnnotation> mapIntervalsToAnnotations(List<SequenceAnnotation> annotations) {
        // A linked map keeps insertion order. An interval equal to one already mapped overwrites
        // that entry, and the later annotation becomes its owner.
        Map<SequenceAnnotationInterval, SequenceAnnotation> intervalToMergedAnnotation = new LinkedHashMap<SequenceAnnotationInterval, SequenceAnnotation>();
        for (SequenceAnnotation annotation : annotations) {
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                intervalToMergedAnnotation.put(interval, annotation);
            }
        }
        return intervalToMergedAnnotation;
    }

    private static Map<SequenceAnnotation, List<SequenceAnnotation>> groupAnnotationsByKey(List<SequenceAnnotation> annotations) {
        Map<SequenceAnnotation, List<SequenceAnnotation>> groupedAnnotations = new LinkedHashMap<SequenceAnnotation, List<SequenceAnnotation>>();
        for (SequenceAnnotation annotation : annotations) {
            SequenceAnnotation key = copyWithoutIntervals(annotation);
            List<SequenceAnnotation> group = groupedAnnotations.get(key);
            if (group == null) {
                group = new ArrayList<SequenceAnnotation>();
                groupedAnnotations.put(key, group);
            }
            group.add(annotation);
        }
        return groupedAnnotations;
    }

    private static SequenceAnnotation copyWithoutIntervals(SequenceAnnotation annotation) {
        // The copy is used only as a grouping key, so stripping its intervals leaves the original
        // annotation untouched.
        SequenceAnnotation annotationCopy = new SequenceAnnotation(annotation);
        removeAllIntervals(annotationCopy);
        return annotationCopy;
    }

    private static void removeAllIntervals(SequenceAnnotation annotationCopy) {
        // Iterates over a snapshot of the intervals, so that removing them does not disturb the
        // iteration.
        for (SequenceAnnotationInterval sequenceAnnotationInterval : new ArrayList<SequenceAnnotationInterval>(annotationCopy.getIntervals())) {
            annotationCopy.removeInterval(sequenceAnnotationInterval);
        }
    }
}
