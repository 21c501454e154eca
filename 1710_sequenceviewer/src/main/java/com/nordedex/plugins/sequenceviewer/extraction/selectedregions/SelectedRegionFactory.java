/*
 * Builds SelectedRegions objects from lists of SelectedRegion; each RegionSpan in them pairs a
 * residue interval with the sequence indexes selected over it. buildSelectedRegions makes one span
 * per non-empty region and sorts the spans by first position. buildSelectedRegionsForSequence runs
 * a pipeline. It groups regions by equal residue interval, expands each group to the visible parts
 * of its regions, regroups spans for which coversAllPositions holds under the full-length
 * interval, and merges each regrouped set unless a position repeats. Each pipeline step is
 * followed by a Cancelable check that returns null once canceled. createWholeSequenceSelection
 * builds the single span for every sequence over the full length.
 */
package com.nordedex.plugins.sequenceviewer.extraction.selectedregions;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions.RegionSpan;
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

public class SelectedRegionFactory {

    /**
     * Private, so the class is only used through its static methods.
     */
    private SelectedRegionFactory(){}

    /**
     * Creates an object for describing which positions are selected assuming that all {@link SelectedRegion}s in the list are all for a single sequence
     */
    public static SelectedRegions buildSelectedRegions(List<SelectedRegion> selectedRegions) {

        List<RegionSpan> regionSpans = new ArrayList<RegionSpan>();
        // Regions with an empty residue interval produce no span; this flag is their only trace,
        // so isCompletelyEmpty can still tell them apart from no selection at all.
        boolean hasZeroLengthRegions = false;
        for (SelectedRegion selectedRegion : selectedRegions) {
            Interval regionInterval = selectedRegion.getResidueInterval();
            if (regionInterval.getLength() > 0) {
                // Positions come from the sequence interval, not the residue interval, so a span
                // lists which sequences the residue range was selected on.
                regionSpans.add(new RegionSpan(regionInterval, getRegionPositions(selectedRegion)));
            } else {
                hasZeroLengthRegions = true;
            }
        }
        // Orders spans by the first position each one lists, e.g. spans starting at sequences 3
        // and 1 come out as 1 then 3; this reads element 0 of every span's positions.
        Collections.sort(regionSpans, new Comparator<RegionSpan>() {
            public int comparePositions(RegionSpan o1, RegionSpan o2) {
                return o1.getPositions().get(0) - o2.getPositions().get(0);
            }

            @Override
            public int compare(RegionSpan o1, RegionSpan o2) {
                return comparePositions(o1, o2);
            }
        });

        return new SelectedRegions(regionSpans, hasZeroLengthRegions);
    }

    /**
     * Creates an object for describing which positions are selected considering that the encapsulated {@link SelectedRegion}s are all from a single sequence.
     *
     * If the given {@link SelectedRegions} being built represents the whole sequence then the {@link #createWholeSequenceSelection(com.nordedex.plugins.sequenceviewer.SequenceViewerContext)} method is faster to use
     */
    public static SelectedRegions buildSelectedRegionsForSequence(
            List<SelectedRegion> selectedRegions,
            SequenceViewerContext sequenceViewerContext,
            Cancelable cancelable) {


        Map<Interval, List<SelectedRegion>> regionsByInterval = groupRegionsByInterval(selectedRegions);
        // Each step below can take long, so cancellation is polled between steps and null is
        // returned instead of a partial result.
        if(cancelable.isCanceled()) {
            return null;
        }
        SelectedRegions mergedRegions = buildFromIntervalMap(sequenceViewerContext, cancelable, regionsByInterval);

        // Must come before the size check, because buildFromIntervalMap returns null when it sees
        // the cancel.
        if(cancelable.isCanceled()) {
            return null;
        }

        if(mergedRegions.getRegions().size() == 1) {
            // a single region needs no further grouping
            return mergedRegions;
        }

        ListMultimap<Interval, RegionSpan> groupedRegions = groupByCoveredInterval(mergedRegions, sequenceViewerContext);
        if(cancelable.isCanceled()) {
            return null;
        }
        List<RegionSpan> separateRegions = mergeGroups(groupedRegions);
        if(cancelable.isCanceled()) {
            return null;
        }

        // Keeps the zero-length flag from the first pass, since the regrouping steps only ever see
        // spans with a positive length.
        return new SelectedRegions(separateRegions, mergedRegions.hasZeroLengthRegions);
    }

