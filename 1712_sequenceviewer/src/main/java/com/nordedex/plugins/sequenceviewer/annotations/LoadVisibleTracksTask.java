/*
 * A progress task that loads a set of tracks, one subtask each. Cancellation or any failed load
 * becomes an IllegalStateException instead of a false result. After a non-empty set loads, a
 * layout refresh is queued on the manager's background runner. It returns true only when every
 * track loaded.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

final class LoadVisibleTracksTask implements RunnableWithProgress<Boolean> {
    final Set tracks;
    final SequenceViewerManager manager;

    LoadVisibleTracksTask(Set tracks, SequenceViewerManager manager) {
        this.tracks = tracks;
        this.manager = manager;
    }

    @Override
    public Boolean run(ProgressListener progressListener) {
        return loadTracks(progressListener);
    }

    public Boolean loadTracks(ProgressListener progressListener) {
        // One subtask per track, so progress advances by track rather than by data size.
        CompositeProgressListener listener = new CompositeProgressListener(progressListener, tracks.size());
        for (Object track : tracks) {
            listener.beginSubtask();
            if (listener.isCanceled()) {
                throw new IllegalStateException();
            }
            if (!((SequenceViewerAnnotationTrack) track).load(true, listener, true)) {
                throw new IllegalStateException();
            }
        }
        listener.setComplete();
        // An empty set skips the refresh, since nothing was loaded.
        if (tracks.size() > 0) {
            manager.backgroundRunner.invokeLater(new Runnable() {
                @Override
                public void run() {
                    manager.annotations.refreshLayout();
                }
            });
        }
        return true;
    }
}
