/*
 * Translates between a gapped sequence and its gap-free form using the stored
 * SequenceGapInformation. mapInterval clips an interval to the span between the leading and
 * trailing gaps, then removes the gap positions. unmapInterval goes the other way by reinserting
 * the gaps. Both sequence directions strip the gaps, and the inverse is identity.
 */
package com.nordedex.plugins.primerDesign.design.transform;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Collections;
import java.util.List;

public class GapTransform implements Transform {
    private SequenceGapInformation gaps;

    public GapTransform(SequenceGapInformation gaps) {
        this.gaps = gaps;
    }

    @Override
    public Interval mapInterval(Interval interval) {
        // Clipping first keeps the interval off the leading and trailing gap runs before gap
        // positions are removed.
        Interval newFrom = interval.clipToRange(gaps.getLeadingGapsLength(), gaps.getTrailingGapsStartIndex());
        return new SequenceAnnotationInterval(newFrom).adjustIntervalForGapRemoval(gaps).asInterval();
    }

    @Override
    public CharSequence mapSequence(CharSequence s) {
        return SequenceUtilities.removeGaps(s).toString();
    }

    @Override
    public Interval unmapInterval(Interval interval) {
        // Wraps the interval in a throwaway misc_feature annotation so the annotation-based
        // gap-insertion adjustment can be reused, then reads back the interval of the first
        // result.
        return gaps.adjustAnnotationsForGapInsertion(Collections.singletonList(new SequenceAnnotation("x", "misc_feature", new SequenceAnnotationInterval(interval))))
                .get(0).getInterval().asInterval();

    }

    @Override
    public CharSequence unmapSequence(CharSequence s) {
        return mapSequence(s);
    }

    @Override
    public List<Interval> mapIntervals(Interval interval) {
        Interval mapped = mapInterval(interval);
        return Collections.singletonList(mapped);
    }

    @Override
    public Transform inverse() {
        return identity;
    }
}
