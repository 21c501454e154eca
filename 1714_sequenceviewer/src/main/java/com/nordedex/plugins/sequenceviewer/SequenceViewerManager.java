/*
 * Owns at most one SequenceViewer for a context showing a single sequence document. showViewer
 * creates it when canShowViewer allows; refreshAnnotations then replays the viewer state,
 * annotation generators, generated annotations and annotation records into it as actions through
 * submitAction. The sequenceViewer reference and the annotationsLoaded flag are shared state:
 * while the viewer is null, actions are dropped, and the flag limits the replay to once per
 * created viewer. hideViewer notifies the viewer and, unless the user closed it, drops it;
 * resetViewer hides and recreates it.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRecord;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerState;

import java.util.List;

/**
 * Makes sure the correct viewer, and (if applicable) subviewers, are shown and updated.
 */
@SuppressWarnings({"CanBeFinal"})
public class SequenceViewerManager {


    private SequenceViewerContext viewerContext;
    private SequenceViewer sequenceViewer;

    private static final boolean ENABLED = true;
    public static final boolean DEBUG = false;

    public SequenceViewerManager(SequenceViewerContext viewerContext) {
        this.viewerContext = viewerContext;

    }

    /**
     * @return true if the sequence viewer can be shown given the current viewer state
     */
    private boolean canShowViewer() {
        // Disposed contexts, sub viewers, alignment views and multi-document selections never get
        // a viewer; otherwise the first document must be a sequence document and the show option
        // must be set.
        if (viewerContext.isDisposed()) return false;
        if (viewerContext.isSubViewer()) {
            return false;
        }

        if (viewerContext.getDocuments().length > 1 || viewerContext.isAlignmentView() ||
                !SequenceDocument.class.isAssignableFrom(viewerContext.getDocuments()[0].getDocumentClass())) {
            return false;
        }
        Boolean enabled = (Boolean) viewerContext.viewerOptions.displayOptions.showSubViewerOption.getValue();
        return enabled;
    }

    /**
     * Creates the sequence viewer if it can be shown and doesn't exist yet.
     */
    public void showViewer() {
        if (!canShowViewer()) return;
        if(sequenceViewer == null) {
            sequenceViewer = new SequenceViewer(viewerContext.getDocuments(), viewerContext.viewerSettings, null, null, viewerContext);
            // Cleared so the freshly created viewer receives the full replay.
            annotationsLoaded = false;
            refreshAnnotations();
        }
    }

    private boolean annotationsLoaded = false;

    public void refreshAnnotations() {
        if(annotationsLoaded) {
            return;
        }
        if(sequenceViewer == null) {
            return;
        }
        SequenceViewerState state = viewerContext.stateTracker.getCurrentState();
        // Without a current state nothing is replayed and the flag stays false, so a later call
        // can retry.
        if(state == null) {
            return;
        }
        // Set before the replay, so any call during or after it returns early.
        annotationsLoaded = true;
        // The replay runs in a fixed order: viewer state, then base annotation sync, then
        // generator registration, then the generated annotations tagged with those generator ids,
        // then annotation records, and a single AnnotationsChangedAction last.
        submitAction(new SetViewerStateAction(state, viewerContext.stateTracker.getStateOptions()));
        viewerContext.editingController.syncBaseAnnotations();

        for(SequenceAnnotationGenerator generator : viewerContext.generatorManager.getGenerators()) {
            submitAction(new AddAnnotationGeneratorAction(generator.getUniqueId(), viewerContext.generatorManager.getGeneratorSettings(generator.getUniqueId())));
        }

        for (int i = 0; i < viewerContext.getSequenceCount(); i++) {
            for(SequenceAnnotationGenerator generator : viewerContext.generatorManager.getGenerators()) {
                List<SequenceAnnotation> generatedAnnotations = viewerContext.annotationManager.getGeneratedAnnotations(i, generator.getUniqueId());
                // Generators that produced nothing for this sequence are skipped.
                if(!generatedAnnotations.isEmpty()) {
                    submitAction(new AddGeneratedAnnotationsAction(i, generatedAnnotations, generator.getUniqueId()));
                }
            }
        }

        for(AnnotationRecord annotation : viewerContext.annotationManager.getAnnotationRecords()) {
            submitAction(new AddAnnotationAction(annotation.sequenceIndex, annotation.annotation, true));
        }
        submitAction(new AnnotationsChangedAction());
    }

    /**
     *
     * @return The viewer shown on screen, or null if the sequence view shouldn't be shown.
     */
    public SequenceViewer getSequenceViewer() {
        return sequenceViewer;
    }

    public void submitAction(final ViewerAction action) {
        // Actions are dropped without a viewer or while the context suppresses actions; they are
        // not queued for later.
        if(sequenceViewer != null && !viewerContext.isSuppressingActions()) {
            sequenceViewer.actionHandler.perform(action);
        }
    }

    public void showAndUpdate() {
        showViewer();
        viewerContext.viewerPanel.updateSubViewer();
    }

    public void resetViewer() {
        hideViewer(false);
        showAndUpdate();

    }

    // When closedByUser is true, the viewer is only notified and kept, so showViewer will not
    // create another one.
    public void hideViewer(boolean closedByUser) {
        if (sequenceViewer != null) {
            sequenceViewer.getNoLongerViewedListener().noLongerViewed(closedByUser);
            if (!closedByUser) {
                viewerContext.viewerPanel.replaceSubViewerWithEmptyPanel();
                sequenceViewer = null;
            }
        }
    }
}
