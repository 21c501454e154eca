/*
 * Loads data for a list of documents that already exist in the cloud workspace. preExecute checks
 * each document's local state and collects its revision; loadDocuments sends the documents, infos
 * and revisions to the server and streams back syncs, caching a sync's data locally when it has a
 * client; applyToWorkspace saves each sync into its local document and holds that document's lock.
 * The request reports whether it finished without cancellation and runs synchronously.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.nucleus.DocumentPartMissingException;
import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.client.CloudApi;
import com.nordedex.plugins.cloud.client.ResultStream;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.DocumentNotFoundException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.CloudAwareDocument;
import com.nordedex.plugins.cloud.primitives.CloudDocumentInfo;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceSync;
import com.nordedex.plugins.cloud.workspace.HeldLocks;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.RunnableGroup;
import com.nordedex.plugins.cloud.workspace.model.DocumentSync;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.JDOMException;

public class LoadDocumentsRequest extends CloudRequest<Boolean, DocumentSync, Boolean> {
    private final boolean includeData;
    private final List<AnnotatedPluginDocument> documents;
    private final List<DocumentInfo> documentInfos;
    /**
     * Filled in preExecute with each document's revision, in the same order as documents.
     */
    private final List<Long> localDocumentIds;

    public LoadDocumentsRequest(
            final List<AnnotatedPluginDocument> documents,
            @Nullable final List<DocumentInfo> documentInfos,
            final boolean includeData,
            ProgressListener progress
    ) {
        super(progress);
        this.documents = documents;
        this.documentInfos = documentInfos;
        this.localDocumentIds = new ArrayList<>(documents.size());
        this.includeData = includeData;
    }

    @Override
    public void acquireLocks(WorkspaceItemLock lock) {
        lock.lockDocuments(documents, true);
    }

    @Override
    public void preExecute(CloudWorkspaceSync localData) throws ClientException {
        // Cleared first so running preExecute again does not append a second set of revisions.
        localDocumentIds.clear();
        for (AnnotatedPluginDocument document : documents) {
            CloudLocalDocumentState state = localData.getLocalStateByUrn(document.getURN());
            // Every state but FOUND aborts the whole request with DocumentNotFoundException, so
            // one deleted or still-uploading document stops all loading.
            switch (state.tag) {
                case FOUND:
                    CloudDocumentInfo info = state.getCloudDocument().info;
                    localDocumentIds.add(info.revision);
                    continue;
                case NOT_FOUND:
                    throw new DocumentNotFoundException("The data for document: " + document.getName() + " was not found.");
                case DELETED:
                    throw new DocumentNotFoundException("The document " + document.getName() + " has been deleted");
                case UPLOADING:
                    throw new DocumentNotFoundException("The document " + document.getName() + " is still processing from upload");
            }
            // Reached only for a tag outside the four cases, since each case either continues or
            // throws.
            throw new IllegalStateException("Unhandled case: " + state.tag);
        }
    }

    @Nonnull
    @Override
    public Boolean executeRemote(CloudApi api) throws RequestExecutionException {
        return loadDocuments(api);
    }

    @Nonnull
    public Boolean loadDocuments(CloudApi api) throws RequestExecutionException {
        // The revisions line up by index with documents; documentInfos may be null.
        ResultStream<DocumentSync> result = api.uploadDocuments(getListener(), documents, documentInfos, includeData, localDocumentIds);
        // Ends when the stream is exhausted or the request's cancelable reports cancellation.
        while(result.hasNext(getCancelable())) {
            DocumentSync doc = result.next().getValue();
            if (doc.client != null) {
                try {
                    // Cache the document data locally; on failure it is downloaded from the server instead
                    doc.client.loadData(ProgressListener.EMPTY);
                } catch (IOException | JDOMException | DocumentPartMissingException e) {
                    Logs.severe("Failed to cache document, falling back to downloading from server");
                    // With assertions enabled this failure stops the load; without them it is only
                    // logged.
                    assert false : e;
                }
            }

            // Each sync is handed to applyUpdate; applyToWorkspace below receives the same
            // DocumentSync type.
            applyUpdate(doc);
        }

        // true unless the listener was cancelled: a stream read to the end gives true, a cancelled
        // one false.
        return !getListener().isCanceled();
    }

    @Override
    protected void applyToWorkspace(CloudWorkspaceSync localData, HeldLocks heldLocks, RunnableGroup noLockTaskList, DocumentSync sync) throws RequestExecutionException {
        final UUID id = sync.metadata.id;
        // Looked up by the server id here, whereas preExecute looks documents up by URN.
        CloudLocalDocumentState state = localData.findLocalState(id);
        switch (state.tag) {
            case FOUND:
                CloudAwareDocument aware = state.getCloudDocument();
                localData.saveDocument(aware.document, sync, noLockTaskList);
                // Keeps the document's lock held after saving.
                heldLocks.hold(aware.document);
                return;
            case NOT_FOUND:
                throw new IllegalStateException("The data for document: " + id + " was not found.");
            case DELETED:
                // A document deleted between preExecute and this point surfaces as
                // DocumentNotFoundException; the other non-FOUND states are treated as internal
                // errors.
                throw new DocumentNotFoundException("The document " + state.getDocument().getName() + " has been deleted");
            case UPLOADING:
                throw new IllegalStateException("The document: " + id + " is still uploading");

        }
        throw new IllegalStateException("Unhandled case: " + state.tag);
    }

    @Nonnull
    @Override
    public Boolean applyResult(CloudWorkspaceSync localData, Boolean hadErrors, RunnableGroup noLockTaskList) {
        // Passes loadDocuments' result through unchanged, so callers get true when the load was
        // not cancelled.
        return hadErrors;
    }

    @Override
    public boolean isSynchronous() {
        return true;
    }
}
