/*
 * Handles removing all annotations of one type in a named track. If the current selection is such
 * an annotation, it is deselected first. The sequences reported by findAnnotationIds for that type
 * and track are then refreshed, followed by the annotation state and the view.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.TrackedAnnotation;

import java.util.Set;

public class DeleteTrackAnnotations extends EditOperation {

    private final String trackName;
    private final AnnotationType annotationType;

    public DeleteTrackAnnotations(String trackName, AnnotationType annotationType) {
        this.trackName = trackName;
        this.annotationType = annotationType;
    }

    @Override
    public String toString() {
        return "delete all " + annotationType.name + " annotations in track " + trackName + "";
    }

    @Override
    public EditOperation apply(SequenceViewer context, boolean reverseOperation, boolean modifiesOriginalDocument) {
        // The selected annotation is deselected only when both its type and the name of the track
        // at its location match. Selections in other tracks, or of other types, are kept.
        TrackedAnnotation selectedAnnotation = context.selection.getSelectedAnnotation();
        if(selectedAnnotation != null && selectedAnnotation.getType().equals(annotationType.name)) {
            AnnotationTrack track = context.annotationGroup.getTrack(selectedAnnotation.getLocation());
            if(track != null && track.getSequenceTrack().getName().equals(trackName)) {
                context.selection.deselect(selectedAnnotation);
            }
        }
        // The returned set of sequence ids decides which sequences are refreshed. An empty set
        // refreshes none, but the annotation state and view are still redrawn.
        Set<Integer> affectedSequences = context.annotationGroup.findAnnotationIds(annotationType.name, trackName);
        for(int sequenceId : affectedSequences) {
            context.editActions.refreshSequence(sequenceId);
        }
        context.state.refreshAnnotations();
        context.refreshView();
        return null;
    }
}
