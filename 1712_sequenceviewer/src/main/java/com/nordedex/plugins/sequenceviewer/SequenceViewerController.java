/*
 * Decides whether a separate sequence viewer should be shown for the manager, creates it on
 * demand, and sends it its starting state as queued viewer changes. openViewerIfNeeded creates the
 * viewer and calls populateViewer. populateViewer loads stored state once per viewer and then
 * queues the state, the generator check marks, the generated annotations and annotation type
 * visibility, ending with an annotations refresh. enqueueChange drops changes while there is no
 * viewer or the manager is disposed. hideViewer and reopenViewer tear the viewer down and put an
 * empty panel back in its place.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerState;

import java.util.List;

/**
 * manages viewer and communication to/from it
 */
public class SequenceViewerController {
    private SequenceViewerManager context;

    private SequenceViewer viewer; // null if not yet shown
    private static final boolean alwaysEnabled = true;

    public static final boolean DISABLE_SYNC = false;
            
    public SequenceViewerController(SequenceViewerManager context) {
        this.context = context;
    }

    private boolean shouldShowViewer() {
        if (context.isDedicatedAnnotationsViewer()) {
            return false;
        }
        if (context.hasParentManager()) {
            return false;
        }
        // A viewer is wanted only for a single non-alignment sequence document, and then only if
        // the sequence viewer option is enabled. This reads element zero, so the documents array
        // must not be empty.
        if ((context.getDocuments().length <= 1 && !context.isAlignment() && SequenceDocument.class.isAssignableFrom(context.getDocuments()[0].getDocumentClass()))) 
            return (Boolean) context.controls.sequenceViewerOption.enabled.getValue();
        
        return false;
    }
    
    public void openViewerIfNeeded() {
        if (shouldShowViewer() && viewer == null) {
            viewer = new SequenceViewer(context.getDocuments(), context.viewerType, null, null, context);
            // Resetting the flag lets a new viewer receive the starting state even if an earlier
            // viewer already got it.
            annotationsLoaded = false;
            populateViewer();
        }
    }

    private boolean annotationsLoaded = false;
    
    public void populateViewer() {
        if (!annotationsLoaded && viewer != null) {
            SequenceViewerState state = context.stateStore.loadState();
            // Without stored state nothing is queued and the flag stays false, so a later call
            // tries again.
            if(state == null) {
                return;
            }


            // The flag is set before queueing, so repeated calls do not send the starting state
            // twice.
            annotationsLoaded = true;
            enqueueChange(new SetInitialState(state, context.stateStore.isInitiallyEnabled()));

            context.editing.reset();

            for (SequenceAnnotationGenerator generator : context.treeSelection.getGenerators()) {
                enqueueChange(new SetGeneratedChecked(generator.getUniqueId(), context.treeSelection.isGeneratorChecked(generator.getUniqueId())));
            }

            // Only non-empty lists are sent, with one change for each sequence and generator pair.
            for (int i = 0; i < context.getSequenceCount(); i++) {
                for (SequenceAnnotationGenerator generator : context.treeSelection.getGenerators()) {
                    List<SequenceAnnotation> annotations = context.annotations.getGeneratedAnnotations(i, generator.getUniqueId());
                    if (!annotations.isEmpty()) {
                        enqueueChange(new AnnotationsAddedChange(i, annotations, generator.getUniqueId()));
                    }
                }
            }

            for (AnnotationType type : context.annotations.getAnnotationTypes()) {
                enqueueChange(new SetAnnotationTypeVisible(type.name, type.visible, true));
            }
            enqueueChange(new AnnotationsChangedChange());
        }
    }

    public SequenceViewer getViewer() {
        return viewer;
    }

    public void enqueueChange(ViewerChange change) {
        if (viewer != null && !context.isDisposed()) {
            viewer.incomingMessageHandler.enqueue(change);
        }
    }

    public void refreshViewer() {
        openViewerIfNeeded();
        context.panel.updateSubViewer();
    }

    public void reopenViewer() {
        hideViewer(false);
        refreshViewer();
    }

    public void hideViewer(boolean dontRemove) {
        if(viewer != null) {
            viewer.getNoLongerViewedListener().noLongerViewed(dontRemove);
            if(!dontRemove) {
                context.panel.replaceSubViewerWithEmptyPanel();
                viewer = null;
            }
        }
    }

}
