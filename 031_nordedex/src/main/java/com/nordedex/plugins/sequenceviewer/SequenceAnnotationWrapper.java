/*
 * Wraps a sequence annotation together with a display offset, position and rank, and edits its
 * intervals lazily. The first call to shiftIntervals, removeRange or trimGaps copies the
 * annotation's intervals into a working list, and from then on all reads and edits use that list
 * while the wrapped annotation's own intervals stay as they were. toAnnotation returns the wrapped
 * annotation when nothing was edited, otherwise a new annotation built from the working list. The
 * span, min/max, containment and overlap queries all read the current intervals through
 * getIntervals. After freeze, the getters that assert the wrapper is not frozen fail when
 * assertions are enabled.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class SequenceAnnotationWrapper {
    private SequenceAnnotation annotation;
    private int offset;
    private int position;

    private int rank;
    /**
     * Set once by freeze and never cleared; getIntervals asserts on it, so the index, span,
     * containment and overlap queries built on getIntervals are covered too.
     */
    private boolean frozen = false;

    /**
     * Stays null until the first edit, and null means intervals are still read straight from the
     * wrapped annotation.
     */
    private List<SequenceAnnotationInterval> workingIntervals = null;


    public SequenceAnnotationWrapper(SequenceAnnotation annotation, int offset, int position) {
        this.annotation = annotation;
        this.offset = offset;
        this.position = position;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Shifts every interval boundary at or after anchor by shift, working on a copy of the intervals.
     */
    public void shiftIntervals(int anchor, int shift) {
        // Example: with anchor 10 and shift 3, interval 5..12 becomes 5..15, 10..20 becomes
        // 13..23, and 2..8 is left as it is.
        copyIntervalsIfNeeded();

        for (int i = 0; i < workingIntervals.size(); i++) {
            SequenceAnnotationInterval interval = workingIntervals.get(i);

            int minIndex = interval.getMinimumIndex();
            int maxIndex = interval.getMaximumIndex();

            if (minIndex >= anchor) {
                minIndex += shift;
            }

            if (maxIndex >= anchor) {
                maxIndex += shift;
            }

            SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(minIndex, maxIndex, interval.getDirection());
            // The slot is replaced only when a boundary actually moved, so unchanged intervals
            // keep their existing objects.
            if (!newInterval.equals(interval)) {
                workingIntervals.set(i, newInterval);
            }
        }
    }

    /**
     * Removes a range from this annotation (specifying the range by its start and end).  The range may or may not
     * overlap intervals on this annotation at the start or end.  Intervals wholly contained within the range will
     * be removed.
     *
     * @param start the first index (inclusive) that should be removed
     * @param end the last index (inclusive) that should be removed
     * @return true if the annotation now has no intervals, false otherwise
     *
     */
    public boolean removeRange(int start, int end) {
        assert start <= end;
        copyIntervalsIfNeeded();
        List<SequenceAnnotationInterval> removed = new ArrayList<SequenceAnnotationInterval>();
        int length = end - start + 1;
        for (int i = 0; i < workingIntervals.size(); i++) {
            SequenceAnnotationInterval interval = workingIntervals.get(i);

            int min = interval.getMinimumIndex();
            int max = interval.getMaximumIndex();
            SequenceAnnotationInterval.Direction direction = interval.getDirection();
            // Each boundary moves left by the part of the removed range that lies before it,
            // clamped to 0..length. Example: removing 5..7 (length 3) turns 10..20 into 7..17,
            // 3..6 into 3..4 and 6..12 into 5..9, while 5..7 yields 5..4.
            int newMin = min - Math.max(0, Math.min(length, min - start));
            int newMax = max - Math.max(0, Math.min(length, max + 1 - start));
            // An interval lying wholly inside the range ends up with newMin one past newMax, which
            // is the pairing the assert checks.
            boolean swapped = (min >= start) && (max <= end);
            assert (swapped == (newMin > newMax));
            if(swapped) {
                removed.add(interval);
                continue;
            }
            SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(newMin, newMax, direction);
            workingIntervals.set(i, newInterval);
        }
        // Removal happens after the loop so that the loop's indexes stay valid; the removed
        // entries are the original objects still held in the list.
        for(SequenceAnnotationInterval intr : removed) {
            workingIntervals.remove(intr);
        }
        // Also returns true when the annotation had no intervals to begin with.
        return workingIntervals.size() == 0;
    }

    /**
     * Each interval is copied with its copy constructor, so edits only replace elements of this
     * list.
     */
    private void copyIntervalsIfNeeded() {
        if (workingIntervals == null) {
            workingIntervals = new ArrayList<SequenceAnnotationInterval>();
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                SequenceAnnotationInterval clone = new SequenceAnnotationInterval(interval);
                workingIntervals.add(clone);
            }
        }
    }

    public SequenceAnnotation toAnnotation() {
        if (workingIntervals == null) {
            return annotation;
        }

        // The new annotation keeps the description and type and gets copies of every qualifier and
        // interval; offset, position and rank are not carried over.
        SequenceAnnotation result = new SequenceAnnotation(annotation.getShortDescription(), annotation.getType());
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            result.addQualifier(new SequenceAnnotationQualifier(qualifier));
        }
        for (SequenceAnnotationInterval interval : workingIntervals) {
            result.addInterval(new SequenceAnnotationInterval(interval));
        }
        return result;
    }

    /**
     * When intervals have been edited, this returns the working list itself rather than a copy.
     */
    public List getIntervals() {
        assert !frozen;
        if (workingIntervals != null) {
            return workingIntervals;
        }
        return annotation.getIntervals();
    }

    public List getQualifiers() {
        assert !frozen;
        return annotation.getQualifiers();
    }

    public String getDescription() {
        assert !frozen;
        return annotation.getShortDescription();
    }

    public String getType() {
        assert !frozen;
        return annotation.getType();
    }

    public int getOffset() {
        assert !frozen;
        return offset;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        assert !frozen;
        return rank;
    }

    public void freeze() {
        this.frozen = true;
    }

    public boolean isFrozen() {
        return this.frozen;
    }

    private boolean spanCached = false;
    private int span;

    /**
     * Computed on the first call and returned unchanged from then on. Example: intervals 5..9 and
     * 20..30 give 30 - 5 = 25.
     */
    public int getSpan() {
        if (spanCached) return span;
        spanCached = true;
        span = getMaxIndex() - getMinIndex();
        return span;
    }

    /**
     * @param i the index to check for
     * @return true iff i falls within one of the intervals described by this annotation
     */
    public boolean containsPosition(int i) {
        // Returns false when there are no intervals.
        for(SequenceAnnotationInterval intr : (List<SequenceAnnotationInterval>) getIntervals()) {
            if(intr.contains(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A from of -1 means the mapping has not been worked out yet; 0 means positions pass through
     * unchanged.
     */
    private int from = -1;
    private int to = 1;

    /**
     * The interval is parsed once and cached. Example: with an extracted interval from 101 to 200,
     * position 5 maps to 105; with the interval reversed, from 200 to 101, it maps to 195. If
     * parsing throws a NumberFormatException, from stays 0 and positions come back unchanged.
     */
    public int toSequencePosition(int position) {
        // Only "extracted region" annotations map positions (via their "Extracted interval" qualifier);
        // for any other type the position passed in is returned unchanged.
        if (from == -1) {
            from = 0;
            if (getType().equals("extracted region")) {
                String stringInterval = annotation.getQualifierValue("Extracted interval");
                try {
                    SequenceAnnotationInterval interval = new SequenceAnnotationInterval(stringInterval);
                    from = interval.getFrom();
                    to = interval.getTo();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

        }
        if (from > 0) {
            if (to >= from) {
                return from - 1 + position;
            } else {
                return from - 1 - position;
            }
        } else {
            return position;
        }
    }


    /**
     * Sorts in place by ascending minimum index, and every comparison rescans both annotations'
     * intervals.
     */
    public static void sortByMinIndex(SequenceAnnotationWrapper[] annotations) {
        Arrays.sort(annotations, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareByMinIndex((SequenceAnnotationWrapper)o1, (SequenceAnnotationWrapper)o2);
            }
        });
    }

    private static int compareByMinIndex(SequenceAnnotationWrapper a1, SequenceAnnotationWrapper a2) {
        return a1.getMinIndex() - a2.getMinIndex();
    }

    public int getMinIndex() {
        return getMinIndexWrapped(0);
    }

    /**
     * A sequenceLength of 0 or less turns wrapping off. With length 100, a minimum of 130 becomes
     * 30, -5 becomes 95 and 0 becomes 100. Returns Integer.MAX_VALUE when there are no intervals.
     */
    public int getMinIndexWrapped(int sequenceLength) {
        int min = Integer.MAX_VALUE;
        for(SequenceAnnotationInterval intr : (List<SequenceAnnotationInterval>) getIntervals()) {
            int from = intr.getMinimumIndex();
            while(sequenceLength > 0 && from > sequenceLength) {
                from -= sequenceLength;
            }
            while(sequenceLength > 0 && from <= 0) {
                from += sequenceLength;
            }
            if(from < min) {
                min = from;
            }
        }
        return min;
    }

    public int getMaxIndex() {
        return getMaxIndexWrapped(0);
    }

    /**
     * Both ends move by the same amount, decided by the interval's start, so the result can be
     * larger than sequenceLength. With length 100, 190..210 becomes 90..110 and gives 110. Returns
     * Integer.MIN_VALUE when there are no intervals.
     */
    public int getMaxIndexWrapped(int sequenceLength) {
        int max = Integer.MIN_VALUE;
        for(SequenceAnnotationInterval intr : (List<SequenceAnnotationInterval>) getIntervals()) {
            int to = intr.getMaximumIndex();
            int from = intr.getMinimumIndex();
            while(sequenceLength > 0 && from > sequenceLength) {
                from -= sequenceLength;
                to -= sequenceLength;
            }
            while(sequenceLength > 0 && from <= 0) {
                from += sequenceLength;
                to += sequenceLength;
            }
            if(to > max) {
                max = to;
            }
        }
        return max;
    }

    /**
     * Each interval counts as covering from..to in either direction, and the test checks it
     * against at-radius..at+radius with both ends inclusive. Example: at 10 with radius 2 overlaps
     * 12..20 but not 13..20.
     */
    public boolean overlaps(int at, int radius) {
        for(SequenceAnnotationInterval intr : (List<SequenceAnnotationInterval>) getIntervals()) {
            int start = intr.getFrom();
            int end = intr.getTo();
            int min = Math.min(start, end);
            int max = Math.max(start, end);
            if(at+radius >= min && at-radius <= max) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clamps each interval to 1..length, then moves each end inward past '-' characters; indexes
     * are 1-based, hence the charAt(index-1). Example: in "--AC-" the interval 1..5 becomes 3..4.
     * Because the ends never cross, an all-gap interval such as 1..3 in "---" shrinks to 3..3.
     */
    public void trimGaps(CharSequence sequence) {
        final int length = sequence.length();
        copyIntervalsIfNeeded();
        for (int i = 0; i < workingIntervals.size(); i++) {
            SequenceAnnotationInterval interval = workingIntervals.get(i);

            int minIndex = interval.getMinimumIndex();
            int maxIndex = interval.getMaximumIndex();

            minIndex = Math.min(length, Math.max(minIndex, 1));
            maxIndex = Math.min(length, Math.max(maxIndex, 1));
            while(minIndex < maxIndex && sequence.charAt(minIndex-1) == '-') {
                minIndex++;
            }
            while(maxIndex > minIndex && sequence.charAt(maxIndex-1) == '-') {
                maxIndex--;
            }

            SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(minIndex, maxIndex, interval.getDirection());
            if (!newInterval.equals(interval)) {
                workingIntervals.set(i, newInterval);
            }
        }
    }
}
