/*
 * Synchronized-view action that sets one annotation type's visibility on every track returned for
 * a track name, then fires the annotation-changed event.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerAnnotationTrackActions;

public class SetAnnotationTypeVisibleInTracks extends SynchronizedViewAction {
    private final String annotationType;
    private final boolean visible;
    private final String trackName;
    private final boolean skipUpdate;

    public SetAnnotationTypeVisibleInTracks(String trackName, String annotationType, boolean visible, boolean skipUpdate) {
        this.trackName = trackName;
        this.annotationType = annotationType;
        this.visible = visible;
        this.skipUpdate = skipUpdate;
    }

    @Override
    public void apply(SequenceViewerContext context) {
        // Visibility is set on each track here, whereas SetAnnotationTypeVisible changes the type
        // in the annotation model.
        for(SequenceViewerAnnotationTrack annotationTrack : SequenceViewerAnnotationTrackActions.getTracks(trackName, context)) {
            annotationTrack.setAnnotationTypeVisible(annotationType, visible);
        }
        // Unlike SetAnnotationTypeVisible, the change event fires whatever skipUpdate is; only the
        // controls' settings refresh is skipped.
        context.annotationModel.fireAnnotationsChanged();
        if(!skipUpdate) {
            context.annotationControls.settingsChanged();
        }
    }

    public String toString() {
        return "setAnnotationTypeVisible(" + annotationType + "," + visible + ")";
    }
}
