/*
 * Sends changed cloud documents to the server in batches and applies each server result to local
 * data. Callers pass two lists paired by index: documents and their latest DocumentInfo. prepare
 * fills a third paired list with each document's locally recorded revision. execute partitions all
 * three lists into batches of BATCH_SIZE and calls the client once per batch. Each returned
 * DocumentProcessingResult goes to processItem and on to applyDocumentUpdate, which updates the
 * local record, deletes child documents and unlocks the document. The Boolean result reports
 * whether the run ended without cancellation.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.nucleus.DocumentPartMissingException;
import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.DocumentNotFoundException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.primitives.DocumentMetadata;
import com.nordedex.plugins.cloud.primitives.DocumentRecord;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.Unlocker;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.dto.DocumentContext;
import com.nordedex.plugins.cloud.workspace.dto.DocumentProcessingResult;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.JDOMException;

/**
 * Uploads changes made to documents, in batches.
 */
public class DocumentUpdateRequest extends WorkspaceRequest {
    /**
     * Selects the client call: saveDocuments when true, or createDocuments plus a local caching
     * step when false.
     */
    private final boolean cacheOnly;
    private final List<AnnotatedPluginDocument> documents;
    private final List<DocumentInfo> latestDocumentInfo;
    /**
     * Filled by prepare, paired by index with documents; it stays empty until then.
     */
    private final List<Long> revisions;
    /**
     * Example: 2500 documents give batches of 1000, 1000 and 500.
     */
    private static final int BATCH_SIZE = 1000;

    public DocumentUpdateRequest(
            List<AnnotatedPluginDocument> documentsToUpdate,
            List<DocumentInfo> latestDocumentInfoForDocsToUpdate,
            boolean cacheOnly,
            ProgressListener progressListener) {
        super(progressListener);
        int documentsToUpdateSize = documentsToUpdate.size();
        int latestDocumentInfoForDocsToUpdateSize = latestDocumentInfoForDocsToUpdate.size();
        // The lists must have the same length because they are paired by index and partitioned in
        // step.
        if (documentsToUpdateSize != latestDocumentInfoForDocsToUpdateSize) {
            throw new IllegalArgumentException(String.format("documentsToUpdate and latestDocumentInfoForDocsToUpdate must be the same size but were %s and %s", documentsToUpdateSize, latestDocumentInfoForDocsToUpdateSize));
        }
        this.documents = documentsToUpdate;
        this.latestDocumentInfo = latestDocumentInfoForDocsToUpdate;
        this.revisions = new ArrayList<>(documentsToUpdateSize);
        this.cacheOnly = cacheOnly;
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
        lock.lockDocuments(documents, true);
    }

    @Override
    public void prepare(WorkspaceLocalDataManager localData) throws ClientException {
        // Cleared first so that running prepare again does not append a second set of revisions.
        revisions.clear();
        for (AnnotatedPluginDocument document: documents) {
            CloudLocalDocumentState localDocumentState = localData.getDocumentStateByUrn(document.getURN());
            // Any document that is not FOUND aborts prepare with DocumentNotFoundException, so on
            // success there is exactly one revision per document.
            switch (localDocumentState.tag) {
                case FOUND -> {
                    DocumentMetadata metadata = localDocumentState.getRecord().metadata;
                    revisions.add(metadata.revision);
                }
                case NOT_FOUND -> throw new DocumentNotFoundException("The data for document: " + document.getName() + " was not found.");
                case DELETED -> throw new DocumentNotFoundException("The document " + document.getName() + " has been deleted");
                case UPLOADING -> throw new DocumentNotFoundException("The document " + document.getName() + " is still processing from upload");
            }
        }
    }

