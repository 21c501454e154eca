/*
 * Owns the optional SequenceViewer sub-viewer for a host context: it decides whether one should
 * exist, creates it, replays the host's state into it and closes it. Host-to-viewer changes go
 * through postChange, which queues SynchronizedViewAction objects on the viewer's synchronized
 * view. applyViewerState runs at most once per created viewer, and only once the host's state
 * holder has a state.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerState;

import java.util.List;

public class SequenceViewerController {

    private SequenceViewerContext host;
    private SequenceViewer sequenceViewer;

    private static final boolean ENABLED = true;
    public static final boolean ENABLE_TRACING = false;

    public SequenceViewerController(SequenceViewerContext host) {
        this.host = host;
    }



    /**
     * A viewer is shown only for a live, top-level host holding at most one sequence document that
     * is not an alignment, with the sub-viewer option switched on.
     */
    private boolean shouldShowViewer() {
        if(host.isDisposed()) {
            return false;
        }
        if(host.isSubViewer()) {
            return false;
        }
        return host.getDocuments().length <= 1 &&
                !host.isAlignment() &&
                SequenceDocument.class.isAssignableFrom(host.getDocuments()[0].getDocumentClass()) &&
                (Boolean)host.annotationControls.options.showSubViewerOption.getValue();
    }

    public void openViewer() {
        // Does nothing while a viewer already exists, so repeated refreshes create no duplicates;
        // closeViewer(false) clears it so a new one can be made.
        if(shouldShowViewer() && sequenceViewer == null) {
            if(ENABLED) {
                sequenceViewer = new SequenceViewer(host.getDocuments(), host.viewerOptions, null, null, host);
                stateApplied = false;
                applyViewerState();
            }
        }
    }
    /**
     * True once the host state has been pushed into the current viewer; it stays false when the
     * state holder has none, so a later call can retry.
     */
    private boolean stateApplied = false;
    public void applyViewerState() {
        if(stateApplied || sequenceViewer == null) {
            return;
        }
        SequenceViewerState state = host.stateHolder.getState();
        if(state == null) {
            return;
        }
        // Order matters: the initial state goes first, then generator checks, generated
        // annotations and type visibility with updates skipped, then one final AnnotationsChanged
        // fires the deferred update.
        stateApplied = true;
        postChange(new SetInitialState(state, host.stateHolder.isInitialized()));
        // These two resets act on the host directly, not through the queue.
        host.editDecision.reset();
        host.editor.resetHistory();
        for (SequenceAnnotationGenerator annotationGenerator : host.generatorSettings.getGenerators()) {
            postChange(new SetGeneratedChecked(annotationGenerator.getUniqueId(),
                    host.generatorSettings.isChecked(annotationGenerator.getUniqueId())));
        }

        for(int doc = 0; doc < host.getSequenceCount(); doc++) {
            for (SequenceAnnotationGenerator gen : host.generatorSettings.getGenerators()) {
                List<SequenceAnnotation> generated = host.annotationModel.getGeneratedAnnotations(doc, gen.getUniqueId());
                // Empty lists are skipped, so only sequence and generator pairs with output are
                // queued.
                if(!generated.isEmpty()) {
                    postChange(new AddGeneratedAnnotations(doc, generated, gen.getUniqueId()));
                }
            }
        }
        for (AnnotationType annType : host.annotationModel.getAnnotationTypes()) {
            postChange(new SetAnnotationTypeVisible(annType.name, annType.visible, true));
        }
        postChange(new AnnotationsChanged());
    }

    public SequenceViewer getViewer() {
        return sequenceViewer;
    }

    public void postChange(SynchronizedViewAction action) {
        // Actions are dropped when no viewer exists or while the host reports it is synchronizing.
        if(sequenceViewer != null && !host.isSynchronizing()) {
            sequenceViewer.synchronizedView.enqueue(action);
        }
    }

    public void refreshViewer() {
        openViewer();
        host.viewerPanel.updateSubViewer();
    }

    public void resetViewer() {
        closeViewer(false);
        refreshViewer();
    }

    public void closeViewer(boolean stillShown) {
        if(sequenceViewer != null) {
            // The viewer is notified in both cases; only a full close swaps in an empty panel and
            // drops the reference.
            sequenceViewer.getNoLongerViewedListener().noLongerViewed(stillShown);
            if(!stillShown) {
                host.viewerPanel.replaceSubViewerWithEmptyPanel();
                sequenceViewer = null;
            }
        }
    }
}
