/*
 * Builds SelectedRegions from the viewer's list of SelectedRegion objects. fromSelectedRegions
 * converts directly, taking each region's whole range of sequences. fromRegionsWithSequence runs a
 * pipeline: group the selections by residue interval, then build one region per interval,
 * splitting selections by gaps through the manager and into single positions where selections
 * overlap. When more than one region results, it regroups the regions whose every position matches
 * its trimmed bounds under one full-length key, and merges each group's positions unless a
 * position repeats. The cancelable is checked after each stage, and cancellation yields null.
 * wholeSequence selects every sequence over the full length.
 */
package com.nordedex.plugins.sequenceviewer.extraction.selectedregions;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.utilities.IntList;
import com.google.common.base.Supplier;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.Cancelable;

public class SelectedRegionsFactory {
    /**
     * A private constructor, since this class only holds static builders.
     */
    private SelectedRegionsFactory() {}

    /**
     * Create a SelectedRegions object from a list of SelectedRegion objects, skipping those with empty residue
     * intervals.
     *
     * @param regions the original {@link SelectedRegion}s
     * @return the SelectedRegions object with the positions and sequences listed in different data structures for resource
     *         efficiency.
     */
    public static SelectedRegions fromSelectedRegions(List<SelectedRegion> regions) {
        List<SelectedRegions.IndexedRegion> indexedRegions = new ArrayList<SelectedRegions.IndexedRegion>();
        boolean haveZeroLengthIntervals = false;
        for(SelectedRegion region : regions) {
            Interval residueInterval = region.getResidues();
            // Selections with an empty residue interval are left out, and only a flag records that
            // they existed.
            if(residueInterval.getLength() > 0) {
                IntList positions = intervalPositions(region);
                indexedRegions.add(new SelectedRegions.IndexedRegion(residueInterval, positions));
            }
            else {
                haveZeroLengthIntervals = true;
            }
        }

        Collections.sort(indexedRegions, new Comparator() {
            public int comparePositions(SelectedRegions.IndexedRegion region, SelectedRegions.IndexedRegion region1) {
                return region.getPositions().get(0) - region1.getPositions().get(0);
            }

            @Override
            public int compare(Object o1, Object o2) {
                return comparePositions((SelectedRegions.IndexedRegion) o1, (SelectedRegions.IndexedRegion) o2);
            }
        });
        return new SelectedRegions(indexedRegions, haveZeroLengthIntervals);
    }

    public static SelectedRegions fromRegionsWithSequence(List<SelectedRegion> selectedRegions, SequenceViewerManager manager, Cancelable cancelable) {
        Map<Interval, List<SelectedRegion>> regionsByInterval = groupByInterval(selectedRegions);
        // Callers must handle null, which is returned whenever the cancelable was cancelled.
        if(cancelable.isCanceled()) {
            return null;
        }

        SelectedRegions intermediate = buildRegions(manager, cancelable, regionsByInterval);
        if(cancelable.isCanceled()) {
            return null;
        }
        if(intermediate.getRegions().size() == 1) {
            // Since only one region (interval) is involved, this region can't overlap others
            return intermediate;
        }

        ListMultimap<Interval, SelectedRegions.IndexedRegion> regionsByPartialSequence = groupByOverlap(intermediate, manager);
        if(cancelable.isCanceled()) {
            return null;
        }

        List<SelectedRegions.IndexedRegion> finalRegions = mergeGroups(regionsByPartialSequence);
        if(cancelable.isCanceled()) {
            return null;
        }

        // The zero-length flag from the first stage is kept because later stages see only
        // non-empty regions.
        return new SelectedRegions(finalRegions, intermediate.zeroLengthRegionsPresent);
    }

    public static SelectedRegions wholeSequence(SequenceViewerManager manager) {
        IntList positions = new IntList();
        // Every sequence index is selected in one region. For example, 3 sequences with maximum
        // length 50 give positions [0,1,2] over interval [0,50).
        for(int i = 0; i < manager.getSequenceCount(); i++) {
            positions.add(i);
        }
        SelectedRegions.IndexedRegion region = new SelectedRegions.IndexedRegion(new Interval(0, manager.getMaxSequenceLength()), positions);
        return new SelectedRegions(Collections.singletonList(region), false);
    }

