/*
 * Models a selection across sequences as a list of IndexedRegions, each pairing a residue interval
 * with the positions, or sequence indices, selected in it. A flag records that zero-length regions
 * were dropped while building. The constructor copies the list and computes the distinct positions
 * once; counts and hasSinglePosition read them, and getSingleSequenceSelection caches its answer
 * on first use. Whole-sequence checks compare each region's interval with the aligned residues of
 * each of its positions, fetched through the manager. The iterator flattens the regions into one
 * single-position SelectedRegion per position, and splitIntoSingletons rebuilds the selection as
 * single-position regions sorted by position.
 */
package com.nordedex.plugins.sequenceviewer.extraction.selectedregions;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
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

public class SelectedRegions {
    private final List<IndexedRegion> regions;
    /**
     * Set by the creator when zero-length regions were skipped, which is what separates isEmpty
     * from isTrulyEmpty.
     */
    final boolean zeroLengthRegionsPresent;
    /**
     * Distinct positions in first-seen order, fixed at construction.
     */
    private final IntList positions;

    private SelectedSequenceInfo cachedSingleSequence = null;

    public SelectedRegions(List<IndexedRegion> regions, boolean zeroLengthRegionsPresent) {
        // Copying keeps this object's list apart from the caller's list before positions are
        // computed from it.
        regions = new ArrayList<IndexedRegion>(regions);
        this.regions = regions;
        this.zeroLengthRegionsPresent = zeroLengthRegionsPresent;

        positions = computePositions();
    }

    public List<IndexedRegion> getRegions() {
        return regions;
    }

    /**
     * @return the total number of positions over all regions. A position that appears in several regions is counted
     * once for each of them.
     */
    public int countPositions() {
        int count = 0;
        for (IndexedRegion region : regions) {
            count += region.getPositions().size();
        }
        return count;
    }

    private IntList computePositions() {
        // A single region's own IntList is returned as it is, so it is shared and not
        // deduplicated. With several regions, positions [2,3] and [3,4] give [2,3,4].
        if (regions.size() == 1) {
            // Fast way for simple case
            return regions.get(0).getPositions();
        }
        else {
            Set<Integer> allPositionsSet = new LinkedHashSet<Integer>();
            for (IndexedRegion region : regions) {
                // Regions with an empty interval are skipped
                if (region.getInterval().getLength() > 0) {
                    IntList positions = region.getPositions();
                    for (int i = 0; i < positions.size(); i++) {
                        allPositionsSet.add(positions.get(i));
                    }
                }
            }
            ArrayList<Integer> allPositionsList = new ArrayList<Integer>(allPositionsSet);
            IntList positions = new IntList();
            for (int position : allPositionsList) {
                positions.add(position);
            }
            return positions;
        }
    }

    public IntList getPositions() {
        return positions;
    }

    public int getPositionCount() {
        return positions.size();
    }

    /**
     * Whether there is only one contig/alignment-column represented in these selections.
     */
    public boolean hasSinglePosition() {
        // This compares distinct positions, so a row selected in several regions still counts
        // once.
        return positions.size() == 1;
    }

    public boolean isEmpty() {
        return regions.isEmpty();
    }

    public boolean isTrulyEmpty() {
        // A selection is truly empty only when there are no regions and none were dropped for
        // having zero length.
        return isEmpty() && !zeroLengthRegionsPresent;
    }

    public boolean hasZeroLengthRegions() {
        return zeroLengthRegionsPresent;
    }

    public boolean isSingleRegion() {
        return regions.size() == 1;
    }

    public boolean hasMultipleRegions() {
        return regions.size() > 1;
    }

