/*
 * Makes each track in the set visible under a progress listener split evenly among the tracks. It
 * then queues one refresh of the visible tracks on the Swing thread. A cancel or a track that
 * fails to become visible ends the run with an IllegalStateException, not a false result.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
* Loads the annotations for the tracks and then refreshes the visible tracks.
*/
class TrackLoader implements RunnableWithProgress<Boolean> {
    /**
     * Raw set: loadTracks casts each element to SequenceViewerAnnotationTrack.
     */
    final Set tracks;
    final SequenceViewerManager context;

    TrackLoader(Set tracks, SequenceViewerManager context) {
        this.tracks = tracks;
        this.context = context;
    }

    public Boolean loadTracks(ProgressListener pl) {
        CompositeProgressListener progressListener = new CompositeProgressListener(pl, tracks.size());

        for(Object t : tracks) {
            SequenceViewerAnnotationTrack track = (SequenceViewerAnnotationTrack)t;
            progressListener.beginSubtask();
            if(progressListener.isCanceled()) {
                throw new IllegalStateException();
            }
            if(!track.setVisible(true, progressListener, true, null)) {
              throw new IllegalStateException();
            }
        }
        progressListener.setComplete();
        
        // Refresh once all tracks have loaded
        if(tracks.size() > 0) {
            // An empty set skips the refresh, and the refresher reads this loader's context when
            // it runs.
            context.swingThread.invokeLater(new VisibilityRefresher(this));
        }
        
        return true;
    }

    @Override
    public Boolean run(ProgressListener pl) {
        return loadTracks(pl);
    }
}
