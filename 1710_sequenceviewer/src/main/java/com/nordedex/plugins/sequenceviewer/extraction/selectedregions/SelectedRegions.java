package com.nordedex.plugins.sequenceviewer.extraction.selectedregions;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.extraction.GapCounter;
import com.nordedex.plugins.sequenceviewer.extraction.SequenceExtractionUtils;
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
 * The interval and positions for each of the selected regions.
 * <p/>
 * Each region is represented by a {@link RegionSpan} whose {@link RegionSpan#getInterval() interval} is the residue interval that the region occupies and
 * whose {@link RegionSpan#getPositions() positions} is a set of integers representing the column (sequence index) of each of the residues in that interval.
 */
public class SelectedRegions {

    /**
     * Kept in the order given to the constructor; the factories sort by first position before
     * constructing.
     */
    private final List<RegionSpan> regions;
    final boolean hasZeroLengthRegions;
    private final IntList selectedPositions;
    private SingleSequenceSelection cachedSingleSequenceSelection = null;

    public SelectedRegions(List<RegionSpan> regions, boolean hasZeroLengthRegions) {
        // Copied so later changes to the caller's list cannot change the regions or drift from the
        // precomputed positions.
        this.regions = new ArrayList<RegionSpan>(regions);
        this.hasZeroLengthRegions = hasZeroLengthRegions;
        // Computed once here; getSelectedPositions and the count methods rely on it never changing
        // after construction.
        this.selectedPositions = computeSelectedPositions();
    }

    public List<RegionSpan> getRegions() {
        return regions;
    }

    /**
     * Counts duplicates across regions, so it can exceed getPositionCount(); two regions both on
     * column 3 give 2 here and 1 there.
     */
    public int countPositions() {
        int count = 0;
        for(RegionSpan region : regions) {
            count += region.getPositions().size();
        }
        return count;
    }

    /**
     * With one region its list is returned as is, with no zero-length filter and no
     * de-duplication, and is shared with that region.
     */
    private IntList computeSelectedPositions() {
        if(regions.size() == 1) {
            return regions.get(0).getPositions();
        }

        // Use an order preserving Set to remove duplicates
        Set<Integer> positions = new LinkedHashSet<Integer>();
        for(RegionSpan region : regions) {
            // Zero-length regions add no positions when there are several regions.
            if (region.getInterval().getLength() > 0) {
                IntList regionPositions = region.getPositions();
                for (int i = 0, regionPositionsSize = regionPositions.size(); i < regionPositionsSize; i++) {
                    positions.add(regionPositions.get(i));
                }
            }
        }
        // The copy keeps first-seen order, so a column appears where its first region listed it.
        List<Integer> orderedPositions = new ArrayList<Integer>(positions);
        IntList result = new IntList();
        for (Integer position : orderedPositions) {
            result.add(position);
        }
        return result;
    }

    /**
     * Returns the positions (columns) that are currently selected.
     * @return indexes on the range [0, sequence.length)
     */
    public IntList getSelectedPositions() {
        return selectedPositions;
    }

    public int getPositionCount() {
        return selectedPositions.size();
    }

    public boolean hasSinglePosition() {
        return selectedPositions.size() == 1;
    }

    public boolean isEmpty() {
        return regions.isEmpty();
    }

    /**
     * Like {@link #isEmpty()} but includes zero length regions
     */
    public boolean isCompletelyEmpty() {
        // True only when there are no regions with length and none of zero length either.
        return isEmpty() && !hasZeroLengthRegions;
    }

    public boolean hasZeroLengthRegions() {
        return hasZeroLengthRegions;
    }

    public boolean hasSingleRegion() {
        return regions.size() == 1;
    }

    public boolean hasMultipleRegions() {
        return regions.size() > 1;
    }

    /**
     * Returns an encapsulation of the current selection in the context of a single sequence.
     *
     * This method may only be called when {@link #hasSinglePosition()} returns {@code true}.
     * @return selection for the current sequence.
     */
    public SingleSequenceSelection getSingleSequenceSelection() {
        // The cache is checked before the precondition, so a later call returns the cached value
        // without re-checking.
        if(cachedSingleSequenceSelection != null) {
            return cachedSingleSequenceSelection;
        }

        // Requires exactly one distinct column across all regions, though there may be several
        // regions (intervals) on it.
        if(!hasSinglePosition()) {
            throw new IllegalStateException("This method should only be called when exactly one sequence is selected");
        }

        List<Interval> intervals = new ArrayList<Interval>();
        for(RegionSpan region : regions) {
            intervals.add(region.getInterval());
        }

        // Every region holds that same single column, so the first position of the first region is
        // the sequence index.
        cachedSingleSequenceSelection = new SingleSequenceSelection(intervals, regions.get(0).getPositions().get(0));
        return cachedSingleSequenceSelection;
    }

    /**
     * This method is only valid if {@link SelectedRegions#hasSingleRegion()} returns {@code true}.
     */
    public String formatSingleRegion(SequenceExtractionUtils.DocumentLookup documentLookup) {
        // Checks the region count, unlike getSingleSequenceSelection which checks the distinct
        // column count.
        if(regions.size() != 1) {
            throw new IllegalStateException("This method should only be called when exactly one region is selected");
        }
        return SequenceExtractionUtils.getSingleDocumentName(documentLookup, regions.get(0));
    }

    /**
     * Despite the name this asks whether the interval reaches out to the sequence's residues with
     * only gaps beyond it.
     */
    private static boolean containsSequencePosition(Interval interval, int sequenceIndex, SequenceViewerManager sequenceViewerContext) {
        return SequenceExtractionUtils.isOutsideGapsOnly(interval, sequenceViewerContext.sequences.getCharSequence(sequenceIndex));
    }

    /**
     * Returns true if the whole sequence being viewed is selected.
     * <p/>
     * If the selection is a single region that matches the length of the sequence being viewed then the whole sequence is said to be selected
     * (even if the region has strange characteristics such as a discontiguous range or internal gaps)
     */
    public boolean coversWholeSequence(SequenceViewerManager sequenceViewerContext) {
        // Several regions never count as whole even if together they span every column and
        // residue.
        if(regions.size() != 1) {
            return false;
        }
        Interval residueInterval = regions.get(0).getInterval();
        // Needs every column selected and the interval to reach from 0 to at least the sequence
        // length.
        return selectedPositions.size() == sequenceViewerContext.getSequenceCount() && residueInterval.getMin() <= 0 && residueInterval.getMaxExclusive() >= sequenceViewerContext.getSequenceLength();
    }

    /**
     * Returns {@code true} if at least one region has at least 2 positions
     */
    public boolean hasMultiPositionRegion() {
        for(RegionSpan region : regions) {
            if(region.getPositions().size() >= 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Convenience class which fully describes the selection in the context of a single sequence.
     *
     * This class is used for simplifying code because a number of checks which are otherwise complicated to compute
     * can be done with a single conditional.
     *
     * For example:
     * <ul>
     *     <li>Checking whether the current selection covers the whole sequence is not the same as checking if the total number of selected positions equals the length of the sequence.
     *      Because there could be regions that are duplicates, or that are not aligned</li>
     *     <li>Checking whether the current selection is a contiguous range within the sequence.</li>
     * </ul>
     * <p/>
     * Instances of this class should only ever be instantiated and retrieved by {@link SelectedRegions#getSingleSequenceSelection()},
     * and this method should only be called when {@code selectedPositions.size() == 1}.
     */
    public static class SingleSequenceSelection {
        private final List<Interval> intervals;
        private final int sequenceIndex;
        /**
         * Caches only the single-interval result; the multi-interval false is recomputed each
         * time. The cached value ignores a different context passed on later calls.
         */
        private Boolean cachedResult = null;

        public SingleSequenceSelection(List<Interval> intervals, int sequenceIndex) {
            this.intervals = intervals;
            this.sequenceIndex = sequenceIndex;
        }

        /**
         * Returns true if the whole sequence is selected.
         * <p/>
         * This method is different to checking if the number of selected positions equals the length of the sequence.
         *
         * @return {@code true} only if the whole sequence is selected.
         */
        public boolean isWholeSequenceSelected(SequenceViewerManager sequenceViewerContext) {
            if(cachedResult != null) {
                return cachedResult;
            }
            if(intervals.size() != 1) {
                return false;
            }
            Interval interval = intervals.get(0);
            cachedResult = containsSequencePosition(interval, sequenceIndex, sequenceViewerContext);
            return cachedResult;
        }

        public int getSequenceIndex() {
            return sequenceIndex;
        }

        public List<Interval> getIntervals() {
            return intervals;
        }
    }

    public enum WholeSequence{
        None,
        Some,
        All
    }

    /**
     * Returns a summary of whether none, some or all of the selection is covering the entire sequence.
     */
    public WholeSequence getWholeSequenceState(SequenceViewerManager sequenceViewerContext) {
        // An empty selection is reported as All, not None.
        if(regions.isEmpty()) {
            return WholeSequence.All;
        }
        boolean anyOn = false;
        boolean anyOff = false;
        for (RegionSpan region : regions) {
            IntList positions = region.getPositions();
            for (int i = 0, positionsSize = positions.size(); i < positionsSize; i++) {
                int position = positions.get(i);
                boolean covered = containsSequencePosition(region.getInterval(), position, sequenceViewerContext);
                anyOn |= covered;
                anyOff |= !covered;
                // Returns as soon as both states are seen, so not every position is checked.
                if (anyOn && anyOff) {
                    return WholeSequence.Some;
                }
            }
        }
        // Reached with neither flag set only when all regions have no positions, which yields
        // None.
        return anyOn ? WholeSequence.All : WholeSequence.None;
    }

    /**
     * Gets an object for iterating across each position within all regions.
     * <p/>
     * Note: it is not guaranteed that the positions are covered in the order that the regions appear in the document.
     */
    public SelectedRegionIterator selectedRegionIterator() {
        return new SelectedRegionIterator(this);
    }

    public static class SelectedRegionIterator implements Iterator<SelectedRegion> {

        Iterator<RegionSpan> regionIterator;
        RegionSpan currentRegion = null;
        /**
         * Starts empty so the first hasNext() moves on to the first region.
         */
        Iterator<Integer> positionIterator = Collections.<Integer>emptyList().iterator();

        SelectedRegionIterator(SelectedRegions mainInterval) {
            this.regionIterator = mainInterval.regions.iterator();
        }

        public boolean hasNext() {
            if(positionIterator.hasNext()) {
                return true;
            }
            // Regions with no positions are skipped, so hasNext() may move forward more than one
            // region.
            while(regionIterator.hasNext()) {
                currentRegion = regionIterator.next();
                positionIterator = new IntegerListIterator(currentRegion.getPositions());
                if(positionIterator.hasNext()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Needs hasNext() to have returned true first; otherwise currentRegion may still be null
         * or the position iterator may be exhausted.
         */
        public SelectedRegion nextSelectedRegion() {
            Integer position = positionIterator.next();

            // Each result spans one column, paired with the residue interval of its region.
            return new SelectedRegion(new Interval(position, position+1), currentRegion.getInterval());
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public SelectedRegion next() {
            return nextSelectedRegion();
        }
    }

    /**
     * An Interval with a list of positions.
     */
    public static class RegionSpan {

        private final Interval interval;
        private final IntList positions;

        public RegionSpan(Interval interval, IntList positions) {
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
         * Passes only if, for every column, the residues outside the interval are gaps alone; an
         * empty position list passes.
         */
        public boolean coversAllPositions(SequenceViewerManager sequenceViewerContext) {
            for(int column = 0; column < positions.size(); column++) {
                CharSequence trimmedSequence = sequenceViewerContext.sequences.getCharSequence(positions.get(column));
                boolean matchesTrimmed = matchesTrimmedSequence(trimmedSequence);
                boolean coversAll = matchesTrimmed;
                if(!coversAll) {
                    return false;
                }
            }
            return true; //we didn't find any discontinuities (gap + non-gap at edges of interval) so must cover all positions
        }

        boolean matchesTrimmedSequence(CharSequence trimmedSequence) {
            int sequenceLength = trimmedSequence.length();
            // Leading gaps must equal the interval start and trailing gaps must equal length minus
            // the interval end. For example, length 10 with interval [2,8) needs 2 leading and 2
            // trailing gaps.
            return GapCounter.countGaps(0, sequenceLength, trimmedSequence, true) == interval.getMin() && GapCounter.countGaps(0, sequenceLength, trimmedSequence, false) == (sequenceLength - interval.getMaxExclusive());
        }

    }

    /**
     * Convert each position in each region to an individual region which contains one position.
     * @param includeSingleSelection Do not split positions if there is only one region.
     * @return Zero length regions are not included; they are only recorded by {@link #hasZeroLengthRegions()}.
     */
    public SelectedRegions splitIntoPositions(boolean includeSingleSelection) {
        List<RegionSpan> separateRegions = new ArrayList<RegionSpan>();
        boolean hasZeroLengthRegions = false;
        for (RegionSpan region : regions) {
            if(region.getInterval().getLength() > 0) {
                // A single region is kept whole; with several, each position becomes its own
                // region.
                if(includeSingleSelection && regions.size() == 1) {
                    separateRegions.add(region);
                } else {
                    for(int pos : region.getPositions().toIntArray()) {
                        separateRegions.add(new RegionSpan(region.getInterval(), new IntList(new int[]{pos})));
                    }
                }
            }
            else {
                hasZeroLengthRegions = true;
            }

        }
        Collections.sort(separateRegions, new Comparator<RegionSpan>() {
            @Override
            public int compare(RegionSpan o1, RegionSpan o2) {
                // Subtraction is safe here because positions are non-negative column indexes. Each
                // region must have at least one position, or get(0) fails.
                return o1.getPositions().get(0) - o2.getPositions().get(0);
            }
        });
        return new SelectedRegions(separateRegions, hasZeroLengthRegions);
    }
}
