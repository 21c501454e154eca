/*
 * Listens to the table's document list and, for each add, change or removal, asks the table to
 * start its copy, filter and sort pass soon. A removal does extra work through
 * ThreadUtilities.invokeNowOrLater.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.core.documents.DocumentListListener;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DocumentWindows;

class DocumentTable$13 implements DocumentListListener {
        final DocumentTable table;

        DocumentTable$13(DocumentTable documenttable) {
            table = documenttable;
        }

        public void documentChanged(final AnnotatedPluginDocument annotated, boolean flag) {
            table.startCopyFilterAndSortSoon();
        }

        @Override
        public void documentRemoved(final AnnotatedPluginDocument updatedDocument) {
            // If the viewers panel is showing the removed document it is cleared first, so it
            // stops displaying it; then the table is refreshed and a check of open document
            // windows is scheduled.
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                final AnnotatedPluginDocument document;
                final DocumentTable$13 outer;

                public void run() {
                    if(outer.table.viewersPanel.isViewingDocument(document)) {
                        outer.table.viewersPanel.clear();
                    }

                    outer.table.startCopyFilterAndSortSoon();
                    DocumentWindows.scheduleDocumentCheck();
                }

            {
                outer = DocumentTable$13.this;
                document = updatedDocument;
            }
            });
        }

        @Override
        public void documentAdded(AnnotatedPluginDocument annotatedplugindocument) {
            table.startCopyFilterAndSortSoon();
        }
    }
