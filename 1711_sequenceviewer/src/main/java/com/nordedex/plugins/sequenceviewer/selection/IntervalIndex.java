/*
 * Answers point and overlap queries against a fixed list of intervals, and exposes that list
 * through AbstractList's get and size. When the list holds at least `density` intervals, the
 * constructor divides the span from the smallest start to the largest inclusive end into equal
 * buckets. It files each interval in every bucket its span reaches, so containsPosition,
 * intersectsAny and findIntersecting scan only the buckets a query touches. With fewer intervals
 * no buckets are built and every query scans the whole list. The buckets are built once, from the
 * list's contents at construction.
 */
package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A simple interval index which will dramatically speed up searches if a lot of intervals are present.
 */
public class IntervalIndex extends AbstractList {

    /**
     * The caller's list, kept as given; its order is the order that get and getInterval use.
     */
    private List<Interval> intervals;
    /**
     * Null when fewer than density intervals were given, and that null check selects the
     * linear-scan path in every query. Bucket i covers positions from minPosition + i*bucketSize
     * up to just before the next bucket's start.
     */
    private List<Interval>[] buckets;
    /**
     * Width in positions of every bucket; at least 1.
     */
    private long bucketSize;
    /**
     * Smallest start and largest inclusive end over all intervals; set only when buckets are
     * built.
     */
    private int minPosition;
    private int maxPosition;

    /**
     * Shared empty index: with zero intervals no buckets are built, so every query scans an empty
     * list and finds nothing.
     */
    public static final IntervalIndex EMPTY = new IntervalIndex(Collections.<Interval>emptyList());

    /** A simple interval index which will dramatically speed up searches if a lot of intervals are present.
     *
     * @param intervals the intervals to index
     * @noinspection UnusedDeclaration
     */
    public IntervalIndex(List<Interval> intervals) {
        // With the default density of 10, indexing starts at 10 intervals and buckets are about
        // ten average spacings wide.
        this(intervals, 10);
    }

    IntervalIndex(List<Interval> intervals, int density) {
        this.intervals = intervals;
        // Below density intervals no buckets are built and buckets stays null.
        if (intervals.size() >= density) {

            int intervalCount = intervals.size();

            //find min and max values in all intervals
            minPosition = Integer.MAX_VALUE;
            maxPosition = Integer.MIN_VALUE;
            for(Interval interval : intervals) {
                if(interval.getMin() < minPosition) {
                    minPosition = interval.getMin();
                }
                if(interval.getMaxInclusive() > maxPosition) {
                    maxPosition = interval.getMaxInclusive();
                }
            }

            // Computed in long so that a span from Integer.MIN_VALUE to Integer.MAX_VALUE doesn't
            // wrap.
            long length = (long)maxPosition - (long)minPosition + 1;
            // Span per interval times density: e.g. 20 intervals covering 0..999 give length 1000,
            // average 50 and bucketSize 500. When intervals outnumber positions the quotient is 0,
            // hence the clamp to 1.
            long averageIntervalLength = length / intervalCount;
            bucketSize = averageIntervalLength * density;
            if(bucketSize < 1) {
                bucketSize = 1;
            }
            // Two extra buckets of room beyond the span; the example above gives (1000 + 1000) /
            // 500 = 4 buckets.
            long extraBufferSize = 2*bucketSize;
            int bucketCount = (int)((length + extraBufferSize) / bucketSize);

            //noinspection unchecked
            buckets = new List[bucketCount];

            // Files each interval in consecutive buckets, starting at the one holding its start
            // and stepping by bucketSize while below maxInclusive + bucketSize, so the bucket of
            // its last position is always reached. E.g. with bucketSize 10 and minPosition 0, an
            // interval 5..24 is visited at 5, 15 and 25 and lands in buckets 0, 1 and 2.
            for(Interval interval : intervals) {
                int bucketIndex = bucketIndex(interval.getMin());
                long position = interval.getMin(); //use long since int may overflow in next line
                while(position < interval.getMaxInclusive() + bucketSize) {
                    List<Interval> bucket = buckets[bucketIndex];
                    if(bucket == null) {
                        bucket = new ArrayList<Interval>();
                        buckets[bucketIndex] = bucket;
                    }
                    bucket.add(interval);
                    bucketIndex++;
                    position += bucketSize;
                }
            }
        }
    }

