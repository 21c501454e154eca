/*
 * Copies the owner's annotation rows into its filtered, sorted list on a background thread, 1000
 * rows at a time, taking that list's write lock for each batch. After each batch it queues a
 * ProgressValueThread carrying the number of rows loaded so far, and it stops early once the
 * owner's cancelLoading flag is set. When the loop ends, cancelled or not, it logs the time taken
 * and queues a TableLayoutThread.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JProgressBar;

import unnamed.AnnotationRow;

class AnnotationLoadingThread extends Thread {
    final JProgressBar progressBar;
    final JComponent component;
    final JComponent panel;
    final AnnotationTableComponent owner;

    AnnotationLoadingThread(final AnnotationTableComponent owner, String name, final JProgressBar progressBar, final JComponent component, final JComponent panel) {
        super(name);
        this.owner = owner;
        this.progressBar = progressBar;
        this.component = component;
        this.panel = panel;
    }

    @Override
    public void run() {
        long l = Logs.start();
        int start = 0;

        int end = 0;
        final int batchSize = 1000;
        Batches:
        while (start < owner.annotationRows.size()) {
            end += batchSize;
            if (end > owner.annotationRows.size()) {
                end = owner.annotationRows.size();
            }
            List<AnnotationRow> batch = owner.annotationRows.subList(start,end);
            owner.filteredSortedRows.getReadWriteLock().writeLock().lock();
            owner.filteredSortedRows.addAll(batch);
            owner.filteredSortedRows.getReadWriteLock().writeLock().unlock();
            ThreadUtilities.invokeNowOrLater(new ProgressValueThread(this, "updateAnnotationTableProgressBar", end));
            // Cancellation is checked only after a batch has been added, so a non-empty list
            // always gets at least its first batch.
            if (owner.cancelLoading) {
                break Batches;
            }
            start += batchSize;
        }

        Logs.duration(l, 100, "loading rows into table" + (owner.cancelLoading ? ", until loading was cancelled" : ""));
        ThreadUtilities.invokeNowOrLater(new TableLayoutThread(this, "setAnnotationTableContentAfterLoad"));
    }
}
