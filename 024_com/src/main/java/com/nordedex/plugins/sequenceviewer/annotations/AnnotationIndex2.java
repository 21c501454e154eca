/*
 * Indexes one sequence's annotations after they have all been added, for two kinds of query. Each
 * addAnnotation clips the annotation's intervals to the sequence, splitting circular wraps, and
 * records them as covered; it also records the space between an annotation's consecutive intervals
 * as gaps. build, which may be called only once and must come after all additions, sorts both
 * interval lists by start and places each annotation in a fixed-width bucket keyed by its start.
 * findNearestAnnotation then scans buckets from the reference annotation's bucket, and
 * IntervalCoverage.coveredFraction measures the covered share of a range; both need build to have
 * run first.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.DebugLog;

/**
 * Builds a sorted list of coverage of intervals.  This can be used to calculate overall coverage of
 * an interval pretty inexpensively.  Also the list of gaps (intervals with no coverage) can be discovered quickly.
 * <p/>
 * These lists are sorted by interval start (end is not also a consideration).
 * The buckets allow for discovering the next ( /previous ) annotation after a certain position.
 */
public class AnnotationIndex2 {

    private final int sequenceLength;
    private final boolean circular;
    /**
     * Set by the first build; coveredFraction refuses to run before it, and a second build throws.
     */
    private boolean built = false;
    
    private IntervalCoverage coverage = new IntervalCoverage();
    /**
     * Holds the spaces between consecutive intervals of the same annotation, not between different
     * annotations.
     */
    private IntervalCoverage gaps = new IntervalCoverage();

    /**
     * Width in bases of each bucket, set by build; buckets stays null until then.
     */
    private int bucketSize;
    private List<List<TrackedAnnotation>> buckets;


    //temporarily building these
    private List<TrackedAnnotation> pendingAnnotations = new ArrayList<TrackedAnnotation>();

    /**
     * length is the sequence length in bases; circular turns on wrap-splitting of intervals that
     * run past either end.
     */
    public AnnotationIndex2(int length, boolean circular) {
        this.sequenceLength = length;
        this.circular = circular;
    }

        
    /**
     * Scans from the bucket that holds the reference's zero-based start, forward or backward,
     * looking only at editable annotations that order places after (forward) or before (backward)
     * the reference. Without nearestWrap it keeps the candidate closest to the reference and stops
     * after the first bucket that yields one; with nearestWrap it keeps the farthest candidate and
     * scans every remaining bucket. If tieBreaker is given, the scan goes on past the matching
     * bucket and every later editable annotation is counted and added to it, as are all
     * candidates.
     */
    public TrackedAnnotation findNearestAnnotation(TrackedAnnotation reference, final Comparator<TrackedAnnotation> order, boolean forward, AtomicInteger tieBreaker, boolean nearestWrap) {
        int bucket = bucketIndexOf(reference.getMinIndex() - 1);
        TrackedAnnotation match = null;
        boolean found = false;
        int tieCount = 0;
        if(forward) {
            for(; bucket < buckets.size(); bucket++) {
                for(TrackedAnnotation ta : buckets.get(bucket)) {
                    if(!ta.isEditable()) {
                        continue;
                    }
                    // The match is already fixed, so further annotations are only counted.
                    if(found) {//we've gone one bucket past where we found the first
                        tieCount++;
                        continue;
                    }
                    int c = order.compare(reference, ta);
                    if(c < 0) {
                        tieCount++;
                        if(nearestWrap) {
                            if(match == null || order.compare(ta, match) > 0) {
                                match = ta;
                            }
                        } else {
                            if(match == null || order.compare(ta, match) < 0) {
                                match = ta;
                            }
                        }
                    }
                }
                if(match != null && !nearestWrap) {
                    if(tieBreaker == null) {
                        break;                    
                    }
                    found = true;
                }
            }
        } else {
            for(; bucket >= 0; bucket--) {
                for(TrackedAnnotation ta : buckets.get(bucket)) {
                    // Every annotation scanned backward is checked for deletion, the editable ones
                    // and the others alike.
                    ta.checkNotDeleted();
                    if(!ta.isEditable()) {
                        continue;
                    }
                    if(found) {
                        tieCount++;
                        continue;
                    }
                    if(order.compare(reference, ta) > 0) {
                        tieCount++;
                        if(nearestWrap) {
                            if(match == null || order.compare(ta, match) < 0) {
                                match = ta;
                            }
                        } else {
                            if(match == null || order.compare(ta, match) > 0) {
                                match = ta;
                            }
                        }
                    }
                }
                if(match != null && !nearestWrap) {
                    if(tieBreaker == null) {
                        break;
                    }
                    found = true;
                }
            }
        }
        if(tieCount > 0 && tieBreaker != null) {
            tieBreaker.addAndGet(tieCount);
        }
        return match;
    }

