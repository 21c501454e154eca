/*
 * Background task that removes the documents held in an AtomicReference when getFinalState runs.
 * It begins a busy operation and cancels any cell edit on the event thread, waiting for that to
 * finish. It then either deletes the documents or moves them to the deleted items. It ends the
 * busy operation and reports COMPLETED, even after a failed database delete that showed a warning.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.core.task.Task;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DeletedItemsManager;
import com.nordedex.utilities.GuiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class DocumentTable$34 extends Task {
        final DocumentTable table;
        final boolean delete;
        final AtomicReference documents;

        DocumentTable$34(DocumentTable documenttable, String s, String s1, com.nordedex.core.task.Task.TaskPriority taskpriority, boolean flag,
                         AtomicReference atomicreference) {
            super(s, s1, taskpriority);
            table = documenttable;
            delete = flag;
            documents = atomicreference;
        }

        @Override
        protected com.nordedex.core.task.Task.TaskState getFinalState() {
            GuiUtils.beginBusyOperation();
            // The edit is cancelled, and the task waits for that, before any document is removed.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                final DocumentTable$34 outer;

                public void run() {
                    outer.table.editingCanceled(null);
                }

                {
                    outer = DocumentTable$34.this;
                }
            });
            if (delete) {
                // With a partially writable service the documents are deleted there first, from a
                // copy of the list, and are dropped from the table's documents only if that
                // succeeds; a DatabaseServiceException leaves them listed and shows a warning.
                // Without such a service they are only removed from the table's documents.
                if (table.partiallyWritableService != null) {
                    try {
                        table.partiallyWritableService.deleteDocuments(new ArrayList((Collection) documents.get()));
                        table.getDocuments().removeAll((Collection) documents.get());
                    } catch (DatabaseServiceException databaseserviceexception) {
                        Dialogs.showMessageDialog(databaseserviceexception.getMessage(), "Could not delete documents", table, com.nordedex.geneious.publicapi.components.Dialogs.DialogIcon.WARNING);
                    }
                } else {
                    table.getDocuments().removeAll((Collection) documents.get());
                }
            } else {
                DeletedItemsManager.moveDocumentsToDeletedItems((List) documents.get());
            }
            GuiUtils.endBusyOperation();
            return com.nordedex.core.task.Task.COMPLETED;
        }
    }