    public @Nonnull Boolean updateDocuments(CloudWorkspaceClient client) throws RequestExecutionException {
        List<List<AnnotatedPluginDocument>> batches = Lists.partition(documents, BATCH_SIZE);
        List<List<DocumentInfo>> batchInfos = Lists.partition(latestDocumentInfo, BATCH_SIZE);
        List<List<Long>> batchRevisions = Lists.partition(this.revisions, BATCH_SIZE);
        // Each batch is weighted by its size, so 2500 documents advance progress by 40%, 40% and
        // 20%.
        double[] progressDivisions = batches.stream().mapToDouble(List::size).toArray();
        CompositeProgressListener progressListener = new CompositeProgressListener(getProgressListener(), progressDivisions);
        for (int i = 0; i < batches.size(); i++) {
            progressListener.beginSubtask();
            // Cancellation is checked before each batch; results from earlier batches have already
            // been processed by then.
            if (progressListener.isCanceled()) {
                return false;
            }
            List<AnnotatedPluginDocument> documents = batches.get(i);
            List<DocumentInfo> info = batchInfos.get(i);
            List<Long> revisions = batchRevisions.get(i);
            // Holds the per-document results of whichever client call cacheOnly selected.
            List<DocumentProcessingResult> additionalXmlSaveResult = cacheOnly
                    ? client.saveDocuments(progressListener, documents, info, revisions)
                    : client.createDocuments(progressListener, documents, info, revisions);
            for (DocumentProcessingResult updated : additionalXmlSaveResult) {
                if (!cacheOnly) {
                    DocumentContext documentContext = updated.folder;
                    // When not cacheOnly, any returned document cache is written locally before
                    // the result is applied. A failure is only logged, and also asserted when
                    // assertions are on.
                    if (documentContext.documentCache != null) {
                        try {
                            documentContext.documentCache.cache(ProgressListener.EMPTY);
                        } catch (IOException | JDOMException | DocumentPartMissingException e) {
                            Logs.severe("Failed to cache document, falling back to downloading from server");
                            assert false : e;
                        }
                    }
                }
                // Results are applied one by one as each batch returns.
                processItem(updated);
            }
        }
        // True only if the listener was not cancelled by the end, including during the last batch.
        return !getProgressListener().isCanceled();
    }

    @Override
    public boolean isReadOnly2() {
        return true;
    }

    /**
     * Applies one server result to the local record found by the document ID in the result's
     * folder context.
     */
    protected void applyDocumentUpdate(WorkspaceLocalDataManager localData, Unlocker unlocker, CallbackRegistry callbacks, DocumentProcessingResult result) throws RequestExecutionException {
        DocumentContext documentContext = result.folder;
        UUID documentId = documentContext.folder.id;
        CloudLocalDocumentState localDocumentState = localData.getDocumentState(documentId);
        switch (localDocumentState.tag) {
            case FOUND -> {
                DocumentRecord doc = localDocumentState.getRecord();
                localData.updateDocument(doc.document, documentContext, callbacks);
                // Each ID listed among the result's children is deleted locally.
                for (UUID id : result.childIds) {
                    localData.processDeleteDocument(id, true, callbacks);
                }
                // Unlocks this document as soon as its record is updated, rather than when the
                // whole request ends.
                unlocker.unlock(doc.document);
            }
            // Since prepare required FOUND, these cases mean the local state changed between
            // prepare and this result.
            case NOT_FOUND -> throw new IllegalStateException("The data for document: " + documentId + " was not found.");
            case DELETED -> throw new DocumentNotFoundException("The document " + localDocumentState.getDocument().getName() + " has been deleted");
            case UPLOADING -> throw new IllegalStateException("The document: " + documentId + " is still uploading");
        }
    }

    public @Nonnull Boolean applyUpdateResult(WorkspaceLocalDataManager localData,
                                              Boolean results,
                                              CallbackRegistry callbacks) {
        // Returns the execute result unchanged.
        return results;
    }

    @Override
    protected void applyItem(WorkspaceLocalDataManager localData, Unlocker unlocker, CallbackRegistry callbacks, Object t) throws RequestExecutionException {
        applyDocumentUpdate(localData, unlocker, callbacks, (DocumentProcessingResult) t);
    }

    @Override
    @Nonnull
    public Object applyResult(WorkspaceLocalDataManager localData, Object t, CallbackRegistry callbacks) throws RequestExecutionException {
        return applyUpdateResult(localData, (Boolean) t, callbacks);
    }

    @Override
    @Nonnull
    public Object execute(CloudWorkspaceClient client) throws RequestExecutionException {
        return updateDocuments(client);
    }
}