    /**
     * Clamps to the first and last bucket, so positions below 0 or past the sequence still map to
     * a bucket; this requires build to have run.
     */
    private int bucketIndexOf(int position) {
        int index = (position / bucketSize);
        if(index < 0) {
            index = 0;
        }
        if(index >= buckets.size()) {
            index = buckets.size()-1;
        }
        return index;
    }

    /**
     * Collects annotation intervals within this one into the Coverage part of the index
     */
    public void addAnnotation(TrackedAnnotation annotation) {
        // Annotations with no intervals are dropped before they are queued for bucketing.
        if(annotation.getIntervals().isEmpty()) {
            return;
        }
        pendingAnnotations.add(annotation);
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        if(built) {
            throw new IllegalStateException();
        }
        SequenceAnnotationInterval merged = null;
        for(SequenceAnnotationInterval interval : intervals) {
            // A between-bases interval is widened by one base on each side, each end is pulled
            // back if it falls outside the sequence, and it then counts as coverage only, with no
            // gap. Reported indices 5 and 6 become covered 4 to 7.
            if(interval.isBetweenBases()) {
                int min = interval.getMinimumIndex()-1;
                int max = interval.getMaximumIndex()+1;
                if(max == sequenceLength + 1) {
                    max--;
                }
                if(min == 0) {
                    min++;
                }
                if(min >= 1 && max <= sequenceLength) {
                    addCoveredInterval(new SequenceAnnotationInterval(min, max));
                }
                continue;
            }
            // Intervals lying wholly outside 1 to the sequence length are skipped.
            if(interval.getMinimumIndex() > sequenceLength || interval.getMaximumIndex() < 1) {
                continue;
            }
            // A circular interval that starts below 1 also adds a copy shifted up by the sequence
            // length; one ending past the end adds a copy shifted down. With length 100, an
            // interval from -4 to 10 adds 96 to 100 and 1 to 10.
            if(circular) {
                int min = interval.getMinimumIndex();
                int max = interval.getMaximumIndex();
                if(min < 1) {
                    addIntervalMerged(merged, interval.offsetBy(sequenceLength));
                    merged = null;
                }
                merged = addIntervalMerged(merged, interval);
                if(max > sequenceLength) {
                    merged = addIntervalMerged(null, interval.offsetBy(-sequenceLength));
                }
            } else {
                merged = addIntervalMerged(merged, interval);
            }
            
        }
    }

    /**
     * Clips next to 1 to the sequence length, records it as coverage, and records a gap to last in
     * the direction the interval runs. With last 1 to 10 and next 21 to 30, not right-to-left, the
     * gap is 11 to 20. Returns the clipped interval as the next call's last.
     */
    private SequenceAnnotationInterval addIntervalMerged(SequenceAnnotationInterval last, SequenceAnnotationInterval next) {
        int min = next.getMinimumIndex();
        int max = next.getMaximumIndex();
        SequenceAnnotationInterval useNext = next;
        if(min < 1) {
            useNext = new SequenceAnnotationInterval(1, next.getMaximumIndex(), next.getDirection());
        }
        if(max > sequenceLength) {
            useNext = new SequenceAnnotationInterval(useNext.getMinimumIndex(), sequenceLength, useNext.getDirection());
        }
        //add to this coverage regardless of whether we need to look for gaps
        addCoveredInterval(useNext);
        if(last != null) {
            if(last.getMaximumIndex()+1 <= useNext.getMinimumIndex() - 1 && 
                    useNext.getDirection() != SequenceAnnotationInterval.Direction.rightToLeft) {
                gaps.addInterval( new SequenceAnnotationInterval(last.getMaximumIndex()+1, 
                        useNext.getMinimumIndex() - 1, useNext.getDirection()) );
            } else if (last.getMinimumIndex() - 1 >= useNext.getMaximumIndex() + 1 && 
                    useNext.getDirection() != SequenceAnnotationInterval.Direction.leftToRight) {
                gaps.addInterval(new SequenceAnnotationInterval(useNext.getMaximumIndex() + 1,
                        last.getMinimumIndex() - 1, useNext.getDirection()));
            }
        }
        return useNext;
    }

    private void addCoveredInterval(SequenceAnnotationInterval useNext) {
        coverage.addInterval(useNext);
    }

    public IntervalCoverage getCoverage() {
        return coverage;
    }
    
    public IntervalCoverage getGaps() {
        return gaps;
    }

    /**
     * Calculates the fraction of a specified interval [start, end] on the sequence that is covered
     */
    public class IntervalCoverage {

        /**
         * Sorted by start only after build; the cursor scan in coveredFraction depends on that
         * order.
         */
        private List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        /**
         * Kept between calls so that back-to-back queries over adjacent ranges resume where the
         * last one stopped instead of rescanning from the start.
         */
        private int cursor = 0;
        private int lastEnd = 0;


        private void addInterval(SequenceAnnotationInterval interval) {
            intervals.add(interval);
        }

