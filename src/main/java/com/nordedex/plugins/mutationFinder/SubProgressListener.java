/*
 * Rescales a sub-task's progress fraction, from 0 to 1, into the span rangeStart to rangeStart +
 * rangeSpan of the wrapped listener; with start 0.5 and span 0.25, a fraction of 0.4 reports 0.6.
 * setSubRange resets the last fraction, which lets each new sub-task start from zero. Drops
 * smaller than 1e-12 are absorbed as rounding, while larger backward steps or fractions above 1
 * throw.
 */
package com.nordedex.plugins.mutationFinder;

import jebl.util.ProgressListener;

/**
 * Maps the progress of a sub-task onto a sub-range of the wrapped listener's progress.
 */
public class SubProgressListener extends ProgressListener.Wrapper {

    public SubProgressListener(ProgressListener wrapped) {
        super(wrapped);
    }

    private double rangeStart;
    private double rangeSpan;

    public void setSubRange(double rangeStart, double rangeSpan) {
        this.rangeStart = rangeStart;
        this.rangeSpan = rangeSpan;

        lastFraction = 0.0;
    }

    private double lastFraction = 0.0;
    @Override
    protected void _setProgress(double newFraction) {
        if(newFraction < lastFraction) {
            if(newFraction > lastFraction - 1e-12) {
                newFraction = lastFraction;
            } else {
                throw new IllegalArgumentException("progress went backwards from " + lastFraction + " to " + newFraction);
            }
        }
        if(newFraction > 1) {
            throw new IllegalArgumentException("fractionCompleted=" + newFraction);
        }
        lastFraction = newFraction;
        
        super._setProgress(rangeStart + newFraction*rangeSpan);
    }
}
