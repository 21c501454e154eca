package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Responsible for generating {@link SequenceAnnotation}s for a Concatenated Sequence. The annotations represent the
 * original sequences (and their annotations) that have been concatenated.
 */
class ConcatenatedAnnotations {

    /**
     * Matched by type when circularizing, so the split annotation for the origin sequence can be
     * found and merged.
     */
    private static final String CONCATENATED_SEQUENCE_TYPE = "Concatenated sequence";

    private final List<SequenceAnnotation> annotations;

    /**
     * @param resultParts              The parts that comprise the concatenated sequence.
     * @param circularLength           If not -1, the length by which intervals before the origin are shifted when
     *                                 circularizing.
     * @param circularSequenceName     If non-null, then the original sequence name to use when labelling the split interval
     *                                 annotation after circularizing.
     * @param addSequenceAnnotations If true then a Concatenated Sequence annotation will be added for each non-empty part.
     */
    ConcatenatedAnnotations(
            ConcatenatedSequence[] resultParts,
            int circularLength,
            String circularSequenceName,
            boolean addSequenceAnnotations
    ) {
        // Collects sequence, extracted-region and transferred annotations for all parts before
        // they are consolidated.
        List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();
        for (int i = 0; i < resultParts.length; i++) {
            ConcatenatedSequence part = resultParts[i];
            SequenceDocument original = part.getSequenceDocument();
            List<SequenceAnnotation> annotationsToTransfer = original.getSequenceAnnotations();

            // Parts made only of gaps get no sequence or extracted-region annotation, but their
            // own annotations are still transferred below.
            if (!(original instanceof SequenceOfGaps)) {
                String sequenceLabel = labelConcatenatedSequence(original.getName(), i);
                CharSequence residues = original.getCharSequence();
                // An empty part gets no annotations of its own, since its interval would run from
                // offset+1 to offset.
                if(residues.length() > 0) {
                    if (addSequenceAnnotations) {
                        newAnnotations.add(createSequenceAnnotation(part, sequenceLabel));
                    }
                    newAnnotations.addAll(createExtractedRegionAnnotations(annotationsToTransfer, part.getOffset(), residues));
                }
            }

            // Each forward overhang is replaced by a ligation annotation over the same interval.
            for (SequenceAnnotation forwardOverhang : resultParts[i].getForwardOverhangs()) {
                // This edits the list returned by the original document; the ligation annotation
                // is added to that same list and is transferred below.
                annotationsToTransfer.remove(forwardOverhang);
                SequenceAnnotation ligationAnnotation = new SequenceAnnotation("Ligation", "ligation");
                SequenceAnnotationInterval originalInterval = forwardOverhang.getIntervals().get(0);
                ligationAnnotation.addInterval(originalInterval.getMinimumIndex(), originalInterval.getMaximumIndex(), SequenceAnnotationInterval.Direction.none);
                annotationsToTransfer.add(ligationAnnotation);
            }

            // Intervals are clipped to this span so that parts of an annotation outside this
            // part's sequence are dropped and the rest marked truncated.
            SequenceAnnotationInterval span = getSpanInterval(circularSequenceName != null, i, resultParts);
            for (SequenceAnnotation annotation : annotationsToTransfer) {
                SequenceAnnotation copy = new SequenceAnnotation(annotation);
                List<SequenceAnnotationInterval> intervalsToAdd = new ArrayList<SequenceAnnotationInterval>();
                for (SequenceAnnotationInterval intervalInCopy : copy.getIntervals()) {
                    // An interval that lies wholly outside the span contributes nothing. If every
                    // interval is dropped, the copy is still added with no intervals.
                    if (isDisjoint(span, intervalInCopy)) {
                        //the interval did not span the region
                        continue;
                    }
                    boolean truncatedAtStart = false;
                    boolean truncatedAtEnd = false;

                    // The truncation flags record which ends were cut off by clipping, so the
                    // result shows the annotation continuing past the part.
                    truncatedAtStart = intervalInCopy.getMinimumIndex() < span.getMinimumIndex();
                    truncatedAtEnd = intervalInCopy.getMaximumIndex() > span.getMaximumIndex();

                    int newFrom = Math.max(span.getMinimumIndex(), intervalInCopy.getMinimumIndex());
                    int newTo = Math.min(span.getMaximumIndex(), intervalInCopy.getMaximumIndex());
                    SequenceAnnotationInterval shortendInterval = new SequenceAnnotationInterval(newFrom, newTo, intervalInCopy.getDirection(), truncatedAtStart, truncatedAtEnd);
                    intervalsToAdd.add(shortendInterval);
                }
                List<SequenceAnnotationInterval> intervalsInCopy = copy.getIntervals();
                intervalsInCopy.clear();
                intervalsInCopy.addAll(intervalsToAdd);
                // The clipped copy is shifted by the part offset into concatenated coordinates.
                newAnnotations.add(new SequenceAnnotation(copy, part.getOffset()));
            }
        }
        // The origin sequence was split into a tail at position 1 and a head that ends at
        // circularLength. Its two Concatenated sequence annotations are merged into one.
        if (circularLength != -1) {
            List<SequenceAnnotation> sequences = SequenceUtilities.getAnnotationsOfType(newAnnotations, CONCATENATED_SEQUENCE_TYPE);

            int offset = -1;
            List<SequenceAnnotation> toMerge = new ArrayList<SequenceAnnotation>(); //should only have 2 annotations in it
            Iterator<SequenceAnnotation> iterator = sequences.iterator();
            while (iterator.hasNext()) {
                SequenceAnnotation annotation = iterator.next();
                SequenceAnnotationInterval firstInterval = annotation.getIntervals().get(0);
                // The annotation starting at 1 must be seen before the one ending at
                // circularLength, or the second one is skipped because offset is still -1.
                if (firstInterval.getMinimumIndex() == 1) {
                    offset = annotation.getIntervals().get(0).getMaximumIndex();
                    toMerge.add(annotation);
                } else if (firstInterval.getMaximumIndex() == circularLength) {
                    if (offset != -1) {
                        toMerge.add(annotation);
                    }
                }
            }
            // Both halves are replaced by the single merged annotation.
            newAnnotations.removeAll(toMerge);
            SequenceAnnotation mergedAnnotation = new SequenceAnnotation(labelConcatenatedSequence(circularSequenceName, 0), CONCATENATED_SEQUENCE_TYPE);

            // Both halves are assumed to be present; with fewer than two, get(1) throws.
            SequenceAnnotationInterval last = toMerge.get(1).getIntervals().get(0);
            SequenceAnnotationInterval first = toMerge.get(0).getIntervals().get(0);

            // original interval was split, so both parts need to be included. the interval should go from the start
            // of the second part to the end of the first part.
            mergedAnnotation.addInterval(last.getMinimumIndex(), circularLength + first.getMaximumIndex(), first.getDirection());
            // Example: if circularLength is 100, the tail is 1..20 and the head is 80..100, then
            // the merged interval is 80..120. It runs past the end to represent wrapping through
            // the origin.
            newAnnotations.add(mergedAnnotation);
        }

        // Consolidation shifts intervals before the origin by circularLength and joins split
        // copies of the same annotation.
        annotations = consolidateAnnotations(newAnnotations, circularLength);

    }

