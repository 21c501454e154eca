/*
 * Pairs a forward and a reverse primer annotation on one sequence and works out the product region
 * between them. Each annotation is reduced to its single interval (null when absent or split into
 * several) and classified once at construction. The sequence length and circularity are cached
 * from the sequence at the same time. getProductInterval spans from the forward start to the
 * reverse start, shifting one end by the sequence length when the pair wraps past the origin.
 * isValidProduct and isValidPcrProduct decide whether SequencePrimerPairs keeps the pair, or
 * treats the sequence as already being a product.
 */
package com.nordedex.plugins.primerDesign.extractpcrproduct;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.List;

/**
 * Information about a single primer pair in a sequence.
 */
class PrimerPair {
    final String primerName;
    final SequenceAnnotation forwardAnnotation;
    final SequenceAnnotationInterval forwardInterval;
    private final PrimerAnnotationChecker.PrimerAnnotationState forwardState;
    final SequenceAnnotation reverseAnnotation;
    final SequenceAnnotationInterval reverseInterval;
    private final PrimerAnnotationChecker.PrimerAnnotationState reverseState;
    /**
     * Cached from the sequence and used to shift intervals across the origin.
     */
    private int sequenceLength;
    private boolean circular;

    PrimerPair(
            String primerName,
            SequenceAnnotation forwardAnnotation,
            SequenceAnnotation reverseAnnotation,
            SequenceDocument sequence
    ) {
        this.primerName = primerName;

        this.forwardAnnotation = forwardAnnotation;
        this.forwardInterval = intervalOf(forwardAnnotation);
        this.forwardState = PrimerAnnotationChecker.classify(forwardInterval);

        this.reverseAnnotation = reverseAnnotation;
        this.reverseInterval = intervalOf(reverseAnnotation);
        this.sequenceLength = sequence.getSequenceLength();
        // The reverse primer is checked against the full length, so IsPcrProduct here means it
        // starts at the last base.
        this.reverseState = PrimerAnnotationChecker.classify(reverseInterval, this.sequenceLength);
        this.circular = sequence.isCircular();
    }

    private static SequenceAnnotationInterval intervalOf(SequenceAnnotation annotation) {
        return annotation == null ? null : singleInterval(annotation);
    }

    private static SequenceAnnotationInterval singleInterval(SequenceAnnotation annotation) {
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        // A primer annotation split into several intervals is treated like a missing one.
        return intervals.size() == 1 ? intervals.get(0) : null;
    }

    String getAnnotationGroup() {
        // Read from the forward annotation only; an absent qualifier becomes the empty string.
        String annotationGroup = forwardAnnotation.getQualifierValue("annotation group");
        return null == annotationGroup ? "" : annotationGroup;
    }

    SequenceAnnotationInterval getProductInterval() {

        int forwardBinding = forwardInterval.getFrom();
        int reverseBinding = reverseInterval.getFrom();
        // E.g. on a 1000-base circular sequence with the forward start at 950 and the reverse
        // start at 50, the reverse start becomes 1050, giving an interval of 950 to 1050 across
        // the origin.
        if (wrapsAround()) {
            if(isValidEnd(true)) {
                reverseBinding += sequenceLength;
            } else {
                // Otherwise the forward start is moved up by one length instead.
                forwardBinding += sequenceLength;
            }
        }

        int index1;
        int index2;
        // Ordering the two ends keeps the interval ascending even when the reverse start lies
        // below the forward start.
        if (forwardBinding <= reverseBinding) {
            index1 = forwardBinding;
            index2 = reverseBinding;
        } else {
            index1 = reverseBinding;
            index2 = forwardBinding;
        }

        return new SequenceAnnotationInterval(index1, index2);
    }


    private boolean wrapsAround() {
        return isWrapAroundAt(true) || isWrapAroundAt(false);
    }

    private boolean isWrapAroundAt(boolean start) {
        // start chooses which primer is taken as first in reading order; a wrap is found when that
        // primer ends at or after the other.
        return isValidEnd(start) && endsAtOrAfter(start ? forwardInterval : reverseInterval,
                start ? reverseInterval : forwardInterval);
    }

    boolean isValidPcrProduct() {

        // Both primers must sit exactly on the sequence ends, so the whole sequence is the
        // product.
        return forwardState == PrimerAnnotationChecker.PrimerAnnotationState.IsPcrProduct &&
                reverseState == PrimerAnnotationChecker.PrimerAnnotationState.IsPcrProduct &&
                isValidProduct();
    }

    boolean isValidProduct() {
        // At least one reading order of the pair must be valid, and the primers must not share
        // positions.
        return (isValidEnd(true) || isValidEnd(false)) && !primersOverlap();
    }

    boolean isValidEnd(boolean start) {
        SequenceAnnotationInterval first = start ? forwardInterval : reverseInterval;
        SequenceAnnotationInterval last = start ? reverseInterval : forwardInterval;
        // isPcrProductState accepts both inward states, so only the direction is checked here; on
        // a linear sequence the first primer must also end before the last one, while a circular
        // sequence allows wrapping.
        return isPcrProductState(PrimerAnnotationChecker.classify(first)) &&
                isPcrProductState(PrimerAnnotationChecker.classify(last, 1)) &&
                (circular || !endsAtOrAfter(first, last));
    }

    private static boolean endsAtOrAfter(SequenceAnnotationInterval first, SequenceAnnotationInterval last) {
        return first.getTo() >= last.getTo();
    }

    boolean primersOverlap() {
        // The second check repeats the test after intervals reaching past the end are moved back
        // by one sequence length, so overlaps across the origin are also found.
        return overlaps(forwardInterval, reverseInterval)
                || overlaps(unwrapInterval(forwardInterval), unwrapInterval(reverseInterval));
    }

    private SequenceAnnotationInterval unwrapInterval(SequenceAnnotationInterval interval) {
        return interval.getMaximumIndex() > sequenceLength ? shiftToStart(interval) : interval;
    }

    private SequenceAnnotationInterval shiftToStart(SequenceAnnotationInterval interval) {
        return new SequenceAnnotationInterval(
                interval.getMinimumIndex() - sequenceLength, interval.getMaximumIndex() - sequenceLength,
                interval.getDirection());
    }

    private static boolean overlaps(SequenceAnnotationInterval interval,
                             SequenceAnnotationInterval other) {
        // True when either end of other falls within interval, with both ends of interval
        // included.
        return containsIndex(interval, other.getMinimumIndex())
                || containsIndex(interval, other.getMaximumIndex());
    }

    private static boolean containsIndex(SequenceAnnotationInterval interval, int index) {
        return index >= interval.getMinimumIndex() && index <= interval.getMaximumIndex();
    }

    private static boolean isPcrProductState(PrimerAnnotationChecker.PrimerAnnotationState state) {
        return state == PrimerAnnotationChecker.PrimerAnnotationState.IsPcrProduct ||
                state == PrimerAnnotationChecker.PrimerAnnotationState.ContainsPcrProduct;
    }

    String describe() {
        // E.g. a pair named P1 with forward start 100 and reverse start 400 reads P1 primer pair
        // (100 - 400).
        return primerName + " primer pair (" + forwardInterval.getFrom() + " - " + reverseInterval.getFrom() + ")";
    }
}
