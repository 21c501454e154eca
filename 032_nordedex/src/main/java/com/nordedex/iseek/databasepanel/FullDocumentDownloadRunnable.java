package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.DocumentList;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryField;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryImplementation;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

class FullDocumentDownloadRunnable implements Runnable{
    final AnnotatedPluginDocument document;
    final DatabaseServicePanel$8 owner;

    FullDocumentDownloadRunnable(DatabaseServicePanel$8 owner, AnnotatedPluginDocument document) {
        this.owner = owner;
        this.document = document;
    }

    public void run(){
        // The summary list is copied into an array because the locator takes an array; the index
        // it returns is used against the live list further down.
        final AnnotatedPluginDocument[] summariesAsArray = owner.summaryDocuments.toArray(new AnnotatedPluginDocument[owner.summaryDocuments.size()]);
        final int correspondingSummaryIndex = owner.summaryLocator.locateSummaryDocument(document, summariesAsArray);
        // A negative index means no match; an index past the end, such as 3 for a three-element
        // array, stops the run with an exception naming the service.
        if(correspondingSummaryIndex >= summariesAsArray.length) {
            throw new IllegalStateException("Service "+owner.summaryLocator.getUniqueID() + " returned " + correspondingSummaryIndex + " from locateSummaryDocument(?,"+summariesAsArray.length+")");
        }
        AnnotatedPluginDocument correspondingSummaryTmp;
        boolean selectedFlagTmp = false;
        Map<String, Object> propertiesTmp = null;
        // Only a matched summary gets properties, selection handling and removal from the
        // bookkeeping; otherwise correspondingSummaryTmp stays null and every later summary step
        // is skipped.
        if(correspondingSummaryIndex >= 0) {
            correspondingSummaryTmp = owner.summaryDocuments.get(correspondingSummaryIndex);
            // Folder-view properties for the summary's URN let the saved copy keep them; a failure
            // only prints the trace and leaves propertiesTmp null, which later selects
            // addDocumentCopy over addDocumentCopyWithProperties.
            if(owner.panel.databaseService instanceof WritableDatabaseService) {
                try {
                    AnnotatedPluginDocument folderViewDoc = ((WritableDatabaseService)owner.panel.databaseService).getFolderViewDocument();
                    if(folderViewDoc != null) {
                        PluginDocument folderView = folderViewDoc.getDocumentOrNull();
                        if(folderView instanceof FolderViewDocument){
                            propertiesTmp = ((FolderViewDocument)folderView).getFolderView().getPropertiesForDocument(correspondingSummaryTmp.getURN());
                        }
                    }
                } catch (DatabaseServiceException e) {
                    e.printStackTrace();
                }
            }
            // The holder carries the selection result out of the inner Runnable, which can only
            // capture final locals.
            final AtomicBoolean selectedHolder = new AtomicBoolean(selectedFlagTmp);
            final AnnotatedPluginDocument summary = correspondingSummaryTmp;
            ThreadUtilities.invokeNowOrWait(new Runnable(){
                public void run(){
                    // The flag becomes true only when the service panel is selected, exactly one
                    // row is selected and that row is the summary; with several rows selected, the
                    // selection is cleared and the flag stays false.
                    if(owner.panel.documentTablePanel.isServicePanelSelected()) {
                        if(owner.panel.documentTablePanel.getDocumentTable().getSelectedRowCount() == 1) {
                            selectedHolder.set( owner.panel.documentTablePanel.getDocumentTable().getSelectedDocuments().contains(summary) );
                        }
                        else if(owner.panel.documentTablePanel.getDocumentTable().getSelectedRowCount() > 0) {
                            owner.panel.documentTablePanel.getDocumentTable().clearSelection();
                        }
                    }

                }});
            selectedFlagTmp = selectedHolder.get();
            // Under the lock, the summary leaves the in-progress set, the table gets the updated
            // set, and the summary is removed from owner.summaryDocuments at the index found
            // above.
            synchronized(owner.panel.downloadFullDocumentLock) {
                owner.panel.summariesBeingDownloaded.removeAll(Arrays.asList(summary));
                owner.panel.documentTablePanel.getDocumentTable().setDocumentsBeingDownloaded(owner.panel.summariesBeingDownloaded);
                owner.summaryDocuments.remove(correspondingSummaryIndex);
            }
        }
        else{
            ActivityLog.e("Failed to find summary document index for "+document.getName());
            correspondingSummaryTmp = null;
        }
        //copy all history entries from the summary to the full doc if . . .
        // (a) the summary matches a document from the web service summaries
        // (b) the full doc doesn't have any history entries that aren't auto-generated
        if(!selectedFlagTmp) {
            document.setUnread(true);
        }
        final AnnotatedPluginDocument correspondingSummary = correspondingSummaryTmp;
        if(correspondingSummary != null) {
            try {
                DocumentHistoryImplementation fullDocumentHistory = ((DocumentHistoryImplementation)(document.getDocumentHistory()));
                boolean onlyAutogeneratedHistory = true;
                for(DocumentHistoryEntry entry : fullDocumentHistory.getHistoryEntries()) {
                    boolean foundAutogeneratedField = false;
                    for(DocumentHistoryEntryField field : entry.getFields()) {
                        if(field.getFieldCode().equals("com.nordedex.autogeneratedEntry")) {
                            foundAutogeneratedField = true;
                            break;
                        }
                    }
                    if(!foundAutogeneratedField) {
                        onlyAutogeneratedHistory = false;
                        break;
                    }
                }
                if(onlyAutogeneratedHistory) {
                    // The summary's history replaces the full one, and a Downloaded / Full
                    // Sequence entry is appended after it.
                    fullDocumentHistory.replaceWith(correspondingSummary.getDocumentHistory());
                    DocumentHistoryEntryImplementation newEntry = fullDocumentHistory.createDocumentHistoryEntry();
                    newEntry.addField("description", "Downloaded", "Full Sequence");
                    fullDocumentHistory.addHistoryEntry(newEntry);
                }
            } catch (IOException e) {
                //Failed copying history from the summary document to the full document, but otherwise we have a full document so nothing to worry about
                e.printStackTrace();
            }
        }

        boolean selectedFlag = selectedFlagTmp;

        if(owner.panel.databaseService instanceof WritableDatabaseService) {
            WritableDatabaseService writable = (WritableDatabaseService)owner.panel.databaseService;
            try {
                // the saved copy is added and the summary removed while holding the table's lock
                final DocumentList documents = owner.panel.documentTablePanel.getDocuments();
                Lock writeLock = documents.getReadBlockingLock();
                writeLock.lock();
                final AnnotatedPluginDocument savedDocument;
                try {
                    if(propertiesTmp == null) {
                        savedDocument = writable.addDocumentCopy(document, ProgressListener.EMPTY);
                    }
                    else {
                        savedDocument = writable.addDocumentCopyWithProperties(document, ProgressListener.EMPTY, propertiesTmp);
                    }
                    if(correspondingSummary != null) {
                        documents.removeAll(Arrays.asList(correspondingSummary));
                    }
                }
                finally{
                    // Unlocking in finally releases the lock even when the save throws
                    // DatabaseServiceException.
                    writeLock.unlock();
                }
                // The saved copy, not the downloaded object, is selected, and this runs on the
                // event thread via invokeLater because the table is a Swing component.
                if(selectedFlag) {
                    SwingUtilities.invokeLater(new Runnable(){
                        public void run() {
                            owner.panel.documentTablePanel.getDocumentTable().setSelectedDocuments(Collections.singletonList(savedDocument), true, false, false);
                        }
                    });
                }
            } catch (DatabaseServiceException e) {
                ErrorUtilities.reportError("Failed to save downloaded full document", e);
            }
        }
        else{
            // Without a writable service there is no saved copy: the downloaded document itself
            // goes into the table with the owner's properties and the selection flag.
            owner.panel.documentTablePanel.addDocument(document, owner.propertySource.getProperties(document), selectedFlag);
            if(correspondingSummary != null) {
                owner.panel.documentTablePanel.getDocuments().removeAll(Arrays.asList(correspondingSummary));
            }
        }
    }
}