    private SequenceAnnotation createSequenceAnnotation(ConcatenatedSequence part, String concatenatedSequenceName) {
        SequenceAnnotation annotation = new SequenceAnnotation(concatenatedSequenceName, CONCATENATED_SEQUENCE_TYPE);
        annotation.addInterval(getSequenceInterval(part));
        return annotation;
    }

    /**
     * Intervals are inclusive at both ends, so touching at a single index counts as overlapping.
     */
    private boolean isDisjoint(SequenceAnnotationInterval span, SequenceAnnotationInterval intervalInCopy) {
        return intervalInCopy.getMaximumIndex() < span.getMinimumIndex() || intervalInCopy.getMinimumIndex() > span.getMaximumIndex();
    }

    /**
     * @param circularise whether we're circularising; if so the span of the first part is extended back by the length
     *                    of the last part, and the span of the last part forward by the length of the first part
     * @param pos         the index of the part we are currently considering
     * @return an interval representing the span of the part in its own coordinates.
     */
    private static SequenceAnnotationInterval getSpanInterval(boolean circularise, int pos, ConcatenatedSequence[] sequences) {
        // When circularising, the first part's span starts before 1 and the last part's span ends
        // past its own length. This keeps annotations that cross the origin from being clipped.
        int from = getStartIndex(circularise, pos, sequences);
        int to = getEndIndex(circularise, pos, sequences);
        return new SequenceAnnotationInterval(from, to, SequenceAnnotationInterval.Direction.leftToRight);
    }

    private static int getStartIndex(boolean circularise, int pos, ConcatenatedSequence[] sequences) {
        boolean isFirstSequence = circularise && pos == 0;
        // Example: if the last part has length 30, the first part's span starts at -29.
        return isFirstSequence ? 1 - sequences[sequences.length - 1].getSequenceDocument().getSequenceLength() : 1;
    }