    /**
     * Splits the given region and collects the positions of the resulting regions.
     */
    private static IntList collectPositions(SequenceViewerManager viewerManager, Cancelable cancelable, SelectedRegion selectedRegion) {
        // The region is split at gaps, and the sequence positions of each piece are appended in
        // turn.
        List<SelectedRegion> splitRegions = selectedRegion.splitByGaps(viewerManager, cancelable);
        if(cancelable.isCanceled()) {
            // buildRegions checks for cancellation right after this call, so the null return is
            // never used.
            return null;
        }
        // The initial capacity is the length of the unsplit sequences interval.
        IntList totalPositions = new IntList(selectedRegion.getSequences().getLength());
        for(SelectedRegion splitRegion : splitRegions) {
            Interval interval = splitRegion.getSequences();
            for(int pos = interval.getMin(); pos < interval.getMaxExclusive(); pos++) {
                totalPositions.add(pos);
            }
        }
        return totalPositions;
    }

    private static IntList intervalPositions(SelectedRegion selectedRegion) {
        Interval interval = selectedRegion.getSequences();
        // Every index of the sequences interval is listed. For example, [3,6) gives [3,4,5].
        IntList positions = new IntList(interval.getLength());
        for(int pos = interval.getMin(); pos < interval.getMaxExclusive(); pos++) {
            positions.add(pos);
        }
        return positions;
    }

    private static ListMultimap<Interval, SelectedRegions.IndexedRegion> groupByOverlap(SelectedRegions selectedRegions,
                                                                                        SequenceViewerManager manager) {
        // A LinkedHashMap keeps the keys in first-seen order, so the merged regions follow the
        // input order. The supplier makes a new list for each key.
        ListMultimap<Interval, SelectedRegions.IndexedRegion> regionsByPartialSequence = Multimaps.newListMultimap(new LinkedHashMap<Interval, Collection<SelectedRegions.IndexedRegion>>(),
                new Supplier<List<SelectedRegions.IndexedRegion>>() {
                    public List<SelectedRegions.IndexedRegion> createList() {
                        return new ArrayList<SelectedRegions.IndexedRegion>();
                    }

                    @Override
                    public List<SelectedRegions.IndexedRegion> get() {
                        return createList();
                    }
                });
        for(SelectedRegions.IndexedRegion region : selectedRegions.getRegions()) {
            // Regions whose positions all cover their whole sequences share one key
            Interval key = region.allPositionsMatch(manager) ? new Interval(0, manager.getMaxSequenceLength()) : region.getInterval();
            regionsByPartialSequence.put(key, region);
        }
        return regionsByPartialSequence;
    }

    private static List<SelectedRegions.IndexedRegion> mergeGroups(ListMultimap<Interval, SelectedRegions.IndexedRegion> regionsByPartialSequence) {
        List<SelectedRegions.IndexedRegion> finalRegions = new ArrayList<SelectedRegions.IndexedRegion>();
        for(Map.Entry<Interval, Collection<SelectedRegions.IndexedRegion>> entry : regionsByPartialSequence.asMap().entrySet()) {
            IntList positions = new IntList();
            boolean overlap = false;
            Collection<SelectedRegions.IndexedRegion> indexedRegions = entry.getValue();
            for(SelectedRegions.IndexedRegion indexedRegion : indexedRegions) {
                IntList indexedPositions = indexedRegion.getPositions();
                for(int i = 0; i < indexedPositions.size(); i++) {
                    int position = indexedPositions.get(i);

                    // Repeats are looked for only in groups of several regions. For example, [1,2]
                    // and [2,3] under one key repeat 2, so both stay separate, while [1,2] and [3]
                    // merge into [1,2,3].
                    if(indexedRegions.size() > 1 && positions.contains(position)) {
                        overlap = true;
                        break;
                    }
                    positions.add(indexedPositions.get(i));
                }
                if(overlap) {
                    break;
                }
            }
            if(overlap) {
                // When a position repeats, the group's regions are kept unchanged, each with its
                // own interval.
                for(SelectedRegions.IndexedRegion indexedRegion : indexedRegions) {
                    finalRegions.add(indexedRegion);
                }
            }
            else {
                // The merged region takes the group key as its interval, which is the full length
                // for whole-sequence groups.
                finalRegions.add(new SelectedRegions.IndexedRegion(entry.getKey(), positions));
            }
        }
        return finalRegions;
    }

