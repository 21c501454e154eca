/*
 * Holds a selection as a list of regions, each pairing a residue interval with the row positions
 * it covers, and answers questions about that selection. The constructor copies the region list
 * and computes the combined, duplicate-free position list once. getSingleSelection builds its
 * answer on the first call and keeps it. coversWholeSequence and getWholeSequenceState test
 * regions against a SequenceViewerContext. SelectedRegionIterator walks each region's positions
 * and yields one SelectedRegion per position, and splitIntoSinglePositions derives a new instance
 * with one position per region, sorted by position.
 */
package com.nordedex.plugins.sequenceviewer.extraction.selectedregions;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils.DocumentLookup;
import com.nordedex.plugins.sequenceviewer.extraction.GapCounter;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.utilities.IntList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A list of {@link RegionPositions}, each pairing an interval with the positions it covers, which can be
 * iterated as {@link SelectedRegion}s. The positions of all regions are computed once on construction and
 * the single selection is computed lazily.
 */
public class SelectedRegions {

    /**
     * A private copy of the caller's list, so later changes to the caller's list do not reach this
     * object.
     */
    private final List<RegionPositions> regions;
    /**
     * Package-private so SelectedRegionsBuilder can carry the flag into a rebuilt instance.
     * Zero-length regions are only recorded here, which is what separates isEmpty from
     * isCompletelyEmpty.
     */
    final boolean hasZeroLengthRegions;
    /**
     * Derived by computePositions in the constructor and never recomputed, so it must not be
     * changed afterwards.
     */
    private final IntList positions;

    /**
     * @param regions list of regions, see {@link RegionPositions}.
     * @param thereAreAlsoRegionsWithZeroLength flags if there were also selected regions with a zero-length interval.
     */
    public SelectedRegions(List<RegionPositions> regions, boolean thereAreAlsoRegionsWithZeroLength) {
        super();
        // The parameter is replaced by a copy before it is stored.
        regions = new ArrayList<RegionPositions>(regions);
        this.regions = regions;
        this.hasZeroLengthRegions = thereAreAlsoRegionsWithZeroLength;
        // Must run after regions is assigned, because computePositions reads that field.
        this.positions = computePositions();
    }

    public List<RegionPositions> getRegions() {
        return regions;
    }

    /**
     * Counts a row once per region that lists it, so it can exceed getPositionCount. For example,
     * regions with rows [3,4] and [4,5] give 4 here but 3 from getPositionCount.
     */
    public int countRegionPositions() {
        int c = 0;
        for(RegionPositions rp : regions) {
            c += rp.getPositions().size();
        }
        return c;
    }

    /**
     * A lone region's list is returned as is, with no copy and no zero-length check. Otherwise the
     * rows of every region with a non-empty interval are joined in first-seen order with repeats
     * dropped. For example, [3,4] then [4,5] gives [3,4,5].
     */
    private IntList computePositions() {
        if(regions.size() == 1) {
            return regions.get(0).getPositions();
        }
        else {
            Set<Integer> p = new LinkedHashSet<Integer>();
            for(RegionPositions rp : regions) {
                if(rp.getInterval().getLength() > 0) {
                    IntList rpPositions = rp.getPositions();
                    for(int x = 0; x < rpPositions.size(); x++) {
                        p.add(rpPositions.get(x));
                    }
                }
            }
            List<Integer> pl = new ArrayList<Integer>(p);
            IntList newPositions = new IntList();
            for(int x : pl) {
                newPositions.append(x);
            }
            return newPositions;
        }
    }

    public IntList getPositions() {
        return positions;
    }

    public int getPositionCount() {
        return positions.size();
    }

    public boolean hasSinglePosition() {
        return positions.size() == 1;
    }

    public boolean isEmpty() {
        return regions.isEmpty();
    }

    /**
     * True only when no region is stored and no zero-length region was flagged either.
     */
    public boolean isCompletelyEmpty() {
        return isEmpty() && !hasZeroLengthRegions;
    }

    public boolean hasZeroLengthRegionsFlag() {
        return hasZeroLengthRegions;
    }

    public boolean hasSingleRegion() {
        return regions.size() == 1;
    }

    public boolean hasMultipleRegions() {
        return regions.size() > 1;
    }

