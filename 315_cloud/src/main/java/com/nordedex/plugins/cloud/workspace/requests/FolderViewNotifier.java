/*
 * Keeps a retrieve callback told which documents belong to a result, adding folder-view properties
 * when a folder-view document is found. The code relies on this order: resolveFolder looks the
 * document up by URN, fetchFolderView loads its FolderView, then notifyAdded and notifyChanged
 * register tasks on a CallbackRegistry that call the callback later. The shared notifiedDocuments
 * set is what keeps each document from being announced twice.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.databaseservice.FolderView;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public final class FolderViewNotifier {
    /**
     * An URN referencing a document that contains a Folder View document.
     */
    @Nullable
    private final URN urn;
    private final RetrieveCallback callback;
    /**
     * A description used in the names of the notification tasks
     */
    private final String description;
    /**
     * The set of documents that have been notified so far
     */
    private final Set<AnnotatedPluginDocument> notifiedDocuments = new HashSet<>();

    private AnnotatedPluginDocument folderDocument;
    private FolderView folderView;

    public FolderViewNotifier(RetrieveCallback callback, String description, @Nullable URN urn) {
        // A null URN means resolveFolder never looks anything up, and every property map stays
        // empty.
        this.urn = urn == null ? null : new URN(urn);
        Preconditions.checkNotNull(callback);
        this.callback = callback;
        this.description = description;
    }

    public void resolveFolder(WorkspaceLocalDataManager workspaceLocalDataManager) {
        if (urn != null) {
            CloudLocalDocumentState documentState = workspaceLocalDataManager.getDocumentStateByUrn(urn);
            // Only a FOUND state sets folderDocument; a found document that is not a
            // FolderViewDocument throws IllegalArgumentException.
            if (documentState.tag == CloudLocalDocumentState.Tag.FOUND) {
                folderDocument = documentState.getDocument();
                Preconditions.checkArgument(FolderViewDocument.class.isAssignableFrom(folderDocument.getDocumentClass()),
                        "Folder View APD's document was: " + folderDocument.getDocumentClass());
            }
        }
    }

    public void fetchFolderView() throws RequestExecutionException {
        if (folderDocument != null) {
            Preconditions.checkArgument(FolderViewDocument.class.isAssignableFrom(folderDocument.getDocumentClass()),
                    "Folder View APD's document was: " + folderDocument.getDocumentClass());
            try {
                folderView = ((FolderViewDocument)folderDocument.getDocument()).getFolderView();
            } catch (DocumentOperationException e) {
                throw new RequestExecutionException("Failed to fetch folder view document", e, false);
            }
        }
    }

    public void notifyAdded(CallbackRegistry callbacks, AnnotatedPluginDocument apd) {
        // The set is updated now rather than when the task runs, so a repeat call for the same
        // document returns early.
        if (!notifiedDocuments.add(apd)) {
            return;
        }
        // The view is captured at registration, so the reset at the end of notifyChanged does not
        // affect tasks that are already registered.
        final FolderView finalView = folderView;
        callbacks.register("notify " + description + " for new documents", () -> {
            Map<String, Object> properties = Map.of();
            if (finalView != null) {
                properties = finalView.getPropertiesForDocument(apd.getURN());
            }
            callback.add(apd, properties);
        });
    }

    public void notifyChanged(CallbackRegistry callbacks, Collection<AnnotatedPluginDocument> documents) {
        Set<AnnotatedPluginDocument> documentSet;
        // A Set argument is used directly; any other collection is first copied into a HashSet,
        // which also drops duplicates.
        if (documents instanceof Set) {
            documentSet = (Set<AnnotatedPluginDocument>)documents;
        } else {
            documentSet = Sets.newHashSet(documents);
        }
        // Sets.difference returns live views, and notifyAdded adds to notifiedDocuments while
        // inserted is iterated, so both differences are copied first. Example: notified {A, B} and
        // documents [B, C] give inserted {C} and removed {A}.
        LinkedHashSet<AnnotatedPluginDocument> inserted = new LinkedHashSet<>(Sets.difference(documentSet, notifiedDocuments));
        LinkedHashSet<AnnotatedPluginDocument> removed = new LinkedHashSet<>(Sets.difference(notifiedDocuments, documentSet));
        inserted.forEach(apd -> notifyAdded(callbacks, apd));
        callbacks.register("notify " + description + " for removed documents", () -> {
            for (AnnotatedPluginDocument apd : removed) {
                // callback.remove runs only if the document is still in the set when the task
                // executes.
                if (notifiedDocuments.remove(apd)) {
                    callback.remove(apd);
                }
            }
        });
        // Documents notified after this call get empty properties unless resolveFolder and
        // fetchFolderView run again.
        folderDocument = null;
        folderView = null;
    }
}
