/*
 * Schedules work for a sequence viewer so that it runs only when the viewer can take it. Every
 * scheduling path passes the runnable to ConditionalRunner along with one shared visibility
 * condition. Small jobs can be batched through queue, which collects them in a list that a single
 * flush runnable drains. runOnEventThread instead polls the viewer's task runner until it is idle
 * and then blocks on the Swing event thread.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.ConditionalRunner;

import java.awt.Rectangle;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public class VisibleRunQueue {

    private final SequenceViewer viewer;

    public VisibleRunQueue(SequenceViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Checked in order: shouldRunNow wins outright, a busy task runner blocks, and otherwise the
     * condition holds when the viewer is not showing or its canvas visible rectangle differs from
     * the all-zero rectangle.
     */
    private ConditionalRunner.Condition visibleCondition = new ConditionalRunner.Condition() {

        public boolean isSatisfied() {
            if(viewer.shouldRunNow()) {
                return true;
            }
            if(viewer.taskRunner.isBusy()) {
                return false;
            }
            return !viewer.showing || !viewer.canvas.getVisibleRect().equals(new Rectangle(0,0,0,0));
        }
    };

    public ConditionalRunner.Condition getVisibleCondition() {
        return visibleCondition;
    }

    public synchronized void runWhenVisible(Runnable runnable) {
        runWithDelay(runnable, 0, true);
    }

    public synchronized void runWithDelay(Runnable runnable, long delayMillis, boolean waitForVisible) {
        ConditionalRunner.run(runnable, delayMillis, waitForVisible, visibleCondition);
    }

    public synchronized boolean runIfReady(Runnable runnable) {
        return ConditionalRunner.runIfReady(runnable);
    }

    private final List<Runnable> pendingRunnables = new ArrayList<Runnable>();
    /**
     * Copies and clears the list under its lock, then runs the copies outside the lock, so a
     * runnable queued during a flush waits for the next flush.
     */
    private Runnable flushTask = new Runnable() {
        public void run() {
            List<Runnable> runnables;
            synchronized(pendingRunnables) {
                runnables = new ArrayList<Runnable>(pendingRunnables);
                pendingRunnables.clear();
            }
            for(Runnable runnable : runnables) {
                runnable.run();
            }
        }
    };

    /**
     * Each call schedules flushTask again; a later flush that finds the list already drained runs
     * nothing.
     */
    public synchronized void queue(Runnable runnable) {
        synchronized(pendingRunnables) {
            pendingRunnables.add(runnable);
        }
        runWhenVisible(flushTask);
    }

    /**
     * This method should only be called infrequently, as it waits until this is not busy - AWT events may be frozen
     * and the GUI may be unresponsive until this is complete.
     *
     * @param runnable the event to run on the event dispatch thread.
     */
    public void runOnEventThread(Runnable runnable) throws InvocationTargetException, InterruptedException {
        // Polls every 10 ms. invokeAndWait must not be called from the event thread itself, where
        // Swing throws an Error.
        while(viewer.taskRunner.isBusy()) {
            ThreadUtilities.sleep(10);
        }
        SwingUtilities.invokeAndWait(runnable);
    }

}
