/*
 * Loads cloud documents by URN into the local workspace and returns the ones that ended up
 * present. download lists the URNs on the service and queues each FolderContext it finds as a
 * change. The applyChanges overloads then fetch each queued context into the workspace, release
 * its document lock and record the document. applyResult looks up every recorded document again
 * and keeps only those still in the FOUND state. The documents list is the state these phases
 * share and is created fresh in beforeExecute.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.cloud.client.CallResult;
import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.LazyStream;
import com.nordedex.plugins.cloud.client.exceptions.DocumentNotFoundException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.primitives.LocalDocument;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.DocumentLockSet;
import com.nordedex.plugins.cloud.workspace.NamedRunnableList;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.model.FolderContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class DownloadDocumentsRequest extends WorkspaceRequest<Void, List<LocalDocument>> {

    private final URN[] urns;
    /**
     * Filled by applyChanges, one entry per document that fetchDocument produced.
     */
    private List<AnnotatedPluginDocument> documents;

    public DownloadDocumentsRequest(ProgressListener progressListener, URN[] urns) {
        super(progressListener);
        this.urns = urns;
    }

    @Override
    public void applyLock(WorkspaceItemLock locker) {
        locker.lockUrns(Arrays.asList(urns), false);
    }

    @Override
    public void beforeExecute(CloudWorkspaceManager2 manager) throws RequestExecutionException {
        // Sized to the number of URNs, the most documents that can be recorded.
        documents = new ArrayList<>(urns.length);
    }

    @Nullable
    @Override
    public Void download(CloudService cloudService) throws RequestExecutionException {
        // An empty URN array ends the request with no service call, and no changes are queued.
        if (urns.length == 0) {
            return null;
        }
        LazyStream<FolderContext> items = cloudService.listItemsByUrn(getProgressListener(), urns);
        RequestExecutionException error = null;
        while (items.hasNext(getCancelable())) {
            CallResult<FolderContext> result = items.next();
            if (result.hasError()) {
                // Documents missing on the server are skipped without error.
                if (!(result.getError() instanceof DocumentNotFoundException)) {
                    // The first other error is kept and later ones are attached as suppressed; for
                    // example, three failures throw the first with two suppressed.
                    if (error == null) {
                        error = result.getError();
                    } else {
                        error.addSuppressed(result.getError());
                    }
                }
                continue;
            }
            // Queues the context as a change; the Object overload of applyChanges receives it
            // later.
            addChange(result.getValue());
        }
        // Thrown only after the whole stream is consumed, so contexts that succeeded are already
        // queued.
        if (error != null) {
            throw error;
        }

        return null;
    }

    @Override
    public List<LocalDocument> applyResult(CloudWorkspaceManager2 manager, Void __, NamedRunnableList pendingWork) throws RequestExecutionException {
        List<LocalDocument> result = new ArrayList<>();
        for (AnnotatedPluginDocument document : documents) {
            CloudLocalDocumentState doc = manager.getDocumentStateByUrn(document.getURN());
            // Documents that are no longer FOUND are left out of the result.
            if (doc.tag == CloudLocalDocumentState.Tag.FOUND) {
                result.add(doc.getDocument());
            }
        }

        return result;
    }

    protected void applyChanges(CloudWorkspaceManager2 manager, DocumentLockSet locks, NamedRunnableList pendingWork, FolderContext folderContext) throws RequestExecutionException {
        Optional<AnnotatedPluginDocument> res = manager.fetchDocument(folderContext, pendingWork);
        if (res.isPresent()) {
            // The fetched document's lock is released in the given lock set before it is recorded.
            locks.unlockDocument(res.get());
            documents.add(res.get());
        }
    }

    @Override
    protected void applyChanges(CloudWorkspaceManager2 manager, DocumentLockSet locks, NamedRunnableList pendingWork, Object change) throws RequestExecutionException {
        // In this class only FolderContext values are queued, so the cast matches what download
        // adds.
        applyChanges(manager, locks, pendingWork, (FolderContext) change);
    }
}
