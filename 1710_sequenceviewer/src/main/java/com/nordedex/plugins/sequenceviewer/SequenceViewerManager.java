/*
 * Owns the optional sub-viewer for a single sequence document: it decides whether the viewer may
 * show, creates it once, and copies state and annotations into it. Every change reaches the viewer
 * as a ViewerAction through submitAction, which drops actions while no viewer exists or the
 * context is disposed. Creating the viewer resets the annotation-loaded flag, so each new viewer
 * gets one full load. On close, the manager drops the viewer and swaps in an empty panel, unless
 * the application is shutting down.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTypeGroup;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerState;

import java.util.List;

public class SequenceViewerManager {
    private SequenceViewerContext context;
    private SequenceViewer viewer;

    private static final boolean ENABLED = true; 

    public static final boolean DEBUG_MODE = false;

    public SequenceViewerManager(SequenceViewerContext context) {
        this.context = context;
    }
    
    /**
     * Shows the viewer only for a standalone, non-temporary context that is not embedded, not
     * itself a sub-viewer, and holds one document whose class is a SequenceDocument; the user
     * option decides last.
     */
    private boolean canShowViewer() {
        if(!ENABLED) {
            return false;
        }
        if(context.isEmbedded()) {
            return false;
        }
        if(context.isSubViewer()) {
            return false;
        }
        if(context.getDocuments().length > 1 || context.isTemporary()) {
            return false;
        }
        // Index 0 is read only after the length check above has ruled out more than one document.
        if(!SequenceDocument.class.isAssignableFrom(context.getDocuments()[0].getDocumentClass())) {
            return false;
        }
        return (Boolean)context.annotationControls.options.showSubViewer.getValue();
    }

    public void openViewer() {
        if(canShowViewer()) {
            if(viewer == null) {
                // The viewer is created once; later calls keep the existing instance until
                // closeViewer clears it.
                viewer = new SequenceViewer(context.getDocuments(), context.viewerOptions, null, null, context);
                annotationsLoaded = false;
                loadAnnotations();
            }
        }
    }

    private boolean annotationsLoaded = false;

    /**
     * Replays the current state into the viewer once. If no viewer state exists yet, it returns
     * without setting the flag, so a later call can try again.
     */
    public void loadAnnotations() {
        if(annotationsLoaded || viewer == null) {
            return;
        }

        SequenceViewerState state = context.stateManager.getViewerState();
        if(state == null) {
            return;
        }

        annotationsLoaded = true;

        // The initial state goes first, so the generator, annotation and visibility actions that
        // follow apply on top of the restored selection.
        submitAction(new SetInitialStateAction(state, context.stateManager.getSelectionState()));
        context.editingState.refresh();
        context.editor.update();
        for(SequenceAnnotationGenerator generator : context.annotationGenerators.getGenerators()) {
            submitAction(new SetGeneratedCheckedAction(generator.getUniqueId(), context.annotationGenerators.isChecked(generator.getUniqueId())));
        }

        for(int i = 0; i < context.getSequenceCount(); i++) {
            for(SequenceAnnotationGenerator generator : context.annotationGenerators.getGenerators()) {
                List<SequenceAnnotation> annotations = context.annotations.getGeneratedAnnotations(i, generator.getUniqueId());
                // Generators with no annotations for a sequence add no action, so the viewer gets
                // only non-empty lists.
                if(!annotations.isEmpty()) {
                    submitAction(new AddGeneratedAnnotations(i, annotations, generator.getUniqueId()));
                }
            }
        }
        for(AnnotationTypeGroup group : context.annotations.getAnnotationTypes()) {
            // Visibility is set with skipRefresh true, so the single AnnotationsChanged at 464
            // fires the event once instead of once per type.
            submitAction(new SetAnnotationTypeVisibleByName(group.name, group.visible, true));
        }
        submitAction(new AnnotationsChanged());
    }

    public SequenceViewer getViewer() {
        return viewer;
    }

    public void submitAction(ViewerAction viewerAction) {
        if(viewer != null && !context.isDisposed()) {
            viewer.synchronizedView.apply(viewerAction);
        }
    }

    public void refreshViewer() {
        openViewer();
        context.mainPanel.updateSubViewer();
    }

    /**
     * Closes without the shutdown flag, so the panel is emptied and the viewer dropped; then it
     * opens again if canShowViewer still allows it.
     */
    public void reloadViewer() {
        closeViewer(false);
        refreshViewer();
    }

    public void closeViewer(boolean applicationClosing) {
        if(viewer != null) {
            viewer.getNoLongerViewedListener().noLongerViewed(applicationClosing);
            // At shutdown the viewer is told it is no longer viewed, but the panel and the
            // reference stay as they are.
            if(!applicationClosing) {
                context.mainPanel.replaceSubViewerWithEmptyPanel();
                viewer = null;
            }
        }
    }
}
