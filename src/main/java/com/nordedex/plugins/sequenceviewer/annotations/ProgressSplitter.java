package com.nordedex.plugins.sequenceviewer.annotations;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * ProgressListener that divides a task into equal pieces so that progress on each part contributes equally to the
 * overall progress.
 */
abstract class ProgressSplitter extends ProgressListener {

    /**
     * Splits a progress so that each part will have equal weight in the overall progress.
     *
     * @param progressListener the progress to split
     * @param parts how many equal parts to split the progress into
     * @return the list of ProgressListeners representing each of the parts.
     */
    public static List<ProgressSplitter> split(ProgressSplitter progressListener, int parts) {
        // All parts share one running total, and each adds weight times its own fraction. For
        // example, with 4 parts, one part at 50% reports 0.125 overall.
        List<ProgressSplitter> subProgresses = new ArrayList<ProgressSplitter>(parts);
        double[] fullProgress = new double[1];
        // When parts is 0, the list is empty and the division is never used.
        double progressPerChild = 1.0/parts;
        for (int i = 0; i < parts; i++) {
            subProgresses.add(new SubProgress(fullProgress, progressPerChild, progressListener));
        }
        return subProgresses;
    }

    /**
     * Must be called after all subprogresses on which split was called have been finished with.
     */
    abstract void finish();

    private static class SubProgress extends ProgressSplitter {
        final double[] sharedProgress;
        final double weight;
        double lastFraction;
        double reported;
        final ProgressSplitter parent;

        private SubProgress(double[] sharedProgress, double weight, ProgressSplitter parent) {
            this.sharedProgress = sharedProgress;
            this.weight = weight;
            this.parent = parent;
        }

        protected void _setProgress(double fractionComplete) {
            // A slack of 0.001 allows floating-point overshoot, and the value is then clamped to
            // 1.
            assert fractionComplete >= 0 && fractionComplete <= 1.001 : "FractionComplete="+fractionComplete;
            if(fractionComplete > 1) {
                fractionComplete = 1;
            }
            assert fractionComplete >= lastFraction : "Progress went backwards from "+lastFraction+" to "+fractionComplete;
            lastFraction = fractionComplete;
            fractionComplete = weight*fractionComplete;
            // Only the change since the last report is added, so repeated calls with the same
            // fraction do not count twice.
            double increase = fractionComplete-reported;
            reported = fractionComplete;
            sharedProgress[0] += increase;
            double fullProgress = sharedProgress[0];
            // The total is checked, with the same slack, before it is clamped and passed on to the
            // parent.
            if(fullProgress < 0 || fullProgress > 1.001) {
                throw new IllegalStateException("fullProgress="+fullProgress);
            }
            if(fullProgress > 1) {
                fullProgress = 1;
            }
            parent.setProgress(fullProgress);
        }

        /**
         * Indeterminate progress from one part is ignored, so it does not override the parent's
         * determinate progress.
         */
        protected void _setIndeterminateProgress() {
            // Do nothing
        }

        protected void _setMessage(String message) {
            parent.setMessage(message);
        }

        @Override
        public boolean isCanceled() {
            return parent.isCanceled();
        }

        @Override
        void finish() {
            parent.finish();
        }
    }

}
