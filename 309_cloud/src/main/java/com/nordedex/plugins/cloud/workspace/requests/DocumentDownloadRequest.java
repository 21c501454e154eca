/*
 * Downloads the payloads of a list of documents from the cloud service and writes them into the
 * local workspace. beforeExecute resolves each document's local state by URN and fails fast for
 * any document that is not FOUND. For each FOUND document it adds an entry to documentIds, which
 * the background fetch passes to the service along with documents and documentInfos. The
 * background step either fetches everything in one call or walks a lazy stream, queueing one
 * FolderRef per result. applyItem then saves each queued document, deletes the listed child ids
 * and releases that document's lock. The Boolean result is true unless the progress listener was
 * cancelled, and applyToWorkspace returns it unchanged.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.nucleus.DocumentPartMissingException;
import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.LazyStream;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.DocumentNotFoundException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.primitives.DocumentRecord;
import com.nordedex.plugins.cloud.primitives.LocalDocument;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.DocumentLockSet;
import com.nordedex.plugins.cloud.workspace.TaskQueue;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.model.FolderContext;
import com.nordedex.plugins.cloud.workspace.model.FolderRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.JDOMException;

/**
 * Request for fetching one or more document's payloads
 */
public class DocumentDownloadRequest extends WorkspaceRequest<Boolean, FolderRef, Boolean> {
    /**
     * Set by the constructor and read by fetchFromServer to pick one service call for all
     * documents or a stream of them.
     */
    private final boolean batched;
    private final List<AnnotatedPluginDocument> documents;
    private final List<DocumentInfo> documentInfos;
    /**
     * Starts empty with capacity documents.size() and is filled only by beforeExecute, one entry
     * per document in list order, so beforeExecute must run before the background fetch.
     */
    private final List<Long> documentIds;

    /**
     * Request for fetching one or more document's payloads
     *
     * @param documents The documents to download
     * @param batched   When true, all documents are fetched in one call, otherwise they are streamed one by one.
     */
    public DocumentDownloadRequest(List<AnnotatedPluginDocument> documents, @Nullable List<DocumentInfo> documentInfos, boolean batched, ProgressListener progressListener) {
        super(progressListener);
        this.documents = documents;
        this.documentInfos = documentInfos;
        this.documentIds = new ArrayList<>(documents.size());
        this.batched = batched;
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
        // Locks every document being downloaded up front; applyItem releases each one separately
        // once its data has been saved.
        lock.lockDocuments(documents, true);
    }

    @Override
    public void beforeExecute(CloudWorkspaceManager2 manager) throws ClientException {
        // Cleared first so that running beforeExecute again does not append a second set of
        // entries.
        documentIds.clear();
        for (AnnotatedPluginDocument document : documents) {
            CloudLocalDocumentState documentState = manager.getDocumentStateByUrn(document.getURN());
            // Only FOUND lets the loop continue. For example, with three documents where the
            // second is DELETED, the loop throws on the second one and nothing is fetched for any
            // of them.
            switch (documentState.tag) {
                case FOUND:
                    DocumentRecord cloudDocument = documentState.getLocalDocument().record;
                    documentIds.add(cloudDocument.size);
                    break;
                case NOT_FOUND:
                    throw new DocumentNotFoundException("The data for document: " + document.getName() + " was not found.");
                case DELETED:
                    throw new DocumentNotFoundException("The document " + document.getName() + " has been deleted");
                case UPLOADING:
                    throw new DocumentNotFoundException("The document " + document.getName() + " is still processing from upload");
                default:
                    throw new IllegalStateException("Unhandled case: " + documentState.tag);
            }
        }
    }

    @Nonnull
    public Boolean fetchFromServer(CloudService cloudService) throws RequestExecutionException {
        if (batched) {
            return fetchBatched(cloudService);
        } else {
            return fetchSequential(cloudService);
        }
    }

    /**
     * A single service call returns all refs and each is queued for applyItem. Cancellation is
     * checked only afterwards, so a cancelled fetch still queues whatever refs came back but
     * reports false.
     */
    private Boolean fetchBatched(CloudService cloudService) throws RequestExecutionException {
        List<FolderRef> refs = cloudService.fetchDocumentData(getProgressListener(), documents, documentInfos, documentIds);
        for (FolderRef ref : refs) {
            queueItem(ref);
        }
        return !getProgressListener().isCanceled();
    }

    private Boolean fetchSequential(CloudService cloudService) throws RequestExecutionException {
        LazyStream lazyStream = cloudService.streamDocumentData(getProgressListener(), documents, documentInfos, batched, documentIds);
        // The cancelable is passed to hasNext on each step, and every streamed result is cast to
        // FolderRef, the queued-item type of this request.
        while (lazyStream.hasNext(getCancelable())) {
            FolderRef ref = (FolderRef) lazyStream.next().getResult();

            FolderContext parent = ref.folder;
            // When the ref's folder has a remote folder, it is cached before the ref is queued. A
            // caching failure is logged and the ref is still queued.
            if (parent.remoteFolder != null) {
                try {
                    parent.remoteFolder.cache(ProgressListener.EMPTY);
                } catch (IOException | JDOMException | DocumentPartMissingException e) {
                    Logs.severe("Failed to cache document, falling back to downloading from server");
                    assert false : e;
                }
            }

            queueItem(ref);
        }
        return !getProgressListener().isCanceled();
    }

    @Override
    protected void applyItem(CloudWorkspaceManager2 manager, DocumentLockSet unused, TaskQueue noLockTaskList, FolderRef item) throws RequestExecutionException {
        FolderContext parent = item.folder;
        UUID documentId = parent.descriptor.id;
        // Reads the current local state by the descriptor's UUID, and the document that gets saved
        // is taken from that state.
        CloudLocalDocumentState documentState = manager.getDocumentState(documentId);
        switch (documentState.tag) {
            case FOUND:
                LocalDocument updated = documentState.getLocalDocument();
                manager.saveDocument(updated.document, parent, noLockTaskList);

                // Every child id carried on the ref is deleted locally through the same unlocked
                // task queue.
                for (UUID deletedId : item.childIds) {
                    manager.deleteDocument(deletedId, true, noLockTaskList);
                }

                // Releases only this document's lock, after its save and deletions have been
                // queued, so documents whose items are not yet applied stay locked.
                unused.unlockDocument(updated.document);
                break;
            case NOT_FOUND:
                throw new IllegalStateException("The data for document: " + documentId + " was not found.");
            case DELETED:
                // Unlike the other non-FOUND cases, a deleted document raises
                // DocumentNotFoundException, using the document's name rather than its id.
                throw new DocumentNotFoundException("The document " + documentState.getDocument().getName() + " has been deleted");
            case UPLOADING:
                throw new IllegalStateException("The document: " + documentId + " is still uploading");
            default:
                throw new IllegalStateException("Unhandled case: " + documentState.tag);
        }
    }

    @Nonnull
    @Override
    public Boolean applyToWorkspace(CloudWorkspaceManager2 manager, Boolean completed, TaskQueue noLockTaskList) {
        //nothing to do
        return completed;
    }

    @Override
    public boolean isExclusive() {
        return true;
    }

    @Override
    @Nonnull
    public Object runInBackground(CloudService cloudService) throws RequestExecutionException {
        // Delegates to fetchFromServer, so the constructor's batched flag decides which fetch
        // runs.
        return fetchFromServer(cloudService);
    }
}