    /**
     * Returns information about this selection.
     *
     * @return info about the single sequence in this selection.
     * @throws IllegalStateException if there is not only one sequence selected, i.e. if <code>!hasSinglePosition()</code>
     */
    public SelectedSequenceInfo getSingleSequenceSelection() {
        // The cached value is returned before the single-position check; it can only exist if that
        // check passed earlier.
        if(cachedSingleSequence != null) {
            return cachedSingleSequence;
        }
        if(!hasSinglePosition()) {
            throw new IllegalStateException("This method should only be called when exactly one sequence is selected");
        }

        // Every region's interval is collected, and all of them belong to the one selected
        // position. For example, position 5 selected in [10,20) and [30,40) yields both intervals
        // with firstPosition 5.
        List<Interval> singleSequenceIntervals = new ArrayList<Interval>();
        for(IndexedRegion region : regions) {
            singleSequenceIntervals.add(region.getInterval());
        }
        cachedSingleSequence = new SelectedSequenceInfo(singleSequenceIntervals, regions.get(0).getPositions().get(0));
        return cachedSingleSequence;
    }

    public String describe(ExtractionUtils.DocumentLookup lookup) {
        // A selection with no regions also throws here.
        if (regions.size() != 1) {
            throw new IllegalStateException("This method should only be called when exactly one region is selected");
        }
        return ExtractionUtils.getSingleDocumentName(lookup, regions.get(0));
    }

    private static boolean regionMatchesPosition(Interval region, int position, SequenceViewerManager manager) {
        // A position matches when ExtractionUtils.hasGapsOutside holds for the interval against
        // that position's aligned residues.
        return ExtractionUtils.hasGapsOutside(region, manager.sequenceData.getAlignedResidues(position));
    }

    public boolean coversWholeSequence(SequenceViewerManager manager) {
        // The whole sequence is covered only by one region over as many positions as the document
        // has sequences, spanning from 0 or less to the maximum length or more. For example, 4
        // sequences of maximum length 100 with region [0,100) over positions 0 to 3 give true.
        if(regions.size() != 1) {
            return false;
        }
        Interval singleInterval = regions.get(0).getInterval();
        return positions.size() == manager.getSequenceCount() &&
                singleInterval.getMin() <= 0 && singleInterval.getMaxExclusive() >= manager.getMaxSequenceLength();
    }

    public boolean hasMultiPositionRegion() {
        for(IndexedRegion region : regions) {
            if(region.getPositions().size() >= 2) {
                return true;
            }
        }
        return false;
    }

    public static class SelectedSequenceInfo {
        /**
         * Intervals all belong to firstPosition, the single selected position.
         */
        private final List<Interval> intervals;
        private final int firstPosition;

        /**
         * Lazily set by coversSequence; null means not yet computed.
         */
        private Boolean cachedSingleInterval = null;

        public SelectedSequenceInfo(List<Interval> intervals, int firstPosition) {
            this.intervals = intervals;
            this.firstPosition = firstPosition;
        }

        public boolean coversSequence(SequenceViewerManager manager) {
            if(cachedSingleInterval != null) {
                return cachedSingleInterval;
            }
            // With several intervals the answer is false and is not cached, since it needs no
            // lookup.
            if(intervals.size() != 1) {
                return false;
            }
            cachedSingleInterval = regionMatchesPosition(intervals.get(0), firstPosition, manager);
            return cachedSingleInterval;
        }

        public int getFirstPosition() {
            return firstPosition;
        }

        public List<Interval> getIntervals() {
            return intervals;
        }

    }

    public enum WholeSequence {
        /**
         * All the selected sequences are missing at least some residues in the given regions.
         */
        None,

        /**
         * Some sequences have all the selected residues and some don't.
         */
        Some,

        /**
         * All sequences are totally found in all the given regions.
         */
        All
    }

    /**
     * Finds out whether all or some of the region sequences have from-to gaps which would preclude extracting from sequences
     */
    public WholeSequence getWholeSequenceStatus(SequenceViewerManager manager) {
        // An empty selection counts as All.
        if (regions.isEmpty()) {
            return WholeSequence.All;
        }
        boolean anyWhole = false;
        boolean anyNotWhole = false;
        for(IndexedRegion region : regions) {
            IntList positions = region.getPositions();
            for(int i = 0; i < positions.size(); i++) {
                boolean thisWhole = regionMatchesPosition(region.getInterval(), positions.get(i), manager);
                anyWhole |= thisWhole;
                anyNotWhole |= !thisWhole;
                // The scan stops as soon as both kinds have been seen. For example, position 0
                // matching and position 1 not gives Some after two checks.
                if(anyWhole && anyNotWhole) {
                    return WholeSequence.Some;
                }
            }
        }
        // This is None when no position matched, including when every region has an empty position
        // list.
        return anyWhole ? WholeSequence.All : WholeSequence.None;
    }

