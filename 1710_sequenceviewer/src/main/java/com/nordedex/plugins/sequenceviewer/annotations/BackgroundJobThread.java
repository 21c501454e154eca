/*
 * Runs a runner's task on its own thread, showing the runner's progress component after a 100 ms
 * delay and hiding it once the task returns. It then clears the running flag, so waitUntilDone()
 * and scheduleTask() see the task finished.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import jebl.util.ProgressListener;

class BackgroundJobThread extends Thread
{
    final BackgroundTaskStarter starter;

    BackgroundJobThread(BackgroundTaskStarter starter, String name)
    {
        super(name);
        this.starter = starter;
    }

    @Override
    public void run()
    {
        ProgressListener jobProgressListener = new JobProgressListener(this);
        if (starter.runner.progressComponent != null)
        {
            // Drop any hide still pending from an earlier job so it cannot hide this job's
            // progress.
            starter.runner.viewer.taskRunner.remove(starter.runner.hideProgress);
            starter.runner.viewer.taskRunner.schedule(starter.runner.showProgress, 100L, false);
        }
        starter.runner.task.run(jobProgressListener);
        if (starter.runner.progressComponent != null)
        {
            starter.runner.viewer.taskRunner.remove(starter.runner.showProgress);
            // A cancelled job's progress stays up 150 ms longer; otherwise it is hidden at once.
            starter.runner.viewer.taskRunner.schedule(starter.runner.hideProgress, starter.runner.cancelRequested.get() ?  150L : 0L, false);
        }

        //set that the task is done
        starter.runner.running.set(false);

    }
}
