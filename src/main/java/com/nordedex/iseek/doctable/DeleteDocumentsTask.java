/*
 * Background task that removes the documents held in an AtomicReference from a document table. It
 * first cancels any cell edit on the event thread and waits for that. It then deletes the
 * documents outright or moves them to deleted items, as the delete flag says. The run is bracketed
 * by ComponentUtilities beginOperation and endOperation calls.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.core.documents.AnnotatedDocumentUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.iseek.application.DeletedItemsManager;
import com.nordedex.utilities.ComponentUtilities;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import unnamed.PrioritizedTask;

class DeleteDocumentsTask extends PrioritizedTask {
    DeleteDocumentsTask(DocumentTable table, String name, String description, PrioritizedTask.TaskPriority priority, boolean delete, AtomicReference documents) {
        super(name, description, priority);
        this.table = table;
        this.delete = delete;
        this.documents = documents;
    }

    @Override
    protected PrioritizedTask.Result execute() {
        ComponentUtilities.beginOperation();
        try {
            // invokeAndWait blocks until the edit is cancelled; if the wait is interrupted or the
            // cancel throws, the task carries on with the removal.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    table.editingCanceled(null);
                }
            });
        } catch (InterruptedException ignored) {
        } catch (InvocationTargetException ignored) {
        }
        if(delete) {
            // With a partially writable service, the service deletes first and the table's list
            // shrinks only if that succeeds. A DatabaseServiceException shows a warning and leaves
            // the list unchanged.
            if(table.partiallyWritableService != null) {
                try {
                    table.partiallyWritableService.deleteDocuments(new ArrayList<>((Collection)documents.get()));
                    table.getDocuments().removeAll((Collection)documents.get());
                } catch (DatabaseServiceException e) {
                    Dialogs.showMessageDialog(e.getMessage(), "Could not delete documents", table, Dialogs.DialogIcon.WARNING);
                }
            } else {
                // Without such a service, only the table's own list changes.
                table.getDocuments().removeAll((Collection)documents.get());
            }
        } else {
            // When delete is false, the referenced documents must form a List, because of this
            // cast.
            DeletedItemsManager.moveDocumentsToDeletedItems((java.util.List) documents.get());
        }
        ComponentUtilities.endOperation();
        return PrioritizedTask.DONE;
    }

    final boolean delete;
    final AtomicReference documents;
    final DocumentTable table;
}