    public SelectedRegionIterator selectedRegionIterator() {
        return new SelectedRegionIterator(this);
    }

    public static class SelectedRegionIterator implements Iterator {
        Iterator<IndexedRegion> regionIterator;
        IndexedRegion currentRegion = null;
        /**
         * Starting with an empty iterator makes the first hasNext call move to the first region.
         */
        Iterator<Integer> positionIterator = Collections.<Integer>emptyList().iterator();

        SelectedRegionIterator(SelectedRegions regions) {
            this.regionIterator = regions.regions.iterator();
        }

        @Override
        public boolean hasNext() {
            if(positionIterator.hasNext()) {
                return true;
            }
            // Regions with no positions are skipped. Because hasNext moves to the next region,
            // hasNext must be called before each nextSelectedRegion call.
            while(regionIterator.hasNext()) {
                currentRegion = regionIterator.next();
                positionIterator = new IntListIterator(currentRegion.getPositions());
                if(positionIterator.hasNext()) {
                    return true;
                }
            }
            return false;
        }

        public SelectedRegion nextSelectedRegion() {
            int position = positionIterator.next();
            // Each result covers the one position [position, position+1) with the residue interval
            // of the region it came from.
            return new SelectedRegion(new Interval(position, position + 1), currentRegion.getInterval());
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object next() {
            return nextSelectedRegion();
        }
    }

    /**
     * Represents one content region of an alignment (interval) and the alignment columns (positions) in which the
     * region has been selected.
     */
    public static class IndexedRegion {
        private final Interval interval;
        private final IntList positions;

        public IndexedRegion(Interval interval, IntList positions) {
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
         * Every position's aligned residues must fit the interval's bounds; the first mismatch
         * returns false.
         */
        public boolean allPositionsMatch(SequenceViewerManager manager) {
            for(int i = 0; i < positions.size(); i++) {
                CharSequence residues = manager.sequenceData.getAlignedResidues(positions.get(i));
                if(!matchesTrimmedBounds(residues)) {
                    return false;
                }
            }
            return true;
        }

        boolean matchesTrimmedBounds(CharSequence residues) {
            int length = residues.length();
            // The first gap count must equal the interval's start and the second the number of
            // columns after its end. For example, residues of length 10 with interval [2,7) need
            // counts 2 and 3.
            return GapCounter.countGaps(0, length, residues, true) == interval.getMin() &&
                    GapCounter.countGaps(0, length, residues, false) == length - interval.getMaxExclusive();
        }
    }

    /**
     * Zero-length regions are dropped and flagged. When resultSingleProvidesSource is set and the
     * whole selection is a single region, that region is kept as it is instead of split.
     */
    public SelectedRegions splitIntoSingletons(boolean resultSingleProvidesSource) {
        List<IndexedRegion> newRegions = new ArrayList<IndexedRegion>();
        boolean hadZeroLengthRegions = false;
        for(IndexedRegion region : regions) {
            if(region.getInterval().getLength() > 0) {
                if(resultSingleProvidesSource && regions.size() == 1) {
                    newRegions.add(region);
                    continue;
                }
                for(int position : region.getPositions().toIntArray()) {
                    newRegions.add(new IndexedRegion(region.getInterval(), new IntList(new int[] {position})));
                }
            }
            else {
                hadZeroLengthRegions = true;
            }
        }

        // Sorting is by each region's only or first position. Collections.sort is stable, so
        // regions with equal positions keep their original order.
        Collections.sort(newRegions, new Comparator() {
            public int comparePositions(IndexedRegion region, IndexedRegion region1) {
                return region.getPositions().get(0) - region1.getPositions().get(0);
            }

            @Override
            public int compare(Object o1, Object o2) {
                return comparePositions((IndexedRegion) o1, (IndexedRegion) o2);
            }
        });
        return new SelectedRegions(newRegions, hadZeroLengthRegions);
    }

}