        /**
         * Takes zero-based inclusive bounds. With coverage 3 to 5 and 8 to 10, coveredFraction(0,
         * 9) checks 1 to 10, counts 2 uncovered bases before 3 and 2 before 8, then passes the
         * end, giving (10 - 4) / 10 = 0.6.
         */
        public double coveredFraction(int start, int end) {
            //convert to one based coordinates
            start++;
            end++;
            // A range that does not start right after the previous one resets the cursor to the
            // first interval.
            if(start != lastEnd + 1) {
                cursor = 0;
            }
            if(!built) {
                throw new IllegalStateException();
            }
            int length = end - start + 1;
            int uncovered = 0;
            while (start <= end && cursor < intervals.size()) {
                SequenceAnnotationInterval interval = intervals.get(cursor);
                // Intervals ending before the current position are passed for good, which is what
                // lets the cursor carry over to the next adjacent query.
                if(interval.getMaximumIndex() < start) {
                    cursor++;
                    continue;
                }
                // An interval that covers the current position moves the position just past its
                // end, counting nothing.
                if(interval.getMinimumIndex() <= start) {
                    start = interval.getMaximumIndex() + 1;
                    continue;
                }
                if(interval.getMinimumIndex() > end) {
                    break;
                }
                uncovered += interval.getMinimumIndex() - start;
                start = interval.getMaximumIndex() + 1;
            }
            // Whatever is left after the last relevant interval is uncovered.
            if(start <= end) {
                uncovered += end - start + 1;
            }
            lastEnd = end;
            return (double)(length - uncovered) / length;
        }
    }


    /**
     * Marks the index built before doing any work, so a second call always throws.
     */
    public void build() {
        if(built) {
            throw new IllegalStateException();
        }
        built = true;

        long time = DebugLog.startTimer();
        Comparator<SequenceAnnotationInterval> intervalOrder = new Comparator() {
            public int compareIntervals(SequenceAnnotationInterval t1, SequenceAnnotationInterval t2) {
                return t1.getMinimumIndex() - t2.getMinimumIndex();
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareIntervals((SequenceAnnotationInterval)o1, (SequenceAnnotationInterval)o2);
            }
        };
        GeneralUtilities.sort(coverage.intervals, intervalOrder);
        GeneralUtilities.sort(gaps.intervals, intervalOrder);
        DebugLog.logTiming(time, 100, "sort "+coverage.intervals.size()+" intervals");
        //build a bucket index; the bucket size depends on the sequence length and the number of annotations
        int annotationCount = pendingAnnotations.size();
        // Bucket width is the larger of one million bases and the sequence length divided by one
        // plus a tenth of the annotation count. For 5,000,000 bases and 200 annotations, 5,000,001
        // / 21 is about 238,095, so the width is 1,000,000 and there are 6 buckets.
        int overhead = 1 + (annotationCount / 10);
        bucketSize = Math.max(1000000, (sequenceLength + 1) / overhead);
        int numBuckets = sequenceLength / bucketSize + 1;
        buckets = new ArrayList<List<TrackedAnnotation>>(numBuckets);
        for(int i=0; i<numBuckets; i++) {
            buckets.add(new ArrayList<TrackedAnnotation>());
        }
        for(TrackedAnnotation annotation : pendingAnnotations) {
            // Annotations are bucketed by zero-based start, the same key findNearestAnnotation
            // uses for the reference.
            int minIndex = bucketIndexOf(annotation.getMinIndex() - 1);
            buckets.get(minIndex).add(annotation);
        }
        // The queue is released once bucketed.
        pendingAnnotations = null;

        time = DebugLog.startTimer();
        for(List<TrackedAnnotation> bucket : buckets) {
            GeneralUtilities.sort(bucket, annotationOrder);
        }

        DebugLog.logTiming(time, 50, "bucket sort annotations");
    }


    /**
     * Orders by start, then end, then document index, then annotation index; the identity check
     * makes an annotation equal to itself.
     */
    private final Comparator<TrackedAnnotation> annotationOrder = new Comparator() {

        /**
         * Orders by min index then max index; document index and annotation index break ties
         */
        public int compareAnnotations(TrackedAnnotation c1, TrackedAnnotation c2) {
            if(c1 == c2) {
                return 0;
            }
            if(c1.getMinIndex() < c2.getMinIndex()) {
                return -1;
            }
            if(c1.getMinIndex() > c2.getMinIndex()) {
                return 1;
            }
            if(c1.getMaxIndex() < c2.getMaxIndex()) {
                return -1;
            }
            if(c1.getMaxIndex() > c2.getMaxIndex()) {
                return 1;
            }
            int d = c1.getDocumentIndex() - c2.getDocumentIndex();
            if(d == 0) {
                d = c1.getAnnotationIndex() - c2.getAnnotationIndex();
            }
            return d;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareAnnotations((TrackedAnnotation) o1, (TrackedAnnotation) o2);
        }
    };
}
