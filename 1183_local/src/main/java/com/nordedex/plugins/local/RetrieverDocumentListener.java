/*
 * Carries folder change events into a running DocumentRetriever. Additions are filtered the way
 * the query would filter them, and both additions and removals are queued in the retriever's
 * pending collections until it decides whether to accept changes; after that they are forwarded to
 * the callback or dropped. A change to the searched folder's view document sets a flag that stops
 * further forwarding.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.databaseservice.FolderView;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.utilities.ValueSupplier;

import java.util.List;

class RetrieverDocumentListener implements DocumentListener {
    final DocumentRetriever retriever;
    /**
     * Set only by folderViewDocumentChanged and never cleared.
     */
    private volatile boolean folderViewChanged;

    /**
     * Passed to addDocument so it reads the flag's current value on each call.
     */
    private ValueSupplier<Boolean> folderViewChangedSupplier;

    RetrieverDocumentListener(DocumentRetriever retriever) {
        this.retriever = retriever;
        this.folderViewChanged = false;
        this.folderViewChangedSupplier = new ValueSupplier<Boolean>() {
            public Boolean getValue() {
                return folderViewChanged;
            }

            @Override
            public Object get() {
                return getValue();
            }
        };
    }

    /**
     * Ignored for BLAST searches. For non-browse queries only document-type queries whose value
     * the document's indexed contents match get through, so live additions for any other query
     * kind never reach the callback.
     */
    public void documentAdded(AnnotatedPluginDocument doc, LocalFolder docFolder) {
        DocumentRetriever.documentAdded1.incrementAndGet();
        if (retriever.usesBlast) {
            return;
        }
        if (folderViewChanged) {
            return;
        }        
        DocumentRetriever.documentAdded2.incrementAndGet();
        if (!retriever.browse) {
            if (retriever.isExcludedFolder(docFolder)) {
                return;
            }
            if (!retriever.isDocumentTypeQuery(retriever.query) || !retriever.matchesTextQuery(doc, retriever.query)) {
                return;
            }
        }
        DocumentRetriever.documentAdded3.incrementAndGet();
        // While not accepting, the addition is queued only before finished is set and dropped
        // after it.
        synchronized (retriever.acceptingChanges) {
            if (!retriever.acceptingChanges.get()) {
                synchronized (retriever.finished) {
                    if (!retriever.finished.get()) {
                        retriever.pendingFolders.put(doc, docFolder);
                    }
                }
                return;
            }
        }
        DocumentRetriever.documentAdded4.incrementAndGet();
        // An IllegalArgumentException is rethrown with the flag, folder path and view details
        // attached.
        try {
            retriever.addDocument(doc, null, null, folderViewChangedSupplier);
        } catch (IllegalArgumentException e) {
            //add some context information

            FolderViewDocument viewDocument = docFolder.getFolderViewDocument();
            List<DocumentField> fields = null;
            String name = null;
            if (viewDocument != null) {
                name = viewDocument.getName();
                FolderView folderView = viewDocument.getFolderView();
                if (folderView != null) {
                    fields = folderView.getPropertyFields();
                }
            }
            throw new RuntimeException("Failed to add document. hasFolderViewChanged=" + folderViewChanged + " and db=" + docFolder.getPath() + " hasFolderView=" + (viewDocument != null) + " folderViewName=" + name + " folderViewProperties=" + fields, e);
        }
    }

    /**
     * Removals are not filtered by the query; they are forwarded, queued or dropped by the same
     * rules as additions.
     */
    public void documentRemoved(AnnotatedPluginDocument doc) {
        if (folderViewChanged) {
            return;
        }
        synchronized (retriever.acceptingChanges) {
            if (retriever.acceptingChanges.get()) {
                retriever.callback.remove(doc);
            } else {
                synchronized (retriever.finished) {
                    if (!retriever.finished.get()) {
                        retriever.pendingDocuments.add(doc);
                    }
                }
            }
        }
    }

    /**
     * Content changes are not tracked by the retriever.
     */
    public void documentsChanged() {
    }

    public void documentChanged(AnnotatedPluginDocument doc) {
    }

    /**
     * Only a view change in the searched folder sets the flag.
     */
    public void folderViewDocumentChanged(AnnotatedPluginDocument doc, LocalFolder docFolder) {
        if (docFolder == retriever.folder) {
            folderViewChanged = true;
        }
    }

}
