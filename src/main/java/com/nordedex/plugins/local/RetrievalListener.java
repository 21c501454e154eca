/*
 * Watches a folder for a LocalSearchRetrieval and turns repository events into search result
 * updates. Before its owner decides whether live changes are accepted, additions and removals are
 * buffered in the owner's pending collections; afterwards they go straight to addDocument or the
 * callback. Once the searched folder's view document changes, additions and removals are ignored
 * and the shared flag stops addDocument from applying view properties.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.databaseservice.FolderView;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.List;
import java.util.function.Supplier;

class RetrievalListener implements RepositoryListener {

    /**
     * Volatile because events and the supplier may be read on other threads.
     */
    private volatile boolean folderViewChanged;
    /**
     * Passed to addDocument so it reads the flag at the moment of the call.
     */
    private Supplier<Boolean> folderViewChangedSupplier;
    final LocalSearchRetrieval owner;
    RetrievalListener(LocalSearchRetrieval retrieval) {
        this.owner = retrieval;
        folderViewChanged = false;
        folderViewChangedSupplier = new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return isFolderViewChanged();
            }

            public Boolean isFolderViewChanged() {
                return folderViewChanged;
            }
        };
    }

    @Override
    public void folderChanged() {
    }

    @Override
    public void documentAdded(AnnotatedPluginDocument d, DirectoryRepository fl) {
        LocalSearchRetrieval.documentAddedCounter1.incrementAndGet();
        // Sequence searches and a changed folder view get no live additions.
        if(owner.aliasSearch) return;
        if(folderViewChanged) return;

        LocalSearchRetrieval.documentAddedCounter2.incrementAndGet();

        // When not browsing everything, only browse-style document type queries can accept a new
        // document; every other query ignores additions.
        if(!owner.browseAll) {
            // make sure the new document actually fits the search query
            if (owner.isExcludedFolder(fl)) return;
            if (LocalSearchRetrieval.isBrowseQuery(owner.query)) {
                if (!owner.matchesQueryTerm(d, owner.query)) {
                    // adding alias in browse mode
                    if (!owner.matchesQueryTerm(AliasDocument.followAlias(d), owner.query)) return;
                }
            } else {
                return;
            }
        }

        LocalSearchRetrieval.documentAddedCounter3.incrementAndGet();

        synchronized(owner.acceptsChanges) {
            if (!owner.acceptsChanges.get()) {
                // Buffered only while retrieve() has not yet taken the pending results; later
                // additions are dropped.
                synchronized(owner.listenerDetached) {
                    if(!owner.listenerDetached.get()) {
                        owner.pendingResults.put(d, fl);
                    }
                }
                return;
            }
        }

        LocalSearchRetrieval.documentAddedCounter4.incrementAndGet();

        try {
            owner.addDocument(d, null, null, folderViewChangedSupplier);
        } catch(IllegalArgumentException ex) {
            FolderViewDocument folderView = fl.getFolderView();
            List<?> propertyFields = null;
            String folderViewName = null;
            if(folderView != null) {
                folderViewName = folderView.getName();
                FolderView folderViewDef = folderView.getFolderView();
                if(folderViewDef != null) {
                    propertyFields = folderViewDef.getPropertyFields();
                }
            }
            throw new RuntimeException("Failed to add document. hasFolderViewChanged="+ folderViewChanged +
                    " and db="+fl.getPath()+" hasFolderView="+(folderView != null)+" folderViewName="+folderViewName
                    +" folderViewProperties="+propertyFields, ex);
        }
    }

    @Override
    public void documentRemoved(AnnotatedPluginDocument d) {
        if(folderViewChanged) return;
        // Same buffering rule as additions: removed from results directly when changes are
        // accepted, otherwise held until retrieve() replays or drops them.
        synchronized(owner.acceptsChanges) {
            if(owner.acceptsChanges.get()) {
                owner.callback.remove(d);
            }
            else {
                synchronized(owner.listenerDetached) {
                    if(!owner.listenerDetached.get()) {
                        owner.pendingDocuments.add(d);
                    }
                }
            }
        }
    }

    @Override
    public void folderViewDocumentChanged(AnnotatedPluginDocument d, DirectoryRepository fl) {
        // Only the searched folder's view counts; the flag is never reset.
        if(fl == owner.folder) {
            folderViewChanged = true;
        }
    }

    @Override
    public void documentModified(AnnotatedPluginDocument d) {
    }
}
