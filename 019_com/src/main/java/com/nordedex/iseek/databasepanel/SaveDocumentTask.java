/*
 * Copies the handler's downloaded document into a writable database service, with extra properties
 * when a map is given. It then removes a superseded document from the document table and can
 * select the new copy. The save and the removal run on whichever thread calls run, while the
 * selection is posted to the Swing event thread. A DatabaseServiceException is shown in an error
 * message instead of being rethrown, and no removal or selection happens after it.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.Arrays;
import java.util.Map;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

class SaveDocumentTask implements Runnable {
	/**
	 * Null means the copy is saved without extra properties.
	 */
	final Map properties;
	final WritableDatabaseService writableService;
	/**
	 * Document to drop from the table after the save; null skips the removal.
	 */
	final AnnotatedPluginDocument existingDocument;
	final boolean selectAfterSave;
	final FullDocumentDownloadHandler owner;
	SaveDocumentTask(FullDocumentDownloadHandler handler, Map map, WritableDatabaseService writabledatabaseservice, AnnotatedPluginDocument annotatedplugindocument, boolean flag) {
		owner = handler;
		properties = map;
		writableService = writabledatabaseservice;
		existingDocument = annotatedplugindocument;
		selectAfterSave = flag;
	}
	public void run() {
        try {
            AnnotatedPluginDocument newDoc;
            if(properties == null) {
                newDoc = writableService.addDocumentCopy(owner.document, ProgressListener.EMPTY);
            } else {
                newDoc = writableService.addDocumentCopyWithProperties(owner.document, ProgressListener.EMPTY, properties);
            }

            if(existingDocument != null) {
                // Runs only after the copy was saved, so a failed save leaves the old document in
                // the table.
                owner.parent.this$0.documentTablePanel.getDocuments().removeAll(Arrays.asList(existingDocument));
            }

            if(selectAfterSave) {
                // Posted to the event thread because table selection is a Swing operation.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        owner.parent.this$0.documentTablePanel.getDocumentTable().setSelectedDocuments(new MemoryDocumentList(newDoc), true, false, false);
                    }
                });
            }

        } catch (DatabaseServiceException ex) {
            ErrorUtilities.displayExceptionMessage("Failed to save downloaded full document", ex);
        }
    }
}
