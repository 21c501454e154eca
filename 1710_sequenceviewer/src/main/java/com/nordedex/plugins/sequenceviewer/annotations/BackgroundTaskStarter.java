/*
 * Queued on the viewer's task runner; when run, it clears the cancel flag and marks the runner
 * running before the job thread starts, so a waiter cannot return before the job begins.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

class BackgroundTaskStarter implements Runnable
{
    final BackgroundTaskRunner runner;

    BackgroundTaskStarter(BackgroundTaskRunner runner) {
        this.runner = runner;
    }

    @Override
    public void run()
    {
        //run the task on its own thread
        runner.cancelRequested.set(false);
        runner.running.set(true);
        BackgroundJobThread jobThread = new BackgroundJobThread(this, "SequenceViewerBackgroundJob");
        jobThread.start();

    }
}
