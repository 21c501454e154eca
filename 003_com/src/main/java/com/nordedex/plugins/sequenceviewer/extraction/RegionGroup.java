/*
 * Condenses selection regions into groups, each pairing a row interval with the column positions
 * it covers. groupSegments makes one group per region, while groupAndMergeGaps first gathers
 * regions that share the same rows and then folds every group that is gap-only outside its rows,
 * in all its columns, into one group spanning the full sequence length. Results from the merging
 * path follow HashMap iteration order, not selection order.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import unnamed.SequenceRegion;

public class RegionGroup {
    private final Interval interval;
    private final List<Integer> positions;

    private RegionGroup(Interval interval, List<Integer> positions) {
        this.interval = interval;
        this.positions = positions;
    }

    private static List<Integer> expandToPositions(SequenceRegion region) {
        List<Integer> positions = new ArrayList<Integer>();
        Interval interval = region.getColumns();
        // Each column from min up to maxExclusive - 1 becomes one position, so a zero-length range
        // adds nothing.
        for (int pos = interval.getMin(); pos < interval.getMaxExclusive(); pos++) {
            positions.add(pos);
        }
        return positions;
    }

    public static List<RegionGroup> groupSegments(List<SequenceRegion> selectionBlocks) {
        List<RegionGroup> result = new ArrayList<RegionGroup>();
        for (SequenceRegion block : selectionBlocks) {
            // The group's interval is the region's rows and its positions are the region's
            // columns.
            RegionGroup rg = new RegionGroup(block.getRows(), expandToPositions(block));
            result.add(rg);
        }
        return result;
    }

    /**
     * Groups selection blocks in the same rows, and joins regions outside the documents.
     */
    public static List<RegionGroup> groupAndMergeGaps(List<SequenceRegion> selectionBlocks, final SequenceViewer2 manager) {
        Map<Interval,List<SequenceRegion>> groups = groupByInterval(selectionBlocks);

        groups = mergeGapRegions(groups, manager);

        return toGroups(groups);
    }

    private static Map<Interval, List<SequenceRegion>> groupByInterval(List<SequenceRegion> selectionBlocks) {
        Map<Interval,List<SequenceRegion>> groups = new HashMap<Interval, List<SequenceRegion>>();
        for (SequenceRegion block : selectionBlocks) {
            Interval rows = block.getRows();
            // Regions with equal row intervals share one list, kept in selection order.
            if (!groups.containsKey(rows)) groups.put(rows, new ArrayList<SequenceRegion>());
            groups.get(rows).add(block);
        }
        return groups;
    }

    private static boolean allOutsideGaps(List<SequenceRegion> blocks, SequenceViewer2 manager) {
        for (SequenceRegion block : blocks) {
            Interval columns = block.getColumns();
            for (int i = columns.getMin(); i < columns.getMaxExclusive(); i++) {
                // Each column index picks the document whose sequence is tested.
                SequenceDocument doc = manager.getDocument(i);
                CharSequence seq = doc.getCharSequence();
                // A single column with residues outside the rows keeps the whole group unmerged.
                if (!ExtractionUtils.isGapOutside(block.getRows(), seq)) return false;
            }
        }
        return true;
    }

    private static Map<Interval, List<SequenceRegion>> mergeGapRegions(Map<Interval, List<SequenceRegion>> grouped, SequenceViewer2 manager) {
        Map<Interval,List<SequenceRegion>> gapRegions = new HashMap<Interval, List<SequenceRegion>>();

        for (Entry<Interval, List<SequenceRegion>> entry : grouped.entrySet()) {
            if (allOutsideGaps(entry.getValue(), manager)) {
                // Gap-only groups are re-keyed to the full range 0 to the sequence length, so
                // several such groups end up in one list.
                Interval gaps = new Interval(0, manager.getSequenceLength());

                if (!gapRegions.containsKey(gaps)) gapRegions.put(gaps, new ArrayList<SequenceRegion>());
                gapRegions.get(gaps).addAll(entry.getValue());
            } else {
                gapRegions.put(entry.getKey(), entry.getValue());
            }
        }

        return gapRegions;
    }

    private static List<RegionGroup> toGroups(Map<Interval, List<SequenceRegion>> gapRegions) {
        List<RegionGroup> groups = new ArrayList<RegionGroup>();
        for (Entry<Interval, List<SequenceRegion>> entry : gapRegions.entrySet()) {
            List<Integer> normalisedPositions = new ArrayList<Integer>();
            for (SequenceRegion region : entry.getValue()) {
                // Positions from all regions in a group are concatenated without removing
                // duplicates.
                normalisedPositions.addAll(expandToPositions(region));
            }
            groups.add(new RegionGroup(entry.getKey(), normalisedPositions));
        }
        return groups;
    }

    public Interval getInterval() {
        return interval;
    }

    public List<Integer> getPositions() {
        // Returns a copy so callers cannot change the group's own list.
        return new ArrayList<Integer>(positions);
    }
}
