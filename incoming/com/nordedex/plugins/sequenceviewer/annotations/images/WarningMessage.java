package com.nordedex.plugins.sequenceviewer.annotations.images;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.AnnotationBuffer;

import java.util.List;

/**
 * Collects annotations to add to tracks, adds them, and warns once if some sequences can't hold tracks.
 */
public class WarningMessage extends AnnotationBuffer {

    public WarningMessage(String title, String message) {
        super(title, message);
    }

    /** Same as {@link #addAnnotations}. */
    public void add(SequenceViewerManager manager, int rowIndex, String trackName, List<SequenceAnnotation> annotations, boolean performSideEffectsOnGlue) {
        addAnnotations(manager, rowIndex, trackName, annotations, performSideEffectsOnGlue);
    }

    /** Adds the collected annotations to their tracks and warns if needed; same as {@link #flushAnnotations}. */
    public void show(SequenceViewerManager manager, boolean doNotShowWarningDialog) {
        flushAnnotations(manager, doNotShowWarningDialog);
    }
}
