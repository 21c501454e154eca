/*
 * Uploads one or more documents, each with its own target service and folder, as one exclusive
 * request. beforeExecute records each document's folder in the model. runInBackground then groups
 * the tasks and uploads each document and its additional XML on up to four worker threads. For
 * every finished task it caches the remote copy and schedules a local action that registers the
 * uploaded document and unlocks it. complete only asserts that every task received an uploaded
 * document. Per-task state, the progress listener and the upload result, lives in the UploadTask
 * objects and is written during the background step.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.nucleus.DocumentPartMissingException;
import com.nordedex.geneious.privateApi.BulkDocumentOperationProgressListenerUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.CloudThreadUtilities;
import com.nordedex.plugins.cloud.client.CallResult;
import com.nordedex.plugins.cloud.client.LazyStream;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.primitives.LocalDocument;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.NamedRunnableList;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.model.FolderContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.JDOMException;

public final class UploadDocumentsRequest extends WorkspaceRequest {

    /**
     * Tasks in caller order; groupTasks keeps that order when splitting them into groups.
     */
    private final List<UploadTask> tasks;

    public UploadDocumentsRequest(CloudWorkspaceService service, UUID folderId, AnnotatedPluginDocument doc, Map<String, Object> additionalData,
                                  ProgressListener progressListener) {
        // Single-document form: wraps one UploadTask in an immutable one-element list.
        this(List.of(new UploadTask(service, folderId, doc, additionalData)), progressListener);
    }


    /**
     * Holds one document's upload inputs plus two fields filled during runInBackground:
     * progressListener, set before any upload starts, and uploadedDocument, set by uploadOne.
     */
    public static class UploadTask {
        private final CloudWorkspaceService service;
        private final UUID folderId;
        private final AnnotatedPluginDocument document;
        private final Map<String, Object> additionalData;
        private CompositeProgressListener progressListener;
        private FolderContext uploadedDocument;

        public UploadTask(CloudWorkspaceService service, UUID folderId, AnnotatedPluginDocument document, Map<String, Object> additionalData) {
            this.service = service;
            this.folderId = folderId;
            this.document = document;
            this.additionalData = additionalData;
        }
    }

    public UploadDocumentsRequest(List<UploadTask> tasks, ProgressListener progressListener) {
        super(progressListener);
        this.tasks = tasks;
    }


    @Override
    public void applyLock(WorkspaceItemLock lock) {
        // Locks every document in the request at once, before any work; each document is later
        // unlocked through the unlocker in its local action, after registration.
        lock.lockDocuments(tasks.stream().map(t -> t.document).collect(Collectors.toList()), true);
    }

    @Override
    public void beforeExecute(CloudWorkspaceManager2 model) throws RequestExecutionException {
        for (UploadTask task : tasks) {
            // Runs before the background step, so the model already maps each document to its
            // target folder while the upload is in progress.
            model.setDocumentFolder(task.document, task.folderId);
        }
    }

    // Starts a new group whenever a document strongly references one already in the current group
    private List<Collection<UploadTask>> groupTasks() {
        List<Collection<UploadTask>> groups = new ArrayList<>();
        // URNs of documents placed in the current group; cleared whenever a new group starts.
        Set<URN> currentGroupUrns = new HashSet<>();
        Supplier<Set<UploadTask>> newGroup = () -> {
            Set<UploadTask> tasks = new HashSet<>();
            groups.add(tasks);
            currentGroupUrns.clear();
            return tasks;
        };
        Set<UploadTask> group = newGroup.get();
        // Example: tasks A, B referencing A, and C with no references. A goes into group 1. B
        // references A, which is in the current group, so group 2 starts and B joins it. C joins
        // group 2. Result: {A}, {B, C}.
        for (UploadTask task : tasks) {
            // If one task references several URNs in the current group, only the first opens a new
            // group, because the set is cleared at that point.
            for (URN urn : task.document.getStronglyReferencedDocuments()) {
                if (currentGroupUrns.contains(urn)) {
                    group = newGroup.get();
                }
            }
            group.add(task);
            currentGroupUrns.add(task.document.getURN());
        }
        return groups;
    }

    @Nonnull
    public List<AnnotatedPluginDocument> uploadDocuments(com.nordedex.plugins.cloud.client.CloudService cloudService) throws RequestExecutionException {
        List<AnnotatedPluginDocument> plugins = new ArrayList<>();
        List<CloudWorkspaceService> services = new ArrayList<>();
        // One sub-listener per task, taken in order by the loop below, so the split must yield at
        // least tasks.size() listeners.
        Iterator<ProgressListener> subProgressListeners = CloudThreadUtilities.splitProgressListener(getProgressListener(), tasks.size()).iterator();
        for (UploadTask task : tasks) {
            plugins.add(task.document);
            services.add(task.service);
            // Each task's share is split 0.99 for the upload work on a worker thread and 0.01 for
            // the caching step after the task finishes.
            task.progressListener = new CompositeProgressListener(subProgressListeners.next(), new double[]{0.99, 0.01});
        }
        // Built from the document and service lists, which run in parallel;
        // completeOneDocumentOperation is later called with the same document and service pair for
        // each finished task.
        BulkDocumentOperationProgressListenerUtilities.Counter counter = BulkDocumentOperationProgressListenerUtilities.getUserFacingDocumentToAddCount(plugins, services);
        // Reused to refresh the message after each completion, and run once now so the count shows
        // before the first upload ends.
        Runnable setMessage = () -> getProgressListener().setMessage("Uploaded " + counter.getFormattedCompletionString(true));
        setMessage.run();
        // flatMap joins the groups in list order, and the tasks inside one group are mapped in
        // parallel.
        List<Collection<UploadTask>> groupedTasks = groupTasks();

        // Always evaluates to 4 worker threads.
        int threads = Math.max(1, 4);
        LazyStream<CallResult<UploadTask>> results = LazyStream.fromIterable(groupedTasks)
                .flatMap(group -> LazyStream.fromIterable(group)
                        .mapParallelBuffered(threads, task -> {
                            // Within the task's 0.99 upload share: 0.85 for the document itself
                            // and 0.15 for its additional XML, begun in that order.
                            CompositeProgressListener subProgress = new CompositeProgressListener(task.progressListener, new double[]{0.85, 0.15});
                            subProgress.beginSubtask();
                            // uploadOne runs first because it sets task.uploadedDocument, which
                            // the consumer loop, the local action and verifyUploads all read.
                            uploadOne(task, cloudService, subProgress);
                            subProgress.beginSubtask();
                            uploadAdditionalXml(task, cloudService, subProgress);
                            return new CallResult<>(task);
                        }));
        // Results are consumed on this thread while the workers upload; hasNext is given the
        // request's cancelable.
        while (results.hasNext(getCancelable())) {
            // getOrThrow unwraps the worker's CallResult to the finished task.
            UploadTask task = results.next().getOrThrow();
            counter.completeOneDocumentOperation(task.document, task.service);
            setMessage.run();
            // Moves the task's progress into its 0.01 caching share.
            task.progressListener.beginNextSubtask();
            try {
                assert task.uploadedDocument.remoteFolder != null : "Newly uploaded docs must have plugin document data";
                task.uploadedDocument.remoteFolder.cache(ProgressListener.EMPTY);
            } catch (IOException | JDOMException | DocumentPartMissingException e) {
                // Caching is optional; the document is downloaded from the server instead
                Logs.severe("Failed to cache document, falling back to downloading from server");
                // With assertions enabled a caching failure stops here as an AssertionError;
                // otherwise it is only logged and the loop goes on to register the document.
                assert false : e;
            }
            // Registration happens in a LocalAction that receives the local side, an unlocker and
            // a task list; the cast types the lambda as that action.
            executeAction((LocalAction) (local, unlocker, taskList) -> {
                assert task.uploadedDocument != null;
                LocalDocument localDocument = local.registerUploadedDocument(task.uploadedDocument, task.additionalData, taskList);
                // Unlocks this document once it is registered locally.
                unlocker.unlock(localDocument.document);
                assert localDocument.document == task.document : "Uploading a document should not create a copy of it";
            });
        }
        // Returns the same documents that were passed in, in task order; complete forwards this
        // list to verifyUploads.
        return plugins;
    }

    private void uploadOne(UploadTask task, com.nordedex.plugins.cloud.client.CloudService cloudService, ProgressListener subProgressListener) throws ClientException {
        // Passes the service's cloud folder id and the task's folder UUID, with the false flag
        // passed through unchanged, and stores the returned FolderContext on the task.
        task.uploadedDocument = cloudService.uploadDocument(subProgressListener, task.service.getCloudFolderId(), task.folderId, task.document, false);
    }
    private void uploadAdditionalXml(UploadTask task, com.nordedex.plugins.cloud.client.CloudService cloudService, ProgressListener subProgressListener) throws ClientException {
        // Two equal halves: first reading both additional-XML maps from the document, then
        // uploading them.
        CompositeProgressListener xmlProgressListeners = new CompositeProgressListener(subProgressListener, 2);
        Map additionalXmlBlah;
        Map additionalXmlFoo;
        try {
            xmlProgressListeners.beginSubtask();
            CompositeProgressListener xmlProgress = new CompositeProgressListener(xmlProgressListeners, 2);
            xmlProgress.beginSubtask();
            // Each map is read under its own half of the read share; the true and false flags used
            // here are passed to uploadElements in matching pairs.
            additionalXmlBlah = task.document.getAdditionalXml(true, xmlProgress);
            xmlProgress.beginSubtask();
            additionalXmlFoo = task.document.getAdditionalXml(false, xmlProgress);
        } catch (IOException e) {
            // An IOException while reading the XML is rewrapped as ClientException, so it fails
            // this task's worker the same way an upload error does.
            throw new ClientException("Error retrieving additional XML for document", e);
        }
        xmlProgressListeners.beginSubtask();
        CompositeProgressListener xmlUploadProgressListeners = new CompositeProgressListener(xmlProgressListeners, 2);
        xmlUploadProgressListeners.beginSubtask();
        // Each map goes to task.folderId with the same flag it was read with.
        cloudService.uploadElements(xmlUploadProgressListeners, task.folderId, additionalXmlBlah, true);
        xmlUploadProgressListeners.beginSubtask();
        cloudService.uploadElements(xmlUploadProgressListeners, task.folderId, additionalXmlFoo, false);
    }

    @Nonnull
    public Void verifyUploads(CloudWorkspaceManager2 manager, List<AnnotatedPluginDocument> docs, NamedRunnableList taskList) {
        for (UploadTask task: tasks) {
            // Checked only when assertions are enabled; in normal runs the loop has no effect and
            // the method just returns null.
            assert task.uploadedDocument != null : "Some documents were not uploaded";
        }
        return null;
    }


    @Override
    public boolean isExclusive() {
        return true;
    }

    @Nonnull
    @Override
    public Object complete(CloudWorkspaceManager2 manager, Object value, NamedRunnableList taskList) throws RequestExecutionException {
        // value is the document list returned by uploadDocuments during runInBackground.
        return verifyUploads(manager, (List<AnnotatedPluginDocument>) value, taskList);
    }

    @Nonnull
    @Override
    public Object runInBackground(com.nordedex.plugins.cloud.client.CloudService cloudService) throws RequestExecutionException {
        return uploadDocuments(cloudService);
    }
}
