/*
 * Gives a background task a progress listener that discards progress and messages and reports
 * cancellation once the owning runner's cancelTask() has set cancelRequested, so the task can poll
 * isCanceled() to stop early.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import jebl.util.ProgressListener;

class JobProgressListener extends ProgressListener
{
        final BackgroundJobThread thread;

        JobProgressListener(BackgroundJobThread thread)
        {
            this.thread = thread;
        }

        protected void _setProgress(double progress)
        {
        }

        protected void _setIndeterminateProgress()
        {
        }

        protected void _setMessage(String message)
        {
        }

        @Override
        public boolean isCanceled()
        {
            //cancelled once the runner has requested a cancel
            return thread.starter.runner.cancelRequested.get();
        }
    }
