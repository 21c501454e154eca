/*
 * Collects annotation wrappers, then freezes them into position buckets for nearest-neighbour
 * searches and into sorted lists of covered intervals and gaps for coverage queries. Before build,
 * add2 queues each wrapper in pending and adds its intervals, clipped to 1..length, to the
 * interval list, and the uncovered spans between consecutive intervals to the gap list. On a
 * circular sequence, each part that wraps round an end also adds a shifted copy. build is called
 * once: it sorts both lists by minimum index, spreads pending wrappers into buckets by 0-based
 * start and sorts each bucket with wrapperOrder. findNearest and IntervalList.getCoverage then
 * read this frozen state.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.b.b;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Memory efficient annotation index optimized for iterating over, and finding the nearest, annotations.
 */
public class AnnotationIndex {
    /**
     * Sequence length; intervals use 1-based positions 1..length, while bucket positions are
     * 0-based.
     */
    private final int length;
    private final boolean circular;

    /**
     * Stays false until build. After that, add2 throws, and getCoverage throws until it becomes
     * true.
     */
    private boolean frozen = false;
    private IntervalList intervals = new IntervalList();
    private IntervalList gaps = new IntervalList();
    /**
     * Null until build, so findNearest and bucketOf need build to have run first.
     */
    private List<List<SequenceAnnotationWrapper>> buckets;
    /**
     * Wrappers in the order add2 received them; build moves them into buckets and then drops the
     * list.
     */
    private List<SequenceAnnotationWrapper> pending = new ArrayList<SequenceAnnotationWrapper>();
    /**
     * Number of 0-based positions covered by one bucket, set in build to at least 1000000.
     */
    private int bucketSize;

    public AnnotationIndex(int length, boolean circular) {
        this.length = length;
        this.circular = circular;
    }

    /**
     * Scans buckets from the reference's own bucket, forward when direction is true or backward
     * otherwise, for movable wrappers that the comparator places strictly after (or before) the
     * reference. With full false it keeps the closest match and stops after the first bucket that
     * yields one. With full true it scans every bucket and keeps the farthest match. When skipped
     * is non-null, the scan runs to the end and adds to it the number of matches plus each movable
     * wrapper in buckets past the one where the match was found.
     */
    public SequenceAnnotationWrapper findNearest(SequenceAnnotationWrapper reference, Comparator<SequenceAnnotationWrapper> comparator, boolean direction, AtomicInteger skipped, boolean full) {

        // Subtracting 1 gives the same 0-based position build used to place wrappers, so the
        // reference's own bucket is scanned first. Wrappers on both sides of it there are filtered
        // by the comparator.
        int ix = bucketOf(reference.getMinIndex() - 1);
        int skip = 0;
        boolean found = false;
        SequenceAnnotationWrapper result = null;
        if (direction) {
            for (int bi = ix; bi < buckets.size(); bi++) {
                for (SequenceAnnotationWrapper wrapper : buckets.get(bi)) {
                    if (!wrapper.isMovable()) continue;
                    if (found) {
                        skip++;
                        continue;
                    }

                    if (comparator.compare(reference, wrapper) < 0) {
                        skip++;

                        if (full) {
                            if (result == null || comparator.compare(wrapper, result) > 0)
                                result = wrapper;
                        } else if (result == null || comparator.compare(wrapper, result) < 0) {
                            result = wrapper;
                        }
                    }
                }
                // Matches are only compared within one bucket; once a bucket gives a match, later
                // buckets are never compared against it.
                if (result != null && !full) {
                    if (skipped == null) return result;
                    found = true;
                }
            }
        } else {
            for (int bi = ix; bi >= 0; bi--) {
                for (SequenceAnnotationWrapper wrapper : buckets.get(bi)) {
                    wrapper.ensureNotDeleted();
                    if (!wrapper.isMovable()) continue;
                    if (found) {
                        skip++;
                        continue;
                    }

                    if (comparator.compare(reference, wrapper) > 0) {
                        skip++;
                        if (full) {
                            if (result == null || comparator.compare(wrapper, result) < 0) {
                                result = wrapper;
                            }
                        } else if (result == null || comparator.compare(wrapper, result) > 0) {
                            result = wrapper;
                        }
                    }
                }
                if (result != null && !full) {
                    if (skipped == null) return result;
                    found = true;
                }
            }
        }
        if (skip > 0 && skipped != null)
            skipped.addAndGet(skip);
        return result;
    }


