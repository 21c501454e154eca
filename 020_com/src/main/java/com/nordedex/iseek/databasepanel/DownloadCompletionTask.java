package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryField;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryImplementation;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import unnamed.DebugLog;

class DownloadCompletionTask implements Runnable {
    final AnnotatedDocument document;
    final DatabaseServicePanel$4 owner;

    DownloadCompletionTask(DatabaseServicePanel$4 owner, AnnotatedDocument downloadedDoc) {
        this.owner = owner;
        this.document = downloadedDoc;
    }

    @Override
    public void run() {
        // The list is copied into an array only because locateSummaryDocument takes one. The index
        // it returns is then used on the list itself, so the list must not change between here and
        // the removal below.
        AnnotatedPluginDocument[] summaryArray = this.owner.val$a$.toArray(new AnnotatedPluginDocument[this.owner.val$a$.size()]);
        int summaryIndex = this.owner.val$a$$.locateSummaryDocument(DownloadCompletionTask.this.document, summaryArray);
        // A negative index means "not found" and is handled further down. An index at or past the
        // array length breaks the service's contract, so it fails here, naming the service and the
        // bad index.
        if (summaryIndex >= summaryArray.length) {
            throw new IllegalStateException("Service " + this.owner.val$a$$.getUniqueID() + " returned " + summaryIndex + " from locateSummaryDocument(?," + summaryArray.length + ")");
        }
        boolean selected = false;
        Map properties = null;
        AnnotatedPluginDocument summaryDocument = null;
        if (summaryIndex >= 0) {
            summaryDocument = (AnnotatedPluginDocument) this.owner.val$a$.get(summaryIndex);
            // Folder-view properties are only fetched for writable services. A
            // DatabaseServiceException is printed and properties stays null, and that null is
            // passed on to AddToDatabaseTask.
            if (this.owner.this$0.databaseService instanceof WritableDatabaseService) {
                try {
                    AnnotatedPluginDocument folderViewDocumentForCurrentDatabase = ((WritableDatabaseService)this.owner.this$0.databaseService).getFolderViewDocument();
                    if (folderViewDocumentForCurrentDatabase != null) {
                        PluginDocument pluginDocument = folderViewDocumentForCurrentDatabase.getDocumentOrNull();
                        if (pluginDocument instanceof FolderViewDocument) {
                            properties = ((FolderViewDocument)pluginDocument).getFolderView().getPropertiesForDocument(summaryDocument.getURN());
                        }
                    }
                }
                catch (DatabaseServiceException e) {
                    e.printStackTrace();
                }
            }
            // Selection is read before the summary leaves the tracking state. It decides the
            // unread flag and is handed to whichever path adds the document.
            selected = this.owner.this$0.documentTablePanel.getDocumentTable().getSelectedDocuments().contains((AnnotatedDocument)summaryDocument);
            // removeAll with a one-element list drops every occurrence of the summary, not just
            // the first. The table is then given the updated set.
            this.owner.this$0.summariesBeingDownloaded.removeAll(Arrays.asList(summaryDocument));
            this.owner.this$0.documentTablePanel.getDocumentTable().setDocumentsBeingDownloaded(this.owner.this$0.summariesBeingDownloaded);
            // Removing by index keeps a later completion from matching this same summary again.
            this.owner.val$a$.remove(summaryIndex);
        } else {
            DebugLog.d("Failed to find summary document index for " + this.document.getName());
        }
        // If no summary was found, selected stays false, so the document is always marked unread.
        if (!selected) {
            DownloadCompletionTask.this.document.setUnread(true);
        }
        if (summaryDocument != null) {
            try {
                DocumentHistoryImplementation documentHistory = (DocumentHistoryImplementation)this.document.getDocumentHistory();
                boolean originalHistoryWasAutogenerated = true;
                for (DocumentHistoryEntry entry : documentHistory.getHistoryEntries()) {
                    boolean containsAutogeneratedMarker = false;
                    for (DocumentHistoryEntryField field : (List<DocumentHistoryEntryField>) (List) entry.getFields()) {
                        if (!field.getFieldCode().equals("com.nordedex.autogeneratedEntry")) continue;
                        containsAutogeneratedMarker = true;
                        break;
                    }
                    if (containsAutogeneratedMarker) continue;
                    originalHistoryWasAutogenerated = false;
                    break;
                }
                if (originalHistoryWasAutogenerated) {
                    // The summary's history is adopted and a "Downloaded / Full Sequence" entry is
                    // added after it. An IOException is only printed, and the method carries on.
                    documentHistory.replaceWith(summaryDocument.getDocumentHistory());
                    DocumentHistoryEntryImplementation entry = documentHistory.createDocumentHistoryEntry();
                    entry.addField("description", "Downloaded", "Full Sequence");
                    documentHistory.addHistoryEntry(entry);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The database add runs on its own thread named "addDocumentToDatabase", so run returns
        // without waiting. summaryDocument and properties may both be null here.
        if (this.owner.this$0.databaseService instanceof WritableDatabaseService) {
            WritableDatabaseService service = (WritableDatabaseService)this.owner.this$0.databaseService;
            AddToDatabaseTask addDocumentTask = new AddToDatabaseTask(this, properties, service, summaryDocument, selected);
            new Thread(addDocumentTask, "addDocumentToDatabase").start();
        } else {
            // For services that are not writable, the document goes straight into the table, using
            // the value owner.val$a gives for it. Any matched summary is then removed from the
            // table's documents.
            this.owner.this$0.documentTablePanel.addDocument(this.document, this.owner.val$a.lookup(this.document), selected);
            if (summaryDocument != null) {
                this.owner.this$0.documentTablePanel.getDocuments().removeAll(Arrays.asList(summaryDocument));
            }
        }
    }
}
