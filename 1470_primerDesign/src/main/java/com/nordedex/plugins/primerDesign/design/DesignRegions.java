/*
 * Works out three index-aligned lists for primer design: included intervals, the same intervals
 * widened by a buffer, and target sizes. When there is a selection, the region type from the
 * options decides whether the selection feeds the included intervals or the size list. Without a
 * selection, each list holds a single entry taken from the generic region options. All three lists
 * are wrapped as unmodifiable, so they are read-only after construction.
 */
package com.nordedex.plugins.primerDesign.design;

import com.nordedex.geneious.privateApi.RepeatingList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.DesignForSequencingOptions;
import com.nordedex.plugins.primerDesign.DesignOptions;
import com.nordedex.plugins.primerDesign.GenericRegionOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

class DesignRegions {
    public final List<Interval> intervals;
    public final List<Interval> extendedIntervals;
    public final List<Interval> sizes;

    public DesignRegions(SequenceDocument sequence, GenericRegionOptions genericRegionOptions, @Nullable SequenceAnnotationGenerator.SelectionRange selectionRange, DesignOptions options) {
        List<Interval> intervals = new ArrayList<Interval>();
        List<Interval> extendedIntervals = new ArrayList<Interval>();
        List<Interval> sizes = new ArrayList<Interval>();

        int bufferLength = 0;
        Options selectedOptions = options.getTaskSpecificOptions();
        GenericRegionOptions.RegionType regionType = null;
        // Only a sequencing task with selection design sets the included-region type and takes its
        // buffer from the upstream offset; any other sequencing task leaves regionType null and
        // falls through to the generic branch.
        if(selectedOptions instanceof DesignForSequencingOptions) {
            DesignForSequencingOptions sequencingOptions = (DesignForSequencingOptions) selectedOptions;
            if(sequencingOptions.isSelectionDesign()) {
                regionType = GenericRegionOptions.RegionType.INCLUDED_REGION;
                bufferLength = sequencingOptions.getUpstreamOffset();
            }
        }else {
            // Non-sequencing tasks need generic region options to supply the region type.
            if(genericRegionOptions == null) {
                throw new IllegalStateException("Couldn't get region options from " + selectedOptions.getClass().getSimpleName());
            }
            regionType = genericRegionOptions.getRegionType();
        }

        if(regionType != null && selectionRange != null) {
            if (regionType == GenericRegionOptions.RegionType.INCLUDED_REGION) {
                // The selection's intervals become the included regions directly.
                intervals = selectionRange.getResidueIntervals();
                if(bufferLength > 0){
                    extendedIntervals = extendIntervals(sequence, selectionRange, bufferLength);
                } else {
                    extendedIntervals = intervals;
                }
                // sizes is a RepeatingList built from null and the extended-interval count.
                sizes = new RepeatingList<Interval>(null, extendedIntervals.size());
            }
            else {
                // Any other region type treats the selection as the sizes; intervals and extended
                // intervals are built from null and the same count.
                sizes = selectionRange.getResidueIntervals();
                extendedIntervals = new RepeatingList<Interval>(null, sizes.size());
                intervals.addAll(extendedIntervals);
            }
        }
        else {
            // With no selection or no region type, each list gets one entry from the included and
            // target regions of the generic options.
            intervals.add(genericRegionOptions.getIncludedRegion());
            extendedIntervals.add(genericRegionOptions.getIncludedRegion());
            sizes.add(genericRegionOptions.getTargetRegion());
        }

        this.intervals = Collections.unmodifiableList(intervals);
        this.extendedIntervals = Collections.unmodifiableList(extendedIntervals);
        this.sizes = Collections.unmodifiableList(sizes);
    }

    // Widens each selected interval by bufferLength on both sides, shifting or clamping at the sequence ends
    private List<Interval> extendIntervals(SequenceDocument sequence, @Nullable SequenceAnnotationGenerator.SelectionRange selectionRange, int bufferLength) {
        // Example: with length 100 and buffer 10, a selection from 5 to 20 gives a raw range of -5
        // to 30. A circular sequence shifts both ends by 100, to 95 to 130; a linear sequence
        // clamps the start, giving 0 to 30.
        List<Interval> intervals = new ArrayList<Interval>();
        for (Interval selection : selectionRange.getResidueIntervals()) {
            int sequenceLength = sequence.getSequenceLength();
            int min = selection.getFrom();
            int max = selection.getToExclusive();
            int rawExpandedMin = min - bufferLength;
            int rawExpandedMax = max + bufferLength;
            int expandedMin = rawExpandedMin;
            int expandedMax = rawExpandedMax;
            if(expandedMin < 0) {
                if(sequence.isCircular()) {
                    expandedMin += sequenceLength;
                    expandedMax += sequenceLength;
                } else {
                    expandedMin = 0;
                }
            }
            // Only linear sequences clamp the upper end; with buffer 10, a selection from 85 to 98
            // becomes 75 to 108 when circular and 75 to 100 when linear.
            if(expandedMax > sequenceLength && !sequence.isCircular()) {
                expandedMax = sequenceLength;
            }

            Interval expandedSelection = new Interval(expandedMin, expandedMax);
            intervals.add(expandedSelection);
        }
        return intervals;
    }
}
