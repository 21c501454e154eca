/*
 * Viewer action that shows or hides one annotation type on every track that matches a track name,
 * then fires the annotation-changed event. The control refresh can be skipped so that a batch of
 * these actions can refresh once at the end.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerAnnotationTrackActions;

public class SetAnnotationTypeVisible extends ViewerAction {
    private final String trackName;
    private final String typeName;
    private final boolean visible;
    private final boolean skipRefresh;

    public SetAnnotationTypeVisible(String trackName, String typeName, boolean visible, boolean skipRefresh) {
        this.trackName = trackName;
        this.typeName = typeName;
        this.visible = visible;
        this.skipRefresh = skipRefresh;
    }

    @Override
    public void apply(SequenceViewerContext state) {
        // Tracks are matched by name, so all tracks sharing the name change together; with no
        // match, only the event fires.
        for(SequenceViewerAnnotationTrack track : SequenceViewerAnnotationTrackActions.findTracksByName(trackName, state)) {
            track.setTypeVisible(typeName, visible);
        }
        state.annotations.fireChanged();
        // Controls refresh only when skipRefresh is false; the event at 542 fires either way.
        if(!skipRefresh) {
            state.annotationControls.refresh();
        }
    }

    @Override
    public String toString() {
        return "setAnnotationTypeVisible(" + typeName + ","+ visible +")";
    }
}