    /**
     * Integer division of a 0-based position, clamped into the bucket range so positions before
     * the start or past length still land in an end bucket. With bucketSize 1000000 and 3 buckets,
     * position 2500000 maps to bucket 2, 9000000 is clamped to 2, and -5 maps to 0.
     */
    private int bucketOf(int position) {
        int bi = position / bucketSize;
        if (bi < 0) bi = 0;
        if (bi >= buckets.size()) bi = buckets.size() - 1;
        return bi;
    }

    /**
     * Wrappers with no intervals are not indexed at all. For the others, each interval takes one
     * of two routes: an interval between bases adds a small span around the junction, and any
     * other interval is clipped to the sequence, with circular parts split at the origin.
     */
    public void add2(SequenceAnnotationWrapper wrapper) {
        if (wrapper.getNumberOfIntervals() == 0)
            return;

        pending.add(wrapper);

        int intervalCount = wrapper.getNumberOfIntervals();
        if (frozen)
            throw new IllegalStateException();
        SequenceAnnotationInterval last = null;
        for (int i = 0; i < intervalCount; i++) {
            SequenceAnnotationInterval interval = wrapper.getInterval(i);
            if (interval.isBetweenBases()) {
                // The junction widens by one base on each side, dropping whichever extra base
                // would fall at 0 or length+1. With length 100, min 100 and max 100 give from 99
                // and to 101, which is cut back to 100, so the span is 99..100.
                int from = interval.getMinimumIndex() - 1;
                int to = interval.getMaximumIndex() + 1;
                if (to == length + 1) to--;
                if (from == 0) from++;
                if (from >= 1 && to <= length)
                    addInterval(new SequenceAnnotationInterval(from, to));
            } else if ((circular || interval.getMinimumIndex() <= length) && interval.getMaximumIndex() >= 1) {
                if (!circular) {
                    // last holds the previous clipped interval so that addClipped can record the
                    // gap before the next one.
                    last = addClipped(last, interval);
                } else {
                    int min = interval.getMinimumIndex(), max = interval.getMaximumIndex();
                    // A part starting before 1 also adds its copy shifted up by length, which is
                    // the piece at the sequence's end. last is then reset, so the unshifted part
                    // records no gap against that copy.
                    if (min < 1) {
                        addClipped(last, interval.offsetBy(length));
                        last = null;
                    }
                    last = addClipped(last, interval);
                    // A part reaching past length adds its copy shifted down by length, and that
                    // copy becomes last for the next interval.
                    if (max > length)
                        last = addClipped(null, interval.offsetBy(-length));
                }
            }

        }
    }

