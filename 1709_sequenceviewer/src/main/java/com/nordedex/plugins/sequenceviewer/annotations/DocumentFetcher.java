/*
 * Collects the input for one generation run, on whichever thread the caller chooses. It stores
 * either a stored document in documentHolder or a freshly built sequence in sequenceHolder. It
 * sets neither when the run is cancelled or the row no longer exists. removedGaps is set only when
 * gaps were stripped from an aligned row.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class DocumentFetcher implements Runnable {
    final AtomicReference documentHolder;
    final AtomicBoolean removedGaps;
    final AtomicReference sequenceHolder;
    final GenerationRunnable runnable;

    DocumentFetcher(GenerationRunnable runnable, AtomicReference documentHolder, AtomicBoolean removedGaps, AtomicReference sequenceHolder) {
        this.runnable = runnable;
        this.documentHolder = documentHolder;
        this.removedGaps = removedGaps;
        this.sequenceHolder = sequenceHolder;
    }

    @Override
    public void run() {
        if (runnable.monitor.isCanceled()) {
            return;
        }
        if (runnable.task.state.alignment) {
            AnnotatedPluginDocument alignmentDocument;
            // Falls back to the first sequence's document when the alignment source holds no
            // document.
            if (runnable.task.state.manager.sequenceViewer.alignmentSource.getDocument() != null) {
                alignmentDocument = runnable.task.state.manager.sequenceViewer.getAlignmentDocument();
            } else {
                alignmentDocument = runnable.task.state.manager.sequenceViewer.getSequenceAnnotatedDocument(0);
            }
            documentHolder.set(alignmentDocument);
        } else {
            int currentSequenceCount = runnable.task.state.manager.sequenceViewer.getSequenceCount();
            // Rows can shrink after a task was scheduled, so an index past the current count
            // yields no document.
            if (runnable.task.rowIndex >= currentSequenceCount) {
                return;
            }
            // The stored document is used only when the row is unedited and unmodified, the viewer
            // is not an alignment, and no edits are pending. Otherwise the current in-viewer
            // sequence is used, so the generator sees what is on screen.
            if (!runnable.task.state.manager.sequenceViewer.annotationEditor.isEdited(runnable.task.rowIndex)
                    && !runnable.task.state.manager.sequenceViewer.isModified(runnable.task.rowIndex)
                    && !runnable.task.state.manager.sequenceViewer.isAlignment()
                    && !runnable.task.state.manager.sequenceViewer.annotationEditor.hasPendingEdits()
            ) {
                documentHolder.set(runnable.task.state.manager.sequenceViewer.getAnnotatedDocument(runnable.task.rowIndex, false, false));
            } else {
                DefaultSequenceDocument documentToUse = runnable.task.state.manager.sequenceViewer.getSequenceDocument(runnable.task.rowIndex);
                if (runnable.task.state.manager.sequenceViewer.isAlignment()) {
                    // This is an alignment, so make sure we run against a sequence without gaps
                    documentToUse = (DefaultSequenceDocument)SequenceExtractionUtilities.removeGaps(documentToUse);
                    // Signals that positions in the generated results are relative to the ungapped
                    // sequence.
                    removedGaps.set(true);
                }
                sequenceHolder.set(documentToUse);
            }
        }
    }
}
