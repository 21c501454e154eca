/*
 * Runs a wrapped document operation on a remote server, waits for it to finish, then imports the
 * results into a local database. performOperation either submits a new job or rebuilds the job id
 * from the resumable XML state held by the callback, so a resumed run reattaches to the existing
 * server job instead of submitting again. A forwarding listener relays server progress into the
 * second share of a composite progress bar, and the calling thread polls it once a second until
 * progress reaches 1.0 or the user cancels. On cancel the server job is cancelled; otherwise
 * results are imported into the chosen or inferred destination and selected. The unique id, action
 * name, options and document-generator flag come from the wrapped operation and the remote
 * service.
 */
package com.nordedex.iseek.plugin;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class GeneiousServerDocumentOperation extends DocumentOperation {
    /**
     * Service that receives the job, reports its progress, cancels it and imports its results; its
     * id also forms part of this operation's unique id.
     */
    private GeneiousServerService remoteService;
    /**
     * The local operation being run remotely; its id, action name and description, options and
     * document-generator flag are passed through.
     */
    private DocumentOperation operation;

    public GeneiousServerDocumentOperation(GeneiousServerService remoteService, DocumentOperation operation) {
        this.remoteService = remoteService;
        this.operation = operation;
    }

    /**
     * Needs options of type RemoteServiceOperationOptions: the inner options go to the server, and
     * the outer ones may name the destination. Blocks the calling thread until the job finishes or
     * is cancelled.
     */
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options, SequenceSelection sequenceSelection, OperationCallback callback) throws DocumentOperationException {
        // Any other Options type is treated as a programming error, so it raises an unchecked
        // exception rather than a DocumentOperationException.
        if(!(options instanceof RemoteServiceOperationOptions)) {
            throw new IllegalStateException("Options used with GeneiousServerDocumentOperation should be an instance of RemoteServiceOperationOptions");
        }
        RemoteServiceOperationOptions remoteServiceOptions = (RemoteServiceOperationOptions)options;
        Options operationOptions = remoteServiceOptions.getOperationOptions();
        Job job;

        // Non-null only when the operation is being resumed; it then holds the XML that Job.toXML
        // wrote on an earlier run.
        Element jobStateAsXml = callback.getResumableState();
        // Submitting or resuming takes the first 10% of the bar, and server progress fills the
        // remaining 90%.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, new double[]{0.1, 0.9});

        if(jobStateAsXml == null) {
            compositeProgressListener.beginSubtask("Submitting job to server");
            // Submission happens only on this branch, so a resumed run does not send the job a
            // second time.
            String jobId = remoteService.runDocumentOperationRemotely(operation, operationOptions, Arrays.asList(annotatedDocuments), sequenceSelection, compositeProgressListener);
            if(jobId == null) throw new DocumentOperationException("Failed to submit job to server");
            job = new Job(jobId);
            // Storing the state straight after submission lets a later resume reattach to this job
            // id.
            callback.setResumableState(job.toXML());
        }
        else {
            compositeProgressListener.beginSubtask("Resuming job state...");
            try {
                // fromXML reads only the jobId child, so a missing child leaves jobId null instead
                // of throwing.
                job = new Job(jobStateAsXml);
            } catch (XMLSerializationException e) {
                throw new DocumentOperationException("Failed to resume server operation. Could not deserialize job state", e);
            }
        }
        // Starts the second subtask, the 90% share that server progress will fill.
        compositeProgressListener.beginSubtask();
        compositeProgressListener.setMessage("Requesting progress from server...");
        callback.setRemoteJobId(remoteService, job.jobId);

        ForwardingProgressListener forwardingProgressListener = new ForwardingProgressListener(compositeProgressListener);
        // The server pushes progress into this listener, and a value of exactly 1.0 is what marks
        // the job finished.
        remoteService.addProgressListener(job.jobId, forwardingProgressListener);
        // Polls once a second. Only a progress value of 1.0 or a cancel on the outer listener ends
        // the wait.
        while(!forwardingProgressListener.finished && !forwardingProgressListener.isCanceled()) {
            ThreadUtilities.sleep(1000);
        }
        // Cancellation is checked first, so if the job both completed and was cancelled, the
        // cancel branch runs and nothing is imported.
        if(forwardingProgressListener.isCanceled()) {
            try {
                remoteService.cancelJob(Collections.singletonList(job.jobId));
            } catch (GeneiousRemoteService.SomeJobsFailedException e) {
                throw new DocumentOperationException("Failed to cancel operation on server.");
            }
        }
        else {
            // A destination given in the options is used first; otherwise it is inferred from
            // where the first input document is stored.
            WritableDatabaseService destination = remoteServiceOptions.getDestinationService();
            if(destination == null) {
               destination = findDestinationService(annotatedDocuments);
            }
            importJobResults(destination, job);
        }
    }

    /**
     * Relays every progress call to the composite listener and records completion, so the polling
     * loop in performOperation knows when to stop.
     */
    private static class ForwardingProgressListener extends ProgressListener {
        private ProgressListener delegate;
        /**
         * Read directly by the enclosing class's polling loop; it only ever changes from false to
         * true.
         */
        private boolean finished = false;

        private ForwardingProgressListener(ProgressListener delegate) {
            this.delegate = delegate;
        }

        protected void _setProgress(double v) {
            delegate.setProgress(v);
            // Uses exact equality, so 0.999 leaves finished false and only 1.0 sets it.
            if(v == 1.0) {
                finished = true;
            }
        }

        protected void _setIndeterminateProgress() {
            delegate.setIndeterminateProgress();
        }

        protected void _setMessage(String s) {
            delegate.setMessage(s);
        }

        @Override
        public boolean isCanceled() {
            return delegate.isCanceled();
        }
    }

    /**
     * Asks every writable database root where the first input document is stored. Roots that throw
     * DatabaseServiceException are skipped, and when several roots answer, the last one in
     * iteration order wins. Throws if no root knows the document.
     */
    private WritableDatabaseService findDestinationService(AnnotatedPluginDocument[] annotatedDocuments) throws DocumentOperationException {
        WritableDatabaseService destination = null;
        for (WritableDatabaseService root : (List<WritableDatabaseService>) (List) PluginUtilities.getWritableDatabaseServiceRoots()) {
            try {
                WritableDatabaseService documentLocation = root.getDocumentLocation(annotatedDocuments[0].getURN());
                if (documentLocation != null) {
                    destination = documentLocation;
                }
            } catch (DatabaseServiceException e) {}
        }
        if(destination == null) {
            throw new DocumentOperationException("Failed to get destination using input documents");
        }
        return destination;
    }

    /**
     * Imports the server's results into destination. An empty result list shows an information
     * dialog and leaves the current selection unchanged.
     */
    private void importJobResults(WritableDatabaseService destination, Job job) throws DocumentOperationException {
        List<AnnotatedPluginDocument> results = remoteService.importResults(destination, job.jobId);
        if(results.isEmpty()) {
            Dialogs.showMessageDialog("The operation produced no result documents.", "No results", null, Dialogs.DialogIcon.INFORMATION);
        }
        else {
            // Selection works by URN, so each imported document's URN is collected first.
            List<URN> urns = new ArrayList<URN>();
            for (AnnotatedPluginDocument result : results) {
                urns.add(result.getURN());
            }
            DocumentUtilities.selectDocuments(urns);
        }
    }

    /**
     * Resume state that holds only the server job id, written as a root element with a single
     * jobId child.
     */
    private static class Job implements XMLSerializable {
        String jobId;

        public Job(String jobId) {
            this.jobId = jobId;
        }

        public Job(Element element) throws XMLSerializationException {
            fromXML(element);
        }

        @Override
        public Element toXML() {
            // toXML and fromXML must use the same child name, jobId; renaming it in only one place
            // stops saved jobs from resuming.
            Element element = new Element("XMLSerialisableRootElement");
            element.addContent(new Element("jobId").setText(jobId));
            return element;
        }

        @Override
        public void fromXML(Element element) throws XMLSerializationException {
            jobId = element.getChildText("jobId");
        }
    }

    @Override
    public String getUniqueId() {
        return buildUniqueId(remoteService, operation);
    }

    /**
     * Static so the id can be built from a service and an operation without a wrapper instance.
     * For example, service id S and operation id Op give GeneiousServer.S.Op.
     */
    public static String buildUniqueId(GeneiousServerService remoteService, DocumentOperation operation) {
        return "GeneiousServer." + remoteService.getUniqueID() + "." + operation.getUniqueId();
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Copies only the name and description; no other action settings of the wrapped operation
        // are carried over.
        GeneiousActionOptions actionOptions = operation.getActionOptions();
        return new GeneiousActionOptions(actionOptions.getName(), actionOptions.getDescription());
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
    public Options getOptions(SequenceSelection selection, AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // performOperation throws unless the options it later receives are
        // RemoteServiceOperationOptions.
        return ActionRegistry.createOptions(operation, documents, selection, null);
    }

    @Override
    public boolean isDocumentGenerator() {
        return operation.isDocumentGenerator();
    }
}
