/*
 * Makes sure a set of documents, named by URN, is loaded into the cloud workspace, and returns the
 * URNs that are present afterwards. beforeExecute moves URNs that are already FOUND from
 * pendingUrns into foundUrns. download lists only the pending URNs on the service and drops any
 * that no longer exist. applyResult then fetches each returned context into the workspace and adds
 * the URN of each document it produces to foundUrns, which is also the result.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.LazyStream;
import com.nordedex.plugins.cloud.client.exceptions.DocumentNotFoundException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.NamedRunnableList;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.model.FolderContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jebl.util.ProgressListener;

/**
 * Load a set of documents into the cloud workspace.
 * The documents are identified by their URN, not by the UUID.
 */
public class LoadDocumentsRequest extends WorkspaceRequest<List<FolderContext>, List<URN>> {

    private final List<URN> urns;
    /**
     * Already-loaded URNs come first, followed by the URNs of documents that applyResult fetches.
     */
    private final List<URN> foundUrns;
    private final List<URN> pendingUrns;

    public LoadDocumentsRequest(ProgressListener progressListener, List<URN> urns) {
        super(progressListener);
        // Copied into new lists, so removing pending URNs never alters the caller's list.
        this.urns = new ArrayList<>(urns);
        this.foundUrns = new ArrayList<>(urns.size());
        this.pendingUrns = new ArrayList<>(this.urns);
    }

    @Override
    public void applyLock(WorkspaceItemLock locker) {
        locker.lockUrns(urns, false);
    }

    @Override
    public void beforeExecute(CloudWorkspaceManager2 manager) throws RequestExecutionException {
        // Removing through the iterator lets entries be dropped while the loop is still walking
        // the list.
        for (Iterator<URN> iterator = pendingUrns.iterator(); iterator.hasNext(); ) {
            URN urn = iterator.next();

            CloudLocalDocumentState state = manager.getDocumentStateByUrn(urn);
            if (state.tag == CloudLocalDocumentState.Tag.FOUND) {
                foundUrns.add(urn);
                iterator.remove();
            }
        }
    }

    @Nullable
    @Override
    public List<FolderContext> download(CloudService cloudService) throws RequestExecutionException {
        // When every URN is already loaded, no service call is made and an empty list goes to
        // applyResult.
        if (pendingUrns.isEmpty()) {
            return List.of();
        }

        LazyStream<FolderContext> items = cloudService.listItemsByUrn(getProgressListener(), pendingUrns.toArray(URN[]::new));

        List<FolderContext> results = new ArrayList<>();
        while (items.hasNext(getCancelable())) {
            try {
                // Errors other than DocumentNotFoundException propagate from getOrThrow and end
                // the download.
                results.add(items.next().getOrThrow());
            } catch (DocumentNotFoundException e) {
                // Documents that no longer exist are skipped
            }
        }
        return results;
    }

    @Nonnull
    @Override
    public List<URN> applyResult(CloudWorkspaceManager2 manager, List<FolderContext> downloadedDocuments, NamedRunnableList pendingWork) throws RequestExecutionException {
        for (FolderContext folder : downloadedDocuments) {
            Optional<AnnotatedPluginDocument> document = manager.fetchDocument(folder, pendingWork);
            if (document.isPresent()) {
                // Only documents that fetchDocument actually returns are counted as found.
                foundUrns.add(document.get().getURN());
            }
        }
        // Example: with three URNs, one already FOUND and one missing on the server, the result
        // holds two URNs, the loaded one first.
        return foundUrns;
    }
}
