package com.nordedex.plugins.sequenceviewer.annotations.arrows;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.AnnotationBuffer;

import java.util.List;

/**
 * Collects annotations to add to tracks, adds them, and warns once if some sequences can't hold tracks.
 */
public class Notice extends AnnotationBuffer {

    public Notice(String title, String message) {
        super(title, message);
    }

    /**
     * @return the annotation moved from viewer coordinates to those of the sequence at the index
     */
    public static SequenceAnnotation createEntry(SequenceViewerManager manager, SequenceAnnotation annotation, int sequenceIndex) {
        return com.nordedex.plugins.sequenceviewer.editing.AnnotateAction.shiftAnnotations(manager, sequenceIndex, java.util.Collections.singletonList(annotation)).get(0);
    }

    /** Same as {@link #addAnnotations}. */
    public void addToTrack(SequenceViewerManager manager, int rowIndex, String trackName, List<SequenceAnnotation> annotations, boolean performSideEffectsOnGlue) {
        addAnnotations(manager, rowIndex, trackName, annotations, performSideEffectsOnGlue);
    }

    /** Adds the collected annotations to their tracks and warns if needed; same as {@link #flushAnnotations}. */
    public void showWarning(SequenceViewerManager manager, boolean doNotShowWarningDialog) {
        flushAnnotations(manager, doNotShowWarningDialog);
    }

    /** Same as {@link #flushAnnotations}. */
    public void showIfNeeded(SequenceViewerManager manager, boolean doNotShowWarningDialog) {
        flushAnnotations(manager, doNotShowWarningDialog);
    }
}
