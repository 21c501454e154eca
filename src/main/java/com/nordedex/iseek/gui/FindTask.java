/*
 * Runs a Findable search off the event thread for FindDialog.doFind. It resets the dialog's shared
 * progress fields, calls find, and schedules findComplete on the event thread. Its finally block
 * marks finished under the lock doFind uses, and schedules setFindingNow(false) only if doFind had
 * already disabled the controls. It then completes the listener and cancels the pending owner
 * re-enable.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.utilities.CallSoon;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

// do the actual search not on the EDT
class FindTask implements Runnable {
    final Findable.FindOptions options;
    final ProgressListener listener;
    final boolean isFromStart; final boolean isForwards; final String findString; final AtomicBoolean finished; final AtomicBoolean showFindingNow; final Runnable enableOwner;
    final FindDialog dialog;
    FindTask(final FindDialog dialog, Findable.FindOptions options, ProgressListener listener, boolean isFromStart, boolean isForwards, String findString, AtomicBoolean finished, AtomicBoolean showFindingNow, Runnable enableOwner) {
        this.dialog = dialog;
        this.options = options;
        this.listener = listener;
        this.isFromStart = isFromStart;
        this.isForwards = isForwards;
        this.findString = findString;
        this.finished = finished;
        this.showFindingNow = showFindingNow;
        this.enableOwner = enableOwner;
    }

    public void run() {
        try {
            // Cleared first so a cancel left over from an earlier search does not stop this one.
            dialog.cancelSearch = false;
            dialog.isIndeterminate = true;
            dialog.currentProgressMessage = "";
            dialog.currentProgress = 0;
            dialog.updateProgressSoon();
            final boolean result = dialog.findable.find(options, listener);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dialog.findComplete(isFromStart, isForwards, result, findString);
                }
            });
        } finally {
            // Because this runs in finally, the dialog is unlocked even when find throws.
            synchronized (finished) {
                finished.set(true);
                if (showFindingNow.get()) {
                    //the findingNow has already been set to true
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            dialog.setFindingNow(false);
                        }
                    });
                }
            }

            // set to 1 after finding has completed if not already to hide it
            listener.setProgress(1);

            // cancel the pending re-enabling of the owner window
            CallSoon.cancel(enableOwner);
        }
    }
}
