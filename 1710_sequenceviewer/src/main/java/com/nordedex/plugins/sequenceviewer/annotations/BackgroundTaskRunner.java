package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;

/**
 * A class to help run a single {@link com.nordedex.geneious.publicapi.components.RunnableWithProgress}
 * in the background, with the ability to cancel and reschedule it.
 */
public class BackgroundTaskRunner
{
    final SequenceViewerManager viewer;
    private final int priority;

    final RunnableWithProgress task;

    AtomicBoolean running = new AtomicBoolean(false);
    AtomicBoolean cancelRequested = new AtomicBoolean(false);

    JComponent progressComponent = null;

    public BackgroundTaskRunner(SequenceViewerManager viewer, int priority, RunnableWithProgress task)
    {
        this.viewer = viewer;
        this.priority = priority;
        this.task = task;
    }

    Runnable showProgress = new Runnable()
    {
        @Override
        public void run()
        {
            progressComponent.setVisible(true);
        }
    };

    Runnable hideProgress = new Runnable()
    {
        @Override
        public void run()
        {
            progressComponent.setVisible(false);
        }
    };

    private Runnable taskRunnable = new BackgroundTaskStarter(this);

    /**
     * Cancels the running or queued task, and if something was cancelled
     * and startJobSoon is set, schedules it again.
     */
    public void cancelTask(boolean startJobSoon) {
        boolean cancelledPreviousTask = false;
        if (running.get()) {
            cancelRequested.set(true);
            cancelledPreviousTask = true;
        }
        if (viewer.taskRunner.remove(taskRunnable)) {
            //If the runnable was removed from the model task runner queue,
            //then we cancelled the task
            cancelledPreviousTask = true;
        }

        if (cancelledPreviousTask && startJobSoon) {
            scheduleTask();
        }
    }

    /**
     * Spin-waits until the current task on this runner is done executing.
     */
    public void waitUntilDone() {
        while(running.get()) {
            ThreadUtilities.sleep(10);
        }
    }

    /**
     * Waits for any running job to finish before queueing, so at most one job thread runs per
     * runner.
     */
    public void scheduleTask() {
        if (running.get()) {
            cancelTask(false);
            waitUntilDone();
        }
        viewer.taskRunner.schedule(taskRunnable, priority, true);
    }

    public void setProgressComponent(JComponent progressComponent)
    {
        this.progressComponent = progressComponent;
    }
}
