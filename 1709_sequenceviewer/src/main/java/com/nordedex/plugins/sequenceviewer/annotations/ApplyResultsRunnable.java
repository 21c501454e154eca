/*
 * Runs on the viewer scheduler once a generation has produced results. It writes each returned
 * annotation list into the annotation model for its row, opening an undo edit only if something
 * changed. It then records or clears the error status through the task's replaced flag.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import java.util.List;

class ApplyResultsRunnable implements Runnable {
    final List lists;
    final String message;
    final GenerationRunnable runnable;

    ApplyResultsRunnable(GenerationRunnable runnable, List lists, String message) {
        this.runnable = runnable;
        this.lists = lists;
        this.message = message;
    }

    @Override
    public void run() {
        // A cancelled or replaced run has its monitor cancelled by cancelIfRunning, so stale
        // results stop here, before the assert below.
        if (runnable.monitor.isCanceled() || runnable.task.state.manager.sequenceViewer.isDisposed()) {
            return;
        }
        assert runnable.monitor == runnable.task.task;
        // Clearing the task marks this row as no longer running for isRunning and cancelIfRunning.
        runnable.task.task = null;

        runnable.task.state.manager.sequenceViewer.scheduler.cancel(runnable.runnable);
        boolean updated = false;
        for (int j = 0; j < lists.size(); j++) {
            List annotations = (List)lists.get(j);
            int rowToReplaceIndex;
            // For alignments, the list at index sequence count belongs to the reference row (-1)
            if (runnable.task.state.alignment) {
                // With 3 sequences, lists 0, 1 and 2 go to rows 0 to 2 and list 3 goes to row -1.
                rowToReplaceIndex = j == runnable.task.state.manager.sequenceViewer.getSequenceCount() ? -1 : j;
            } else {
                rowToReplaceIndex = runnable.task.rowIndex;
            }

            List existingAnnotations = runnable.task.state.manager.sequenceViewer.annotationModel.getStoredGeneratedAnnotations(rowToReplaceIndex, runnable.id);

            runnable.task.state.applyPending = true;
            // Unchanged rows are skipped, so identical results create no undo edit and fire no
            // model change.
            if (!existingAnnotations.equals(annotations)) {
                // beginEdit is called only for the first changed row, so all changes in this run
                // share one edit.
                if (!updated) {
                    runnable.task.state.manager.sequenceViewer.undoSupport.beginEdit();
                }
                updated = true;
                runnable.task.state.manager.sequenceViewer.annotationModel.updateGeneratedAnnotations(rowToReplaceIndex, runnable.id, false, null);
                runnable.task.state.manager.sequenceViewer.annotationModel.setGeneratedAnnotations(rowToReplaceIndex, annotations, runnable.id);
            }
        }
        if (updated) {
            runnable.task.state.manager.sequenceViewer.annotationModel.fireChanged();
        }


        runnable.task.state.manager.notifyResultsChanged();
        if (message != null) {
            runnable.task.state.manager.sequenceViewer.statusBar.setMessage(runnable.task.state.generator.getNameInSequenceViewer() + ": " + message, true);
            runnable.task.state.manager.sequenceViewer.annotationTracks.sequenceResults.setErrorMessage(runnable.task.state.generator, message);
            // replaced remembers that a status message was set, so the next successful run clears
            // it in the else branch.
            runnable.task.replaced = true;
        } else {
            if (runnable.task.replaced) {
                runnable.task.state.manager.sequenceViewer.statusBar.setMessage("", true);
            }
            runnable.task.replaced = false;
        }
    }
}
