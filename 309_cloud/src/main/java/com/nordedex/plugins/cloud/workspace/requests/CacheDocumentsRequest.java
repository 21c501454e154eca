/*
 * Fetches the content of documents that the cloud workspace already holds locally. beforeExecute
 * checks each document's state and builds downloadItems from those with no pending-update entry;
 * documents that have an entry only get that entry's count raised. download fetches each item's
 * content in parallel, gives each item its own slice of progress, and then sends the collected
 * id-to-version map to the service. applyResult adds every queued document to its folder.
 * downloadItems is the state these phases share, so beforeExecute has to run before download and
 * applyResult.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.nucleus.DocumentPartMissingException;
import com.nordedex.geneious.privateApi.BulkDocumentOperationProgressListenerUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.cloud.CloudThreadUtilities;
import com.nordedex.plugins.cloud.client.CallResult;
import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.DocumentContent;
import com.nordedex.plugins.cloud.client.LazyStream;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.DocumentNotFoundException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.primitives.LocalDocument;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.DocumentCache;
import com.nordedex.plugins.cloud.workspace.NamedRunnableList;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.JDOMException;

/**
 * Downloads the contents of documents that were loaded by the cloud.
 */
public class CacheDocumentsRequest extends WorkspaceRequest<List<CacheDocumentsRequest.DownloadItem>, Void> {

    /**
     * Pairs a local document with the content object that download fills in place; the progress
     * listener is assigned only while download runs.
     */
    public static class DownloadItem {
        final LocalDocument localDocument;
        /**
         * Filled in place by its own download call, so the item itself is what callers get back.
         */
        DocumentContent result;
        ProgressListener progressListener;

        private DownloadItem(LocalDocument localDocument, DocumentContent result) {
            this.localDocument = localDocument;
            this.result = result;
        }

        void setProgressListener(ProgressListener progressListener) {
            this.progressListener = progressListener;
        }
    }

    private final List<AnnotatedPluginDocument> documents;
    /**
     * Null until beforeExecute builds it; download and the version map both read it.
     */
    private List<DownloadItem> downloadItems;

    public CacheDocumentsRequest(ProgressListener progressListener, List<AnnotatedPluginDocument> documents) {
        super(progressListener);
        this.documents = documents;
    }

    @Override
    public void applyLock(WorkspaceItemLock locker) {
        locker.lockDocuments(documents, false);
    }

    @Override
    public void beforeExecute(CloudWorkspaceManager2 manager) throws RequestExecutionException {
        DocumentCache pendingUpdates = manager.getPendingUpdates();
        downloadItems = new ArrayList<>();
        for (AnnotatedPluginDocument doc : documents) {
            CloudLocalDocumentState state = manager.getDocumentStateByUrn(doc.getURN());
            // Any document not in the FOUND state fails the whole request, even when earlier
            // documents were already queued.
            if (state.tag != CloudLocalDocumentState.Tag.FOUND) {
                throw new DocumentNotFoundException("Attempted to cache a document that was not loaded by the cloud");
            }
            LocalDocument localDocument = state.getDocument();
            // No pending entry for the URN means the document is queued for download; otherwise
            // the document is skipped here and only the pending entry's count goes up.
            if (pendingUpdates.getEntry(localDocument.document.getURN()).isEmpty()) {
                downloadItems.add(new DownloadItem(localDocument, localDocument.content));
            } else {
                pendingUpdates.incrementCount(localDocument.document);
            }
        }
    }

    @Nullable
    @Override
    public List<DownloadItem> download(CloudService service) throws RequestExecutionException {
        // The counter works on the documents the user sees, so the message can choose singular or
        // plural, and each finished item is reported to it.
        BulkDocumentOperationProgressListenerUtilities.Counter counter = BulkDocumentOperationProgressListenerUtilities.getUserFacingDocumentCount(downloadItems.stream().map(wi -> wi.localDocument.document).collect(Collectors.toList()));
        // Plural for zero visible documents or for two or more; singular only for exactly one.
        boolean plural = counter.getVisibleDocumentCount() != 1;
        getProgressListener().setMessage(plural ? "Loading documents" : "Loading document");
        // 80% of the progress goes to the content downloads and 20% to the version update that
        // follows them.
        List<ProgressListener> listeners = ProgressListener.createSplitProgress(getProgressListener(), 0.8, 0.2);
        // The download share is split into one listener per item, and the first peek hands them
        // out in stream order.
        Iterator<ProgressListener> progressListenerIterator = CloudThreadUtilities.splitProgress(listeners.get(0), downloadItems.size()).iterator();

        // Keyed by document id; if two items share an id, the version put last wins.
        final Map<UUID, Long> uuidToVersion = new HashMap<>();

        LazyStream.fromIterable(downloadItems)
                .peek(wi -> wi.setProgressListener(progressListenerIterator.next()))
                .peek(wi -> uuidToVersion.put(wi.localDocument.ref.id, wi.localDocument.ref.version))
                .mapParallel(wi -> {
                    // A ClientException wrapped as the cause is rethrown as it is; any other IO,
                    // XML or missing-part failure is wrapped with the document's name.
                    try {
                        wi.result.download(wi.progressListener);
                    } catch (IOException | JDOMException | DocumentPartMissingException e) {
                        if (e.getCause() instanceof ClientException) {
                            throw (ClientException) e.getCause();
                        }
                        throw new ClientException("Unexpected exception when downloading item: " + wi.localDocument.getDocument().getName(), e);
                    }
                    return new CallResult<>(wi);
                })
                .peek(workItem -> {
                    counter.completeOneDocumentOperation(workItem.localDocument.document);
                })
                .drain(getCancelable());
        // Runs only after every item has drained, so the map holds the id and version of each
        // queued document.
        service.updateVersions(listeners.get(1), uuidToVersion);

        // Returns the full list, because each item's content was filled in place rather than being
        // collected from the stream.
        return downloadItems;
    }

    @Override
    public Void applyResult(CloudWorkspaceManager2 manager, List<DownloadItem> downloadItems, NamedRunnableList pendingWork) throws RequestExecutionException {
        for (DownloadItem item : downloadItems) {
            // Each document is registered under the folder entry keyed by its reference id.
            manager.addDocumentToFolder(item.localDocument.document, item.localDocument.ref.id);
        }

        return null;
    }
}
