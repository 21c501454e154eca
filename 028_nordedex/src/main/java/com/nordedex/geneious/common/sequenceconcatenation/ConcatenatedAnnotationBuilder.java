package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Class to build a list of annotations from a set of concatenated sequences.
 * These annotations can then be set on the concatenated sequence.
 * <p/>
 * The constructor builds the complete set of annotations from all concatenated
 * sequences.  {@link #getAnnotations()} can then be used to retrieve them.
 */
class ConcatenatedAnnotationBuilder {

    private final List<SequenceAnnotation> annotations;

    /**
     * Builds every annotation once, up front. Progress is split 8:1:1 across the per-sequence
     * pass, the wrap join and the merge. wrappingPoint is -1 when the result is not wrapped.
     * wrappedSequenceName must be non-null exactly when the first and last parts should be treated
     * as joined.
     */
    ConcatenatedAnnotationBuilder(ConcatenatedSequence[] concatenatedSequences, int wrappingPoint, String wrappedSequenceName, boolean addConcatenatedSequenceAnnotations, ProgressListener progress) throws DocumentOperationException {
        List<SequenceAnnotation> tempAnnotations = new ArrayList<SequenceAnnotation>();
        CompositeProgressListener masterProgress = new CompositeProgressListener(progress, new double[] {8, 1, 1});
        masterProgress.beginSubtask();
        for (int i = 0; i < concatenatedSequences.length; i++) {
            ConcatenatedSequence concatenatedSequence = concatenatedSequences[i];
            SequenceDocument sequence = concatenatedSequence.getDocument();
            List<SequenceAnnotation> originalAnnotations = sequence.getSequenceAnnotations();

            if (!(sequence instanceof SequenceOfGaps)) {
                String relatedSequenceDocumentName = buildSequenceName(sequence.getName(), i);
                CharSequence sequenceContents = sequence.getCharSequence();
                if (sequenceContents.length() > 0) {
                    if (addConcatenatedSequenceAnnotations) {
                        tempAnnotations.add(createConcatenatedAnnotation(concatenatedSequence, relatedSequenceDocumentName));
                    }
                    tempAnnotations.addAll(createExtractedRegionAnnotations(originalAnnotations, concatenatedSequence.getOffset(), sequenceContents));
                }
            }

            // Each ligation annotation is swapped for a plain "Ligation" annotation that keeps
            // only its first interval and has no direction. This edits the list returned by the
            // document, so it runs before the loop below copies that list.
            List<SequenceAnnotation> ligationAnnotations = concatenatedSequences[i].getLigationAnnotations();
            for (SequenceAnnotation ligationAnnotation : ligationAnnotations) {
                originalAnnotations.remove(ligationAnnotation);
                SequenceAnnotation ligationOverview = new SequenceAnnotation("Ligation", "ligation");
                SequenceAnnotationInterval originalAnnotationInterval = ligationAnnotation.getIntervals().get(0);
                ligationOverview.addInterval(originalAnnotationInterval.getMinimumIndex(), originalAnnotationInterval.getMaximumIndex(), SequenceAnnotationInterval.Direction.none);
                originalAnnotations.add(ligationOverview);
            }

            // create the reference interval - the boundary of the sequence, extended across the wrap point for wrapped sequences
            SequenceAnnotationInterval referenceInterval = createSequenceInterval(wrappedSequenceName != null, i, concatenatedSequences);

            for (SequenceAnnotation annotation : originalAnnotations) {
                List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
                SequenceAnnotation cleanAnnotation = annotation.copyWithoutIntervals();
                for (SequenceAnnotationInterval subInterval : intervals) {
                    if (isDisjoint(referenceInterval, subInterval)) {
                        continue;
                    }
                    // A clipped end is marked truncated, as is an end that was already truncated.
                    // For example, a reference of 1..100 and an interval of 90..120 give 90..100,
                    // truncated at the maximum.
                    boolean hasMinimumIndex = (subInterval.getMinimumIndex() < referenceInterval.getMinimumIndex()) || (subInterval.isTruncatedAtMinimumIndex());
                    boolean hasMaximumIndex = (subInterval.getMaximumIndex() > referenceInterval.getMaximumIndex()) || (subInterval.isTruncatedAtMaximumIndex());
                    int minimumIndex = Math.max(referenceInterval.getMinimumIndex(), subInterval.getMinimumIndex());
                    int maximumIndex = Math.min(referenceInterval.getMaximumIndex(), subInterval.getMaximumIndex());
                    SequenceAnnotationInterval newSubInterval = new SequenceAnnotationInterval(minimumIndex, maximumIndex, subInterval.getDirection(), hasMinimumIndex, hasMaximumIndex);
                    cleanAnnotation.addInterval(newSubInterval);
                }
                // The cleaned copy is shifted by the part's offset into concatenated coordinates.
                // An annotation whose intervals are all disjoint still gets added, with no
                // intervals.
                tempAnnotations.add(new SequenceAnnotation(cleanAnnotation, concatenatedSequence.getOffset()));
            }
            // Cancelling at any point aborts the whole build with Canceled rather than returning
            // partial annotations.
            if (masterProgress.setProgress(i, concatenatedSequences.length)) {
                throw new DocumentOperationException.Canceled();
            }
        }
        masterProgress.beginSubtask();

        // join up a wrapped sequence if necessary
        if (wrappingPoint != -1) {
            int wrappingPointIndex = -1;
            List<SequenceAnnotation> concatenatedSequenceAnnotations = new ArrayList<SequenceAnnotation>();
            // The part starting at index 1 is the head of the wrapped sequence. The part ending at
            // wrappingPoint only counts after the head has been seen, so the order of annotations
            // in tempAnnotations matters.
            for (SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(tempAnnotations, "Concatenated sequence")) {
                SequenceAnnotationInterval interval = annotation.getIntervals().get(0);
                if (interval.getMinimumIndex() == 1) {
                    // found first part of wrapped sequence
                    wrappingPointIndex = annotation.getIntervals().get(0).getMaximumIndex();
                    concatenatedSequenceAnnotations.add(annotation);
                } else if (interval.getMaximumIndex() == wrappingPoint && wrappingPointIndex != -1) {
                    // found second annotation
                    concatenatedSequenceAnnotations.add(annotation);
                }
            }
            // The join only happens when exactly the head and the tail were found. Otherwise the
            // separate "Concatenated sequence" annotations stay as they are.
            if (concatenatedSequenceAnnotations.size() == 2) {
                tempAnnotations.removeAll(concatenatedSequenceAnnotations);
                SequenceAnnotation annotation = new SequenceAnnotation(buildSequenceName(wrappedSequenceName, 0), "Concatenated sequence");
                // The tail end is pushed past the wrap point by the head's length. For example,
                // with wrappingPoint 500, a head of 1..40 and a tail of 460..500, the result is
                // 460..540.
                annotation.addInterval(
                        concatenatedSequenceAnnotations.get(1).getIntervals().get(0).getMinimumIndex(),
                        wrappingPoint + concatenatedSequenceAnnotations.get(0).getIntervals().get(0).getMaximumIndex(),
                        concatenatedSequenceAnnotations.get(0).getIntervals().get(0).getDirection());
                tempAnnotations.add(annotation);
            }
        }
        masterProgress.beginSubtask();

        try {
            // Running out of memory while merging is reported as a DocumentOperationException so
            // the operation fails without crashing.
            annotations = mergeAnnotations(tempAnnotations, wrappingPoint);
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException("out of memory", e);
        }
    }

    private SequenceAnnotation createConcatenatedAnnotation(ConcatenatedSequence concatenatedSequence, String relatedSequenceDocumentName) {
        SequenceAnnotation annotation = new SequenceAnnotation(relatedSequenceDocumentName, "Concatenated sequence");
        SequenceAnnotationInterval interval = getCoveredInterval(concatenatedSequence);
        annotation.addInterval(interval);
        return annotation;
    }

    private boolean isDisjoint(SequenceAnnotationInterval referenceInterval, SequenceAnnotationInterval subInterval) {
        return (subInterval.getMaximumIndex() < referenceInterval.getMinimumIndex()) || (subInterval.getMinimumIndex() > referenceInterval.getMaximumIndex());
    }

    /**
     * Find the boundary of the current sequence
     *
     * @param isWrapped whether the sequence is wrapped around
     * @param i         the sequence's index
     * @param sequences the sequence array
     * @return an interval for the boundary of the sequence
     */
    private static SequenceAnnotationInterval createSequenceInterval(boolean isWrapped, int i, ConcatenatedSequence[] sequences) {
        int minimum = getStartIndex(isWrapped, i, sequences);
        int maximum = getEndIndex(isWrapped, i, sequences);
        return new SequenceAnnotationInterval(minimum, maximum, SequenceAnnotationInterval.Direction.leftToRight);
    }

    /**
     * For a wrapped sequence, part 0 starts at a non-positive index so that features crossing the
     * wrap are kept. With a last part of length 30, the start is -29.
     */
    private static int getStartIndex(boolean isWrapped, int i, ConcatenatedSequence[] sequences) {
        int startIndex;
        boolean fromPositive = isWrapped && (i == 0);
        if (fromPositive) {
            // the first sequence of a wrapped sequence also covers the length of the last sequence before it
            startIndex = 1 - sequences[sequences.length - 1].getDocument().getSequenceLength();
        } else {
            startIndex = 1;
        }
        return startIndex;
    }

    /**
     * For a wrapped sequence, the last part extends past its own length by the length of part 0.
     * Lengths of 50 for the last part and 40 for part 0 give an end of 90.
     */
    private static int getEndIndex(boolean isWrapped, int i, ConcatenatedSequence[] sequences) {
        ConcatenatedSequence concatenatedSequence = sequences[i];
        SequenceDocument sequence = concatenatedSequence.getDocument();
        boolean toNegative = isWrapped && (i == sequences.length - 1);
        int endIndex;
        if (toNegative) {
            // the last sequence of a wrapped sequence also covers the length of the first sequence after it
            int startPosition = sequences[0].getDocument().getSequenceLength();
            endIndex = startPosition + sequence.getSequenceLength();
        } else {
            endIndex = sequence.getSequenceLength();
        }
        return endIndex;
    }

    /**
     * Groups annotations that are equal apart from their intervals and merges the interval lists of each group
     * that share an interval.
     *
     * @param annotations all the annotations from all the concatenated sequences
     * @param wrappingPoint after wrapping, this is the maximum index of the wrapped sequence.  Otherwise -1
     * @return the merged annotations
     */
    private static List<SequenceAnnotation> mergeAnnotations(List<SequenceAnnotation> annotations, int wrappingPoint) {
        // The key is an annotation copied without its intervals, so annotations that match in
        // every other way share one entry. This depends on SequenceAnnotation's equals and
        // hashCode ignoring nothing else.
        Map<SequenceAnnotation, List<List<SequenceAnnotationInterval>>> mergedAnnotations = new HashMap<SequenceAnnotation, List<List<SequenceAnnotationInterval>>>();
        for (SequenceAnnotation sequenceAnnotation : annotations) {
            SequenceAnnotation cleanAnnotation = sequenceAnnotation.copyWithoutIntervals();
            if (mergedAnnotations.get(cleanAnnotation) == null) {
                mergedAnnotations.put(cleanAnnotation, new ArrayList<List<SequenceAnnotationInterval>>());
            }
            List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
            for (SequenceAnnotationInterval sequenceInterval : sequenceAnnotation.getIntervals()) {
                SequenceAnnotationInterval interval = sequenceInterval;
                // Non-positive indexes come from the extended first part of a wrapped sequence.
                // Adding wrappingPoint maps them to the end of the circle, so -9..5 with a
                // wrappingPoint of 500 becomes 491..505.
                if (wrappingPoint != -1 && interval.getMinimumIndex() < 1) {
                    // correct for wrapping point here
                    int minimumIndex = interval.getMinimumIndex() + wrappingPoint;
                    int maximumIndex = interval.getMaximumIndex() + wrappingPoint;
                    boolean hasMinimumIndex = interval.isTruncatedAtMinimumIndex();
                    boolean hasMaximumIndex = interval.isTruncatedAtMaximumIndex();
                    interval = new SequenceAnnotationInterval(minimumIndex, maximumIndex, interval.getDirection(), hasMinimumIndex, hasMaximumIndex);
                }
                intervals.add(interval);
            }
            mergedAnnotations.get(cleanAnnotation).add(intervals);
        }
        List<SequenceAnnotation> realAnnotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation sequenceAnnotation : mergedAnnotations.keySet()) {
            for (List<SequenceAnnotationInterval> subIntervals : mergeOverlappingIntervalLists(mergedAnnotations.get(sequenceAnnotation))) {
                SequenceAnnotation annotation = new SequenceAnnotation(sequenceAnnotation);
                annotation.addIntervals(subIntervals);
                realAnnotations.add(annotation);
            }
        }
        return realAnnotations;
    }

    /**
     * Merge overlapping intervals together
     * @param sourceIntervalGroup source set of intervals to group
     * @return a grouped set of intervals
     */
    private static List<List<SequenceAnnotationInterval>> mergeOverlappingIntervalLists(List<List<SequenceAnnotationInterval>> sourceIntervalGroup) {
        // The list is copied so removals do not touch the caller's list, but the inner lists in
        // intervals1 are grown in place. After a merge group2 is not advanced, because the list
        // shifts down. A grown group1 is not checked again against groups it already passed.
        List<List<SequenceAnnotationInterval>> intervalGroups = new ArrayList<List<SequenceAnnotationInterval>>(sourceIntervalGroup);
        for (int group1 = 0; group1 < intervalGroups.size(); group1++) {
            int group2 = group1 + 1;
            while (group2 < intervalGroups.size()) {
                List<SequenceAnnotationInterval> intervals1 = intervalGroups.get(group1);
                List<SequenceAnnotationInterval> intervals2 = intervalGroups.get(group2);
                if (overlaps(intervals1, intervals2)) {
                    for (SequenceAnnotationInterval interval : intervals2) {
                        if (!intervals1.contains(interval)) {
                            intervals1.add(interval);
                        }
                    }
                    intervalGroups.remove(intervals2);
                } else {
                    group2++;
                }
            }
        }
        return intervalGroups;
    }

    /**
     * find out if two lists of intervals overlap, i.e. do they have any common intervals
     *
     *
     * @param intervals1 list 1
     * @param intervals2 list 2
     * @return true if any of the intervals are common to both the lists or false if there are no common intervals
     */
    private static boolean overlaps(List<SequenceAnnotationInterval> intervals1, List<SequenceAnnotationInterval> intervals2) {
        Set<SequenceAnnotationInterval> set = new HashSet<SequenceAnnotationInterval>();
        set.addAll(intervals1);
        set.addAll(intervals2);
        // Interval lists overlap only when they share an equal interval, not when their ranges
        // intersect. A duplicate inside a single list also counts as an overlap.
        return set.size() != intervals1.size() + intervals2.size();
    }

    static String buildSequenceName(String baseName, int sequenceNumber) {
        return baseName + " (concatenated sequence " + (sequenceNumber + 1) + ")";
    }

    List<SequenceAnnotation> getAnnotations() {
        return Collections.unmodifiableList(annotations);
    }

    /**
     * Find the extent of the region covered by the given concatenated sequence
     *
     * @param sequence the sequence to test
     * @return an interval describing the covered region
     */
    private static SequenceAnnotationInterval getCoveredInterval(ConcatenatedSequence sequence) {
        String sequenceContents = sequence.getDocument().getSequenceString();
        // The covered range is converted to 1-based concatenated coordinates. A ligation at either
        // end of the part is left out of the range. For example, an offset of 100 with length 50
        // gives 101..150, and a 5-long ligation at the start turns this into 106..150.
        int minimum = sequence.getOffset() + 1;
        int maximum = sequence.getOffset() + sequenceContents.length();
        List<SequenceAnnotation> ligationAnnotations = sequence.getLigationAnnotations();
        for (SequenceAnnotation ligationAnnotation : ligationAnnotations) {
            SequenceAnnotationInterval interval = ligationAnnotation.getIntervals().get(0);
            if (interval.getMinimumIndex() == 1) {
                minimum = minimum + interval.getLength();
            } else if (interval.getMaximumIndex() == sequenceContents.length()) {
                maximum = maximum - interval.getLength();
            }
        }
        return new SequenceAnnotationInterval(minimum, maximum, SequenceAnnotationInterval.Direction.leftToRight);
    }

    /**
     * Adds an "extracted region" annotation for each window of the part not covered by an existing
     * single-interval extracted region. Each one carries an "Extracted interval" qualifier in
     * ungapped 1-based coordinates. start and endIndex are 0-based. Existing intervals are 1-based
     * and sorted by their start.
     */
    private static List<SequenceAnnotation> createExtractedRegionAnnotations(List<SequenceAnnotation> sourceAnnotations, int offset, CharSequence qualifiedSequence) {
        int qualifiedSequenceLength = qualifiedSequence.length();
        SequenceGapInformation gapInformation = new SequenceGapInformation(qualifiedSequence);
        List<SequenceAnnotation> extractedAnnotations = new ArrayList<SequenceAnnotation>();

        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(sourceAnnotations, "extracted region")) {
            if (annotation.getIntervals().size() == 1) {
                intervals.add(annotation.getIntervals().get(0));
            }
        }
        Collections.sort(intervals, new Comparator<SequenceAnnotationInterval>() {

            public int compare(SequenceAnnotationInterval o1, SequenceAnnotationInterval o2) {
                return o1.getMinimumIndex() - o2.getMinimumIndex();
            }
        });

        int start = 0;
        // loop through the existing extracted regions looking for gaps that need annotating
        // start with assumption that annotation area is entire sequence (i.e. start = 0 and end = length - 1
        // once we find a previous extracted region then we will alter the start index
        // the first gap will be the region immediately after the start (which may not exist)
        // anyway, end if either the "smallest" extracted region's start location, or the end of the sequence
        int index = 0;
        int endIndex;
        for (; start < qualifiedSequenceLength; start = endIndex + 1) {
            while (index < intervals.size()) {
                if (start < intervals.get(index).getMinimumIndex() - 1) {
                    // uncovered region found before this extracted region
                    break;
                }
                // This sets start to the 0-based index just past the interval. For example, an
                // interval ending at 1-based 10 gives a start of 10.
                start = intervals.get(index).getMaximumIndex() - 1; // interval indexes start at 1, actual sequence indexes start at zero
                start++; // move to start of next extracted region
                index++;
            }
            if (start >= qualifiedSequenceLength) {
                // last extracted intervals covers entire qualified sequence
                break;
            }
            endIndex = qualifiedSequenceLength - 1; // top end of window
            if (index < intervals.size()) {
                // This is the 0-based index just before the next interval's start. For example, a
                // next start of 1-based 21 gives 19.
                endIndex = intervals.get(index).getMinimumIndex() - 1 - 1; // interval ends go from 1, but sequence indexes go from 0
            }
            if (endIndex < start) {
                // no ungapped sequence in this window - move to next extracted region
                continue;
            }

            SequenceAnnotation extractedAnnotation = new SequenceAnnotation("", "extracted region");
            extractedAnnotation.addInterval(offset + start + 1, offset + endIndex + 1);
            // The ends are snapped inward to the nearest real residues, so a window with gaps at
            // its edges reports only its ungapped span.
            int translatedStart = gapInformation.getUngappedIndexOfThisOrNextResidue(start) + 1;
            int translatedEnd = gapInformation.getUngappedIndexOfThisOrPreviousResidue(endIndex) + 1;
            extractedAnnotation.addQualifier("Extracted interval", new SequenceAnnotationInterval(translatedStart, translatedEnd).toString());
            extractedAnnotations.add(extractedAnnotation);
        }

        return extractedAnnotations;

    }
}
