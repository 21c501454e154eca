package com.nordedex.plugins.primerDesign.design.transform;

import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.Collections;
import java.util.List;

/**
 * Encapsulates deterministic sequence transformations, such as removing gaps from a sequence and correctly mapping positions and sequences so that they can map to and from and be compared
 */
public interface Transform {
    Interval mapInterval(Interval interval);
    CharSequence mapSequence(CharSequence sequence);
    Interval unmapInterval(Interval interval);
    List<Interval> mapIntervals(Interval interval);
    CharSequence unmapSequence(CharSequence sequence);
    Transform inverse();

    /**
     * No-op transform, used as the inverse of the non-circular transforms. Intervals are returned
     * as new instances; sequences are returned as they are.
     */
    Transform identity = new Transform() {
        @Override
        public Interval mapInterval(Interval interval) {
            return new Interval(interval.getFrom(),interval.getToExclusive());
        }

        @Override
        public CharSequence unmapSequence(CharSequence s) {
            return s;
        }

        @Override
        public List<Interval> mapIntervals(Interval interval) {
            return Collections.singletonList(interval);
        }

        @Override
        public CharSequence mapSequence(CharSequence s) {
            return s;
        }

        @Override
        public Interval unmapInterval(Interval interval) {
            return new Interval(interval.getFrom(),interval.getToExclusive());
        }

        @Override
        public Transform inverse() {
            return this;
        }
    };


}