    /**
     * On a circular sequence, an interval wholly outside 1..length adds nothing and returns last
     * unchanged. Otherwise the interval is clamped to 1..length with its direction kept, added,
     * and returned as the new last. Given a previous interval, the space between the two is
     * recorded as a gap: after last unless the direction is right-to-left, or before last unless
     * it is left-to-right.
     */
    private SequenceAnnotationInterval addClipped(SequenceAnnotationInterval last, SequenceAnnotationInterval interval) {
        int min = interval.getMinimumIndex(), max = interval.getMaximumIndex();
        if (circular && (max < 1 || min > length))
            return last;

        SequenceAnnotationInterval clipped = interval;
        if (min < 1)
            clipped = new SequenceAnnotationInterval(1, interval.getMaximumIndex(), interval.getDirection());
        if (max > length)
            clipped = new SequenceAnnotationInterval(clipped.getMinimumIndex(), length, clipped.getDirection());

        addInterval(clipped);

        if (last != null) {
            // Last 10..20 followed by clipped 30..40 gives the gap 21..29. Adjacent intervals such
            // as 10..20 and 21..30 give none, because 21 <= 20 fails.
            if (last.getMaximumIndex() + 1 <= clipped.getMinimumIndex() - 1 && clipped.getDirection() != SequenceAnnotationInterval.Direction.rightToLeft) {
                gaps.addInterval(new SequenceAnnotationInterval(last.getMaximumIndex() + 1, clipped.getMinimumIndex() - 1, clipped.getDirection()));
            } else if (last.getMinimumIndex() - 1 >= clipped.getMaximumIndex() + 1 && clipped.getDirection() != SequenceAnnotationInterval.Direction.leftToRight) {
                gaps.addInterval(new SequenceAnnotationInterval(clipped.getMaximumIndex() + 1, last.getMinimumIndex() - 1, clipped.getDirection()));
            }

        }
        return clipped;
    }

    private void addInterval(SequenceAnnotationInterval interval) {
        intervals.addInterval(interval);
    }

    public IntervalList getIntervals() {
        return intervals;
    }

    public IntervalList getGaps() {
        return gaps;
    }

    /**
     * Interval list sorted by minimum index in build and queried for how much of a range it
     * covers. lastIndex and lastTo are a read cursor shared by successive getCoverage calls.
     */
    public class IntervalList {
        private List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();

        /**
         * Position in intervals where the last getCoverage call stopped. It is reused only when
         * the next query begins right after the last one ended.
         */
        private int lastIndex = 0;
        private int lastTo = 0;  // for optimizing sequential access

        private void addInterval(SequenceAnnotationInterval i) {
            intervals.add(i);
        }

        /**
         * Takes an inclusive 0-based range and returns the covered fraction from 0 to 1. The loop
         * skips intervals ending before from, moves from past any interval covering it, counts the
         * uncovered bases before an interval starting inside the range, and stops at one starting
         * past to. Because from never moves backwards, overlapping intervals are not counted
         * twice. Example: with intervals 3..5 and 8..9, the query 0..9 becomes 1..10; bases 1, 2,
         * 6, 7 and 10 are missed, so the result is 5/10 = 0.5.
         */
        public double getCoverage(int from, int to) {
            //+1s are for 0-based <-> 1-based conversion

            from++;
            to++;

            // Consecutive queries such as 0..99 and then 100..199 become 1..100 and 101..200;
            // because 101 equals lastTo + 1, the scan resumes at lastIndex.
            if(from != lastTo + 1) {
                // Not continuing from the previous query, so scan from the first interval again.
                lastIndex = 0;
            }

            if (!frozen)
                throw new IllegalStateException();


            int totalLength = to - from + 1;
            int missed = 0;
            while (from <= to && lastIndex < intervals.size()) {
                SequenceAnnotationInterval interval = intervals.get(lastIndex);
                if (interval.getMaximumIndex() < from) {
                    lastIndex++;
                } else if (interval.getMinimumIndex() <= from) {
                    from = interval.getMaximumIndex() + 1;
                } else if (interval.getMinimumIndex() > to) {
                    break;
                } else {
                    missed = missed + (interval.getMinimumIndex() - from);
                    from = interval.getMaximumIndex() + 1;
                }
            }
            if (from <= to)
                missed += (to - from + 1);
            double result = (double) (totalLength - missed) / totalLength;
            lastTo = to;
            return result;
        }

        /**
         * Shrinks the list to its contents. Empty and one-element results are immutable, so this
         * is only done in build, after which add2 is refused.
         */
        public void compact() {
            intervals = compactList(intervals);
        }


    }

