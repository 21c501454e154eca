/*
 * A background task that evaluates the next matches filter for the owning annotations and times it
 * with DebugLog. Unless cancelled, it queues a follow-up on the manager's background runner. That
 * follow-up refreshes all layouts, sets the status hint and reapplies the annotation filter.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import jebl.util.ProgressListener;

class MatchesFilterTask implements RunnableWithProgress {
    final SequenceViewerManager manager;
    final SequenceViewerAnnotations owner;

    MatchesFilterTask(SequenceViewerAnnotations owner, SequenceViewerManager manager) {
        this.owner = owner;
        this.manager = manager;
    }

    @Override
    public Object run(ProgressListener progressListener) {
        long t = DebugLog.timestamp();
        SequenceViewerAnnotations.evaluateNextMatchesFilter(owner, progressListener);
        DebugLog.logDuration(t, 100L, "evaluateNextMatchesFilter in background thread");
        if (!progressListener.isCanceled()) {
            manager.backgroundRunner.invokeLater(new Runnable() {
                @Override
                public void run() {
                    owner.refreshAllLayouts();
                    // The zoom hint appears only when some trimmed visible annotations exist;
                    // otherwise the message is cleared.
                    manager.statusMessages.setMessage(manager.annotations.getTrimmedVisibleCount() > 0 ? "<Enter> zooms to match" : "", false);
                    if (owner.annotationFilter != null) {
                        owner.annotationFilter.apply();
                    }
                }
            });
        }

        // Always returns null; results reach the display only through the queued refresh.
        return null;
    }
}