    public static SelectedRegions createWholeSequenceSelection(SequenceViewerContext sequenceViewerContext) {
        IntList positions = new IntList();
            // Adds one position per sequence index, e.g. three sequences give 0, 1, 2, paired with
            // the interval 0 to the sequence length.
            for (int column = 0; column < sequenceViewerContext.getSequenceCount(); column++) {
                positions.add(column);
            }
        RegionSpan regionSpan = new RegionSpan(new Interval(0, sequenceViewerContext.getSequenceLength()), positions);
        // The flag is false because the full-length interval is never empty here.
        SelectedRegions regions = new SelectedRegions(Collections.singletonList(regionSpan), false);
        return regions;
    }

    /**
     * Returns null when canceled during expansion; the caller checks isCanceled before it uses the
     * result.
     */
    private static IntList getRegionPositionsFiltered(SequenceViewerContext sequenceViewerContext, Cancelable cancelable, SelectedRegion selectedRegion) {
        // Collect the positions covered by the visible parts of the region
        List<SelectedRegion> expandedToVisibleRegions = selectedRegion.expandToVisibleRegions(sequenceViewerContext, cancelable);
        if(cancelable.isCanceled()) {
            return null;
        }
        // The capacity is only a hint from the unexpanded region; the visible regions may add more
        // or fewer positions, and repeats across them are kept.
        IntList regionPositions = new IntList(selectedRegion.getSequenceInterval().getLength());
        for (SelectedRegion visibleRegion : expandedToVisibleRegions) {
            Interval sequenceRange = visibleRegion.getSequenceInterval();
            for (int column = sequenceRange.getMin(); column < sequenceRange.getMaxExclusive(); column++) {
                regionPositions.add(column);
            }
        }
        return regionPositions;
    }

    private static IntList getRegionPositions(SelectedRegion selectedRegion) {
        Interval sequenceRange = selectedRegion.getSequenceInterval();
        IntList regionPositions = new IntList(sequenceRange.getLength());
        // Half-open walk: a sequence interval from 2 with exclusive max 5 yields 2, 3, 4.
        for (int column = sequenceRange.getMin(); column < sequenceRange.getMaxExclusive(); column++) {
            regionPositions.add(column);
        }
        return regionPositions;
    }

    private static ListMultimap<Interval, RegionSpan> groupByCoveredInterval(
            SelectedRegions mergedRegions,
            SequenceViewerContext sequenceViewerContext) {

        // LinkedHashMap keys keep groups in order of first insertion, and the supplier gives each
        // new key its own ArrayList.
        ListMultimap<Interval, RegionSpan> groupedRegions = Multimaps.newListMultimap(new LinkedHashMap<Interval, Collection<RegionSpan>>(), new Supplier<List<RegionSpan>>() {
            public List<RegionSpan> createList() {
                return new ArrayList<RegionSpan>();
            }

            @Override
            public List<RegionSpan> get() {
                return createList();
            }
        });
            for (RegionSpan piece : mergedRegions.getRegions()) {
                boolean coversAll = piece.coversAllPositions(sequenceViewerContext);
                // A span that coversAllPositions is keyed under the full interval 0 to the
                // sequence length, so spans with different residue intervals can land in one
                // group; any other span stays keyed by its own interval.
                Interval key = coversAll ? new Interval(0, sequenceViewerContext.getSequenceLength()) : piece.getInterval();
                groupedRegions.put(key, piece);
            }
        return groupedRegions;
    }

    private static List<RegionSpan> mergeGroups(ListMultimap<Interval, RegionSpan> groupedRegions) {
        List<RegionSpan> separateRegions = new ArrayList<RegionSpan>();
        // asMap views each key with all its spans in insertion order, one entry per group.
        for (Map.Entry<Interval, Collection<RegionSpan>> group : groupedRegions.asMap().entrySet()) {
            IntList allPositions = new IntList();
            boolean hasDuplicates = false;
            Collection<RegionSpan> groupRegions = group.getValue();
            for (RegionSpan partialSelection : groupRegions) {
                IntList regionPositions = partialSelection.getPositions();
                for (int i = 0, regionPositionsSize = regionPositions.size(); i < regionPositionsSize; i++) {
                    int position = regionPositions.get(i);
                    // The repeat check only runs when the group has more than one span, so a lone
                    // span is copied as is. Example: spans with positions {0,1} and {2} merge into
                    // {0,1,2}, while {0,1} and {1} stop at the repeated 1.
                    if (groupRegions.size() > 1 && allPositions.contains(position)) {
                        hasDuplicates = true;
                        break;
                    } else {
                        allPositions.add(regionPositions.get(i));
                    }
                }
                if (hasDuplicates) {
                    break;
                }
            }
            // On a repeat the partly filled allPositions is dropped and every span of the group is
            // kept unchanged.
            if (hasDuplicates) {
                // Keep separate
                for (RegionSpan partialSelection : groupRegions) {
                    separateRegions.add(partialSelection);
                }
            } else {
                // Combine into one region for this interval
                separateRegions.add(new RegionSpan(group.getKey(), allPositions));
            }
        }
        return separateRegions;
    }

