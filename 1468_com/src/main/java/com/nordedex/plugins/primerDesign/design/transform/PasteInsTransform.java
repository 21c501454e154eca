/*
 * Changes sequence text through a PasteInsBuilder while leaving every interval unchanged, so
 * positions are the same before and after mapping. unmapSequence builds from the given text in the
 * same way as mapSequence, and the inverse is identity. The builder is held as passed to the
 * constructor.
 */
package com.nordedex.plugins.primerDesign.design.transform;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.design.PasteInsCharSequence;

import java.util.Collections;
import java.util.List;

public class PasteInsTransform implements Transform {
    private PasteInsCharSequence.PasteInsBuilder pasteIns;

    public PasteInsTransform(PasteInsCharSequence.PasteInsBuilder pasteIns) {
        this.pasteIns = pasteIns;
    }

    @Override
    public Interval mapInterval(Interval interval) {
        return interval;
    }

    @Override
    public CharSequence mapSequence(CharSequence s) {
        return pasteIns.build(s);
    }

    @Override
    public Interval unmapInterval(Interval interval) {
        return interval;
    }

    @Override
    public CharSequence unmapSequence(CharSequence s) {
        return mapSequence(s);
    }

    @Override
    public List<Interval> mapIntervals(Interval interval) {
        return Collections.singletonList(mapInterval(interval));
    }

    @Override
    public Transform inverse() {
        return identity;
    }
}
