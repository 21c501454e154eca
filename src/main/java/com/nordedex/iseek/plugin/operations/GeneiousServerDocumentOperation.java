/*
 * Runs a wrapped document operation as a job on a remote server service. performOperation either
 * submits a new job or rebuilds one from the callback's saved resumable state. It then polls a
 * forwarding progress listener once a second until the server reports full progress or the caller
 * cancels. On cancellation it cancels the remote job; otherwise it imports the results into a
 * writable database. Before submission, any input or options-referenced document outside the
 * destination's database root is copied there, and the serialized options are rewritten to the
 * copies' URNs. Identity, action options, options and the document-generator flag come from the
 * wrapped operation.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.privateApi.GeneiousServerOperationUtilities;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

public class GeneiousServerDocumentOperation extends DocumentOperation {
    /**
     * Server that receives the job, streams its progress, cancels it and imports its results.
     */
    private GeneiousServerService remoteService;
    /**
     * Operation executed on the server; its id, name, description, options and generator flag are
     * reused here.
     */
    private DocumentOperation internalOperation;
    private static final String SERVER_PREFIX = "GeneiousServer";
    private static final String SEPARATOR = ".";

    public GeneiousServerDocumentOperation(GeneiousServerService remoteService, DocumentOperation operation) {
        this.remoteService = remoteService;
        this.internalOperation = operation;
    }

    /**
     * Options must be RemoteServiceOperationOptions, otherwise an IllegalStateException is thrown
     * before any work starts. The composite listener splits progress into a 0.1 share for
     * submitting or resuming and a 0.9 share for remote progress, entered by the two beginSubtask
     * calls in turn.
     */
    @Override
    public void performOperation(final AnnotatedPluginDocument[] annotatedDocuments, final ProgressListener operationProgressListener, Options _options, final SequenceSelection sequenceSelection, OperationCallback callback) throws DocumentOperationException {
        if(!(_options instanceof RemoteServiceOperationOptions)) {
            throw new IllegalStateException("Options used with GeneiousServerDocumentOperation should be an instance of RemoteServiceOperationOptions, was " + _options.getClass().getName());
        }

        RemoteServiceOperationOptions options = (RemoteServiceOperationOptions)_options;
        Options remoteServerOptions = options.getRemoteServerOptions();
        
        Element resumableState = callback.getResumableState();
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(operationProgressListener, 0.1, 0.9);
        // Snapshot of the registry focus count; downloadResults selects the result documents only
        // if the count is still the same afterwards.
        int resultsFocusCountBeforeJobBegan = OperationRegistry.getFocusCount();
        Job job;
        if(resumableState == null) {
            job = runRemoteJob(annotatedDocuments, sequenceSelection, callback, options, remoteServerOptions, compositeProgressListener);
        }
        else {
            resultsFocusCountBeforeJobBegan = -1;// If the job is being resumed we don't want to update the selection so make it impossible for this value to match 
            compositeProgressListener.beginSubtask("Resuming job state...");
            try {
                // Only the jobId child text is restored, so state without that child yields a null
                // job id.
                job = new Job(resumableState);
            } catch (XMLSerializationException e) {
                throw new DocumentOperationException("Failed to resume server operation. Could not deserialize job state", e);
            }
        }
        compositeProgressListener.beginSubtask();
        compositeProgressListener.setMessage("Requesting progress from server...");
        // Registered on both paths, so a resumed job is tied to the same server job id again.
        callback.setRemoteJobId(remoteService, job.jobId);
        ForwardingProgressListener remoteProgressListener = new ForwardingProgressListener(compositeProgressListener);
        remoteService.addProgressListener(job.jobId, remoteProgressListener);
        // Waits in one-second steps; the only exits are a forwarded progress of exactly 1.0 or
        // cancellation reported by the caller's listener.
        while (!remoteProgressListener.finished && !remoteProgressListener.isCanceled()) {
            ThreadUtilities.sleep(1000);
        }
        // A failed remote cancel is reported in a warning dialog instead of being thrown, so the
        // method still returns normally and no results are downloaded.
        if (remoteProgressListener.isCanceled()) {
            try {
                remoteService.cancelJob(Collections.singletonList(job.jobId));
            } catch (GeneiousRemoteService.SomeJobsFailedException e) {
                Dialogs.showMessageDialog("Operation was cancelled locally but failed to cancel on the server.  \n\n<b>The operation can be cancelled from the Operations table the next time you connect to Geneious Server</b>\n\n<strong>Reason</strong>:\n" + e.getMessage(),
                        "Failed to Cancel Operation on Server", null, Dialogs.DialogIcon.WARNING);
            }
        } else {
            // Resolved here as well because the resumed path never runs runRemoteJob, which has
            // its own copy of this fallback.
            WritableDatabaseService destinationDatabase = options.getDestination();
            if(destinationDatabase == null) {
                destinationDatabase = findDestination(annotatedDocuments);
            }
            compositeProgressListener.setMessage("Downloading results from server...");
            downloadResults(destinationDatabase, job, resultsFocusCountBeforeJobBegan);
        }
    }

    /**
     * Serializes the server options to XML and to a file, because copyDocumentsToService later
     * rewrites URNs in that file. Submission order matters: documents are copied first, then the
     * job is sent, and the job id is stored as resumable state before polling starts. Checked
     * failures are rethrown as DocumentOperationException with a cause-specific message.
     */
    private Job runRemoteJob(AnnotatedPluginDocument[] annotatedDocuments, SequenceSelection sequenceSelection, OperationCallback callback, RemoteServiceOperationOptions options, Options remoteServerOptions, CompositeProgressListener compositeProgressListener) throws DocumentOperationException {
        try {
            Element optionsElement = remoteServerOptions.valuesToXML("XMLSerialisableRootElement");
            File optionsFile = GeneiousServerOperationUtilities.writeFileForElement(optionsElement);
            List<AnnotatedPluginDocument> docs = Arrays.asList(annotatedDocuments);
            List<AnnotatedPluginDocument> documentsToCopy = GeneiousServerOperationUtilities.getDocumentsWithUrnOnlyInOptions(docs,
                    GeneiousServerOperationUtilities.getUrnsReferencedByOptions(optionsElement));
            // Extra documents derived from the URNs the options reference come first, followed by
            // the operation's own inputs.
            List<AnnotatedPluginDocument> allDocuments = new ArrayList<AnnotatedPluginDocument>(documentsToCopy);
            allDocuments.addAll(docs);

            WritableDatabaseService destination = options.getDestination();

            if(destination == null) {
                destination = findDestination(annotatedDocuments);
            }
            // A HashSet, so a document found in both lists is recorded once.
            Set<AnnotatedPluginDocument> documentsToMove = new HashSet<AnnotatedPluginDocument>();
            for (AnnotatedPluginDocument doc : allDocuments) {
                // Roots are compared by reference. For example, an input stored in a read-only
                // service, or under a different writable root than the destination, is marked for
                // copying.
                if(!(doc.getDatabase() instanceof WritableDatabaseService)
                        || ((WritableDatabaseService)doc.getDatabase()).getDatabaseRoot() != destination.getDatabaseRoot()) {
                    documentsToMove.add(doc);
                }

            }
            // When nothing needs copying, the original inputs and the unmodified options are
            // submitted.
            if(!documentsToMove.isEmpty()) {//we have copies that needs to be made
                docs = copyDocumentsToService(annotatedDocuments, remoteServerOptions, optionsFile, documentsToCopy, destination, documentsToMove);
            }

            compositeProgressListener.beginSubtask("Submitting job to server");
            String jobId = remoteService.runDocumentOperationRemotely(internalOperation, remoteServerOptions, docs, sequenceSelection, compositeProgressListener);
            if(jobId == null) {
                throw new DocumentOperationException("Failed to submit job to server");
            }
            Job job = new Job(jobId);
            // Saved right after submission so that a later call whose callback returns this
            // element resumes polling the same job rather than submitting again.
            callback.setResumableState(job.toXML());
            return job;
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to handle documents for exporting to Geneious Server: " + e.getMessage(), e);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException("Failed to copy input documents to destination for operation on Geneious Server", e);
        } catch (JDOMException e) {
            throw new DocumentOperationException("Failed to submit operation options to Geneious Server", e);
        }
    }

    /**
     * Copies each marked document into the destination and records an old-to-new URN string pair.
     * The returned list keeps the input order, with copies in place of moved inputs. Copies of the
     * extra documents are not returned; they are reached only through the rewritten options. For
     * example, with input URN X copied to Y, every X in the options file becomes Y, and those
     * values are loaded back into remoteServerOptions, so the submitted options point at the copy.
     */
    private List<AnnotatedPluginDocument> copyDocumentsToService(AnnotatedPluginDocument[] annotatedDocuments, Options remoteServerOptions, File optionsFile, List<AnnotatedPluginDocument> documentsToCopy, WritableDatabaseService destination, Set<AnnotatedPluginDocument> documentsToMove) throws DatabaseServiceException, IOException, JDOMException, DocumentOperationException {
        Map<String, String> oldUrnToNewUrn = new HashMap<String, String>();
        List<AnnotatedPluginDocument> usedForRunningJob = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument document : annotatedDocuments) {
            AnnotatedPluginDocument destinationDocument = document;
            if (documentsToMove.contains(document)) {
                destinationDocument = destination.addDocumentCopy(document, ProgressListener.EMPTY);
                oldUrnToNewUrn.put(document.getURN().toString(), destinationDocument.getURN().toString());
            }
            usedForRunningJob.add(destinationDocument);
        }

        for (AnnotatedPluginDocument document : documentsToCopy) {
            if (documentsToMove.contains(document)) {
                AnnotatedPluginDocument destinationDocument = destination.addDocumentCopy(document, ProgressListener.EMPTY);
                oldUrnToNewUrn.put(document.getURN().toString(), destinationDocument.getURN().toString());
            }
        }
        GeneiousServerOperationUtilities.replaceStringsInTextFile(optionsFile, oldUrnToNewUrn);
        GeneiousServerOperationUtilities.restoreOptionsValuesFromFile(optionsFile, remoteServerOptions, null, null);
        return usedForRunningJob;
    }


    /**
     * Forwards remote progress, messages and indeterminate state to the second subtask of the
     * composite listener. Cancellation is read from the delegate, so cancelling the local
     * operation ends the polling loop.
     */
    private static class ForwardingProgressListener extends ProgressListener {
        private ProgressListener delegate;
        private boolean finished = false;

        private ForwardingProgressListener(ProgressListener delegate) {
            this.delegate = delegate;
        }

        protected void _setProgress(double fraction) {
            delegate.setProgress(fraction);
            if(fraction == 1.0) {
                // Set only on a fraction of exactly 1.0; this flag is the polling loop's
                // completion signal.
                finished = true;
            }
        }

        protected void _setIndeterminateProgress() {
            delegate.setIndeterminateProgress();
        }

        protected void _setMessage(String message) {
            delegate.setMessage(message);
        }

        @Override
        public boolean isCanceled() {
            return delegate.isCanceled();
        }
    }

    /**
     * Asks every writable root where the first input document lives. When several roots answer,
     * the last non-null answer wins, and roots that throw are skipped. An empty input array fails
     * at the index access, and a document that no root can locate produces a
     * DocumentOperationException.
     */
    private WritableDatabaseService findDestination(final AnnotatedPluginDocument[] annotatedDocuments) throws DocumentOperationException {
        WritableDatabaseService destination = null;
        for (WritableDatabaseService destinationService : PluginUtilities.getWritableDatabaseServiceRoots()) {
            try {
                WritableDatabaseService location = destinationService.getDocumentLocation(annotatedDocuments[0].getURN());
                if(location != null) {
                    destination = location;
                }
            } catch (DatabaseServiceException e) {
                //ignore.
            }
        }
        if(destination  == null) {
            throw new DocumentOperationException("Failed to get destination using input documents");
        }
        return destination;
    }

    /**
     * Imports the job's results into the destination. An empty result shows an information dialog.
     * Otherwise the result URNs are selected only when the focus count still matches, which never
     * happens for resumed jobs because they pass -1.
     */
    private void downloadResults(WritableDatabaseService destinationDatabase, Job job, int resultsFocusCountBeforeJobBegan) throws DocumentOperationException {
        List<AnnotatedPluginDocument> annotatedPluginDocuments = remoteService.importResults(destinationDatabase, job.jobId);
        if (annotatedPluginDocuments.isEmpty()) {
            Dialogs.showMessageDialog("The operation produced no result documents.", "No results", null, Dialogs.DialogIcon.INFORMATION);
        }
        else if (resultsFocusCountBeforeJobBegan == OperationRegistry.getFocusCount()) {
            List<URN> selectedUrns = new ArrayList<URN>();
            for (AnnotatedPluginDocument annotatedPluginDocument : annotatedPluginDocuments) {
                selectedUrns.add(annotatedPluginDocument.getURN());
            }
            DocumentUtilities.selectDocuments(selectedUrns);
        }
    }

    /**
     * Holds the server job id; its XML form is an XMLSerialisableRootElement with a single jobId
     * child, and this is what is stored as resumable state.
     */
    private static class Job implements XMLSerializable {
        private static final String JOB_ID_KEY = "jobId";
        String jobId;

        public Job(String jobId) {
            this.jobId = jobId;
        }

        public Job(Element element) throws XMLSerializationException {
            fromXML(element);
        }

        @Override
        public Element toXML() {
            Element rootElement = new Element("XMLSerialisableRootElement");
            Element e = new Element(JOB_ID_KEY);
            e.setText(jobId);
            rootElement.addContent(e);
            return rootElement;
        }

        @Override
        public void fromXML(Element element) throws XMLSerializationException {
            jobId = element.getChildText(JOB_ID_KEY);
        }
    }

    @Override
    public String getUniqueId() {
        return buildUniqueId(remoteService, internalOperation);
    }

    /**
     * Static, so an id can be built without an instance. For example, service id "s1" and
     * operation id "align" give "GeneiousServer.s1.align".
     */
    public static String buildUniqueId(GeneiousServerService remoteService, DocumentOperation internalOperation) {
        return SERVER_PREFIX + SEPARATOR + remoteService.getUniqueID() + SEPARATOR + internalOperation.getUniqueId();
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions internalOptions = internalOperation.getActionOptions();
        // Only the name and description are carried over from the wrapped operation's action
        // options.
        return new GeneiousActionOptions(internalOptions.getName(), internalOptions.getDescription());
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0];
    }

    @Override
    public Options getOptions(SequenceSelection sequenceSelection, AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        // Options come from the registry for the wrapped operation, with no fourth argument.
        return OperationRegistry.getOperationOptions(internalOperation, annotatedDocuments, sequenceSelection, null);
    }

    @Override
    public boolean isDocumentGenerator() {
        return internalOperation.isDocumentGenerator();
    }

    @Override
    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }
}