    /**
     * Offset from minPosition divided by the bucket width; only meaningful for positions within
     * the indexed span.
     */
    private int bucketIndex(int position) {
        return (int)((position - minPosition) / bucketSize);
    }

    /**
     * Only the bucket holding the position needs checking, because every interval covering that
     * position was filed in it. A position outside minPosition..maxPosition can't be covered by
     * any interval.
     */
    public boolean containsPosition(int position) {
        if(buckets != null) {
            if(position < minPosition || position > maxPosition) {
                return false;
            }
            int index = bucketIndex(position);
            List<Interval> bucketContents = buckets[index];
            if(bucketContents == null) {
                return false;
            }
            if(anyIntervalContains(position, bucketContents)) {
                return true;
            }
        } else {
            if(anyIntervalContains(position, intervals)) {
                return true;
            }
        }
        return false;
    }

    private boolean anyIntervalContains(int position, List<Interval> intervals) {
        int size = intervals.size();
        for(int i=0; i < size; i++) {
            Interval interval = intervals.get(i);
            boolean contains = interval.contains(position);
            if(contains) {
                return true;
            }
        }
        return false;
    }

    public Interval getInterval(int index) {
        return intervals.get(index);
    }

    @Override
    public int size() {
        return intervals.size();
    }

    /**
     * Walks the buckets from the clamped start to the clamped end and returns at the first member
     * that intersects. A bucket can list intervals that don't reach the query, so each member is
     * tested.
     */
    public boolean intersectsAny(Interval interval) {
        if(buckets != null) {
            // Quick reject when the query lies wholly before or after the indexed span.
            if(interval.getMaxExclusive() < minPosition || interval.getMin() > maxPosition) {
                return false;
            }
            // Clamping keeps bucket indexes inside the array for queries that reach past either
            // end.
            int from = interval.getMin();
            if(from < minPosition) {
                from = minPosition;
            }
            int to = interval.getMaxInclusive();
            if(to > maxPosition) {
                to = maxPosition;
            }
            int bucketIndex = bucketIndex(from);
            // The bound lets the last step land in the bucket holding `to`: e.g. with bucketSize
            // 10, from 5 and to 24, positions 5, 15 and 25 are visited, i.e. buckets 0 to 2.
            for(long position=from; position <= to + bucketSize - 1; position += bucketSize) {
                List<Interval> bucketContents = buckets[bucketIndex];
                if(bucketContents != null) {
                    for(Interval bucketInterval :  bucketContents) {
                        if(bucketInterval.intersects(interval)) {
                            return true;
                        }
                    }
                }
                bucketIndex++;
            }
        } else {
            for(Interval interval1 : intervals) {
                if(interval1.intersects(interval)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds all intervals in the index which intersect with "interval".
     *
     * @param interval The Interval to check for intersection
     * @return A List of intervals within this IntervalIndex which intersect the given Interval
     */
    public List<Interval> findIntersecting(Interval interval) {
        // An interval filed in several buckets would otherwise be reported once per bucket; the
        // LinkedHashSet keeps one copy of each, in the order found.
        Set<Interval> result = new LinkedHashSet<Interval>();

        if(buckets != null) {
            if(interval.getMaxExclusive() < minPosition || interval.getMin() > maxPosition) {
                return Collections.emptyList();
            } else {
                int from = interval.getMin();
                if(from < minPosition) {
                    from = minPosition;
                }
                int to = interval.getMaxInclusive();
                if(to > maxPosition) {
                    to = maxPosition;
                }
                int bucketIndex = bucketIndex(from);
                for(long position=from; position <= to + bucketSize - 1; position += bucketSize) {
                    List<Interval> bucketContents = buckets[bucketIndex];
                    if(bucketContents != null) {
                        for(Interval bucketInterval :  bucketContents) {
                            if(bucketInterval.intersects(interval)) {
                                result.add(bucketInterval);
                            }
                        }
                    }
                    bucketIndex++;
                }
            }
        }
        else {
            for(Interval interval1 : intervals) {
                if(interval1.intersects(interval)) {
                    result.add(interval1);
                }
            }
        }
        // Returned as a new ArrayList that the caller may change.
        return new ArrayList<Interval>(result);
    }

    /**
     * Element access for AbstractList, so the index can be used as a list of Interval objects.
     */
    @Override
    public Object get(int index) {
        return getInterval(index);
    }
}
