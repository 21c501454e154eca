/*
 * Viewer change that sets one annotation type's visibility on every annotation track found for a
 * key, then refreshes the annotation model.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationTracks;

public class SetAnnotationTypeVisibleForTracks extends ViewerChange {
    private final String annotationKey;
    private final String annotationType;
    private final boolean visible;
    private final boolean skipRefresh;

    public SetAnnotationTypeVisibleForTracks(String annotationKey, String annotationType, boolean visible, boolean skipRefresh) {
        this.annotationKey = annotationKey;
        this.annotationType = annotationType;
        this.visible = visible;
        this.skipRefresh = skipRefresh;
    }

    @Override
    public void apply(SequenceViewerManager viewer) {
        for (SequenceViewerAnnotationTrack track : AnnotationTracks.findTracks(annotationKey, viewer)) {
            track.setAnnotationTypeVisible(annotationType, visible);
        }

        // Unlike SetAnnotationTypeVisible, this annotation refresh always runs, and skipRefresh
        // skips only the refresh of the controls.
        viewer.annotations.refresh();
        if(!skipRefresh) {
            viewer.controls.refreshControls();
        }
    }

    @Override
    public String toString() {
        // The text leaves out annotationKey and matches SetAnnotationTypeVisible's format, so log
        // lines from the two classes look alike.
        return "setAnnotationTypeVisible(" + annotationType + "," + visible + ")";
    }
}
