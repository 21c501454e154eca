/*
 * Moves a list of documents into one cloud folder, and applyLock covers every document in the
 * list. execute splits the documents' URNs into batches of 30 and asks the client for each batch
 * in parallel on a five-thread pool. It hands every returned UpdateRequest to applyUpdate and only
 * then rethrows the first batch error. processResponseItem handles each update locally, either
 * recording the move or logging that the document was already in the folder. It reports the
 * document to the in-memory callback in both cases.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.client.CloudResult;
import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.DocumentCallback;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.dto.UpdateRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class MoveDocumentsRequest extends WorkspaceRequest
{
    private final List<AnnotatedPluginDocument> documents;
    private final CloudWorkspaceService folder;

    public MoveDocumentsRequest(
        ProgressListener progressListener,
        List<AnnotatedPluginDocument> documents,
        CloudWorkspaceService folder
    ) {
        super(progressListener);
        this.documents = documents;
        this.folder = folder;
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
        lock.lockDocuments(documents, true);
    }

    public @Nonnull Boolean moveDocuments(CloudWorkspaceClient client) throws RequestExecutionException
    {
        final int BATCH_SIZE = 30;
        // Ceiling division: 65 documents give (65 + 29) / 30 = 3 batches of 30, 30 and 5; zero
        // documents give zero batches.
        final int BATCH_COUNT = (documents.size() + BATCH_SIZE - 1) / BATCH_SIZE;
        final int count = documents.size();

        // One subtask per batch plus one more; each finished batch moves to the next.
        CompositeProgressListener compoundProgressListener = new CompositeProgressListener(super.getProgressListener(), BATCH_COUNT + 1);
        compoundProgressListener.setMessage(String.format("Moving %d documents into %s", count, folder.getFolderName()));

        List<URN> urns = documents.stream()
            .map(AnnotatedPluginDocument::getURN)
            .collect(Collectors.toList());

        List<List<URN>> batches = new ArrayList<>();
        for (int i = 0; i < count; i += BATCH_SIZE) {
            // subList views over urns; the last batch is cut short at count.
            batches.add(urns.subList(i, Math.min(i + BATCH_SIZE, count)));
        }

        ForkJoinPool pool = null;
        try {
            // Submitting the parallel stream from inside this pool runs the batches on its five
            // threads rather than on the common pool.
            pool = new ForkJoinPool(5);
            List<CloudResult<List<UpdateRequest>>> moveResults = pool.submit(() -> batches
                .parallelStream()
                .map(batch -> {
                    try {
                        // After cancellation, the remaining batches return an empty result without
                        // calling the client.
                        if (compoundProgressListener.isCanceled()) {
                            return new CloudResult<List<UpdateRequest>>(Collections.emptyList());
                        }
                        List<UpdateRequest> updates = client.getDocumentsByUrn(compoundProgressListener, batch, folder.getCloudFolderId());
                        // Advances of the shared progress listener are serialized on this request,
                        // because batches finish on different threads.
                        synchronized (this) {
                            compoundProgressListener.beginNextSubtask();
                        }
                        return new CloudResult<>(updates);
                    } catch (ClientException e) {
                        return new CloudResult<List<UpdateRequest>>(e);
                    }
                })
                .collect(Collectors.toList())
            ).get();

            // Updates from every successful batch are applied before any error is thrown, so a
            // partial failure still records the batches that succeeded.
            for (CloudResult<List<UpdateRequest>> moveResult : moveResults) {
                if (moveResult.getValue() != null) {
                    for (UpdateRequest result : moveResult.getValue()) {
                        applyUpdate(result);
                    }
                }
            }

            for (CloudResult<List<UpdateRequest>> moveResult : moveResults) {
                if (moveResult.hasError()) {
                    // The first failing batch in list order is thrown; any later errors are
                    // dropped.
                    throw moveResult.getError();
                }
            }

        } catch (ExecutionException | InterruptedException e) {
            // An interruption or a failure inside the pool task becomes a
            // RequestExecutionException that carries the cause.
            throw new RequestExecutionException(e.getMessage(), e, false);
        } finally {
            if (pool != null) {
                // shutdownNow runs on every path, including after an exception, so the five
                // threads do not outlive the call.
                pool.shutdownNow();
            }
        }

        // Returns false when the operation was canceled, even if some batches were already
        // applied.
        return !getProgressListener().isCanceled();
    }

    protected void moveDocument(
        WorkspaceLocalDataManager workspaceDataMgr,
        DocumentCallback onInMemoryStateChanged,
        CallbackRegistry callbacks,
        UpdateRequest updateRequest
    ) throws RequestExecutionException {
        // Found through the update's folder urn; this same document goes into the log line and the
        // callback.
        AnnotatedPluginDocument document = workspaceDataMgr.getDocumentStateByUrn(updateRequest.folder.urn).getState().document;
        // When moved is false, nothing changes locally and only an info line is logged; the
        // callback below runs in both cases.
        if (updateRequest.moved) {
            workspaceDataMgr.processMoveDocument(updateRequest, callbacks);
        } else {
            Logs.info("Cloud: Could not move document " + document.getName() + " to new folder " + folder + " because it is already there");
        }
        onInMemoryStateChanged.accept(document);
    }

    @Override
    public boolean isReadOnly2() {
        return true;
    }

    @Override
    protected void processResponseItem(
        WorkspaceLocalDataManager workspaceDataMgr,
        DocumentCallback onInMemoryStateChanged,
        CallbackRegistry callbacks,
        Object updateRequest
    ) throws RequestExecutionException {
        moveDocument(workspaceDataMgr, onInMemoryStateChanged, callbacks, (UpdateRequest) updateRequest);
    }

    @Override
    public @Nonnull Object execute(CloudWorkspaceClient client) throws RequestExecutionException {
        return moveDocuments(client);
    }
}
