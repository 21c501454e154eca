/*
 * Crops a sequence to an included region and shifts positions so that the region's start becomes
 * 0. For circular sequences the region may run past the sequence end, and positions before the
 * region start are treated as lying after the origin. unmapInterval adds the region start back
 * and, for circular sequences, wraps the result into 0..targetLength.
 */
package com.nordedex.plugins.primerDesign.design.transform;

import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.Collections;
import java.util.List;

/**
 * Restricts a sequence to an included region, wrapping around the origin when the sequence is circular.
 */
public class RegionTransform implements Transform {
    private final boolean circular;
    private final Interval includedRegion;
    private final int targetLength;

    public RegionTransform(boolean circular, Interval includedRegion, int targetLength) {
        this.circular = circular;
        this.targetLength = targetLength;
        // Linear regions are clipped to the sequence first, and the check then rejects any region
        // still not inside 0..targetLength.
        if(!circular) {
            this.includedRegion = includedRegion.clipToRange(0,targetLength);
        }
        else {
            this.includedRegion = includedRegion;
        }

        if(!circular) {
            if (!new Interval(0, targetLength).contains(this.includedRegion)) {
                throw new IllegalArgumentException("when sequence is linear, includedRegion must be contained within targetlength, targetLength=" + targetLength + " but included=" + includedRegion);
            }
        }
    }

    @Override
    public Interval mapInterval(Interval interval) {
        Interval shifted;
        // Example, circular with targetLength 1000 and region [900,1100): [50,60) starts before
        // 900, so it becomes [1050,1060) and then [150,160). [950,960) becomes [50,60).
        if(circular && interval.getMin() < includedRegion.getMin()) {
            shifted = new Interval(interval.getFrom()+targetLength,interval.getToExclusive()+targetLength);
        }
        else {
            shifted = new Interval(interval.getFrom(),interval.getToExclusive());
        }

        return new Interval(shifted.getFrom()-includedRegion.getMin(),shifted.getToExclusive()-includedRegion.getMin());
    }

    @Override
    public CharSequence mapSequence(CharSequence s) {
        if(circular) {
            return new CircularRegion(s,includedRegion).getSequence();
        }
        else {
            return s.subSequence(includedRegion.getFrom(),includedRegion.getToExclusive());
        }
    }

    @Override
    public Interval unmapInterval(Interval interval) {
        Interval shifted = new Interval(interval.getFrom()+includedRegion.getMin(),interval.getToExclusive()+includedRegion.getMin());

        if(!circular) {
            return shifted;
        }

        // Floor division removes whole turns, also for negative starts. [150,160) first becomes
        // [1050,1060), and since floor(1050/1000) = 1, the result is [50,60).
        return shifted.offsetBy(-(int)Math.floor((double)shifted.getFrom()/(double)targetLength)*targetLength);
    }

    @Override
    public List<Interval> mapIntervals(Interval interval) {
        // Returns the input interval as it is, without the shift that mapInterval applies.
        return Collections.singletonList(interval);
    }

    @Override
    public CharSequence unmapSequence(CharSequence s) {
        return mapSequence(s);
    }

    @Override
    public Transform inverse() {
        return identity;
    }
}
