/*
 * Sets the wrapped listener's progress to the sum of a DoubleAdder that several contributors add
 * their shares into.
 */
package com.nordedex.plugins.cloud;

import java.util.concurrent.atomic.DoubleAdder;

import jebl.util.ProgressListener;

/**
 * Reports the combined progress accumulated in a shared adder.
 */
class MultiProgressBarListener extends ProgressListener.Wrapper {
    final DoubleAdder adder;

    MultiProgressBarListener(ProgressListener spaceTaken, DoubleAdder adder) {
        super(spaceTaken);
        this.adder = adder;
    }

    final synchronized void updateProgress() {
        double fullProgress = adder.sum();
        // A sum slightly over 1 (up to 1.001) is treated as rounding drift and clamped, so 1.0005
        // reports 1.0. A negative sum or 1.002 throws.
        if (fullProgress < 0.0 || fullProgress > 1.001) {
            throw new IllegalStateException("fullProgress=" + fullProgress);
        }
        if (fullProgress > 1.0) {
            fullProgress = 1.0;
        }
        _setProgress(fullProgress);
    }
}
