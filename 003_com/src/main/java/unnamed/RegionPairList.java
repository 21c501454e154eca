/*
 * Keeps an ordered list of source/target interval pairs, where source positions are alignment
 * columns and targets are the mapped intervals, together with an anchor pair and a count of the
 * pairs added most recently. addRegions and replaceIntervals are the central way the list changes.
 * Each resets the count, clears the cached renderer annotations and rebuilds a per-position index
 * when there are at least ten pairs. Position queries use that index when it exists and otherwise
 * scan the list. shiftAfter and moveRegion rewrite target intervals relative to a selected active
 * pair and then store the result through replaceIntervals.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationLayoutManager;
import com.nordedex.plugins.sequenceviewer.annotations.EditableAnnotation;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RegionPairList {
    /**
     * Insertion-ordered pairs. getRegions hands out this same list, and edits made through it skip
     * the index rebuild and the cache reset.
     */
    private List<SequenceRegion> intervals = new ArrayList<SequenceRegion>();

    // for O(1) lookup performance
    private Map<Integer, List<Interval>> intervalIndex = null;

    /**
     * Size of the batch most recently passed to addRegions. The last count entries form the "tail"
     * that replaceTail swaps out.
     */
    private int count = 0;

    // anchor selection

    private int anchorStart = -1;

    /**
     * Paired with anchorStart. Both are -1 when no anchor is set.
     */
    private int anchorEnd = -1;

    @Override
    public String toString() {
        return "[" + StringUtilities.join(", ", intervals) + "]" + anchorStart + ":" + anchorEnd + " #=" + count;
    }


	/**
     * create an empty list
     */
    public RegionPairList()
    {
    }

    /**
     * create a copy
     */
    public RegionPairList(RegionPairList other) {
        // The index and the annotation cache are not carried over, so the copy scans linearly
        // until its next addRegions.
        intervals = new ArrayList<SequenceRegion>(other.intervals);
        anchorStart = other.anchorStart;
        anchorEnd = other.anchorEnd;
        count = other.count;
    }

    /**
     * Constructs a region pair list from a list of interval pairs
     */
    public RegionPairList(List<SequenceRegion> pairs) {
        // The whole initial list becomes the tail, so count equals pairs.size().
        addRegions(pairs);
    }

    /**
     * Constructs a region pair list from a list of interval pairs, setting the anchor selection
     *
     * @param pairs the intervals
     * @param anchorStart the start of the anchor selection
     * @param anchorEnd   the end of the anchor selection
     */
    public RegionPairList(List<SequenceRegion> pairs, int anchorStart, int anchorEnd) {
        addRegions(pairs);
        this.anchorStart = anchorStart;
        this.anchorEnd = anchorEnd;
    }

    /**
     * Constructs from interval pairs
     */
    public RegionPairList(SequenceRegion... pairs) {
        this(Arrays.asList(pairs));
    }

    /**
     * convert a pair of alignment positions (from,to) to the equivalent target
     * interval. A left-pointing pair is moved one position to the left.
     *
     * @param from from position
     * @param to   to position
     * @return target interval
     */
    public static Interval toInterval(int from, int to) {
        // A leftward pair moves both ends back one place. For example, (5,2) gives Interval(4,1),
        // while (2,5) stays Interval(2,5).
        if (from > to) {
            return new Interval(from - 1, to - 1);
        } else {
            return new Interval(from, to);
        }
    }

    /**
     * convert a pair of alignment positions (from,to) to the equivalent source
     * interval. The "to" end is extended by one position in the pair's direction.
     *
     * @param from from position
     * @param to   to position
     * @return source interval
     */
    public static Interval toExclusiveInterval(int from, int to) {
        // (2,5) gives Interval(2,6) and (5,2) gives Interval(5,1). Only the "to" end moves, one
        // step further in the pair's direction.
        if (from > to) {
            return new Interval(from, to - 1);
        } else {
            return new Interval(from, to + 1);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RegionPairList) {
            RegionPairList other = (RegionPairList) obj;
            // count takes part in equality, so two lists with the same pairs but different tails
            // are not equal. hashCode leaves count out, which still keeps equal objects hashing
            // alike.
            return anchorStart == other.anchorStart &&
                    anchorEnd == other.anchorEnd &&
                    intervals.equals(other.intervals) &&
                    count == other.count;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return intervals.hashCode() + anchorStart + anchorEnd;
    }

    public List<SequenceRegion> copyRegions() {
        return new ArrayList<SequenceRegion>(intervals);
    }

    /**
     * @return selected interval or null
     */
    public SequenceRegion findSelected() {
        // Returns the first selected pair in list order, even if more than one is selected.
        for (SequenceRegion pair : intervals) {
            if (pair.isSelected()) {
                return pair;
            }
        }
        return null;
    }

    public List<SequenceRegion> getSelectedRegions() {
        List<SequenceRegion> result = new ArrayList<SequenceRegion>();
        for (SequenceRegion pair : intervals) {
            if (pair.isSelected())
                result.add(pair);
        }
        return result;
    }

    /**
     * @return a live list of regions
     */
    public List<SequenceRegion> getRegions() {
        return intervals;
    }

    /**
     * @return true when one of the intervals is selected
     */
    public boolean hasSelected() {
        for (SequenceRegion pair : intervals) {
            if (pair.isSelected())
                return true;
        }
        return false;
    }

    /**
     * @return target intervals
     */
    public List<Interval> getTargetIntervals() {
        return targetIntervalsOf(intervals);
    }

    /**
     * @return a list of the target intervals at a particular alignment position
     */
    public List<Interval> getTargetIntervalsAt(int pos) {
        // An index hit returns the stored list itself, not a copy, and a miss returns an immutable
        // empty list. Both this path and the scan keep repeated target intervals.
        if (intervalIndex != null) {
            List<Interval> list = intervalIndex.get(pos);
            if (list == null)
                return Collections.emptyList();
            else
                return list;
        } else {
            List<Interval> result = new ArrayList<Interval>();
            for (SequenceRegion pair : intervals) {
                if (pair.getSourceInterval().contains(pos)) {
                    result.add(pair.getTargetInterval());
                }
            }
            return result;
        }
    }

    /**
     * @return a partition's target intervals
     */
    public static List<Interval> targetIntervalsOf(List<SequenceRegion> pairs) {
        // eliminate duplicates
        final Set<Interval> set = new LinkedHashSet<Interval>();
        // The LinkedHashSet drops repeated intervals and keeps the order in which each was first
        // seen.
        for (SequenceRegion p : pairs) {
            set.add(p.getTargetInterval());
        }
        return new ArrayList<Interval>(set);
    }

    /**
     * @return a partition's source intervals
     */
    public static List<Interval> sourceIntervalsOf(List<SequenceRegion> pairs) {
        // eliminate duplicates
        final Set<Interval> set = new LinkedHashSet<Interval>();
        for (SequenceRegion p : pairs) {
            set.add(p.getSourceInterval());
        }
        return new ArrayList<Interval>(set);
    }

    /**
     * Afterwards the whole new list counts as the tail.
     */
    public void replaceIntervals(List<SequenceRegion> pairs) {
        intervals.clear();
        addRegions(pairs);
    }

    /**
     * Cartesian product in source-major order. For example, 2 sources and 3 targets give 6 pairs:
     * source 1 with each target, then source 2 with each target.
     */
    public static List<SequenceRegion> combine(List<Interval> sourceIntervals, List<Interval> targetIntervals) {
        List<SequenceRegion> result = new ArrayList<SequenceRegion>();
        for (Interval sourceInterval : sourceIntervals) {
            for (Interval targetInterval : targetIntervals) {
                result.add(new SequenceRegion(sourceInterval, targetInterval));
            }
        }
        return result;
    }

    public void addRegions(List<SequenceRegion> pairs) {
        intervals.addAll(pairs);
        // count is the size of this batch alone, not of the whole list. An empty batch sets it to
        // 0, so a following replaceTail removes nothing.
        count = pairs.size();
        // Cached annotations are built from the pairs, so they must be dropped whenever the pairs
        // change.
        clearCache();
        rebuildIndex();
    }

    private void rebuildIndex() {
        // see if the index is really necessary
        if (intervals.size() < 10) {
            intervalIndex = null;
            return;
        }
        intervalIndex = new HashMap<Integer, List<Interval>>();
        for (SequenceRegion pair : intervals) {
            Interval sourceInterval = pair.getSourceInterval();
            // Each column of the source interval maps to the target intervals of every pair
            // covering it. Columns outside all source intervals have no entry, which hasSourceAt
            // relies on.
            for (Integer pos : sourceInterval) {
                List<Interval> list = intervalIndex.get(pos);
                if (list == null) {
                    list = new ArrayList<Interval>();
                    intervalIndex.put(pos, list);
                }
                list.add(pair.getTargetInterval());
            }
        }

    }

    /**
     * Add a list of new intervals, replacing the most recently added ones
     *
     * @param pairs the new intervals
     */
    public void replaceTail(List<SequenceRegion> pairs) {
        // Keeps the first size - count pairs. For example, with 5 pairs and count 2, the first 3
        // remain and the new batch is appended after them. A count of 0 or one larger than the
        // list removes nothing.
        if ((count > 0) && (count <= intervals.size())) {
            int earlierIntervalsSize = intervals.size() - count;
            List<SequenceRegion> tmp = new ArrayList<SequenceRegion>();
            for (int k = 0; k < earlierIntervalsSize; ++k) {
                tmp.add(intervals.get(k));
            }
            // A fresh list replaces the field, so lists handed out earlier by getRegions no longer
            // track this object.
            intervals = tmp;
        }
        addRegions(pairs);
    }

    /**
     * @return the trailing regions
     */
    public List<SequenceRegion> getTrailingRegions() {
        // A view backed by the live list covering the last count pairs, not a copy.
        return intervals.subList(intervals.size() - count, intervals.size());
    }


    /**
     * Test for occurrence of an alignment position among source intervals
     *
     * @param pos position
     * @return true when position is included in an interval
     */
    public boolean hasSourceAt(int pos) {
        // With the index present, a non-null entry means some source interval covers pos.
        if (intervalIndex != null) {
            // use index instead of linear search
            return intervalIndex.get(pos) != null;
        } else {
            for (SequenceRegion pair : intervals) {
                if (pair.getSourceInterval().contains(pos)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True if one single pair covers from in its source and to in its target. Two different pairs
     * covering the two positions separately do not count.
     */
    public boolean isPaired(int from, int to) {
        for (SequenceRegion pair : intervals) {
            if (pair.getSourceInterval().contains(from) && pair.getTargetInterval().contains(to)) {
                return true;
            }
        }
        return false;
    }


    public int getAnchorStart() {
        return anchorStart;
    }

    public void setAnchorStart(int start) {
        this.anchorStart = start;
    }

    public int getAnchorEnd() {
        return anchorEnd;
    }

    public void setAnchorEnd(int end) {
        this.anchorEnd = end;
        // A negative end clears the whole anchor, start included.
        if (end < 0) {
            anchorStart = -1;
        }
    }

    /**
     * @return the source positions of the intervals
     */
    public Iterable<Integer> getSourcePositions() {
        return Interval.createIteratableForIntervalList(getSourceIntervals());
    }

    public List<Interval> getSourceIntervals() {
        return sourceIntervalsOf(intervals);
    }

    /**
     * Throw out any regions that go outside of the current document bounds
     *
     * @param viewer the viewer
     */
    public void clip(SequenceViewer2 viewer) {
        // Keeps only pairs whose source lies inside [first column, column count). A pair with an
        // invalid column in its source keeps its source but has its target clipped to [0,
        // alignmentLength]. Dropping any pair clears the anchor.
        List<SequenceRegion> clippedRegions = new ArrayList<SequenceRegion>();
        int txtLen = viewer.alignmentLength;

        for (SequenceRegion pair : intervals) {
            Interval sourceInterval = pair.getSourceInterval();
            Interval targetInterval = pair.getTargetInterval();
            if ((sourceInterval.getMin() >= viewer.getFirstColumn()) &&
                    (sourceInterval.getMaxExclusive() <= viewer.getColumnCount())) {

                boolean sourceClean = true;
                for (int pos : sourceInterval) {
                    if (!viewer.isColumnValid(pos)) {
                        sourceClean = false;
                        break;
                    }
                }

                if (!sourceClean)
                    targetInterval = targetInterval.clipToRange(0, txtLen);

                clippedRegions.add(new SequenceRegion(sourceInterval, targetInterval));
            } else {
                anchorStart = -1;
                anchorEnd = -1;
            }
        }

        // The list is replaced only when something changed, so an unchanged list keeps its tail
        // count, index and cache.
        if (!clippedRegions.equals(intervals))
            replaceIntervals(clippedRegions);

        // indicate that the anchor is not valid anymore, because the anchor lies outside the extraction region
        if (anchorStart >= 0) {
            // anchorEnd is compared with the number of intervals the region model reports at
            // anchorStart. For example, 2 intervals and anchorEnd 2 clear the anchor, while
            // anchorEnd 1 keeps it.
            List<Interval> overlappingIntervals = viewer.regionModel.getIntervalsFor(anchorStart, true);
            if (overlappingIntervals.size() <= anchorEnd) {
                anchorStart = -1;
                anchorEnd = -1;
            }
        }
    }

    /**
     * Does nothing unless the active pair is selected. Otherwise it makes room after the active
     * target by the target's length, and the result replaces the whole list, so count becomes the
     * full size.
     */
    public void shiftAfter(SequenceRegion activePair) {
        if (!activePair.isSelected()) {
            return;
        }
        Interval targetInterval = activePair.getTargetInterval();
        int pos = targetInterval.getMin();
        int len = targetInterval.getLength();
        List<SequenceRegion> ofRegion = new ArrayList<SequenceRegion>();
        for (SequenceRegion partitionRegion : intervals) {
            ofRegion.addAll(partitionRegion.getPairsWithSource(activePair.getSourceInterval()));
        }
        List<SequenceRegion> changedRegions = new ArrayList<SequenceRegion>();
        for (SequenceRegion pair : ofRegion) {
            if (activePair.getSourceInterval().contains(pair.getSourceInterval())) {
                Interval x = pair.getTargetInterval();
                // For example, with pos 10 and len 5: a target ending at 10 or earlier stays as it
                // is; one starting at 10 or later, say (12,15), becomes (17,20); and a rightward
                // one spanning pos, say (8,12), becomes (8,17).
                int xm = x.getMaxExclusive();
                // before (or directly adjacent): don't change anything
                if (xm <= pos) {
                    changedRegions.add(pair);
                    // after (or directly adjoining)
                } else {
                    if (x.getMin() >= pos) {
                        changedRegions.add(new SequenceRegion(pair.getSourceInterval(), new Interval(x.getFrom() + len, x.getToExclusive() + len)));
                        // spanning
                    } else {
                        if (x.isDirectedLeft()) {
                            // update only the from pointer
                            changedRegions.add(new SequenceRegion(pair.getSourceInterval(), new Interval(x.getFrom() + len, x.getToExclusive())));
                        } else {
                            // update only the to pointer
                            changedRegions.add(new SequenceRegion(pair.getSourceInterval(), new Interval(x.getFrom(), x.getToExclusive() + len)));
                        }
                    }
                }
            } else {
                // Pairs whose source lies outside the active source are passed through unchanged.
                changedRegions.add(pair);
            }
        }
        replaceIntervals(new ArrayList<SequenceRegion>(changedRegions));
    }

    /**
     * Does nothing unless the active pair is selected. For each pair whose source lies inside the
     * active source, every candidate target is collapsed, dropped or shifted relative to the
     * active target. A positive periodLength lets matches repeat every period, and targetLen is
     * the range that results are wrapped into.
     */
    void moveRegion(SequenceRegion activePair, int periodLength, int targetLen) {
        if (!activePair.isSelected()) {
            return;
        }
        List<SequenceRegion> ofRegion = new ArrayList<SequenceRegion>();
        for (SequenceRegion partitionRegion : intervals) {
            ofRegion.addAll(partitionRegion.getPairsWithSource(activePair.getSourceInterval()));
        }
        // The set drops results that come out identical, for example several candidates collapsing
        // to the same point, and keeps their first-seen order.
        Set<SequenceRegion> changedRegions = new LinkedHashSet<SequenceRegion>();
        for (SequenceRegion pair : ofRegion) {
            if (activePair.getSourceInterval().contains(pair.getSourceInterval())) {
                Interval targetInterval = activePair.getTargetInterval();
                // shift up to 4 periods
                List<SequenceRegion> nearbyRegions = pair.getPairsWithTarget(targetInterval);
                if (periodLength > 0) {
                    // Each of the nine passes replaces the candidate list with the alternatives at
                    // offset i * periodLength, from -4 to +4 periods.
                    for (int i = -4; i <= 4; ++i) {
                        int offset = i * periodLength;
                        List<SequenceRegion> varyingPeriod = new ArrayList<SequenceRegion>();
                        for (SequenceRegion nearby : nearbyRegions) {
                            List<SequenceRegion> alternatives = nearby.getPairsWithTarget(targetInterval.offsetBy(offset));
                            varyingPeriod.addAll(alternatives);
                        }
                        nearbyRegions = varyingPeriod;
                    }
                }
                for (SequenceRegion nearby : nearbyRegions) {
                    Interval td = nearby.getTargetInterval();
                    // A candidate that matches the active target, directly, reversed, or up to 4
                    // periods away, collapses to a zero-length interval at the active target's
                    // start.
                    if (isSameUpToPeriod(td, targetInterval, periodLength)) {
                        // same (or reversed) interval: collapse to a point interval at the target start
                        SequenceRegion zrp = new SequenceRegion(pair.getSourceInterval(), new Interval(targetInterval.getMin(), targetInterval.getMin()));
                        changedRegions.add(normalize(zrp, targetLen));
                    } else if (isCoveredWithinPeriod(targetInterval, td, periodLength)) {
                        // covered by the target interval: drop it
                    } else {
                        // shift exactly by interval length
                        int len = targetInterval.getLength();
                        // Shift applied to the candidate, in whole multiples of the active
                        // target's length.
                        int s = 0;
                        if (periodLength > 0) {
                            // shift forward until the new position lies left of the original position
                            int tMin = td.getMin();
                            // For example, with periodLength 10 and len 3: a candidate start of -5
                            // becomes 5 and s becomes 3. Against an active start of 12, a
                            // candidate start of 25 goes to 15 and then 5, so s becomes -6.
                            while (tMin < 0) {
                                tMin += periodLength;
                                s += len;
                            }
                            while (tMin > targetInterval.getMin()) {
                                tMin -= periodLength;
                                s -= len;
                            }
                        } else if (td.getMin() > targetInterval.getMin()) {
                            // Without a period, only a candidate starting after the active target
                            // moves, back by exactly one length.
                            s = -len;
                        }
                        changedRegions.add(normalize(nearby.shifted(s), targetLen));
                    }
                }
            } else {
                changedRegions.add(pair);
            }
        }
        replaceIntervals(new ArrayList<SequenceRegion>(changedRegions));
    }

    /**
     * Wraps a pair's target start into [0, targetLen) by whole shifts of targetLen. For example,
     * with targetLen 100, a start of -3 becomes 97 and 205 becomes 5. A targetLen of zero or less
     * leaves the pair unchanged.
     */
    private static SequenceRegion normalize(SequenceRegion t, int targetLen) {
        if (targetLen > 0) {
            while (t.getTargetInterval().getMin() < 0) {
                t = t.shifted(targetLen);
            }
            while (t.getTargetInterval().getMin() >= targetLen) {
                t = t.shifted(-targetLen);
            }
        }
        return t;
    }

    /**
     * Tests whether two intervals are the same (or reversed), allowing a shift of up to 4 periods
     */
    private static boolean isSameUpToPeriod(Interval i1, Interval i2, int periodLength) {
        // For example, with period 10, (2,5) matches (22,25) at i = 2, and the reversed form of
        // (22,25) also matches.
        if (i1.equals(i2) || i1.equals(i2.reverse())) {
            return true;
        }
        if (periodLength > 0) {
            // test a couple of periods away
            for (int i = -4; i <= 4; ++i) {
                Interval shifted = i1.offsetBy(i * periodLength);
                if (shifted.equals(i2) || shifted.equals(i2.reverse())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * True if range, as it is or moved by -4 to +4 periods, contains check.
     */
    private static boolean isCoveredWithinPeriod(Interval range, Interval check, int periodLength) {
        if (range.contains(check)) {
            return true;
        }
        if (periodLength > 0) {
            // test a couple of periods away
            for (int i = -4; i <= 4; ++i) {
                Interval shifted = range.offsetBy(i * periodLength);
                if (shifted.contains(check)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Interval getSpan() {
        return spanOf(getTargetIntervals());
    }

    public Interval getAllSpan() {
        return spanOf(getSourceIntervals());
    }

    /**
     * Bounding interval from the smallest min to the largest exclusive max. For example, [2,5) and
     * [8,10) give Interval(2,10). An empty list gives Interval(0,0) rather than null.
     */
    public static Interval spanOf(List<Interval> list) {
        Interval span = null;
        for (Interval t : list) {
            if (span == null) {
                span = t;
            } else {
                if (!span.equals(t)) {
                    span = new Interval(Math.min(span.getMin(), t.getMin()), Math.max(span.getMaxExclusive(), t.getMaxExclusive()));
                }
            }
        }
        return span == null ? new Interval(0, 0) : span;
    }

    public Interval getTrailingTargetSpan() {
        return spanOf(targetIntervalsOf(getTrailingRegions()));
    }


    public Interval getTrailingSourceSpan() {
        return spanOf(sourceIntervalsOf(getTrailingRegions()));
    }

    // Annotations for the renderer

    private static final AnnotationLayoutManager.AnnotationTypeInfo fakeType =
            new AnnotationLayoutManager.AnnotationTypeInfo("Fake", "Fake", Color.BLACK, false, true, false);

    /**
     * One cached annotation for the last real position asked for, and a separate slot for position
     * -1. clearCache resets both whenever the pairs change.
     */
    private EditableAnnotation cachedAnnotation = null;
    private int cachedPosition = Integer.MIN_VALUE;
    private boolean unpositionedCached = false;
    private EditableAnnotation unpositionedAnnotation = null;

    private void clearCache() {
        cachedPosition = Integer.MIN_VALUE;
        unpositionedCached = false;
        unpositionedAnnotation = null;
        cachedAnnotation = null;
    }

    public EditableAnnotation getAnnotationAt(int pos) {
        // A cached entry at position -1 is returned even when it is null. For other positions only
        // a non-null annotation was ever stored, so a null result is computed again on every call.
        if (pos == -1) {
            if (unpositionedCached) {
                return unpositionedAnnotation;
            }
        } else if (cachedPosition == pos) {
            return cachedAnnotation;
        }

        boolean usedInRegion = false;
        // Only pairs with a non-empty target count. If every covering pair has an empty target,
        // the method returns null.
        for (SequenceRegion pair : intervals) {
            if (pair.getSourceInterval().contains(pos)) {
                if (pair.getTargetInterval().getLength() > 0)
                    usedInRegion = true;
            }
        }

        if (!usedInRegion) {
            if (pos == -1) {
                unpositionedCached = true;
                unpositionedAnnotation = null;
            }
            return null;
        }
        SequenceAnnotation annotation = new SequenceAnnotation(fakeType.name, fakeType.name);
        for (SequenceRegion pair : intervals) {
            if (pair.getSourceInterval().contains(pos)) {
                Interval interval = pair.getTargetInterval();
                if (interval.getLength() > 0) {
                    annotation.addInterval(new SequenceAnnotationInterval(interval));
                }
            }
        }
        EditableAnnotation result = new EditableAnnotation(annotation, -5, pos, null, fakeType);
        if (pos == -1) {
            unpositionedAnnotation = result;
            unpositionedCached = true;

        } else {
            cachedPosition = pos;
            cachedAnnotation = result;
        }
        return result;
    }

    /**
     * Closed-range overlap against inclusive target ends. For example, a target covering 5..9
     * overlaps start 9, stop 12, but not start 10, stop 12.
     */
    public boolean overlapsRange(int pos, int start, int stop) {
        for (SequenceRegion pair : intervals) {
            if (pair.getSourceInterval().contains(pos)) {
                Interval interval = pair.getTargetInterval();
                if (interval.getLength() > 0) {
                    int rightStart = interval.getMin();
                    int rightEnd = interval.getMaxInclusive();
                    if ((rightStart <= stop) && (rightEnd >= start)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
