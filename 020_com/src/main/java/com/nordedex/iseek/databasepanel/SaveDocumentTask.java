/*
 * Saves the downloaded document held by a DownloadCompletionTask into a writable service as a
 * copy, with properties when given. On success it removes the original document from the database
 * panel's table and, if asked, selects the saved copy there. A save failure is reported and skips
 * both follow-up steps.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.DocumentCache;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.Arrays;
import java.util.Map;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

class SaveDocumentTask implements Runnable {
    final Map properties;
    final WritableDatabaseService targetService;
    final AnnotatedPluginDocument originalDocument;
    final boolean selectSaved;
    final DownloadCompletionTask documentList;

    SaveDocumentTask(DownloadCompletionTask documentList, Map properties, WritableDatabaseService targetService, AnnotatedPluginDocument originalDocument, boolean selectSaved) {
        this.documentList = documentList;
        this.properties = properties;
        this.targetService = targetService;
        this.originalDocument = originalDocument;
        this.selectSaved = selectSaved;
    }

    public void run() {
        try {
            final AnnotatedPluginDocument saved;
            // A null property map means a plain copy. Otherwise the properties are stored with the
            // copy.
            if (properties == null) {
                saved = targetService.addDocumentCopy(documentList.document, ProgressListener.EMPTY);
                
            } else {
                saved = targetService.addDocumentCopyWithProperties(documentList.document, ProgressListener.EMPTY, properties);
            }
            // Reached only after the copy succeeded, so a failed save never removes the original
            // from the table.
            if (originalDocument != null) {
                documentList.owner.databasePanel.documentTablePanel.getDocuments().removeAll(Arrays.asList(new AnnotatedPluginDocument[] {originalDocument}));
            }
            if (selectSaved) {
                // The selection is posted to the Swing event thread, since run may be called on
                // another thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        documentList.owner.databasePanel.documentTablePanel.getDocumentTable().setSelectedDocuments(new DocumentCache(saved), true, false, false);
                    }
                });
            }
        } catch (DatabaseServiceException e) {
            ErrorReporter.report("Failed to save downloaded full document", e);
        }
    }
}
