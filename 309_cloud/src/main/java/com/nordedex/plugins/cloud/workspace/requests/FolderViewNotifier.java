package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.databaseservice.FolderView;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.TaskQueue;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Wrapper for logic that tracks an associated {@link com.nordedex.geneious.publicapi.databaseservice.FolderView FolderView} for
 * requests that fetch and sync a set of documents into a folder.
 * <p>
 * Finds an associated {@link com.nordedex.geneious.publicapi.databaseservice.FolderView FolderView} (from a Folder)
 * that has previously been fetched and cached locally based on a passed in {@link com.nordedex.geneious.publicapi.documents.URN URN}
 * </p>
 * <p>
 * Notifies the given {@link com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback callback} when documents are added or removed.
 * </p>
 */
public final class FolderViewNotifier {
    @Nullable
    private final URN folderUrn;
    private final RetrieveCallback callback;
    private final String description;
    private final Set<AnnotatedPluginDocument> notifiedDocuments = new HashSet<>();
    private AnnotatedPluginDocument folderDocument;
    private FolderView folderView;

    /**
     * @param callback    The callback to notify when documents are added or removed.
     * @param description A human-readable description of the callback for task notifications not seen by the user.
     * @param folderUrn   The {@link URN} of the folder. The cached {@link com.nordedex.geneious.publicapi.databaseservice.FolderView FolderView}
     *                    will be found from this folder's document.
     */
    public FolderViewNotifier(RetrieveCallback callback, String description, @Nullable URN folderUrn) {
        // The URN is copied so later changes to the caller's instance cannot redirect which folder
        // is looked up.
        this.folderUrn = folderUrn == null ? null : new URN(folderUrn);
        Preconditions.checkNotNull(callback);
        this.callback = callback;
        this.description = description;
    }

    /**
     * Call before fetching a {@link com.nordedex.geneious.publicapi.databaseservice.FolderView FolderView}.
     * Finds the folder document associated with the provided URN so that its {@link com.nordedex.geneious.publicapi.databaseservice.FolderView FolderView}
     * can be loaded by {@link #fetchFolderView()}.
     * <p>
     * If the provided folderUrn is <code>null</code> or there is no folder document associated with that URN then this call will be ignored.
     * </p>
     *
     * @param workspaceManager Workspace manager for finding a document with the given URN
     */
    public void loadFolderDocument(CloudWorkspaceManager2 workspaceManager) {
        if (folderUrn != null) {
            CloudLocalDocumentState documentState = workspaceManager.getDocumentStateByUrn(folderUrn);
            // Any state other than FOUND leaves folderDocument null, so fetchFolderView does
            // nothing and notifications carry empty properties.
            if (documentState.tag == CloudLocalDocumentState.Tag.FOUND) {
                folderDocument = documentState.getDocument();
                // Fails fast here, in the foreground step, if the URN names a document that is not
                // a folder view.
                Preconditions.checkArgument(FolderViewDocument.class.isAssignableFrom(folderDocument.getDocumentClass()),
                        "Folder View APD's document was: " + folderDocument.getDocumentClass());
            }
        }
    }

    /**
     * Call in the background part of a request, after {@link #loadFolderDocument(CloudWorkspaceManager2)}.
     * <p>
     * Loads a {@link com.nordedex.geneious.publicapi.databaseservice.FolderView FolderView} from the {@link com.nordedex.geneious.publicapi.documents.Document Document}
     * associated with the {@link com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument APD}.
     * </p>
     *
     * @throws RequestExecutionException If the {@link com.nordedex.geneious.publicapi.databaseservice.FolderView FolderView} document can't be loaded
     */
    public void fetchFolderView() throws RequestExecutionException {
        // A null folderDocument is not an error: notifications then proceed without folder view
        // properties.
        if (folderDocument != null) {
            Preconditions.checkArgument(FolderViewDocument.class.isAssignableFrom(folderDocument.getDocumentClass()),
                    "Folder View APD's document was: " + folderDocument.getDocumentClass());
            try {
                this.folderView = ((FolderViewDocument) folderDocument.getDocument()).getFolderView();
            } catch (DocumentOperationException e) {
                throw new RequestExecutionException("Failed to fetch folder view document", e, false);
            }
        }
    }

    /**
     * Notifies the {@link #callback} when a {@link AnnotatedPluginDocument document} is added to the folder.
     * <p>
     * Also, tracks added documents in {@link #notifiedDocuments} for the purpose of eventually notifying when they are removed.
     * </p>
     *
     * @param taskQueue Task queue to run notifications on
     * @param document  The document that has been added
     */
    public void notifyAdded(TaskQueue taskQueue, AnnotatedPluginDocument document) {
        // Set.add returns false for a document already notified, so each document is reported to
        // the callback at most once until it is removed.
        if (!notifiedDocuments.add(document)) {
            return;
        }
        // Captured into a local because syncDocuments clears folderView before the queued task may
        // run.
        FolderView view = folderView;
        taskQueue.addTask("notify " + description + " for new documents", () -> {
            Map<String, Object> documentProperties = Map.of();
            if (view != null) {
                documentProperties = view.getPropertiesForDocument(document.getURN());
            }
            callback.add(document, documentProperties);
        });
    }

    /**
     * Compares the given documents with those already notified and notifies {@link #callback} of additions/removal.
     *
     * @param taskQueue Task queue that all notifications will be added to
     * @param documents Documents to be tracked
     */
    public void syncDocuments(TaskQueue taskQueue, Collection<AnnotatedPluginDocument> documents) {
        // A Set input is used as is; any other collection is deduplicated into a new HashSet.
        Set<AnnotatedPluginDocument> newSet = documents instanceof Set ? (Set<AnnotatedPluginDocument>) documents : Sets.newHashSet(documents);

        // Both differences are live views over notifiedDocuments, so they are read only after
        // notifyAdded has updated that set.
        Sets.SetView<AnnotatedPluginDocument> added = Sets.difference(newSet, notifiedDocuments);
        Sets.SetView<AnnotatedPluginDocument> removed = Sets.difference(notifiedDocuments, newSet);
        // Adds are queued before the removal task, so callbacks see additions first.
        added.forEach(doc -> notifyAdded(taskQueue, doc));
        taskQueue.addTask("notify " + description + " for removed documents", () -> {
            // Copy the view, as it is backed by the set being modified
            for (AnnotatedPluginDocument removedDoc : new ArrayList<>(removed)) {
                // The remove check guards against reporting a document twice if another task
                // already removed it.
                if (notifiedDocuments.remove(removedDoc)) {
                    callback.remove(removedDoc);
                }
            }
        });
        // Clearing these forces the next request to call loadFolderDocument and fetchFolderView
        // again instead of reusing a stale view.
        this.folderDocument = null;
        this.folderView = null;
    }
}
