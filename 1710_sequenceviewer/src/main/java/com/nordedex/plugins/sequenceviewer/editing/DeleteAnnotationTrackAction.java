/*
 * Removes all annotations of one group's type from one named track. apply2 first deselects the
 * selected annotation if it matches both the type and the track, so the selection does not keep an
 * annotation that is about to be removed. It then removes the track's annotations, reports each
 * affected sequence returned by the store, and refreshes the view.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackGroup;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

public class DeleteAnnotationTrackAction extends EditingAction {
    private final String trackName;
    private final AnnotationTrackGroup trackGroup;

    public DeleteAnnotationTrackAction(String trackName, AnnotationTrackGroup trackGroup) {
        this.trackName = trackName;
        this.trackGroup = trackGroup;
    }

    @Override
    public String toString() {
        return "delete all " + trackGroup.type + " annotations in track "  + trackName + "";
    }

    public EditingAction apply2(SequenceViewerContext context, boolean forUndo, boolean allowPartialAlignments) {
        SequenceAnnotationWrapper selAnnotation = context.selection.getSelectedAnnotation();
        if (selAnnotation != null) {
            if (selAnnotation.getType().equals(trackGroup.type)) {
                SequenceViewerAnnotationTrack vat = context.annotations.getTrack(selAnnotation.getTrackKey());
                // The selection is cleared only when its track is found and has the same name; a
                // null track lookup leaves the annotation selected.
                if (vat != null && vat.getAnnotationTrack().getName().equals(trackName)) {
                    context.selection.deselectAnnotation(selAnnotation);
                }
            }
        }
        for (int seq : context.annotations.removeAnnotationsInTrack(trackGroup.type, trackName)) {
            context.editor.annotationsChanged(seq);
        }
        context.view.refreshAnnotations();
        context.refresh();
        return null;
    }

    public boolean canApplyTo(SequenceViewerContext context) {
        return false;
    }
}
