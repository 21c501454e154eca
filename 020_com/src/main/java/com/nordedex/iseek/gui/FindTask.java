/*
 * Runs one Findable search on a separate thread for FindDialog. It resets the dialog's shared
 * progress and cancel fields, calls find with the prepared options and listener, and posts
 * findComplete to the event thread. In finally it marks done under the lock on done and, if
 * progress is showing, posts setFindingNow(false). It then completes the listener's progress and
 * re-enables the owner window on the event thread.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.utilities.ThreadUtilities;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

class FindTask implements Runnable {

    final Findable.FindOptions findOptions;
    final ProgressListener listener;
    final boolean newSearch, forward;
    final String text;
    final AtomicBoolean done, showingProgress;
    final Runnable enableOwner;
    final FindDialog dialog;

    FindTask(FindDialog dialog, Findable.FindOptions findOptions, ProgressListener listener, boolean newSearch, boolean forward, String text, AtomicBoolean done, AtomicBoolean showingProgress, Runnable enableOwner) {
        this.dialog = dialog;
        this.findOptions = findOptions;
        this.listener = listener;
        this.newSearch = newSearch;
        this.forward = forward;
        this.text = text;
        this.done = done;
        this.showingProgress = showingProgress;
        this.enableOwner = enableOwner;
    }

    public void run() {
        try {
            dialog.cancelSearch = false;
            dialog.isIndeterminate = true;
            dialog.currentProgressMessage = "";
            dialog.currentProgress = 0.0;
            dialog.updateProgressSoon();
            final boolean found = dialog.findable.find(findOptions, listener);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dialog.findComplete(newSearch, forward, found, text);
                }
            });
        } finally {
            // Holds the same lock as doFind's check, so setFindingNow(false) is posted exactly
            // when the dialog has switched to showing progress.
            synchronized (done) {
                done.set(true);
                if (showingProgress.get()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            dialog.setFindingNow(false);
                        }
                    });
                }
            }
            listener.setProgress(1);
            ThreadUtilities.runInEventThread(enableOwner);
        }
    }
}