    /**
     * Returns a list exactly the size of its contents: the shared empty list, an immutable
     * singleton, or a fresh ArrayList copy.
     */
    private static <T> List<T> compactList(List<T> toCompact) {
        if (toCompact.isEmpty())
            return Collections.emptyList();
        else if (toCompact.size() == 1)
            return Collections.singletonList(toCompact.get(0));
        else
            return new ArrayList<T>(toCompact);
    }

    /**
     * Must run once, after every add2 call; a second call throws.
     */
    public void build() {
        if (frozen)
            throw new IllegalStateException();

        frozen = true;

        long elapsed = b.a();

        Comparator<SequenceAnnotationInterval> minIntervalComparator = new Comparator<SequenceAnnotationInterval>() {
            public int compareByMinimum(SequenceAnnotationInterval i1, SequenceAnnotationInterval i2) {
                return i1.getMinimumIndex() - i2.getMinimumIndex();
            }

            @Override
            public int compare(SequenceAnnotationInterval i1, SequenceAnnotationInterval i2) {
                return compareByMinimum(i1, i2);
            }
        };

        intervals.compact();
        gaps.compact();

        // getCoverage's forward walk needs this sort by minimum index.
        GeneralUtilities.sort(intervals.intervals, minIntervalComparator);
        GeneralUtilities.sort(gaps.intervals, minIntervalComparator);

        b.a(elapsed, 100, "sort " + intervals.intervals.size() + " and " + gaps.intervals.size() + " intervals");


        int count = pending.size();
        // This aims for about ten wrappers per bucket, but each bucket spans at least 1000000
        // positions. With length 5000000 and 200 wrappers, 5000001 / 21 is 238095, which is raised
        // to 1000000. That gives 5000000 / 1000000 + 1 = 6 buckets. Any length below 1000000 gets
        // a single bucket.
        bucketSize = Math.max(1000000, (length + 1) / (1 + (count / 10)));
        int bucketCount = length / bucketSize + 1;
        buckets = new ArrayList<List<SequenceAnnotationWrapper>>(bucketCount);
        for (int i = 0; i < bucketCount; i++) {
            buckets.add(new ArrayList<SequenceAnnotationWrapper>());
        }
        for (SequenceAnnotationWrapper wrapper : pending) {
            int bi = bucketOf(wrapper.getMinIndex() - 1);
            buckets.get(bi).add(wrapper);
        }
        // The buckets now hold every queued wrapper, so the queue is released.
        pending = null;

        long elapsed2 = b.a();

        for (int i = 0; i < buckets.size(); i++) {
            List<SequenceAnnotationWrapper> wrappers = compactList(buckets.get(i));
            buckets.set(i, wrappers);

            // Each bucket is sorted by start, then end, so findNearest meets wrappers in position
            // order within a bucket.
            GeneralUtilities.sort(wrappers, wrapperOrder);
        }
        buckets = compactList(buckets);
        b.a(elapsed2, 50, "bucket sort annotations");
    }

    /**
     * Orders wrappers by minimum index, then maximum index, then sequence index, then annotation
     * index. The same object compares 0 at once.
     */
    private final Comparator<SequenceAnnotationWrapper> wrapperOrder = new Comparator<SequenceAnnotationWrapper>() {
        public int compareWrappers(SequenceAnnotationWrapper w1, SequenceAnnotationWrapper w2) {
            if (w1 == w2)
                return 0;
            if (w1.getMinIndex() < w2.getMinIndex())
                return -1;
            else if (w1.getMinIndex() > w2.getMinIndex())
                return 1;
            else if (w1.getMaxIndex() < w2.getMaxIndex())
                return -1;
            else if (w1.getMaxIndex() > w2.getMaxIndex())
                return 1;
            else {
                int result = w1.getSequenceIndex() - w2.getSequenceIndex();
                if (result == 0)
                    result = w1.getAnnotationIndex() - w2.getAnnotationIndex();
                return result;
            }
        }

        @Override
        public int compare(SequenceAnnotationWrapper w1, SequenceAnnotationWrapper w2) {
            return compareWrappers(w1, w2);
        }
    };
}