    /**
     * Null until the first successful getSingleSelection call. After that the same object is
     * returned, which is sound because the regions never change.
     */
    private SingleSelection singleSelection = null;

    public SingleSelection getSingleSelection() {
        if(singleSelection != null) {
            return singleSelection;
        }
        // Requires exactly one distinct row, although several regions may share that row. The
        // intervals of all those regions are kept and the row is taken from the first region.
        if(hasSinglePosition()) {
            List<Interval> i = new ArrayList<Interval>();
            for (RegionPositions regionPositions : regions) {
                i.add(regionPositions.getInterval());
            }
            singleSelection = new SingleSelection(i, regions.get(0).getPositions().get(0));
        }
        else {
            throw new IllegalStateException("This method should only be called when exactly one sequence is selected");
        }
        return singleSelection;
    }

    public String getRegionText(DocumentLookup docs) {
        if(regions.size() != 1) {
            throw new IllegalStateException("This method should only be called when exactly one region is selected");
        }
        return ExtractionUtils.getCommonDocumentName(docs, regions.get(0));
    }

    /**
     * Asks ExtractionUtils.isOnlyGapsOutside whether the row at position, fetched from the
     * context's sequences, has only gaps outside region.
     */
    private static boolean coversPosition(Interval region, int position, SequenceViewerContext c) {
        return ExtractionUtils.isOnlyGapsOutside(region, c.sequences.getSequence(position));
    }

    public boolean coversWholeSequence(SequenceViewerContext c) {
        if(regions.size() != 1) {
            return false;
        }
        Interval interval = regions.get(0).getInterval();
        // Needs a single region whose rows number the same as the context's sequences and whose
        // interval reaches both alignment ends. For example, 5 sequences, alignment length 100,
        // rows 0..4 and interval [0,100) gives true.
        return positions.size() == c.getSequenceCount() && interval.getMin() <= 0 && interval.getMaxExclusive() >= c.getAlignmentLength();
    }

    public boolean hasRegionWithMultiplePositions() {
        for(RegionPositions region : regions) {
            if(region.getPositions().size() >= 2) {
                return true;
            }
        }
        return false;
    }

    public static class SingleSelection {
        private final List<Interval> intervals;
        private final int position;
        /**
         * Null means not yet computed. The result is cached only for the one-interval case, so
         * with several intervals the method answers false on every call without caching.
         */
        private Boolean cachedResult = null;

        public SingleSelection(List<Interval> intervals, int position) {
            this.intervals = intervals;
            this.position = position;
        }

        public boolean coversSequence(SequenceViewerContext c) {
            if(cachedResult != null) {
                return cachedResult;
            }
            // With more than one interval the row is not judged against a single extent, so it
            // counts as not covered.
            if(intervals.size() != 1) {
                return false;
            }
            cachedResult = coversPosition(intervals.get(0), position, c);
            return cachedResult;
        }

        public int getPosition() {
            return position;
        }

        public List<Interval> getIntervals() {
            return intervals;
        }
    }

    public enum WholeSequence {
        None, Some, All
    }

    public WholeSequence getWholeSequenceState(SequenceViewerContext c) {
        // An empty selection counts as All.
        if(regions.isEmpty()) {
            return WholeSequence.All;
        }

        boolean foundOneCover = false;
        boolean foundOnePartial = false;
        for(RegionPositions region : regions) {
            // Each row is tested against its own region's interval. The loop returns Some as soon
            // as one covered row and one uncovered row have both been seen, and otherwise reports
            // All if every row was covered or None if none was.
            IntList positions = region.getPositions();
            for(int i = 0; i < positions.size(); i++) {
                boolean resultForPos = coversPosition(region.getInterval(), positions.get(i), c);
                foundOneCover |= resultForPos;   // have to strategically not break out of the loop here
                foundOnePartial |= !resultForPos;
                if(foundOneCover && foundOnePartial) {
                    return WholeSequence.Some;
                }
            }
        }
        return foundOneCover ? WholeSequence.All : WholeSequence.None;
    }

    public SelectedRegionIterator selectedRegionIterator() {
        return new SelectedRegionIterator(this);
    }

    /**
     * A raw Iterator whose next returns SelectedRegion objects. hasNext moves on to the next
     * region, so it must be called before each next or nextSelectedRegion.
     */
    public static class SelectedRegionIterator implements Iterator {
        Iterator<RegionPositions> regionIterator;
        RegionPositions currentRegion = null;
        /**
         * Starts empty, so the first hasNext drops straight into loading the first region.
         */
        Iterator<Integer> positionIterator = Collections.<Integer>emptyList().iterator();

