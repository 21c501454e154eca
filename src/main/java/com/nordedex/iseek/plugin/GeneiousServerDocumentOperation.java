/*
 * Runs a wrapped DocumentOperation on a Geneious server instead of locally, and presents it as its
 * own operation with a derived id and the wrapped operation's name and description.
 * performOperation either submits a new job or reattaches to one saved in the callback's resumable
 * state. It then registers a ProgressForwarder on the server job and polls once a second until the
 * forwarder reports completion or the user cancels. Last, it either cancels the server job or
 * imports the results into a folder. The nested Job class is the XML form of the job id kept as
 * resumable state, so a resumed run skips submission.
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
     * The server that runs the job; its unique id is also part of this operation's id.
     */
    private GeneiousServerService server;
    /**
     * The operation run remotely; its id, action name, description and isDocumentGenerator flag
     * are reused here.
     */
    private DocumentOperation operation;

    private static final String SERVER_PREFIX = "GeneiousServer";
    private static final String ID_SEPARATOR = ".";

    public GeneiousServerDocumentOperation(GeneiousServerService server, DocumentOperation operation) {
        this.server = server;
        this.operation = operation;
    }

    public void performOperation(AnnotatedPluginDocument[] documents, final ProgressListener listener,
                                 Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {

        // Options must be the RemoteServiceOperationOptions wrapper, which carries both the
        // wrapped operation's own options and an optional results folder.
        if(!(options instanceof RemoteServiceOperationOptions)) {
            throw new IllegalStateException("Options used with GeneiousServerDocumentOperation should be an instance of RemoteServiceOperationOptions");
        }

        RemoteServiceOperationOptions remoteServiceOperationOptions = (RemoteServiceOperationOptions)options;
        Options operationOptions = remoteServiceOperationOptions.getOperationOptions();

        Job job;
        // A non-null resumable state means an earlier run already submitted the job, so the job id
        // is read back instead of submitting again.
        Element resumableState = callback.getResumableState();
        // Splits the caller's progress into two subtasks: the first 10% covers submitting or
        // resuming, the remaining 90% follows the server's progress.
        CompositeProgressListener progress = new CompositeProgressListener(listener, .1, .9);
        if(resumableState == null) { // Starting fresh
            progress.beginSubtask("Submitting job to server");

            String jobId =
                    server.runDocumentOperationRemotely(operation, operationOptions, Arrays.asList(documents), selection, progress);
            if (jobId == null) throw new DocumentOperationException("Failed to submit job to server");

            job = new Job(jobId);
            // Saved right after submission so that an interrupted run can resume with this job id
            // instead of starting a second server job.
            callback.setResumableState(job.toXML());
        } else {
            progress.beginSubtask("Resuming job state...");
            try {
                job = new Job(resumableState);
            } catch (XMLSerializationException e) {
                throw new DocumentOperationException("Failed to resume server operation. Could not deserialize job state", e);
            }
        }

        // Starts the 90% subtask, which from here on is driven by the server's progress updates
        // through the ProgressForwarder.
        progress.beginSubtask();
        progress.setMessage("Requesting progress from server...");
        callback.setRemoteJobId(server, job.jobId);

        ProgressForwarder progressForwarder = new ProgressForwarder(progress);
        server.addProgressListener(job.jobId, progressForwarder);

        // Polls instead of blocking: the forwarder's finished flag is set from the server's
        // progress updates, and cancellation is read from the caller's listener.
        while(!progressForwarder.finished && !progressForwarder.isCanceled()) {
            ThreadUtilities.sleep(1000);
        }

        // On a local cancel the server job is asked to stop; if that fails the user gets a warning
        // dialog instead of an exception, and no results are downloaded either way.
        if(progressForwarder.isCanceled()) {
            try {
                server.cancelJob(Collections.singletonList(job.jobId));
            } catch (GeneiousRemoteService.SomeJobsFailedException e) {
                Dialogs.showMessageDialog("Operation was cancelled locally but failed to cancel on the server.  " +
                        "\n\n<b>The operation can be cancelled from the Operations table the next time you connect to Geneious Server</b>" +
                        "\n\n<strong>Reason</strong>:\n"+e.getMessage(), "Failed to Cancel Operation on Server", null, Dialogs.DialogIcon.WARNING);
            }
        } else {
            // Results go to the folder chosen in the options, or else to the folder that holds the
            // first input document.
            WritableDatabaseService resultsFolder = remoteServiceOperationOptions.getResultsFolder();
            if(resultsFolder == null) {
                resultsFolder = findWritableDestination(documents);
            }
            progress.setMessage("Downloading results from server...");
            downloadResults(resultsFolder, job);
        }

    }

    /**
     * Passes the server's progress, message and indeterminate calls on to the local composite
     * listener, and answers isCanceled from that listener so the server side sees local
     * cancellation.
     */
    private static class ProgressForwarder extends ProgressListener {

        private ProgressListener listener;
        private boolean finished = false;
        private ProgressForwarder(ProgressListener listener) {
            this.listener = listener;
        }

        @Override
        protected void _setProgress(double fractionCompleted) {
            listener.setProgress(fractionCompleted);
            // Completion is detected only when the server reports exactly 1.0, and that is the
            // only way the polling loop in performOperation ends without a cancel.
            if(fractionCompleted == 1.0) {
                finished = true;
            }
        }

        @Override
        protected void _setIndeterminateProgress() {
            listener.setIndeterminateProgress();
        }

        @Override
        protected void _setMessage(String message) {
            listener.setMessage(message);
        }

        @Override
        public boolean isCanceled() {
            return listener.isCanceled();
        }
    }

    /**
     * Asks each writable database root where the first input document is stored; if several
     * answer, the last non-null folder wins. Lookup errors are ignored, an empty documents array
     * throws ArrayIndexOutOfBoundsException, and no folder at all throws
     * DocumentOperationException.
     */
    private WritableDatabaseService findWritableDestination(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        List<WritableDatabaseService> databases = PluginUtilities.getWritableDatabaseServiceRoots();
        WritableDatabaseService resultsFolder = null;
        for (WritableDatabaseService database : databases) {
            //noinspection EmptyCatchBlock
            try {
                WritableDatabaseService folder = database.getDocumentLocation(documents[0].getURN());
                if (folder != null) {
                    resultsFolder = folder;
                }
            }
            catch (DatabaseServiceException e) {

            }
        }
        if (resultsFolder == null) {
            throw new DocumentOperationException("Failed to get destination using input documents");
        }
        return resultsFolder;
    }

    private void downloadResults(WritableDatabaseService resultsFolder, Job job) throws DocumentOperationException {
        // The server imports the job's results straight into the folder; the returned documents
        // are only used here to report or select them.
        List<AnnotatedPluginDocument> importedDocs = server.importResults(resultsFolder, job.jobId);

        if (importedDocs.isEmpty()) {
            Dialogs.showMessageDialog("The operation produced no result documents.", "No results", null, Dialogs.DialogIcon.INFORMATION);
        }
        else {
            // Collects URNs so the newly imported documents end up selected for the user.
            List<URN> urns = new ArrayList<URN>();
            for (AnnotatedPluginDocument importedDoc : importedDocs) {
                urns.add(importedDoc.getURN());
            }

            DocumentUtilities.selectDocuments(urns);
        }
    }

    /**
     * XML form of the remote job id, stored as the operation's resumable state: a root element
     * with one "jobId" child holding the id as text.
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

        public Element toXML() {
            Element root = new Element("XMLSerialisableRootElement");
            root.addContent(new Element(JOB_ID_KEY).setText(jobId));
            return root;
        }

        public void fromXML(Element element) throws XMLSerializationException {
            // JDOM's getChildText returns null when there is no "jobId" child, so a state without
            // it gives a Job with a null id.
            this.jobId = element.getChildText(JOB_ID_KEY);
        }
    }

    @Override
    public String getUniqueId() {
        return buildUniqueId(server, operation);
    }

    /**
     * Joins the prefix, the server id and the operation id with dots; for example a server id "s1"
     * and an operation id "Align" give "GeneiousServer.s1.Align".
     */
    public static String buildUniqueId(GeneiousServerService server, DocumentOperation operation) {
        return SERVER_PREFIX + ID_SEPARATOR + server.getUniqueID() + ID_SEPARATOR + operation.getUniqueId();
    }


    @Override
    public GeneiousActionOptions getActionOptions() {
        // Only the wrapped operation's name and description are copied into new action options.
        GeneiousActionOptions o = operation.getActionOptions();
        return new GeneiousActionOptions(o.getName(), o.getDescription());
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
    public Options getOptions(SequenceSelection currentSelection, AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        // Builds the wrapped operation's options through DocumentOperationManager, passing null in
        // the last argument where OperationCategories passes the results location.
        return DocumentOperationManager.createOperationOptions(operation, annotatedDocuments, currentSelection, null);
    }

    @Override
    public boolean isDocumentGenerator() {
        return operation.isDocumentGenerator();
    }
}
