/*
 * Builds SelectedRegions from raw SelectedRegion selections. buildRegions groups raw regions by
 * residue interval and turns each group into row positions, splitting a group into one region per
 * row when its row spans overlap. If more than one region results, it regroups them so regions
 * matching the gap-trimmed extent of every row share a whole-alignment interval, then merges each
 * group unless rows repeat. Each stage checks the Cancelable and returns null once it is canceled.
 * fromSelectedRegions is a lighter path that uses each region's row span directly, and
 * wholeSequenceRegions selects every row over the full alignment.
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

public class SelectedRegionsBuilder {

    /**
     * Only static methods are offered, so the class is never instantiated.
     */
    private SelectedRegionsBuilder() {
    }

    /**
     * Does no grouping or per-sequence splitting. Each region with a non-empty residue interval
     * becomes one RegionPositions over its contiguous row range, and the results are sorted by
     * first row.
     */
    public static SelectedRegions fromSelectedRegions(final List<SelectedRegion> rawRegions) {
        List<SelectedRegions.RegionPositions> rp = new ArrayList<SelectedRegions.RegionPositions>();
        boolean hasZeroLength = false;
        for(SelectedRegion region : rawRegions) {
            Interval residues = region.getResidues();
            if(residues.getLength() > 0) {
                rp.add(new SelectedRegions.RegionPositions(residues, positionsOfInterval(region)));
            }
            else {
                // Zero-length regions are not stored, but the flag records that they existed.
                hasZeroLength = true;
            }
        }
        Collections.sort(rp, new Comparator() {
            public int comparePositions(SelectedRegions.RegionPositions regionPositions, SelectedRegions.RegionPositions regionPositions1) {
                return regionPositions.getPositions().get(0) - regionPositions1.getPositions().get(0);
            }

            public int compare(Object t0, Object t1) {
                return comparePositions((SelectedRegions.RegionPositions)t0, (SelectedRegions.RegionPositions)t1);
            }
        });
        return new SelectedRegions(rp, hasZeroLength);
    }

    public static SelectedRegions buildRegions(List<SelectedRegion> rawRegions, SequenceViewerManager context, Cancelable c) {
        // The pipeline order matters: mergeByInterval needs the residue-interval groups, and the
        // regrouping below works on its output. The Cancelable is checked between stages.
        Map<Interval, List<SelectedRegion>> intervalMap = groupRegions(rawRegions);
        if(c.isCanceled()) return null;
        SelectedRegions preSelectedRegions = mergeByInterval(context, c, intervalMap);
        if(c.isCanceled()) return null;
        // A single region needs no regrouping, so it is returned with its zero-length flag as is.
        if(preSelectedRegions.getRegions().size() == 1) {
            return preSelectedRegions;
        }
        ListMultimap<Interval, SelectedRegions.RegionPositions> grouped = groupByInterval(preSelectedRegions, context);
        if(c.isCanceled()) return null;
        List<SelectedRegions.RegionPositions> newRegions = mergeGroups(grouped);
        if(c.isCanceled()) return null;
        // The later stages drop no zero-length regions themselves, so the flag from the first
        // stage is carried over.
        return new SelectedRegions(newRegions, preSelectedRegions.hasZeroLengthRegions);
    }

    public static SelectedRegions wholeSequenceRegions(SequenceViewerManager context) {
        IntList positions = new IntList();
        for(int i = 0; i < context.getSequenceCount(); i++) {
            positions.append(i);
        }
        // A single region covering rows 0 to count-1 over [0, alignmentLength), with no
        // zero-length flag.
        SelectedRegions.RegionPositions rp = new SelectedRegions.RegionPositions(new Interval(0, context.getAlignmentLength()), positions);
        return new SelectedRegions(Collections.singletonList(rp), false);
    }

    /**
     * @param alignment the view the region is in
     * @param c {@link jebl.util.Cancelable} for cancelling the operation
     * @param r a selected region within {@code alignment}
     * @return all the positions covered by {@code r}, or null if cancelled
     */
    private static IntList positionsOfRegion(SequenceViewerManager alignment, Cancelable c, SelectedRegion r) {
        // The positions are the rows of each per-sequence piece from splitPerSequence, appended in
        // piece order. The size of r's row span is passed to IntList as its size argument.
        List<SelectedRegion> split = r.splitPerSequence(alignment, c);
        if(c.isCanceled()) return null;
        IntList positions = new IntList(r.getSequences().getLength());
        // Needs concatenating
        for(SelectedRegion s : split) {
            Interval sequences = s.getSequences();
            for(int i = sequences.getMin(); i < sequences.getMaxExclusive(); i++) {
                positions.append(i);
            }
        }
        return positions;
    }

    private static IntList positionsOfInterval(SelectedRegion r) {
        Interval sequences = r.getSequences();
        // Rows from the region's sequence interval taken in order. For example, rows [2,5) give
        // [2,3,4].
        IntList positions = new IntList(sequences.getLength());
        for(int i = sequences.getMin(); i < sequences.getMaxExclusive(); i++) {
            positions.append(i);
        }
        return positions;
    }
    
    /**
     * Groups the regions of {@code preSelectedRegions} by their interval. Regions that cover the whole of every
     * sequence they are on are grouped under an interval spanning the whole alignment.
     * @return a multimap in the order the intervals were first met
     */
    private static ListMultimap<Interval, SelectedRegions.RegionPositions> groupByInterval(SelectedRegions preSelectedRegions,
                                                                                          SequenceViewerManager alignment)
    {
        // The LinkedHashMap keeps groups in the order their keys were first met, and the Supplier
        // gives each key its own ArrayList.
        ListMultimap<Interval, SelectedRegions.RegionPositions> rp = Multimaps.newListMultimap(new LinkedHashMap<Interval, List<SelectedRegions.RegionPositions>>(), new Supplier<List<SelectedRegions.RegionPositions>>() {
            public List<SelectedRegions.RegionPositions> newList() { return new ArrayList<SelectedRegions.RegionPositions>(); }

            public List<SelectedRegions.RegionPositions> get() { return newList(); }
        });
        for(SelectedRegions.RegionPositions rps : preSelectedRegions.getRegions()) {
            // Regions that pass allPositionsMatch are keyed by the whole-alignment interval
            // instead of their own. This lets regions with different intervals that each match
            // their rows' gap-trimmed extent fall into one group.
            rp.put(rps.allPositionsMatch(alignment) ? new Interval(0, alignment.getAlignmentLength()) : rps.getInterval(), rps);
        }
        return rp;
    }

    /**
     * Merges the regions sharing an interval into one, unless their positions overlap, in which case they are kept as they are.
     * @param positionMap regions grouped by interval
     * @return a new list of regions
     */
    private static List<SelectedRegions.RegionPositions> mergeGroups(ListMultimap<Interval, SelectedRegions.RegionPositions> positionMap) {
        List<SelectedRegions.RegionPositions> newRegions = new ArrayList<SelectedRegions.RegionPositions>();
        for(Map.Entry<Interval, Collection<SelectedRegions.RegionPositions>> entry : positionMap.asMap().entrySet()) {
            IntList newPositions = new IntList();
            boolean overlaps = false;
            Collection<SelectedRegions.RegionPositions> thisIntervalRegions = entry.getValue();
            for(SelectedRegions.RegionPositions toMerge : thisIntervalRegions) {
                IntList positions = toMerge.getPositions();
                for(int i = 0; i < positions.size(); i++) {
                    int position = positions.get(i);
                    // The repeat check only runs for groups of more than one region, so a lone
                    // region is copied as it is.
                    if(thisIntervalRegions.size() > 1 && newPositions.contains(position)) {
                        overlaps = true;
                        break;
                    }
                    else {
                        newPositions.append(positions.get(i));
                    }
                }
                if(overlaps) {
                    break;
                }
            }
            // When a repeat is found, the partly built list is discarded and the group's regions
            // are kept unchanged. For example, [1,2] and [2,3] stay separate, while [1,2] and [3]
            // become [1,2,3].
            if(overlaps) {
                for(SelectedRegions.RegionPositions regionPositions : thisIntervalRegions) {
                    newRegions.add(regionPositions);
                }
            }
            else {
                // The merged region takes the group key, which may be the whole-alignment interval
                // rather than any original interval.
                newRegions.add(new SelectedRegions.RegionPositions(entry.getKey(), newPositions));
            }

        }
        return newRegions;
    }

    /**
     * @param alignment the alignment the {@link com.nordedex.plugins.sequenceviewer.selection.SelectedRegion}s are from
     * @param c {@link jebl.util.Cancelable} for cancelling the operation
     * @param intervalMap selected regions grouped by their residue interval
     * @return a new list of regions with their positions and whether there are zero length regions, or null if cancelled.
     */
    private static SelectedRegions mergeByInterval(SequenceViewerManager alignment,
                                                            Cancelable c, Map<Interval, List<SelectedRegion>> intervalMap)
    {
        List<SelectedRegions.RegionPositions> newRegions = new ArrayList<SelectedRegions.RegionPositions>();
        boolean hasZeroLengthRegions = false;
        for(Map.Entry<Interval, List<SelectedRegion>> regionsWithInterval : intervalMap.entrySet()) {
            IntList rowPositions = new IntList();
            List<SelectedRegion> interval = regionsWithInterval.getValue();
            for(SelectedRegion s : interval) {
                // A null result from a canceled split is caught by the check below before it is
                // used.
                IntList positions = positionsOfRegion(alignment, c, s);
                if(c.isCanceled()) return null;
                // Several regions with the same interval have their rows concatenated, while a
                // lone region's list is used directly without copying.
                if(interval.size() > 1) {
                    for(int i = 0; i < positions.size(); i++) {
                        rowPositions.append(positions.get(i));
                    }
                }
                else {
                    rowPositions = positions;
                }
            }
            // Groups with a zero-length residue interval produce no region and only set the flag.
            if(regionsWithInterval.getKey().getLength() > 0) {
                // Overlapping row spans split the group into one region per row, so a repeated row
                // stays as separate entries. For example, rows [0,1,1,2] give four single-row
                // regions.
                if(overlaps(interval)) {
                    for(int x = 0; x < rowPositions.size(); x++) {
                        IntList hh = new IntList(new int[]{rowPositions.get(x)});
                        newRegions.add(new SelectedRegions.RegionPositions(regionsWithInterval.getKey(), hh));
                    }
                }
                else {
                    newRegions.add(new SelectedRegions.RegionPositions(regionsWithInterval.getKey(), rowPositions));
                }
            }
            else {
                hasZeroLengthRegions = true;
            }
        }
        return new SelectedRegions(newRegions, hasZeroLengthRegions);
    }

    private static boolean overlaps(List<SelectedRegion> regions) {
        // Sorts a copy by starting row so the caller's group keeps its order. The group is never
        // empty because groupRegions only creates a key when it adds a region.
        List<SelectedRegion> sorted = new ArrayList<SelectedRegion>(regions);
        Collections.sort(sorted, new Comparator() {
            public int compareStart(SelectedRegion selectedRegion, SelectedRegion selectedRegion1) {
                return selectedRegion.getSequences().getFrom() - selectedRegion1.getSequences().getFrom();
            }

            public int compare(Object t0, Object t1) {
                return compareStart((SelectedRegion)t0, (SelectedRegion)t1);
            }
        });
        int lastEnd = sorted.get(0).getSequences().getMaxExclusive();
        for(int i = 1; i < sorted.size(); i++) {
            if(lastEnd > sorted.get(i).getSequences().getMin()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups the regions by their residue {@link com.nordedex.geneious.publicapi.utilities.Interval}.
     * @param regions a List of {@link SelectedRegion}s.
     * @return A Map where the keys are the distinct {@link com.nordedex.geneious.publicapi.utilities.Interval}s of the
     * {@link SelectedRegion}s in {@code regions} and the values are a List of all {@link SelectedRegion}s with the same {@link com.nordedex.geneious.publicapi.utilities.Interval}.
     */
    private static Map<Interval, List<SelectedRegion>> groupRegions(List<SelectedRegion> regions) {
        // The insertion-ordered map keeps groups in the order their interval was first selected.
        // Regions share a group when their residue Intervals are equal as map keys.
        Map<Interval, List<SelectedRegion>> intervalMap = new LinkedHashMap<Interval, List<SelectedRegion>>();
        for(SelectedRegion singleSelection : regions) {
            Interval interval = singleSelection.getResidues();
            if(!intervalMap.containsKey(interval)) {
                intervalMap.put(interval, new ArrayList<SelectedRegion>());
            }
            intervalMap.get(interval).add(singleSelection);
        }
        return intervalMap;
    }
}
