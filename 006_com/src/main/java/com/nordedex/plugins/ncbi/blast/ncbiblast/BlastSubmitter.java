/*
 * Submits every request of a BLAST batch to the server on a background thread and records which
 * documents could not be sent. batch.requests and batch.documents are read as parallel lists by
 * index. The constructor flags sequences over the length limit before any submission. submitAll
 * then sends the rest in order, stopping at the first DatabaseServiceException, which it stores
 * for another thread to read through getSubmissionException. reportUnsubmitted then turns the
 * too-long documents into an exception or a warning.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

class BlastSubmitter {
    private final RetrieveCallback callback;
    private final BlastBatch batch;

    /**
     * volatile so a thread other than the submitting one sees the value once it is set; stays null
     * while no submission has failed.
     */
    volatile DatabaseServiceException submissionException = null;
    /**
     * Documents not sent because of their length; filled both by flagLongSequences and by
     * UriTooLongException during submission.
     */
    List<AnnotatedPluginDocument> tooLongDocuments = new ArrayList<AnnotatedPluginDocument>();

    /**
     * Throws if a document's sequence cannot be loaded while lengths are checked.
     */
    BlastSubmitter(RetrieveCallback callback, BlastBatch batch) throws DatabaseServiceException {
        this.callback = callback;
        this.batch = batch;
        flagLongSequences();
    }

    /**
     * Returns at once; progress shows only through the requests' state and getSubmissionException.
     */
    void startSubmission() {
        new Thread("Submitting BLAST search to " + NcbiBlastServices.getServer()) {
            @Override
            public void run() {
                submitAll();
            }
        }.start();
    }

    private void submitAll() {
        for (int i = 0; i < batch.requests.size(); i++) {
            // Stops at the first server failure, leaving the later requests unsubmitted.
            if (!submitDocument(i)) return;
        }
    }

    private boolean submitDocument(int i) {
        try {
            submitSequence(i);
        }
        catch (UriTooLongException e) {
            tooLongDocuments.add(batch.documents.get(i));
        }
        catch (DatabaseServiceException e) {
            submissionException = e;
            return false;
        }
        return true;
    }

    private void submitSequence(int i) throws DatabaseServiceException {
        BlastRequest request = batch.requests.get(i);
        // Skips documents already flagged as too long, requests already downloaded, and requests
        // that already have an RID, so a request holding an RID is not sent again.
        if (tooLongDocuments.contains(batch.documents.get(i)) || request.isDownloaded() || request.getRid() != null) {
            return;
        }
        request.submit(callback);
    }

    DatabaseServiceException getSubmissionException() {
        return submissionException;
    }

    /**
     * A single request throws the single-sequence exception, and a batch where every request is
     * too long throws the multiple-sequence exception. Otherwise only a warning is issued; for
     * example, 3 requests with 1 too long give a warning naming that one document.
     */
    void reportUnsubmitted() throws DatabaseServiceException {
        if (tooLongDocuments.isEmpty()) return;
        if (batch.requests.size() == 1) {
            throw UriTooLongException.forSingleSequence();
        }
        if (batch.requests.size() == tooLongDocuments.size()) {
            throw UriTooLongException.forMultipleSequences();
        }
        callback.issueWarning(describeFailedDocuments(), "Not All Documents BLASTed");
    }

    /**
     * Singular or plural by count: one failed document gives "document: " plus its name, while two
     * or more give "documents: " plus the joined names.
     */
    private String describeFailedDocuments() {
        return "BLAST failed for the following document" + (tooLongDocuments.size() == 1 ? "" : "s") + ": "
            + getFailedDocumentNames() + ". "
            + "The NCBI server cannot accept queries that long.";
    }

    private String getFailedDocumentNames() {
        List<String> failedDocumentNames = new ArrayList<String>();
        for (AnnotatedPluginDocument apd : tooLongDocuments) {
            failedDocumentNames.add(apd.getName());
        }
        return StringUtilities.humanJoin(failedDocumentNames);
    }

    private void flagLongSequences() throws DatabaseServiceException {
        // The length limit applies only when the configured server is the NCBI one; other servers
        // are sent every sequence.
        if (!NcbiBlastServices.getServer().equals(NcbiBlastServices.NCBI_SERVER)) {
            return;
        }
        for (int i = 0; i < batch.requests.size(); i++) {
            AnnotatedPluginDocument document = batch.documents.get(i);
            SequenceDocument sequenceDocument = (SequenceDocument) document.getDocumentOrThrow(DatabaseServiceException.class);
            // Sequences over 11000 residues are not sent, and marking the request downloaded makes
            // the isDownloaded check in submitSequence skip it too.
            if (sequenceDocument.getSequenceLength() > 11000) {
                tooLongDocuments.add(document);
                batch.requests.get(i).markDownloaded();
            }
        }
    }
}
