/*
 * Streams the documents for a set of URNs from the cloud, passes each one to a document callback,
 * and afterwards reports their local records. execute reads the item stream and queues each
 * successful DocumentContext with enqueueItem. handleItem casts queued items back to
 * DocumentContext and passes them to addDocument, which resolves each through getOrFetchDocument,
 * notifies the callback and keeps the document. handleResult collects the DocumentRecord of every
 * kept document still FOUND locally. The documents list is created in prepare, so prepare must
 * precede any handleItem call.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.nucleus.UrnUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.cloud.client.CloudResult;
import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.ItemStream;
import com.nordedex.plugins.cloud.client.exceptions.DocumentNotFoundException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.primitives.DocumentRecord;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.DocumentCallback;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.dto.DocumentContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class ProcessDocumentsRequest extends WorkspaceRequest {

    private final URN[] urns;
    /**
     * Filled by addDocument and read by collectDocumentStates; a new list is created on each
     * prepare.
     */
    private List<AnnotatedPluginDocument> documents;

    public ProcessDocumentsRequest(ProgressListener progressListener, URN[] urns) {
        super(progressListener);
        this.urns = urns;
    }

    public ProcessDocumentsRequest(ProgressListener progressListener, UUID uuid) {
        // Single-document form that wraps the UUID as a one-element URN array.
        this(progressListener, new URN[] { UrnUtilities.makeFromUuid(uuid) });
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
        lock.lockDocuments(Arrays.asList(urns), false);
    }

    @Override
    public void prepare(WorkspaceLocalDataManager dataManager) throws RequestExecutionException {
        // Sized for one document per URN. Creating a fresh list here clears documents kept by any
        // earlier run.
        this.documents = new ArrayList<>(urns.length);
    }

    @Nullable
    public Void processDocuments(CloudWorkspaceClient client) throws RequestExecutionException {
        // With no URNs, the client isn't called and the result is null.
        if (urns.length == 0) {
            return null;
        }
        ItemStream stream = client.getItemsByUrns(getProgressListener(), urns);
        // Holds the first error that isn't a not-found error. Later errors are attached as
        // suppressed exceptions so none are lost.
        RequestExecutionException e = null;
        while (stream.hasNext(getCancelable())) {
            CloudResult result = stream.next();
            if (result.isError()) {
                Exception cause = result.getError();
                if (!(cause instanceof DocumentNotFoundException)) {
                    // documents missing on the server are skipped, other errors are collected
                    if (e == null) {
                        e = result.getError();
                    } else {
                        e.addSuppressed(result.getError());
                    }
                }
            } else {
                // Successful items are queued rather than resolved here. Resolution with the data
                // manager and callback happens in handleItem.
                enqueueItem((DocumentContext) result.getValue());
            }
        }
        // Thrown only after the stream is fully read or cancelled, so every good item has already
        // been queued. For example, results [ok A, not-found B, error C, ok D, error E] queue A
        // and D, then throw C with E suppressed.
        if (e != null) {
            throw e;
        }
        return null;
    }

    /**
     * The Void argument is ignored; the result comes from the documents gathered by addDocument.
     */
    public List<DocumentRecord> collectDocumentStates(WorkspaceLocalDataManager dataManager, Void none, CallbackRegistry callbacks) throws RequestExecutionException {
        List<DocumentRecord> documentRecords = new ArrayList<>();
        for (AnnotatedPluginDocument document : documents) {
            CloudLocalDocumentState state = dataManager.getDocumentStateByUrn(document.getURN());
            // Documents whose URN is no longer FOUND locally are left out, so the record list can
            // be shorter than documents.
            if (state.tag == CloudLocalDocumentState.Tag.FOUND) {
                documentRecords.add(state.getRecord());
            }
        }
        return documentRecords;
    }

    protected void addDocument(WorkspaceLocalDataManager dataManager, DocumentCallback callback, CallbackRegistry callbacks, DocumentContext documentContext) throws RequestExecutionException {
        Optional<AnnotatedPluginDocument> pluginDocument = dataManager.getOrFetchDocument(
                documentContext, callbacks
        );
        // Only present documents reach the callback and the list. The callback fires before the
        // document is stored.
        if (pluginDocument.isPresent()) {
            callback.onDocument(pluginDocument.get());
            documents.add(pluginDocument.get());
        }
    }

    @Override
    protected void handleItem(WorkspaceLocalDataManager dataManager, DocumentCallback callback, CallbackRegistry callbacks, Object item) throws RequestExecutionException {
        addDocument(dataManager, callback, callbacks, (DocumentContext) item);
    }

    @Override
    public Object handleResult(WorkspaceLocalDataManager dataManager, Object result, CallbackRegistry callbacks) throws RequestExecutionException {
        return collectDocumentStates(dataManager, (Void) result, callbacks);
    }

    @Override
    @Nullable
    public Object execute(CloudWorkspaceClient client) throws RequestExecutionException {
        return processDocuments(client);
    }
}
