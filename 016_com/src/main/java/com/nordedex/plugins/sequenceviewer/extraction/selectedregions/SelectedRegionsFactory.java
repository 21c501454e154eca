/*
 * Turns the user's selected regions into a SelectedRegions for extraction, or builds one covering
 * every row. Requested regions are first bucketed by residue interval, then each bucket's row
 * ranges are expanded into single row indexes. Buckets whose rows hold only gaps outside their
 * interval are then merged under the full range from zero to the gap offset, and each bucket is
 * flattened into one RegionGroup. Insertion-ordered maps keep buckets in the order their regions
 * were first seen.
 */
package com.nordedex.plugins.sequenceviewer.extraction.selectedregions;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions.RegionGroup;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups {@link SelectedRegion}s for extract operations
 */
public class SelectedRegionsFactory {
    /**
     * Private, so the class is used only through its static methods.
     */
    private SelectedRegionsFactory() {
    }

    /**
     * @param requestedRegions   regions requested by the user
     * @param controller the sequence view controller
     * @return a new SelectedRegions collection that groups the given regions
     */
    public static SelectedRegions fromSelectedRegions(List<SelectedRegion> requestedRegions, SequenceViewerController controller) {
        Map<Interval, List<SelectedRegion>> sameResidues = groupByResidues(requestedRegions);
        SelectedRegions selection = buildSelection(sameResidues);
        Map<Interval, List<RegionGroup>> bySpan = groupSpansByMatch(selection, controller);
        // The empty-region flag is taken from the first pass, because only buildSelection looks at
        // zero-length intervals and sets it.
        return new SelectedRegions(flattenSpans(bySpan), selection.includesEmptyRegions);
    }

    public static SelectedRegions wholeSequenceSelection(SequenceViewerController controller) {
        List<Integer> indexes = new ArrayList<Integer>();

        for(int i = 0; i < controller.getSequenceCount(); i++) {
            indexes.add(i);
        }

        // With no sequences the index list is empty, so the group covers the full range but no
        // rows.
        RegionGroup region = new RegionGroup(new Interval(0, controller.getGapOffset()), indexes);

        return new SelectedRegions(Collections.singletonList(region), false);
    }

    private static List<Integer> expandToIndexes(SelectedRegion region) {
        List<Integer> indexes = new ArrayList<Integer>();
        Interval range = region.getSelectedSequences();
        // Example: a selected sequence range of [2,5) yields rows 2, 3 and 4; an empty range
        // yields an empty list.
        for (int i = range.getMin(); i < range.getMaxExclusive(); i++) {
            indexes.add(i);
        }
        return indexes;
    }

    private static Map<Interval, List<RegionGroup>> groupSpansByMatch(SelectedRegions selection, SequenceViewerController controller) {
        Map<Interval, List<RegionGroup>> bySpan = new LinkedHashMap<Interval, List<RegionGroup>>();
        for (RegionGroup region: selection.getSelections()) {
            // Each row here is gaps only outside the interval, so the range from zero to the gap
            // offset covers the same residues; all such groups share this one key and flattenSpans
            // merges them.
            if (region.isFullySelected(controller)) {
                Interval range = new Interval(0, controller.getGapOffset());
                if (!bySpan.containsKey(range)) {
                    bySpan.put(range, new ArrayList<RegionGroup>());
                }
                bySpan.get(range).add(region);
            } else {
                // Residue intervals were already made distinct by groupByResidues, so each group
                // that does not qualify keeps its own key.
                bySpan.put(region.getInterval(), Collections.singletonList(region));
            }
        }
        return bySpan;
    }

    private static List<RegionGroup> flattenSpans(Map<Interval, List<RegionGroup>> bySpan) {
        List<RegionGroup> spans = new ArrayList<RegionGroup>();
        for (Map.Entry<Interval, List<RegionGroup>> spanEntry: bySpan.entrySet()) {
            List<Integer> indexes = new ArrayList<Integer>();
            for (RegionGroup region: spanEntry.getValue()) {
                // Row indexes are concatenated without removing repeats; SelectedRegions drops
                // repeats when it computes its sequence indexes.
                indexes.addAll(region.getSequenceIndexes());
            }
            spans.add(new RegionGroup(spanEntry.getKey(), indexes));
        }
        return spans;
    }

    private static SelectedRegions buildSelection(Map<Interval, List<SelectedRegion>> sameResidues) {
        List<RegionGroup> selections = new ArrayList<RegionGroup>();
        boolean includesEmptyRegions = false;
        for (Map.Entry<Interval, List<SelectedRegion>> entry: sameResidues.entrySet()) {
            List<Integer> indexes = new ArrayList<Integer>();
            for (SelectedRegion region: entry.getValue()) {
                indexes.addAll(expandToIndexes(region));
            }
            // A zero-length interval makes no group and only sets the flag, which lets
            // isNothingSelected tell a selection of empty regions apart from no selection at all.
            if (entry.getKey().getLength() > 0) {
                selections.add(new RegionGroup(entry.getKey(), indexes));
            } else {
                includesEmptyRegions = true;
            }
        }
        return new SelectedRegions(selections, includesEmptyRegions);
    }

    private static Map<Interval, List<SelectedRegion>> groupByResidues(List<SelectedRegion> actualRegions) {
        Map<Interval, List<SelectedRegion>> sameResidues = new LinkedHashMap<Interval, List<SelectedRegion>>();
        for (SelectedRegion region: actualRegions) {

            Interval residues = region.getSelectedResidues();
            // Regions with equal residue intervals share a bucket; for example rows [0,2) and
            // [3,4) over residues [5,10) fall into one list and later become one group with rows
            // 0, 1 and 3.
            if (!sameResidues.containsKey(residues)) {
                sameResidues.put(residues, new ArrayList<SelectedRegion>());
            }
            sameResidues.get(residues).add(region);
        }
        return sameResidues;
    }
}
