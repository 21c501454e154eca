/*
 * Counts busy and modal actions on a sequence viewer context and holds back other work while any
 * action runs. Callers wrap long tasks in runWithProgress or runWithDialog, which turn on the
 * owner's event blocker and raise the counts around the task. Events that arrive meanwhile are
 * dropped by ignoreIfInProgress or queued by deferIfInProgress and queueRefresh. When adjustCounts
 * brings the busy count back to zero, every queued runnable is handed to the owner's soonRunner in
 * the order it was first queued.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ActionInProgressTracker {

    private final SequenceViewerContext owner;
    private int busyCount;
    private int modalCount;
    /**
     * A linked set keeps first-queued order and drops repeats, so queuing the single
     * refreshRunnable many times during one action still yields one refresh.
     */
    private Set<Runnable> pendingActions = new LinkedHashSet<Runnable>();

    public ActionInProgressTracker(SequenceViewerContext owner) {
        this.owner = owner;
    }

    /**
     * Ignores an event if an action is in progress.
     *
     * @param debugText the text to write to the log if the event is ignored.
     * @return true if the event has been ignored, false if the event has not been ignored.
     */
    public boolean ignoreIfInProgress(String debugText) {
        boolean b = isActionInProgress();
        if (b) {
            Logs.warning("actionInProgress, so ignoring event: " + debugText);
        }
        return b;
    }

    public synchronized boolean isActionInProgress() {
        return busyCount > 0;
    }

    public synchronized boolean isModalInProgress() {
        return modalCount > 0;
    }

    private Runnable refreshRunnable = new Runnable() {
        public void run() {
            owner.refreshView();
        }
    };

    public synchronized void queueRefresh() {
        addPending(refreshRunnable);
    }

    private void addPending(Runnable refreshRunnable) {
        pendingActions.add(refreshRunnable);
    }

    /**
     * The check and the enqueue happen under one lock, so an action finishing on another thread
     * cannot flush the queue between them and strand the runnable.
     */
    public synchronized boolean deferIfInProgress(Runnable runnable) {
        if (isActionInProgress()) {
            addPending(runnable);
            return true;
        }
        return false;
    }

    /**
     * When nothing is busy, the runnable runs right away on the calling thread, outside the lock.
     */
    public void runOrDefer(Runnable runnable) {
        if (!deferIfInProgress(runnable)) {
            runnable.run();
        }
    }

    /**
     * Modal actions raise both counts, others raise only busyCount. Any call that leaves busyCount
     * at zero copies and clears the pending set before scheduling. For example, after refresh is
     * queued twice and a deferred task once, reaching zero schedules two runnables.
     */
    public synchronized void adjustCounts(int delta, boolean modal) {
        busyCount += delta;
        if (modal) {
            modalCount += delta;
        }
        if (busyCount == 0) {
            List<Runnable> pending = new ArrayList<Runnable>(pendingActions);
            pendingActions.clear();
            for (Runnable runnable : pending) {
                owner.soonRunner.callSoon(runnable);
            }
        }
    }

    public <T> T runWithProgress(String text, boolean modal, RunnableWithProgress<T> run) {
        return runWithProgress(text, modal, true, run);
    }

    /**
     * modal is passed to DelayDialog, while isDialog alone decides whether the modal count rises.
     */
    public <T> T runWithProgress(String text, boolean modal, boolean isDialog, RunnableWithProgress<T> run) {
        owner.eventBlocker.setBlocking(true);
        owner.eventBlocker.begin();
        adjustCounts(1, isDialog);
        T ret = DelayDialog.executeTask(owner.getDialogParent(), text, run, modal);
        adjustCounts(-1, isDialog);
        owner.eventBlocker.end();
        return ret;
    }

    public void runWithDialog(String text, Runnable run) {
        runWithDialog(text, true, run);
    }

    public void runWithDialog(String text, boolean modal, Runnable run) {
        owner.eventBlocker.setBlocking(true);
        owner.eventBlocker.begin();
        adjustCounts(1, modal);
        DelayDialog.executeTask(owner.getDialogParent(), text, run);
        adjustCounts(-1, modal);
        owner.eventBlocker.end();
    }
}