    private static SelectedRegions buildRegions(SequenceViewerManager manager, Cancelable cancelable, Map<Interval, List<SelectedRegion>> regionsByInterval) {
        // Builds one region per interval; when the selections of an interval overlap, it is split
        // into one region per position.

        List<SelectedRegions.IndexedRegion> intermediateRegions = new ArrayList<SelectedRegions.IndexedRegion>();
        boolean haveZeroLengthIntervals = false;
        for(Map.Entry<Interval, List<SelectedRegion>> entries : regionsByInterval.entrySet()) {
            IntList oldPositions = new IntList();
            List<SelectedRegion> sequenceRegions = entries.getValue();
            for(SelectedRegion region : sequenceRegions) {
                // Positions are computed even for a zero-length interval, which is dropped below.
                IntList newPositions = collectPositions(manager, cancelable, region);
                if(cancelable.isCanceled()) {
                    return null;
                }
                // Several selections on one interval pool their positions. A lone selection's list
                // is reused as it is.
                if(sequenceRegions.size() > 1) {
                    // Several selections share this interval, so collect all their positions
                    for(int i = 0; i < newPositions.size(); i++) {
                        oldPositions.add(newPositions.get(i));
                    }
                }
                else {
                    oldPositions = newPositions; // Save allocating a new array when it is not needed
                }
            }
            if(entries.getKey().getLength() > 0) {
                // Overlapping selections give one region per collected position. For example,
                // collected positions 0,1,2,2,3 give five single-position regions.
                if(hasOverlap(sequenceRegions)) {
                    for (int oldPosition1 : oldPositions.toIntArray()) {
                        IntList singleton = new IntList(new int[]{oldPosition1});
                        intermediateRegions.add(new SelectedRegions.IndexedRegion(entries.getKey(), singleton));
                    }
                }
                else {
                    intermediateRegions.add(new SelectedRegions.IndexedRegion(entries.getKey(), oldPositions));
                }
            }
            else {
                // A zero-length interval is dropped, and the flag records that it existed.
                haveZeroLengthIntervals = true;
            }
        }
        return new SelectedRegions(intermediateRegions, haveZeroLengthIntervals);
    }

    /**
     * The list must not be empty. Each list from groupByInterval holds at least one selection,
     * since a list is only created when a selection is added.
     */
    private static boolean hasOverlap(List<SelectedRegion> sequenceRegions) {
        // We sort them by start point.
        // Go through all the regions sorted by start points and if any region begins before an earlier
        // one ends then these regions overlap - so they represent non-unique sequence selections.
        List<SelectedRegion> sortedRegions = new ArrayList<SelectedRegion>(sequenceRegions);
        Collections.sort(sortedRegions, new Comparator() {
            public int compareStarts(SelectedRegion region, SelectedRegion region1) {
                return region.getSequences().getFrom() - region1.getSequences().getFrom();
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareStarts((SelectedRegion) o1, (SelectedRegion) o2);
            }
        });
        int maxEnd = sortedRegions.get(0).getSequences().getMaxExclusive();
        for(int i = 1; i < sortedRegions.size(); i++) {
            // For example, [0,5) then [3,8) gives 5 > 3, which is an overlap. [0,5) then [5,8)
            // does not, because touching ends do not count.
            if(maxEnd > sortedRegions.get(i).getSequences().getMin()) {
                // This region begins before an earlier region ends - so they must overlap
                return true;
            }
            maxEnd = Math.max(maxEnd, sortedRegions.get(i).getSequences().getMaxExclusive());
        }
        return false;
    }

    private static Map<Interval, List<SelectedRegion>> groupByInterval(List<SelectedRegion> selectedRegions) {
        // A LinkedHashMap keeps intervals in first-seen order, and selections with equal residue
        // intervals share one list.
        Map<Interval, List<SelectedRegion>> regionsByInterval = new LinkedHashMap<Interval, List<SelectedRegion>>();
        for(SelectedRegion region : selectedRegions) {
            Interval interval = region.getResidues();
            if(!regionsByInterval.containsKey(interval)) {
                regionsByInterval.put(interval, new ArrayList<SelectedRegion>());
            }
            regionsByInterval.get(interval).add(region);
        }
        return regionsByInterval;
    }

}
