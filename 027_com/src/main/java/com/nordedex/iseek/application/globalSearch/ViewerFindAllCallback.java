/*
 * Turns each batch of find results reported by a document viewer into result items stamped with
 * the time since the owning task started, then hands them to the UI thread. The items are built on
 * the calling thread; only the append to the task's target results and the listener call run
 * inside ThreadUtilities.invokeLater.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.List;
import java.util.stream.Collectors;

import org.virion.jam.util.SimpleListener;

/**
 * Receives find results from the current document viewer and adds them to the results on the UI thread.
 */
class ViewerFindAllCallback extends Findable.FindAllCallback {

    final DocumentViewerSearchTask thread;

    ViewerFindAllCallback(DocumentViewerSearchTask thread) {
        this.thread = thread;
    }

    @Override
    public void add(List<Findable.FindResult> items) {
        // Every item in one batch gets the same relative time, in milliseconds from
        // thread.startTime to the moment this batch arrived.
        long relativeTime = SystemUtilities.milliTime() - thread.startTime;
        List<DocumentViewerResultItem> batchItems =
                items.stream().map(item -> new DocumentViewerResultItem(item, relativeTime)).collect(Collectors.toList());

        // The listener is read here on the calling thread, so the queued task notifies the
        // listener that was set when the batch arrived.
        SimpleListener completionListener = thread.listener;
        ThreadUtilities.invokeLater(() -> {
            thread.target.results.addAll(batchItems);
            completionListener.objectChanged();
        });
    }
}
