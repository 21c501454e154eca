/*
 * Answers whether any interval contains a position, whether any overlaps a range, and which ones
 * overlap it, over a fixed list of intervals. When the list holds at least the per-bucket count
 * (10 from the public constructor), the constructor divides the span from the smallest start to
 * the largest inclusive end into equal-width buckets. It files each interval under every bucket it
 * reaches, so a query scans only the buckets its range touches. Shorter lists leave the bucket
 * array null, and every query then scans the whole list. The list is kept by reference and read at
 * construction, so it must not change afterwards.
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
 * An index over a fixed list of intervals that groups them into position buckets to speed up
 * containment and intersection queries. Lists shorter than the bucket threshold are scanned directly.
 * The intervals may be in any order and must not be added to after construction.
 */
public class IntervalIndex extends AbstractList {
    private List<Interval> intervals;
    /**
     * Null below the bucket threshold, and that null is how every query chooses the linear path.
     * Slot i lists the intervals that touch the positions from minStart + i * bucketSize for one
     * bucket width; slots that no interval reaches stay null.
     */
    private List<Interval>[] buckets;
    private int bucketSize;
    private int minStart;
    private int maxEnd;
    public static final IntervalIndex EMPTY = new IntervalIndex(Collections.<Interval>emptyList());


    /**
     * @param intervals intervals to be indexed
     */
    public IntervalIndex(List<Interval> intervals) {
        this(intervals, 10);
    }

    IntervalIndex(List<Interval> intervals, final int intervalsPerBucket) {
        this.intervals = intervals;
        if (intervals.size() >= intervalsPerBucket) {
            minStart = Integer.MAX_VALUE;
            maxEnd = Integer.MIN_VALUE;

            for (Interval si : intervals) {
                if (si.getMin() < minStart) {
                    minStart = si.getMin();
                }
                if (si.getMaxInclusive() > maxEnd) {
                    maxEnd = si.getMaxInclusive();
                }
            }
            // The width aims at about intervalsPerBucket intervals per bucket if they were spread
            // evenly. Example: 100 intervals over 0..9999 give a span of 10000; 10000 / 100 = 100,
            // and 100 * 10 = 1000 positions per bucket. A span smaller than the count divides to
            // 0, hence the floor of 1.
            bucketSize = ((maxEnd - minStart + 1) / intervals.size()) * intervalsPerBucket;
            if (bucketSize < 1) {
                bucketSize = 1;
            }
            // Two extra widths of room, because filing runs one bucket past an interval's end:
            // (10000 + 2000) / 1000 = 12 buckets.
            buckets = new List[(maxEnd - minStart + 1 + bucketSize * 2) / bucketSize];
            for (Interval interval : intervals) {
                int b = bucketIndex(interval.getMin());
                // Files the interval from its start bucket onward until position reaches
                // maxInclusive + bucketSize, so every bucket holding any of its positions lists
                // it. Example with width 1000 and minStart 0: [950, 1049] visits positions 950 and
                // 1950, landing in buckets 0 and 1.
                for (int position = interval.getMin(); position < interval.getMaxInclusive() + bucketSize; position += bucketSize) {
                    List<Interval> bucket = buckets[b];
                    if (bucket == null) {
                        bucket = new ArrayList<Interval>();
                        buckets[b] = bucket;
                    }
                    bucket.add(interval);
                    b++;
                }
            }
        }

    }

    private int bucketIndex(int position) {
        return (position - minStart) / bucketSize;
    }

    public boolean containsPosition(int position) {
        if (buckets != null) {
            if (position < minStart || position > maxEnd) {
                return false;
            }
            // One bucket is enough because each interval is listed in every bucket it touches.
            int b = bucketIndex(position);
            List<Interval> bucket = buckets[b];
            if(bucket == null) {
                return false;
            }
            if (containsPositionIn(position, bucket)) {
                return true;
            }
        } else {
            if (containsPositionIn(position, intervals)) {
                return true;
            }
        }
        return false;
    }

    private boolean containsPositionIn(int position, List<Interval> intervals) {
        final int size = intervals.size();
        for (int i = 0; i < size; i++) {
            if (intervals.get(i).contains(position)) {
                return true;
            }
        }
        return false;
    }

    public Interval getInterval(int i) {
        return intervals.get(i);
    }

    @Override
    public int size() {
        return intervals.size();
    }


    public boolean intersectsAny(Interval interval) {
        if (buckets != null) {
            if (interval.getMaxExclusive() < minStart || interval.getMin() > maxEnd) {
                return false;
            }
            // The query bounds are clamped to the indexed span, so the bucket walk starts inside
            // the array.
            int start = interval.getMin();
            if (start < minStart) {
                start = minStart;
            }
            int end = interval.getMaxInclusive();
            if (end > maxEnd) {
                end = maxEnd;
            }
            int i = bucketIndex(start);
            // Steps one width at a time; the bound end + bucketSize - 1 makes sure the bucket
            // holding end is visited. Example with width 1000 and minStart 0: query [1500, 2499]
            // visits j = 1500 and 2500, which are buckets 1 and 2.
            for (int j = start; j <= end + bucketSize - 1; j += bucketSize) {
                List<Interval> bucketIntervals = buckets[i];
                if (bucketIntervals != null) {
                    for (Interval test : bucketIntervals) {
                        if (test.intersects(interval)) {
                            return true;
                        }
                    }
                }
                i++;
            }
        } else {
            for (Interval sourceInterval : intervals) {
                if (sourceInterval.intersects(interval)) {
                    return true;
                }
            }
        }
        return false;
    }


    public List<Interval> findIntersecting(Interval interval) {
        // An interval listed in several visited buckets would be found more than once; the set
        // drops the repeats and keeps the order in which matches were first found.
        Set<Interval> results = new LinkedHashSet<Interval>();
        if (buckets != null) {
            if (interval.getMaxExclusive() < minStart || interval.getMin() > maxEnd) {
                return Collections.emptyList();
            }
            int start = interval.getMin();
            if (start < minStart) {
                start = minStart;
            }
            int end = interval.getMaxInclusive();
            if (end > maxEnd) {
                end = maxEnd;
            }
            int i = bucketIndex(start);
            for (int j = start; j <= end + bucketSize - 1; j += bucketSize) {
                List<Interval> bucketIntervals = buckets[i];
                if (bucketIntervals != null) {
                    for (Interval test : bucketIntervals) {
                        if (test.intersects(interval)) {
                            results.add(test);
                        }
                    }
                }
                i++;
            }
        } else {
            for (Interval sourceInterval : intervals) {
                if (sourceInterval.intersects(interval)) {
                    results.add(sourceInterval);
                }
            }
        }
        return new ArrayList<Interval>(results);
    }

    @Override
    public Object get(int index) {
        return getInterval(index);
    }

}
