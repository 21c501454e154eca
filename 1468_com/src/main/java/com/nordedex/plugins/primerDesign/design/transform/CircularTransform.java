/*
 * Treats a circular sequence as its text repeated three times. mapSequence triples the text,
 * mapInterval shifts an interval by offset into the next copy, and unmapInterval folds positions
 * back below offset. mapIntervals returns the copies of an interval in the tripled text and adds a
 * clipped piece at the start when the interval runs past offset. The transform is its own inverse,
 * and unmapSequence leaves its input unchanged.
 */
package com.nordedex.plugins.primerDesign.design.transform;

import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Maps a circular sequence onto three concatenated copies of itself.
 */
public class CircularTransform implements Transform {
    private final int offset;

    public CircularTransform(int offset) {
        this.offset = offset;
    }

    @Override
    public Interval mapInterval(Interval interval) {
        return new Interval(interval.getFrom()+offset,interval.getToExclusive()+offset);
    }

    @Override
    public List<Interval> mapIntervals(Interval interval) {
        List<Interval> r = new ArrayList<>();
        // Example with offset 100: [90,110) ends past offset, so the wrapped piece [0,10) is added
        // first, then [90,110) and [190,210). [20,30) does not end past offset, so it yields
        // [20,30), [120,130) and [220,230).
        boolean start = (interval.getMaxExclusive()>offset);
        if(start) {
            r.add(interval.offsetBy(-offset).clipToRange(0,offset));
        }

        r.add(interval);
        Interval shifted = mapInterval(interval);
        r.add(shifted);
        if(!start) {
            Interval shiftedTwice = mapInterval(shifted);
            r.add(shiftedTwice);
        }
        return r;
    }

    @Override
    public CharSequence mapSequence(CharSequence s) {
        return CharSequenceUtilities.concatenate(Arrays.asList(s,s,s));
    }

    @Override
    public CharSequence unmapSequence(CharSequence s) {
        return s;
    }

    @Override
    public Interval unmapInterval(Interval interval) {
        Interval r = new Interval(interval.getFrom(),interval.getToExclusive());
        // Subtracts offset until the start falls below it. With offset 100, [250,260) becomes
        // [150,160) and then [50,60).
        while(r.getMin()>=offset) {
            r = new Interval(r.getFrom()-offset,r.getToExclusive()-offset);
        }

        return r;
    }

    @Override
    public Transform inverse() {
        return this;
    }


}
