/*
 * Turns TaskListener callbacks into status updates on a helper provider that is registered as an
 * override on the given status provider. finish removes that override and calls the subclass's
 * onFinished. The done flag makes every finish after the first return at once. Messages, finish
 * and failure all end the task, while start and warning only report status.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.logs.Logs;

import org.virion.jam.panels.StatusProvider;

import unnamed.TaskListener;

public abstract class TaskStatusProvider implements TaskListener {
    StatusProvider statusProvider;
    StatusProvider overrideHelper;
    boolean done = false;

    public TaskStatusProvider(StatusProvider statusProvider) {
        // Pressing the status button is treated as the task finishing normally.
        overrideHelper = new StatusProvider.Helper() {
            public void statusButtonPressed() {
                Logs.fine("statusbuttonpressed");
                taskFinished();
            }
        };
        // A null provider is allowed; the helper then still receives updates but is registered
        // nowhere.
        if (statusProvider != null) {
            statusProvider.addOverrideProvider(overrideHelper);
        }
        this.statusProvider = statusProvider;
    }

    public void finish(boolean failed) {
        if (done) {
            return;
        }
        done = true;
        if (statusProvider != null) {
            statusProvider.removeOverrideProvider(overrideHelper);
        }
        onFinished(failed);
    }

    public abstract void onFinished(boolean failed);

    public void taskStarted() {
        overrideHelper.fireStatusChanged(1, "");
    }

    public void taskMessage(String message) {
        overrideHelper.fireStatusChanged(0, message);
        // A plain message also ends the task, as a success.
        finish(false);
    }

    public void taskFinished() {
        overrideHelper.fireStatusChanged(128, "");
        finish(false);
    }

    public void taskFailed(String message) {
        overrideHelper.fireStatusChanged(0, message);
        finish(true);
    }

    /**
     * Reports the warning without finishing the task.
     */
    public void taskWarning(String warning) {
        overrideHelper.fireStatusChanged(1, warning);
    }
}
