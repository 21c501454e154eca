package com.nordedex.plugins.sequenceviewer;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class handling some busy behaviour of the sequence viewer:
 * <ol>
 *     <li>Ignoring some events if an action is in progress</li>
 *     <li>Queuing some events to be processed immediately after the action is complete</li>
 * </ol>
 */
public class ViewerBusyState {
    private final SequenceViewerManager actionInProgress;
    /**
     * activeCount counts actions in progress; blockingCount counts only those started as blocking.
     */
    private int activeCount;
    private int blockingCount;

    public ViewerBusyState(SequenceViewerManager actionInProgress) {
        this.actionInProgress = actionInProgress;
    }

    /** Returns whether an action is in progress, logging that the event is ignored if so. */
    public boolean shouldIgnoreEvent(String eventType) {
        boolean busy = isActionInProgress();
        if(busy) {
            DebugLog.debug("actionInProgress, so ignoring event: " + eventType);
        }
        return busy;
    }

    public synchronized boolean isActionInProgress() {
        return activeCount > 0;
    }

    public synchronized boolean isBlocking() {
        return blockingCount > 0;
    }

    /**
     * Insertion-ordered, and adding the same Runnable twice runs it once, so repeated queueFlush
     * calls repaint only once.
     */
    private Set<Runnable> pendingTasks = new LinkedHashSet<>();

    private Runnable flushPending = new Runnable() {
        public void run() {
            actionInProgress.repaintCanvas();
        }
    };

    public void queueFlush() {
        pendingTasks.add(flushPending);
    }

    public void queueTask(Runnable r) {
        pendingTasks.add(r);
    }

    /**
     * A queued runnable runs only after the last in-progress action finishes.
     */
    public void runOrQueue(Runnable runnable) {
        if(isActionInProgress()) {
            queueTask(runnable);
        }
        else {
            runnable.run();
        }
    }

    /** Adjusts the action counts; once no action is left in progress, the queued tasks are scheduled. */
    public synchronized void adjustCounts(int delta, boolean blocking) {
        activeCount += delta;
        if(blocking) {
            blockingCount += delta;
        }
        if(activeCount == 0) {
            List<Runnable> toRun = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
            for (Runnable r : toRun) {
                this.actionInProgress.backgroundRunner.callSoon(r);
            }
        }
    }

    /** Do a simple background task with progress indication. */
    public <T> T executeWithProgress(
            final String progressText, final boolean isCancellable, final RunnableWithProgress<T> runnable) {
        return executeWithProgressBlocking(progressText, isCancellable, true, runnable);
    }

    public <T> T executeWithProgressBlocking(
            final String progressText, final boolean isCancellable, final boolean blocking,
            final RunnableWithProgress<T> runnable) {
        // The list state update brackets the counted region, and endUpdate runs after the count
        // drops.
        this.actionInProgress.sequenceListState.setUpdating(true);
        this.actionInProgress.sequenceListState.beginUpdate();
        adjustCounts(1, blocking);
        T result = DelayDialog.executeTask(this.actionInProgress.getViewComponent(), progressText, runnable, isCancellable);
        adjustCounts(-1, blocking);
        this.actionInProgress.sequenceListState.endUpdate();
        return result;
    }

    public void execute(String progressText, Runnable runnable) {
        executeBlocking(progressText, true, runnable);
    }

    public void executeBlocking(String progressText, boolean blocking, Runnable runnable) {
        this.actionInProgress.sequenceListState.setUpdating(true);
        this.actionInProgress.sequenceListState.beginUpdate();
        adjustCounts(1, blocking);
        DelayDialog.executeTask(this.actionInProgress.getViewComponent(), progressText, runnable);
        adjustCounts(-1, blocking);
        this.actionInProgress.sequenceListState.endUpdate();
    }
}
