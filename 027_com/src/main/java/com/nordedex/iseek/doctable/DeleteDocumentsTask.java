/*
 * Runs as a progress task that removes a set of documents from a document table, either through
 * the table's service or by handing them to DisplayableFieldsInitializer. Any cell edit is
 * cancelled first, the whole removal sits between GuiUtils.beginTask and endTask, and the task
 * reports FINISHED whichever branch ran.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DisplayableFieldsInitializer;
import com.nordedex.utilities.GuiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class DeleteDocumentsTask extends com.nordedex.core.tasks.ProgressTask {
    final boolean deleteFromService;
    /**
     * Holds the documents to remove. It is read as a Collection on the service path and cast to a
     * List on the other, so it must hold a List when deleteFromService is false.
     */
    final AtomicReference documentsToRemove;

    DeleteDocumentsTask(DocumentTable table, String title, String message, Mode kind, boolean deleteFromService, AtomicReference documentsToRemove) {
        super(title, message, kind);
        this.table = table;
        this.deleteFromService = deleteFromService;
        this.documentsToRemove = documentsToRemove;
    }

    final DocumentTable table;

    @Override
    protected Result execute() {
        GuiUtils.beginTask();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                table.editingCanceled(null);
            }
        });

        if(deleteFromService) {
            if(table.partiallyWritableService != null) {
                try {
                    // The service gets its own ArrayList copy. The table's list is trimmed only
                    // after the service call returns without a DatabaseServiceException, so a
                    // failed delete leaves every document in the table.
                    table.partiallyWritableService.deleteDocuments(new ArrayList(
                            (Collection) documentsToRemove.get()));
                    table.getDocuments().removeAll((Collection) documentsToRemove.get());
                } catch (DatabaseServiceException e) {
                    Dialogs.showMessageDialog(e.getMessage(), "Could not delete documents",
                            table, Dialogs.DialogIcon.WARNING);
                }

            }
            else {
                table.getDocuments().removeAll((Collection) documentsToRemove.get());
            }
        }
        else {
            DisplayableFieldsInitializer.removeDocuments((List) documentsToRemove.get());
        }


        GuiUtils.endTask();
        return FINISHED;
    }
}
