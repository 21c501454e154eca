/*
 * Answers whether a position or interval overlaps any of a list of intervals, and which ones,
 * without scanning the whole list once it holds at least index entries. Positions from the
 * smallest min to the largest inclusive max are cut into equal buckets, and each interval is added
 * to every bucket its span reaches, so a query scans only the buckets its clamped span reaches.
 * Smaller lists build no buckets, and every query then scans the list directly. The index also
 * serves as a read-only list of the indexed intervals.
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
 * Class speeds up finding the intervals that overlap with another interval.
 */
public class IntervalIndex extends AbstractList {

    private List<Interval> intervals;
    /**
     * Null in the unbucketed case; each query checks this field to choose between bucket lookup
     * and a full scan.
     */
    private List<Interval>[] buckets;

    private int bucketSize;
    /**
     * Inclusive bounds of all indexed positions; set only when buckets are built.
     */
    private int minPosition;
    private int maxPosition;


    public IntervalIndex(List<Interval> intervals) {
        this(intervals, 10);
    }


    /**
     * Create an index on the given list of intervals
     *
     * @param intervals - INTERNALISED! Not copied!
     * @param index - Index control the size of the Intervals build. The
     * bigger the index, the faster the method intersects will be for normally
     * sized queries but the more memory and build time of the IntervalIndex.
     * index must be greater than zero.
     */
    IntervalIndex(List<Interval> intervals, int index) {
        // The list is kept by reference and also backs size and get.
        this.intervals = intervals;
        // With fewer intervals than index no buckets are built; an empty list takes this path for
        // any positive index.
        if(intervals.size() >= index){
            minPosition = Integer.MAX_VALUE;
            maxPosition = Integer.MIN_VALUE;
            for (Interval interval : intervals) {
                if(interval.getMin() < minPosition)
                    minPosition = interval.getMin();
                if(interval.getMaxInclusive() > maxPosition)
                    maxPosition = interval.getMaxInclusive();
            }


            // Average span per interval times index. Example: 100 intervals covering 0 to 999 with
            // index 10 give (1000 / 100) * 10 = 100. Integer division gives 0 when intervals
            // outnumber positions, hence the floor of 1.
            bucketSize = ((maxPosition-minPosition+1)/intervals.size())*index;
            if(bucketSize < 1) bucketSize =1;

            // Two extra buckets of slack cover the steps the loop below takes past the last
            // position; the example above gives (1000 + 200) / 100 = 12 buckets.
            buckets = new List[(maxPosition-minPosition+1+bucketSize*2)/bucketSize];
            Interval interval;
            for(int i=0;i<intervals.size();i++){
                interval = intervals.get(i);
                int bucketIndex = bucketIndex(interval.getMin());
                // Steps one bucket at a time from the interval's min until a bucket past its
                // inclusive max is reached. With bucket size 100 and minPosition 0, an interval
                // from 150 to 349 lands in buckets 1, 2 and 3.
                for(int pos=interval.getMin();pos<interval.getMaxInclusive()+bucketSize;pos+=bucketSize){
                    List<Interval> bucket = buckets[bucketIndex];
                    if(bucket==null){
                        bucket = new ArrayList<Interval>();
                        buckets[bucketIndex]=bucket;
                    }
                    bucket.add(interval);
                    bucketIndex++;
                }
            }
        }
    }

    private int bucketIndex(int pos) {
        return (pos-minPosition)/bucketSize;
    }


    /**
     * Outside the overall bounds the answer is false without any lookup; inside, only the single
     * bucket holding the position is scanned.
     */
    public boolean containsPosition(int position) {
        if(buckets != null) {
            if(position<minPosition || position>maxPosition)
                return false;

            int bucketIndex = bucketIndex(position);
            List<Interval> bucket = buckets[bucketIndex];
            if(bucket==null)
                return false;

            return containsInBucket(position, bucket);
        }else{
            return containsInBucket(position, intervals);
        }
    }

    private boolean containsInBucket(int position, List<Interval> bucket) {
        int size = bucket.size();
        for(int i=0;i<size;i++){
            if(bucket.get(i).contains(position)){
                return true;
            }
        }
        return false;
    }
    public Interval getInterval(int index) {
        return intervals.get(index);
    }

    public int size() {
        return intervals.size();
    }


    /**
     * The query is clamped to the indexed bounds, and buckets from the one holding its clamped min
     * through the one holding its clamped max are scanned, stopping at the first overlap.
     */
    public boolean intersects(Interval interval) {
        Interval checkInterval;
        if(buckets != null) {
            if(interval.getMaxExclusive()<minPosition || interval.getMin()>maxPosition)
                return false;

            int min = interval.getMin();
            if(min < minPosition)
                min = minPosition;
            int max = interval.getMaxInclusive();
            if(max > maxPosition)
                max = maxPosition;

            int bucketIndex = bucketIndex(min);
            for(int pos=min;pos<=max+bucketSize-1;pos+=bucketSize){
                List<Interval> bucket = buckets[bucketIndex];
                if(bucket!=null)
                    for (int i=0;i<bucket.size();i++) {
                        checkInterval = bucket.get(i);
                        if(checkInterval.intersects(interval))
                            return true;
                    }
                bucketIndex++;
            }
        }
        else{
            for (int i=0;i<intervals.size();i++) {
                checkInterval = intervals.get(i);
                if(checkInterval.intersects(interval))
                    return true;
            }
        }
        return false;
    }

    public List<Interval> findIntersecting(Interval interval) {
        // An interval registered in several buckets can be met more than once, so a LinkedHashSet
        // drops repeats while keeping first-encounter order.
        Set<Interval> resultSet = new LinkedHashSet<Interval>();
        Interval checkInterval;
        if(buckets != null) {
            if(interval.getMaxExclusive() < minPosition || interval.getMin() > maxPosition)
                return Collections.emptyList();

            int min = interval.getMin();
            if(min < minPosition)
                min = minPosition;
            int max = interval.getMaxInclusive();
            if(max > maxPosition)
                max = maxPosition;

            int bucketIndex = bucketIndex(min);
            for(int pos=min;pos<=max+bucketSize-1;pos+=bucketSize){
                List<Interval> bucket = buckets[bucketIndex];
                if(bucket!=null)
                    for (Interval value : bucket) {
                        checkInterval = value;
                        if (checkInterval.intersects(interval)) {
                            resultSet.add(checkInterval);
                        }
                    }
                bucketIndex++;
            }
        }
        else{
            for (int i=0;i<intervals.size();i++) {
                checkInterval = intervals.get(i);
                if(checkInterval.intersects(interval))
                    resultSet.add(checkInterval);
            }
        }
        return new ArrayList<Interval>(resultSet);
    }

    /**
     * Shared empty index with no buckets; every query on it finds nothing.
     */
    public static final IntervalIndex EMPTY = new IntervalIndex(Collections.<Interval>emptyList());

    public Object get(int index) {
        return getInterval(index);
    }
}