    /**
     * Returns null as soon as a cancel is seen while filtering, without building partial spans.
     */
    private static SelectedRegions buildFromIntervalMap(SequenceViewerContext sequenceViewerContext, Cancelable cancelable, Map<Interval, List<SelectedRegion>> regionsByInterval) {
        List<RegionSpan> regionPieces = new ArrayList<RegionSpan>();
        boolean hasZeroLengthRegions = false;
            for (Map.Entry<Interval, List<SelectedRegion>> selectedRegionPiece : regionsByInterval.entrySet()) {
                IntList regionPositions = new IntList();
                List<SelectedRegion> pieces = selectedRegionPiece.getValue();
                for (SelectedRegion selectedRegion : pieces) {
                    IntList positionsFiltered = getRegionPositionsFiltered(sequenceViewerContext, cancelable, selectedRegion);
                    if (cancelable.isCanceled()) {
                        return null;
                    }
                    // With several pieces their positions are appended in piece order. A lone
                    // piece's list is used directly instead of copied, so the span shares the list
                    // returned by getRegionPositionsFiltered.
                    if (pieces.size() > 1) {
                        for (int i = 0, positionsFilteredSize = positionsFiltered.size(); i < positionsFilteredSize; i++) {
                            regionPositions.add(positionsFiltered.get(i));
                        }
                    } else {
                        regionPositions = positionsFiltered;
                    }
                }
                // A zero-length residue interval sets the flag and its pieces produce no span.
                if (selectedRegionPiece.getKey().getLength() > 0) {
                    // When the pieces' sequence intervals overlap, each collected position becomes
                    // its own one-position span under the shared interval, e.g. positions 4, 5, 5
                    // give three spans.
                    if (hasOverlappingRegions(pieces)) {
                        for (int i = 0; i < regionPositions.size(); i++) {
                            IntList singlePosition = new IntList(new int[]{regionPositions.get(i)});
                            regionPieces.add(new RegionSpan(selectedRegionPiece.getKey(), singlePosition));
                        }
                    } else {
                        regionPieces.add(new RegionSpan(selectedRegionPiece.getKey(), regionPositions));
                    }
                } else {
                    hasZeroLengthRegions = true;
                }
            }
        return new SelectedRegions(regionPieces, hasZeroLengthRegions);
    }

    private static boolean hasOverlappingRegions(List<SelectedRegion> selectedRegions) {
        // Sorts a copy, so the caller's list order is left as it was.
        List<SelectedRegion> sortedRegions = new ArrayList<SelectedRegion>(selectedRegions);
        Collections.sort(sortedRegions, new Comparator<SelectedRegion>() {
            public int compareRegions(SelectedRegion o1, SelectedRegion o2) {
                return o1.getSequenceInterval().getFrom() - o2.getSequenceInterval().getFrom();
            }

            @Override
            public int compare(SelectedRegion o1, SelectedRegion o2) {
                return compareRegions(o1, o2);
            }
        });
        // Element 0 exists because groupRegionsByInterval only creates a list when it adds a
        // region to it.
        int currentMax = sortedRegions.get(0).getSequenceInterval().getMaxExclusive();
        for(int i = 1; i < sortedRegions.size(); i++) {
            SelectedRegion newRegion = sortedRegions.get(i);
            int newMin = newRegion.getSequenceInterval().getMin();
            // A later region starting before the first region's exclusive end counts as overlap,
            // e.g. an end of 5 against a start of 4.
            if(currentMax > newMin) {
                return true;
            }
        }

        return false;
    }

    /**
     * Groups the given a map of residue intervals to selected region that are positioned within the residue interval.
     * @param selectedRegions A list of selected region to group by residue interval
     * @return A map with residue interval as keys and the selected region that match that interval as values
     */
    private static Map<Interval, List<SelectedRegion>> groupRegionsByInterval(List<SelectedRegion> selectedRegions) {
        // LinkedHashMap keeps groups in the order their interval was first seen. Regions whose
        // residue intervals are equal as map keys share one list.
        Map<Interval, List<SelectedRegion>> regionsByInterval = new LinkedHashMap<Interval, List<SelectedRegion>>();
        for (SelectedRegion selectedRegion : selectedRegions) {
            Interval regionInterval = selectedRegion.getResidueInterval();
            if (!regionsByInterval.containsKey(regionInterval)) {
                regionsByInterval.put(regionInterval, new ArrayList<SelectedRegion>());
            }
            regionsByInterval.get(regionInterval).add(selectedRegion);
        }
        return regionsByInterval;
    }
}