    private static int getEndIndex(boolean circularise, int pos, ConcatenatedSequence[] sequences) {
        SequenceDocument current = sequences[pos].getSequenceDocument();
        boolean isLastElement = circularise && pos == sequences.length - 1;
        // Example: if the first part has length 20 and the last has length 50, the last part's
        // span ends at 70.
        return isLastElement ? sequences[0].getSequenceDocument().getSequenceLength() + current.getSequenceLength() : current.getSequenceLength();
    }

    // Groups annotations that are equal apart from their intervals. When circularising, intervals that start before
    // the origin are first shifted by circularLength. Within each group, interval lists that share an identical
    // interval are merged into a single annotation with all of their intervals.
    private static List<SequenceAnnotation> consolidateAnnotations(List<SequenceAnnotation> annotations, int circularLength) {
        // Keys are copies with their intervals cleared, so annotations that differ only in
        // intervals share a key through SequenceAnnotation equality.
        Map<SequenceAnnotation, List<List<SequenceAnnotationInterval>>> intervalsToMerge = new HashMap<SequenceAnnotation, List<List<SequenceAnnotationInterval>>>();
        for (SequenceAnnotation annotation : annotations) {
            SequenceAnnotation annotationWithoutIntervals = copyWithoutIntervals(annotation);
            if (intervalsToMerge.get(annotationWithoutIntervals) == null) {
                intervalsToMerge.put(annotationWithoutIntervals, new ArrayList<List<SequenceAnnotationInterval>>());
            }
            List<SequenceAnnotationInterval> mutatedIntervals = new ArrayList<SequenceAnnotationInterval>();
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                // Moves intervals that lie before the origin to the end of the circular sequence.
                // Example: -9..-1 with circularLength 100 becomes 91..99.
                if (circularLength != -1 && interval.getMinimumIndex() < 1) {
                    interval = new SequenceAnnotationInterval(interval.getMinimumIndex() + circularLength, interval.getMaximumIndex() + circularLength, interval.getDirection(),
                            interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex());
                }
                mutatedIntervals.add(interval);
            }
            intervalsToMerge.get(annotationWithoutIntervals).add(mutatedIntervals);
        }
        List<SequenceAnnotation> consolidatedAnnotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation template : intervalsToMerge.keySet()) {
            // Interval lists from the same template are only merged when they share an identical
            // interval, such as the two clipped pieces of one split annotation.
            List<List<SequenceAnnotationInterval>> mergedIntervals = mergeOverlappingIntervalLists(intervalsToMerge.get(template));
            for (List<SequenceAnnotationInterval> intervals : mergedIntervals) {
                SequenceAnnotation emptyAnnotation = new SequenceAnnotation(template);
                emptyAnnotation.addIntervals(intervals);
                consolidatedAnnotations.add(emptyAnnotation);
            }
        }
        return consolidatedAnnotations;
    }

    private static List<List<SequenceAnnotationInterval>> mergeOverlappingIntervalLists(List<List<SequenceAnnotationInterval>> intervalsList) {
        // The outer list is copied, but the inner lists are the ones built in
        // consolidateAnnotations and are grown in place.
        List<List<SequenceAnnotationInterval>> merged = new ArrayList<List<SequenceAnnotationInterval>>(intervalsList);
        for (int i = 0; i < merged.size(); i++) {
            int j = i + 1;
            while (j < merged.size()) {
                List<SequenceAnnotationInterval> listOne = merged.get(i);
                List<SequenceAnnotationInterval> listTwo = merged.get(j);
                // After a merge, j is not advanced, because the list at j is now the next
                // candidate. The enlarged listOne is rechecked against it.
                if (hasOverlap(listOne, listTwo)) {
                    for (SequenceAnnotationInterval interval : listTwo) {
                        if (!listOne.contains(interval)) {
                            listOne.add(interval);
                        }
                    }
                    // This removes by equality, which would be the first equal list. In practice
                    // that is listTwo, unless an earlier list compares equal to it.
                    merged.remove(listTwo);
                } else {
                    j++;
                }
            }
        }
        return merged;
    }

    private static boolean hasOverlap(List<SequenceAnnotationInterval> listOne, List<SequenceAnnotationInterval> listTwo) {
        Set<SequenceAnnotationInterval> allIntervals = new HashSet<SequenceAnnotationInterval>();
        allIntervals.addAll(listOne);
        allIntervals.addAll(listTwo);
        // The set is smaller than the combined size whenever the lists share an equal interval.
        // The same happens when either list holds a duplicate of its own.
        return allIntervals.size() != (listOne.size() + listTwo.size());
    }

    private static SequenceAnnotation copyWithoutIntervals(SequenceAnnotation toCopy) {
        SequenceAnnotation annotationWithoutIntervals = new SequenceAnnotation(toCopy);
        annotationWithoutIntervals.setIntervals(Collections.<SequenceAnnotationInterval>emptyList());
        return annotationWithoutIntervals;
    }

    static String labelConcatenatedSequence(String baseName, int index) {
        return baseName + " (concatenated sequence " + (index + 1) + ")";
    }

    /**
     * @return the annotations created during concatentation
     */
    List<SequenceAnnotation> getAnnotations() {
        return Collections.unmodifiableList(annotations);
    }


    private static SequenceAnnotationInterval getSequenceInterval(ConcatenatedSequence part) {
        String sequenceString = part.getSequenceDocument().getSequenceString();
        // Converts the part's 0-based offset to the 1-based concatenated coordinates of its first
        // residue.
        int from = part.getOffset() + 1;
        int to = part.getOffset() + sequenceString.length();
        for (SequenceAnnotation forwardOverhang : part.getForwardOverhangs()) {
            SequenceAnnotationInterval overhangInterval = forwardOverhang.getIntervals().get(0);
            // A forward overhang at either end of the part is excluded from the part's
            // Concatenated sequence annotation, because it is shown as a ligation instead.
            if (overhangInterval.getMinimumIndex() == 1) {
                from += overhangInterval.getLength();
            } else if (overhangInterval.getMaximumIndex() == sequenceString.length()) {
                to -= overhangInterval.getLength();
            }
        }
        return new SequenceAnnotationInterval(from, to, SequenceAnnotationInterval.Direction.leftToRight);
    }

    /**
     * Provides extracted region annotations for the parts of the sequence not covered by existing single-interval
     * extracted region annotations.
     *
     * @param annotationsToTransfer The set of annotations that exist and will be transferred over
     * @param offset           How much to shift the annotations
     * @param residues the sequence residues
     * @return a list of already offset annotations
     */
    private static List<SequenceAnnotation> createExtractedRegionAnnotations(List<SequenceAnnotation> annotationsToTransfer, int offset, CharSequence residues) {
        int sequenceLength = residues.length();
        SequenceGapInformation originalGapInfo = new SequenceGapInformation(residues);

        List<SequenceAnnotationInterval> extractedIntervals = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotation originalAnnotation : SequenceUtilities.getAnnotationsOfType(annotationsToTransfer, "extracted region")) {
            if (originalAnnotation.getIntervals().size() == 1) {
                extractedIntervals.add(originalAnnotation.getIntervals().get(0));
            }
        }

        // Single-interval extracted regions are sorted by start so the scan below can fill the
        // gaps between them in order.
        Collections.sort(extractedIntervals, new Comparator<SequenceAnnotationInterval>() {
            @Override
            public int compare(SequenceAnnotationInterval interval1, SequenceAnnotationInterval interval2) {
                return interval1.getMinimumIndex() - interval2.getMinimumIndex();
            }
        });

        List<SequenceAnnotation> extractedRegionAnnotations = new ArrayList<SequenceAnnotation>();
        int index = 0;
        int endIndex;
        // i and endIndex are 0-based, while the interval indices are 1-based, which is why there
        // are -1 and +1 adjustments throughout.
        for (int i = 0; i < sequenceLength; i = endIndex + 1) {
            // Skips past each existing region that starts at or before i+1. Example: with a region
            // 1..10, i moves to 10, so a new region would begin at 1-based position 11.
            while ((index < extractedIntervals.size()) && (i >= extractedIntervals.get(index).getMinimumIndex() - 1)) {
                i = extractedIntervals.get(index).getMaximumIndex() - 1 + 1;
                index++;
            }
            if (i >= sequenceLength) {
                break;
            }
            endIndex = sequenceLength - 1;
            if (index < extractedIntervals.size()) {
                // The new region stops just before the next existing region. Example: if the next
                // region starts at 21, endIndex is 19, which is 1-based position 20.
                endIndex = extractedIntervals.get(index).getMinimumIndex() - 1 - 1;
            }

            if(endIndex >= i) {
                SequenceAnnotation extractedRegionAnnotation = new SequenceAnnotation("", "extracted region");
                extractedRegionAnnotation.addInterval(offset + i + 1, offset + endIndex + 1);

                // Save the offset of each end of the extracted region in the ungapped sequence
                int firstResidueIndex = originalGapInfo.getUngappedIndexOfThisOrNextResidue(i);
                int lastResidueIndex = originalGapInfo.getUngappedIndexOfThisOrPreviousResidue(endIndex);
                extractedRegionAnnotation.addQualifier("Extracted interval", new SequenceAnnotationInterval(firstResidueIndex + 1, lastResidueIndex + 1).toString());
                extractedRegionAnnotations.add(extractedRegionAnnotation);
            }
        }
        return extractedRegionAnnotations;
    }


}