        SelectedRegionIterator (SelectedRegions regions) {
            this.regionIterator = regions.regions.iterator();
        }

        public boolean hasNext() {
            boolean positionHasNext = positionIterator.hasNext();
            if(positionHasNext) {
                return true;
            }
            // Regions with an empty position list are skipped until a region with a row is found
            // or the regions run out.
            while(regionIterator.hasNext()) {
                currentRegion = regionIterator.next();
                positionIterator = new PositionIterator(currentRegion.getPositions());
                positionHasNext = positionIterator.hasNext();
                if(positionHasNext) {
                    return true;
                }
            }
            return false;
        }

        public SelectedRegion nextSelectedRegion() {
            int position = positionIterator.next();
            // Each row becomes the one-row span [p, p+1) paired with the interval of the region it
            // came from.
            return new SelectedRegion(new Interval(position, position+1), currentRegion.getInterval());
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public Object next() {
            return nextSelectedRegion();
        }
    }

    public static class RegionPositions {
        private final Interval interval;
        private final IntList positions;

        public RegionPositions(Interval interval, IntList positions) {
            this.interval = interval;
            this.positions = positions;
        }

        public Interval getInterval() {
            return interval;
        }

        public IntList getPositions() {
            return positions;
        }

        /**
         * @param alignment a sequence alignment
         * @return True if and only if all the positions specified in this {@link com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions.RegionPositions} object
         * match the region specified in this object
         */
        public boolean allPositionsMatch(SequenceViewerContext alignment) {
            for(int i = 0; i < positions.size(); i++) {
                if(!matchesTrimmedSequence(alignment.sequences.getSequence(positions.get(i)))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * @return True if and only if {@code sequence} trimmed to remove gaps matches {@link #interval}
         */
        boolean matchesTrimmedSequence(CharSequence sequence) {
            int sequenceLength = sequence.length();
            // The first GapCounter result must equal the interval start and the second must equal
            // the length remaining after the interval end. For example, a sequence of length 10
            // with interval [2,7) needs results 2 and 3.
            return GapCounter.create(0, sequenceLength, sequence, true) == interval.getMin() &&
                    GapCounter.create(0, sequenceLength, sequence, false) == sequenceLength - interval.getMaxExclusive();
        }
    }

    /**
     * Gives a version of these {@link SelectedRegions} where every position is in a {@link RegionPositions} of its own.
     * Regions with a zero-length interval are dropped and flagged.
     *
     * @param keepSingleRegion if true and there is only one region, that region is kept as it is.
     * @return a split version of these {@link SelectedRegions}, sorted by position
     */
    public SelectedRegions splitIntoSinglePositions(boolean keepSingleRegion) {
        // Built fresh, so this instance is left unchanged and the result gets its own zero-length
        // flag.
        List<RegionPositions> newRegions = new ArrayList<RegionPositions>();
        boolean hasZeroLengthRegions = false;
        for(RegionPositions regionPosition : regions) {
            if(regionPosition.getInterval().getLength() > 0) {
                // keepSingleRegion only applies when this instance has exactly one region, and
                // even then a zero-length region is still dropped and flagged.
                if(keepSingleRegion && regions.size() == 1) {
                    newRegions.add(regionPosition);
                }
                else {
                    for(int positionInRow : regionPosition.getPositions().toIntArray()) {
                        newRegions.add(new RegionPositions(regionPosition.getInterval(), new IntList(new int[]{positionInRow})));
                    }
                }
            }
            else {
                hasZeroLengthRegions = true;
            }
        }
        // Orders regions by their first row. Collections.sort is stable, so regions that start on
        // the same row keep their earlier order.
        Collections.sort(newRegions, new Comparator() {
            public int comparePositions(RegionPositions regionPositions, RegionPositions regionPositions1) {
                return regionPositions.getPositions().get(0) - regionPositions1.getPositions().get(0);
            }

            public int compare(Object t0, Object t1) {
                return comparePositions((RegionPositions)t0, (RegionPositions)t1);
            }
        });
        return new SelectedRegions(newRegions, hasZeroLengthRegions);
    }
}
