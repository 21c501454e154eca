/*
 * Wraps a parent progress listener and forwards progress, indeterminate state and messages to it.
 * It also keeps a local cancel flag, so a design step can stop work through this listener without
 * cancelling the parent.
 */
package com.nordedex.plugins.primerDesign.design;

import jebl.util.ProgressListener;

class CancellableProgress extends ProgressListener {
        private final ProgressListener delegate;
        private boolean cancelled = false;
        CancellableProgress(ProgressListener parent) {
            this.delegate = parent;
        }
        @Override
        protected void _setProgress(double fractionCompleted) {
            delegate.setProgress(fractionCompleted);
        }

        @Override
        protected void _setIndeterminateProgress() {
            delegate.setIndeterminateProgress();
        }

        @Override
        protected void _setMessage(String message) {
            delegate.setMessage(message);
        }

        protected void cancel() {
            cancelled = true;
        }

        /**
         * Returns true once cancel() has run here or once the parent reports cancellation; the
         * local flag is never passed to the parent.
         */
        @Override
        public boolean isCanceled() {
            return delegate.isCanceled() || cancelled;
        }

}
