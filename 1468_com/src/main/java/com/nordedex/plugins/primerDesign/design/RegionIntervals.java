/*
 * Works out, from region settings and the current selection, three lists of intervals for setting
 * up design runs: regions, the list stored in leftFlanks, which holds primer regions, and the list
 * stored in rightFlanks, which holds target regions. The lists are built to the same length, with
 * null placeholders where a kind of interval does not apply, so index i of each describes the same
 * run. Sequencing options with a selected region widen the primer regions by a default spacing.
 * All three lists are wrapped unmodifiable once built.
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

class RegionIntervals {

    public final List<Interval> regions;
    /**
     * Set from the primer-region list built in the constructor.
     */
    public final List<Interval> leftFlanks;
    /**
     * Set from the target-region list built in the constructor.
     */
    public final List<Interval> rightFlanks;

    public RegionIntervals(SequenceDocument sequence, @Nullable GenericRegionOptions regionOptions, @Nullable SequenceAnnotationGenerator.SelectionRange selection, DesignOptions designOptions) {
        List<Interval> regions = new ArrayList<Interval>();
        List<Interval> primerRegions = new ArrayList<Interval>();
        List<Interval> targetRegions = new ArrayList<Interval>();

        Options options = designOptions.getDesignWithExistingOptions();
        // Extra room on each side of the selection for primers; stays 0 unless sequencing options
        // with a selected region set it.
        int pointBeforeSpacing = 0;

        //need to extract region and selection info from whatever style of options we have
        GenericRegionOptions.RegionType regionType = null;
        // Sequencing options decide the region type themselves; without a selected region the type
        // stays null and the single-interval branch below runs.
        if (options instanceof DesignForSequencingOptions) {
            final DesignForSequencingOptions sequencingOptions = (DesignForSequencingOptions) options;
            if(sequencingOptions.isSelectionRegion()) {
                regionType = GenericRegionOptions.RegionType.INCLUDED_REGION;
                pointBeforeSpacing = sequencingOptions.getDefaultSpacing();
            }
        } else if (regionOptions != null) {
            regionType = regionOptions.getRegionType();
        } else {
            // Thrown when the options are neither for sequencing nor come with generic region
            // options, leaving nothing to take regions from.
            throw new IllegalStateException("Couldn't get region options from " + options.getClass().getSimpleName());
        }


        if(regionType != null && selection != null) {
            //generic region options
            if(regionType == GenericRegionOptions.RegionType.INCLUDED_REGION) {
                // For an included region the selection gives the regions; primer regions are the
                // same intervals, or widened when spacing is set.
                regions = selection.getResidueIntervals();
                if(pointBeforeSpacing > 0) {
                    primerRegions = expandIntervals(sequence, selection, pointBeforeSpacing);
                } else {
                    primerRegions = regions;
                }
                // Target regions are a null placeholder sized to match the primer regions.
                targetRegions = new RepeatingList<Interval>(null, primerRegions.size());

            } else {
                // For other region types the selection marks the targets, and primer regions and
                // regions get null placeholders of the same count.
                targetRegions = selection.getResidueIntervals();
                primerRegions = new RepeatingList<Interval>(null, targetRegions.size());

                regions.addAll(primerRegions);
            }
        } else {
            // Without a region type or a selection, one entry of each comes from the region
            // options' included and target intervals.
            regions.add(regionOptions.getIncludedInterval());
            primerRegions.add(regionOptions.getIncludedInterval());
            targetRegions.add(regionOptions.getTargetInterval());
        }
        this.regions = Collections.unmodifiableList(regions);
        leftFlanks = Collections.unmodifiableList(primerRegions);
        rightFlanks = Collections.unmodifiableList(targetRegions);
    }

    /**
     * Widens each selected interval by expansion on both sides; on a circular sequence of length
     * 100, 10 to 20 widened by 15 gives -5, which shifts both ends to 95 to 135, while a linear
     * sequence clamps it to 0 to 35.
     */
    private List<Interval> expandIntervals(SequenceDocument document, @Nullable SequenceAnnotationGenerator.SelectionRange selection, int expansion) {
        List<Interval> primerRegions = new ArrayList<Interval>();
        for(Interval interval : selection.getResidueIntervals()) {
            int seqLength = document.getSequenceLength();
            int minPos = interval.getFrom();
            int maxPos = interval.getToExclusive();

            int expandedMinPos = minPos - expansion;
            int expandedMaxPos = maxPos + expansion;
            if(expandedMinPos < 0) {
                if(document.isCircular()) {
                    expandedMinPos += seqLength;
                    expandedMaxPos += seqLength;
                } else {
                    expandedMinPos = 0;
                }
            }
            // The end is clamped only on linear sequences; on circular ones it may stay past the
            // length, as in the example above.
            if(expandedMaxPos > seqLength && !document.isCircular()) {
                expandedMaxPos = seqLength;
            }

            primerRegions.add(new Interval(expandedMinPos, expandedMaxPos));
        }
        return primerRegions;
    }

}
