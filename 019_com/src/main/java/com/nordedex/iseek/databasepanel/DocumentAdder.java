/*
 * Takes a source document and puts it in place of its matching entry in the owner's summary list.
 * It asks the owner's summary service for the entry's index, then removes that entry from the list
 * and from the panel's downloading set, and records whether it was selected. If the entry's
 * folder-view properties can be read, it records those too. With a writable database service, a
 * new thread adds the document, restores the selection, commits, and asks the searcher to download
 * the removed entry. Otherwise the document is added straight to the table panel, and the old
 * entry is removed from it.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import javax.swing.JOptionPane;

class DocumentAdder implements Runnable {
    final AnnotatedDocument sourceDocument;
    final DatabaseServicePanel$18 owner;

    DocumentAdder(DatabaseServicePanel$18 owner, AnnotatedDocument sourceDocument) {
        this.owner = owner;
        this.sourceDocument = sourceDocument;
    }

    public void run() {
        // The service searches an array snapshot, so the index it returns matches the list only
        // while the list is unchanged, which holds until the remove further down.
        AnnotatedPluginDocument[] apds = owner.summaries.toArray(new AnnotatedPluginDocument[owner.summaries.size()]);
        int index = owner.summaryService.locateSummaryDocument(sourceDocument, apds);
        // A negative index means not found, and that case is handled below; an index at or past
        // the array length breaks the service's contract and aborts the run.
        if (index >= apds.length) throw new IllegalStateException("Service " + owner.summaryService.getUniqueID() + " returned " + index + " from locateSummaryDocument(?," + apds.length + ")");
        AnnotatedPluginDocument removed = null;
        AnnotatedPluginDocument summary;
        boolean wasSelected = false;
        // Stays null unless the folder view supplies properties; a null here makes the save fall
        // back to the owner's property provider.
        Map properties = null;
        if (index >= 0) {
            summary = owner.summaries.get(index);

            if (owner.panel.databaseService instanceof WritableDatabaseService) {
                try {
                    AnnotatedPluginDocument folderViewDoc = ((WritableDatabaseService) owner.panel.databaseService).getFolderViewDocument();
                    if (folderViewDoc != null) {
                        PluginDocument doc = folderViewDoc.getDocumentOrNull();
                        if (doc instanceof FolderViewDocument) {
                            // The properties are looked up by the summary's URN, so the added
                            // document takes on what the folder view held for the entry it
                            // replaces.
                            properties = ((FolderViewDocument) doc).getFolderView().getPropertiesForDocument(summary.getURN());
                        }
                    }
                } catch (DatabaseServiceException e) {
                    // A failure to read the folder view is only printed, and the save goes ahead
                    // with properties still null.
                    e.printStackTrace();
                }
            }
            // The selection must be read before the summary leaves the list and table, or the
            // check could no longer find it.
            wasSelected = owner.panel.documentTablePanel.getDocumentTable().getSelectedDocuments().contains(summary);
            // removeAll with a one-element list drops every occurrence of the summary, not just
            // the first.
            owner.panel.summariesBeingDownloaded.removeAll(Arrays.asList(summary));
            // Pushes the shrunken set back to the table so the entry stops showing as downloading.
            owner.panel.documentTablePanel.getDocumentTable().setDocumentsBeingDownloaded(owner.panel.summariesBeingDownloaded);
            removed = owner.summaries.remove(index);
        } else Logs.warning("Failed to find summary document index for " + sourceDocument.getName());
        // Runs even when no index was found, since wasSelected is then still false, so such
        // documents are marked unread.
        if (!wasSelected) {
            sourceDocument.setUnread(true);
        }
        if (owner.panel.databaseService instanceof WritableDatabaseService) {
            // The locals are copied into finals so the anonymous Runnables below can capture them.
            final Map finalProperties = properties;


            final WritableDatabaseService service = ((WritableDatabaseService) owner.panel.databaseService);
            final AnnotatedPluginDocument finalRemoved = removed;
            final boolean finalWasSelected = wasSelected;
            final Runnable saveDocument = new Runnable() {
                public void run() {
                    try {
                        // Runs on the worker thread; the folder-view properties win over the
                        // provider's whenever they were found.
                        service.addDocument(sourceDocument, finalProperties == null ? owner.propertyProvider.getProperties(sourceDocument) : finalProperties);
                        // invokeNowOrWait blocks until the selection is restored on the UI thread,
                        // so it happens before commitChanges.
                        ThreadUtilities.invokeNowOrWait(new Runnable() {
                            public void run() {
                                if (finalWasSelected) {
                                    owner.panel.documentTablePanel.setSelectedDocuments(Arrays.asList(owner.panel.getSelectedDatabaseServiceDocument2(sourceDocument)));
                                }
                            }
                        });
                        service.commitChanges();
                        // The follow-up download is queued with invokeNowOrLater, and its callback
                        // ignores the outcome.
                        ThreadUtilities.invokeNowOrLater(new Runnable() {
                            public void run() {
                                owner.panel.databaseSearcher.downloadDocuments(owner.panel.databaseService, new AnnotatedPluginDocument[]{finalRemoved}, new DatabaseSearcher.SearchCallback() {
                                    public void onComplete(boolean success) {

                                    }
                                });

                            }
                        });
                    } catch (SQLException e) {
                        JOptionPane.showMessageDialog(owner.panel.documentTablePanel, "Could not add document(s) to database");
                    } catch (DatabaseServiceException e) {
                        JOptionPane.showMessageDialog(owner.panel.documentTablePanel, e.getMessage());
                    } catch (final Exception e) {
                        e.printStackTrace();
                        ThreadUtilities.invokeNowOrLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(owner.panel.documentTablePanel, "Error adding document to database " + service.getName() + ": " + e.getMessage());
                            }
                        });
                    }
                }
            };
            // A named thread keeps the add and commit off the caller's thread; run returns right
            // after starting it.
            Thread t = new Thread(saveDocument,"addDocumentToDatabase");
            t.start();
        } else {
            // Without a writable service, nothing is persisted: the table panel gets the document
            // directly, with the provider's properties and the earlier selection flag.
            owner.panel.documentTablePanel.addDocument(sourceDocument, owner.propertyProvider.getProperties(sourceDocument), wasSelected);
            if (removed != null) {
                owner.panel.documentTablePanel.getDocuments().removeAll(Arrays.asList(removed));
            }
        }
    }
}
