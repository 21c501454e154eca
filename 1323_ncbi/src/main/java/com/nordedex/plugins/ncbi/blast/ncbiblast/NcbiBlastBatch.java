/*
 * Runs a batch of NCBI BLAST jobs, with subclasses supplying job creation and hit retrieval, and
 * keeps the batch's state saved so an interrupted run can be resumed. runSearch submits the jobs
 * through createJobs and starts a ResultPoller whose errors are rethrown at each check. It then
 * alternates between timed waits and retrieving the ready jobs in list order, saving the whole
 * batch as a hidden element on the writable service after each job finishes and removing it only
 * once every job is done. The saved form is the XML from toXML, read back through the Element
 * constructor. resume can also migrate older state kept in Java preferences, which are stored
 * under a node per server URL.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.CompositeRetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.ncbiblast.oneatatimebatch.OneAtATimeNcbiBlastBatch;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A class that should be extended by different implementations of NCBI BLASTing
 */
public abstract class NcbiBlastBatch implements XMLSerializable {

    protected final BlastDatabase database;
    protected final BlastProgram program;
    protected final int maxHits;
    protected final int extendRange;
    protected final boolean getHits;
    protected final boolean filterBasedOnHavingHits;
    protected final boolean isQueryCentric;
    /**
     * Key of this batch in the service's hidden elements and name of its preference node;
     * generated as "Batch" plus a counter when the constructor receives null.
     */
    public final String uniqueId;
    protected final SequenceSelectionWithDocuments querySequenceSelection;



    /**
     * These keys name the XML children in toXML and the Element constructor, and the entries in
     * the legacy preference node read by loadFromPreferences.
     */
    private static final String UNIQUE_ID_KEY = "uniqueId";
    private static final String PROGRAM_KEY = "program";
    private static final String DATABASE_KEY = "database";
    private static final String MAX_HITS_KEY = "maxHits";
    private static final String EXTEND_RANGE_KEY = "extendRange";
    private static final String GET_HITS_KEY = "getHits";
    private static final String FILTER_BASED_ON_HAVING_HITS_KEY = "filterBasedOnHavingHits";
    private static final String IS_QUERY_CENTRIC_KEY = "isQueryCentric";
    protected static final String QUERY_SEQUENCE_SELECTION_KEY = "querySequenceSelectionWithDocuments";

    /**
     * Keys of the per-job preference entries read by loadJob and getQueryDocument.
     */
    private static final String QUERY_URN_KEY = "queryUrn";
    private static final String URL_KEY = "url";
    private static final String RID_KEY = "rid";
    private static final String RTOE_KEY = "rtoe";
    private static final String TIME_SUBMITTED_KEY = "timeSubmitted";
    private static final String SKIPPED_RESULT_REQUEST_KEY = "skippedResultRequest";
    private static final String COMPLETED_KEY = "completed";

    private static final String BATCH_NAME_PREFIX = "Batch";
    private static final String COUNT_KEY = "count";

    /**
     * Root preferences node under which saved batch state is stored,
     * so that a batch can be resumed if necessary
     */
    private static Preferences batchPreferencesRoot() {
        // The user preferences node for this class's package; each server URL gets its own child
        // node under it.
        Preferences userNodeForPackage = Preferences.userNodeForPackage(NcbiBlastBatch.class);
        return userNodeForPackage;
    }


    protected NcbiBlastBatch(SequenceSelectionWithDocuments querySequenceSelection, BlastDatabase database, BlastProgram program, int maxHits, int extendRange, boolean getHits, String uniqueId, boolean filterBasedOnHavingHits, boolean isQueryCentric) {
        this.querySequenceSelection = querySequenceSelection;
        this.database = database;
        this.program = program;
        this.maxHits = maxHits;
        this.extendRange = extendRange;
        this.filterBasedOnHavingHits = filterBasedOnHavingHits;
        this.isQueryCentric = isQueryCentric;
        // A null id takes the next value of the persisted counter, so every new batch gets a
        // distinct name per server.
        if (uniqueId == null) {
            uniqueId = nextBatchName();
        }
        this.uniqueId = uniqueId;
        this.getHits = getHits;
    }

    /**
     * Rebuilds a batch from the element written by toXML, reading each child by key, so the order
     * of children does not matter. Every child that toXML writes is expected to be present.
     */
    protected NcbiBlastBatch(Element element) throws XMLSerializationException {
        uniqueId = element.getChild(UNIQUE_ID_KEY).getText();
        program = BlastProgram.valueOf(element.getChild(PROGRAM_KEY).getText());
        database = (BlastDatabase) XMLSerializer.classFromXML(element.getChild(DATABASE_KEY));
        maxHits = Integer.valueOf(element.getChild(MAX_HITS_KEY).getText());
        extendRange = Integer.valueOf(element.getChild(EXTEND_RANGE_KEY).getText());
        getHits = Boolean.valueOf(element.getChild(GET_HITS_KEY).getText());
        filterBasedOnHavingHits = Boolean.valueOf(element.getChild(FILTER_BASED_ON_HAVING_HITS_KEY).getText());
        isQueryCentric = Boolean.valueOf(element.getChild(IS_QUERY_CENTRIC_KEY).getText());
        querySequenceSelection = (SequenceSelectionWithDocuments) XMLSerializer.classFromXML(element.getChild(QUERY_SEQUENCE_SELECTION_KEY));
    }

    /**
     * Writes all settings plus the query selection; subclasses add their own job state to the
     * returned element.
     */
    public Element toXML() {
        Element element = new Element("XMLSerialisableRootElement");
        element.addContent(new Element(UNIQUE_ID_KEY).setText(uniqueId));
        element.addContent(new Element(PROGRAM_KEY).setText(program.name()));
        element.addContent(XMLSerializer.classToXML(DATABASE_KEY, database));
        element.addContent(new Element(MAX_HITS_KEY).setText(maxHits + ""));
        element.addContent(new Element(EXTEND_RANGE_KEY).setText(extendRange + ""));
        element.addContent(new Element(GET_HITS_KEY).setText(Boolean.toString(getHits)));
        element.addContent(new Element(FILTER_BASED_ON_HAVING_HITS_KEY).setText(Boolean.toString(filterBasedOnHavingHits)));
        element.addContent(new Element(IS_QUERY_CENTRIC_KEY).setText(Boolean.toString(isQueryCentric)));
        element.addContent(XMLSerializer.classToXML(QUERY_SEQUENCE_SELECTION_KEY, querySequenceSelection));
        return element;
    }

    /**
     * Batches are rebuilt only through the Element constructor; this method always throws.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("Use the constructor instead");
    }


    private void runSearch(final RetrieveCallback callback, BatchControl control) throws DatabaseServiceException {
        try {
            // Holds the latest fraction reported to the wrapper callback below; each per-job
            // sub-task uses it as its weight.
            final AtomicReference<Double> lastProgress = new AtomicReference<Double>();
            // Passes documents straight to the outer callback, so they are not routed through the
            // composite progress split, while progress updates are recorded in lastProgress.
            RetrieveCallback retriever = new RetrieveCallback(callback) {
                @Override
                protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                    callback.add(document, searchResultProperties);
                }

                @Override
                protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                    callback.add(document, searchResultProperties);
                }

                @Override
                protected void _setProgress(double fractionComplete) {
                    lastProgress.set(fractionComplete);
                    super._setProgress(fractionComplete);
                }
            };

            // Splits progress 60/40: the first sub-task covers submitting and waiting, and the
            // second starts once the first document is ready for display.
            CompositeRetrieveCallback compositeCallback = new CompositeRetrieveCallback(retriever, new double[]{0.6, 0.4});

            compositeCallback.beginSubTask();

            compositeCallback.setMessage("Submitting BLAST jobs to " + NcbiBlastServices.getBaseUrl());
            List<BlastJob> jobs = createJobs();

            // The poller runs alongside this loop; any error it records surfaces through
            // checkForErrors.
            ResultPoller resultPoller = new ResultPoller(compositeCallback, jobs);
            resultPoller.start();
            boolean docAvailMsgSentUp = false;

            // Divides the second phase into one equal sub-task per job.
            CompositeRetrieveCallback callBack = new CompositeRetrieveCallback(compositeCallback, jobs.size());
            // A resumed batch may already have finished jobs, so the count starts from their saved
            // flags, not from zero.
            int completed = countCompleted(jobs);
            int outerLoopCount = 0;
            BlastJobRetriever processor = BlastJobRetriever.create(isFilterBasedOnHavingHits(), program, control, querySequenceSelection, maxHits, database.isProteinDatabase, extendRange, getHits);
            // Each pass saves state, waits at least 5 seconds, and then takes as many ready jobs
            // as possible from the front of the list. Wait progress is shown only on the first
            // pass, before any document has arrived.
            while (completed < jobs.size()) {
                // We need to save the state of the retrieve so that we can resume if we crash.
                saveToService(BatchControl.getService());
                waitAndReport(compositeCallback, resultPoller, 5, !docAvailMsgSentUp && outerLoopCount == 0, jobs);
                outerLoopCount++;
                callBack.setMessage("Requesting results from server...");
                checkForErrors(resultPoller);
                for (int i = 0; i < jobs.size(); i++) {
                    BlastJob job = jobs.get(i);
                    if (job.isCompleted()) {
                        continue;
                    }
                    // An aborted job is handled at once, even if it still has a retry delay. Any
                    // other job that is not ready stops the pass, so later jobs are never
                    // retrieved before an earlier one, even when their results are ready.
                    if (job.hasAbortReason() || job.getRetryDelay() != 0 || !job.isResultReady(maxHits)) {
                        if (!job.hasAbortReason()) {
                            // Results not ready yet, so go back to waiting.
                            break;
                        }
                        // Have an abort reason, so get and add a hit document which will report the error.
                        retrieveHit(callback, processor, i);
                        job.markCompleted();
                        completed++;
                        saveToService(BatchControl.getService());
                        continue;
                    }

                    if (!docAvailMsgSentUp) {
                        //sent this message up only once
                        compositeCallback.beginSubTask(); // begins when there is a document available for display
                        docAvailMsgSentUp = true;
                    }
                    callBack.beginSubTask();
                    retrieveHitWithProgress(new DelegatingRetrieveCallback(callBack) {
                        @Override
                        public double getWeight() {
                            return lastProgress.get();
                        }
                    }, processor, i);

                    // Returning here skips removeFromService, so the saved state of the batch
                    // stays in the service.
                    if (control.isCancelled()) {
                        return;
                    }

                    job.markCompleted();
                    completed++;
                    saveToService(BatchControl.getService());
                    callBack.setMessage("Requesting results from server...");
                }
            }

            // Reached only after every job is marked completed, because an early cancel returns
            // above.
            String incompleteWarning = getIncompleteWarning();
            if (incompleteWarning != null) {
                callback.issueWarning(incompleteWarning, "Not All Sequences Were Blasted");
            }
            processor.finish(callback);
            // Removing the hidden element last means a crash at any earlier point still leaves the
            // batch resumable.
            removeFromService(BatchControl.getService());
        } catch (DocumentOperationException e) {
            // Operation failures are rethrown as service exceptions so callers handle one type.
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }


    protected abstract String getIncompleteWarning();

    protected abstract void retrieveHit(RetrieveCallback setDocument, BlastJobRetriever processor, int i) throws DatabaseServiceException;


    private int countCompleted(List<BlastJob> jobs) {
        int count = 0;
        for (BlastJob job : jobs) {
            if (job.isCompleted()) {
                count++;
            }
        }
        return count;
    }

    protected abstract void retrieveHitWithProgress(DelegatingRetrieveCallback callback, BlastJobRetriever processor, int index) throws DatabaseServiceException, DocumentOperationException;

    protected abstract List<BlastJob> createJobs() throws DocumentOperationException;

    /**
     * Throws DocumentRetrievalCanceledException whenever setMessage returns true, and rethrows
     * poller errors once per second.
     */
    private void waitAndReport(RetrieveCallback setDocument, ResultPoller resultPoller, final int minWaitSeconds, boolean showProgress, List<BlastJob> jobs) throws DatabaseServiceException {
        int waitTime = Integer.MAX_VALUE;

        // Polls once per second until estimateWaitSeconds gives a finite value. That happens as
        // soon as any job is uncompleted or every job is aborted.
        while (waitTime == Integer.MAX_VALUE) {
            if (setDocument.setMessage("Waiting for response from NCBI...")) {
                throw new DocumentRetrievalCanceledException();
            }
            checkForErrors(resultPoller);
            ThreadUtilities.sleep(1000);
            waitTime = estimateWaitSeconds(minWaitSeconds, jobs);
        }

        // Counts down one second per step. If waitTime is 5 and the minimum is 5, it shows
        // "Requesting results from server in: 5 seconds", then 4, and so on, with progress 0, 0.2,
        // 0.4 and so on. A longer server delay such as 30 shows "NCBI estimates 30 seconds
        // remaining" instead. A waitTime of 0 skips the loop.
        for (int waitSeconds = 0; waitSeconds < waitTime; waitSeconds++) {
            if (showProgress) {
                setDocument.setProgress(((double) waitSeconds)
                        / waitTime);
            }
            String countMessage = "";
            if (waitTime == minWaitSeconds) {
                countMessage = " from server in: " + (waitTime - waitSeconds) + " second" + (waitTime - waitSeconds == 1 ? "" : "s");
                countMessage = "  Requesting results" + countMessage;
            } else {
                countMessage = "  NCBI estimates " + (waitTime - waitSeconds) + " second" + (waitTime - waitSeconds == 1 ? "" : "s") + " remaining";
            }

            if (setDocument.setMessage(countMessage)) {
                throw new DocumentRetrievalCanceledException();
            }
            checkForErrors(resultPoller);
            ThreadUtilities.sleep(1000);
        }
    }

    /**
     * Returns the smallest value of max(retryDelay, minimum) over uncompleted jobs. For example,
     * delays 0 and 12 with minimum 5 give min(5, 12) = 5. It returns Integer.MAX_VALUE when no job
     * is uncompleted and returns 0 when every job has an abort reason.
     */
    private int estimateWaitSeconds(int minimum, List<BlastJob> jobs) {
        int waitTime = Integer.MAX_VALUE;
        List<BlastJob> uncompletedJobs = new ArrayList<BlastJob>();
        for (BlastJob job : jobs) {
            if (!job.isCompleted()) {
                uncompletedJobs.add(job);
            }
        }
        for (BlastJob job : uncompletedJobs) {
            waitTime = Math.min(waitTime, Math.max(job.getRetryDelay(), minimum));
        }
        boolean allJobsAborted = true;
        for (BlastJob job : jobs) {
            if (!job.hasAbortReason()) {
                allJobsAborted = false;
            }
        }
        // With every job aborted there is nothing to wait for, so retrieval of the error documents
        // starts at once.
        if (allJobsAborted) {
            return 0;
        }
        return waitTime;
    }

    private void checkForErrors(ResultPoller resultPoller) throws DatabaseServiceException {
        DatabaseServiceException exception = resultPoller.getError();
        if (exception != null) {
            throw exception;
        }
    }


    /**
     * Removes this batch's legacy preference node. A storage failure is only printed, because the
     * state has already been loaded.
     */
    private void deleteSavedState() {
        Preferences jobPrefs = getJobPreferences(uniqueId);
        try {
            jobPrefs.removeNode();
            jobPrefs.flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
            //there was an error deleting the preferences
            //doesn't matter at this point as we have already loaded all the jobs
        }
    }

    /**
     * Legacy preference state takes priority. When present, it is deleted and re-saved to the
     * service, so later resumes read the hidden element. Otherwise the batch is rebuilt from the
     * hidden element and given the new callback.
     */
    public static NcbiBlastBatch resume(String uniqueId,
                                        WritableDatabaseService service,
                                        RetrieveCallback callback) throws DatabaseServiceException {
        NcbiBlastBatch ret = loadFromPreferences(uniqueId);
        if (ret != null) {
            ret.deleteSavedState();
            ret.saveToService(service);
            return ret;
        }
        try {
            Element element = service.getHiddenElement(uniqueId, ProgressListener.EMPTY);
            NcbiBlastBatch result = (NcbiBlastBatch) XMLSerializer.classFromXML(element);
            result.setCallback(callback);

            return result;
        } catch (XMLSerializationException e) {
            throw new DatabaseServiceException(e.getMessage(), false);
        }
    }

    public abstract void setCallback(final RetrieveCallback callback);

    /**
     * Serializes the whole batch under uniqueId; runSearch calls this after each job so the stored
     * XML carries the latest completed flags.
     */
    public void saveToService(WritableDatabaseService service) throws DatabaseServiceException {
        service.addHiddenElement(uniqueId, XMLSerializer.classToXML("NcbiBlastBatch", this), ProgressListener.EMPTY);
    }

    protected void removeFromService(WritableDatabaseService service) throws DatabaseServiceException {
        service.removeHiddenElement(uniqueId);
    }

    /**
     * Returns null when no state is stored, which is shown by an empty program name. It also
     * returns null when the database, maxHits or extendRange is missing, detected by the defaults
     * null, -1 and -2, and when any exception occurs, which is printed. Otherwise it builds a
     * one-at-a-time batch from the "jobDetails" child node.
     */
    static NcbiBlastBatch loadFromPreferences(String uniqueId) {
        Preferences preferences = getJobPreferences(uniqueId);
        try {
            String programName = preferences.get(PROGRAM_KEY, "");
            if (programName.length() == 0) {
                return null;
            }
            BlastProgram program = BlastProgram.valueOf(programName);
            BlastDatabase database = null;
            String xmlString = preferences.get(DATABASE_KEY, null);
            if (xmlString != null) {
                // The database is kept as an XML string, so it is parsed here before the
                // BlastDatabase Element constructor reads it.
                Element element = new FastSaxBuilder().build(new StringReader(xmlString)).getRootElement();
                if (element != null) {
                    database = new BlastDatabase(element);
                }
            }


            int maxHits = preferences.getInt(MAX_HITS_KEY, -1);
            int extendRange = preferences.getInt(EXTEND_RANGE_KEY, -2);
            boolean getHits = preferences.getBoolean(GET_HITS_KEY, false);
            boolean filterBasedOnHavingHits = preferences.getBoolean(FILTER_BASED_ON_HAVING_HITS_KEY, false);
            boolean isQueryCentric = preferences.getBoolean(IS_QUERY_CENTRIC_KEY, false);

            if (program == null || database == null || maxHits == -1 || extendRange == -2) {
                return null;
            }
            Preferences jobDetails = preferences.node("jobDetails");
            if (jobDetails == null) {
                return null;
            }
            return OneAtATimeNcbiBlastBatch.fromPreferences(uniqueId, program, database, maxHits, extendRange, getHits, filterBasedOnHavingHits, isQueryCentric, jobDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Looks up the query document from the URN string stored for the job; a malformed URN is
     * printed and gives null.
     */
    protected static AnnotatedPluginDocument getQueryDocument(Preferences jobDetails) {
        String urnString = jobDetails.get(QUERY_URN_KEY, null);
        try {
            return DocumentUtilities.getDocumentByURN(new URN(urnString));
        } catch (MalformedURNException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A job without a stored URL counts as absent and gives null. Missing fields default to an
     * RTOE of 0, a submit time of -1 and false flags.
     */
    protected static BlastJob loadJob(Preferences hit) {
        String url = hit.get(URL_KEY, null);
        if (url != null) {
            return new BlastJob(hit.get(RID_KEY, null),
                    url,
                    hit.getInt(RTOE_KEY, 0),
                    hit.getLong(TIME_SUBMITTED_KEY, -1),
                    hit.getBoolean(COMPLETED_KEY, false),
                    hit.getBoolean(SKIPPED_RESULT_REQUEST_KEY, false)
            );
        }
        return null;
    }

    public void run(RetrieveCallback callback, BatchControl control) throws DatabaseServiceException {
        runSearch(callback, control);
    }

    /**
     * Returns a new batch name, built from a counter kept in the preferences
     */
    private static synchronized String nextBatchName() {
        Preferences batchNumPrefs = getBatchPreferences();
        int count = batchNumPrefs.getInt(COUNT_KEY, 0);
        count++;
        batchNumPrefs.putInt(COUNT_KEY, count);
        return BATCH_NAME_PREFIX + count;
    }

    private static Preferences getBatchPreferences() {
        final Preferences root = batchPreferencesRoot();
        // Slashes are replaced because '/' separates path names in Preferences, so a URL cannot be
        // used directly as a node name.
        String blastUrlKey = NcbiBlastServices.getBaseUrl().replace("/", "_");
        return root.node(blastUrlKey);
    }

    public boolean isFilterBasedOnHavingHits() {
        return filterBasedOnHavingHits;
    }

    public SequenceSelectionWithDocuments getQuerySequenceSelection() {
        return querySequenceSelection;
    }

    static Preferences getJobPreferences(String uniqueId) {
        final Preferences preferences = getBatchPreferences().node(uniqueId);
        return preferences;
    }


    /**
     * Query selections are compared by their sequence selection and by the URNs of their documents
     * in order, not by the document objects themselves.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NcbiBlastBatch that = (NcbiBlastBatch) o;

        if (extendRange != that.extendRange) return false;
        if (filterBasedOnHavingHits != that.filterBasedOnHavingHits) return false;
        if (getHits != that.getHits) return false;
        if (maxHits != that.maxHits) return false;
        if (isQueryCentric != that.isQueryCentric) return false;
        if (database != null ? !database.equals(that.database) : that.database != null) return false;
        if (program != that.program) return false;
        if (querySequenceSelection == null) {
            if (that.querySequenceSelection != null) return false;
        } else {
            if (that.querySequenceSelection == null) return false;
            if (!querySequenceSelection.getSequenceSelection().equals(that.querySequenceSelection.getSequenceSelection()))
                return false;
            if (querySequenceSelection.getDocuments().size() != that.querySequenceSelection.getDocuments().size())
                return false;
            for (int i = 0; i < querySequenceSelection.getDocuments().size(); i++) {
                if (!querySequenceSelection.getDocuments().get(i).getURN().equals(that.querySequenceSelection.getDocuments().get(i).getURN()))
                    return false;
            }
        }
        if (uniqueId != null ? !uniqueId.equals(that.uniqueId) : that.uniqueId != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = database != null ? database.hashCode() : 0;
        result = 31 * result + (program != null ? program.hashCode() : 0);
        result = 31 * result + maxHits;
        result = 31 * result + extendRange;
        result = 31 * result + (getHits ? 1 : 0);
        result = 31 * result + (filterBasedOnHavingHits ? 1 : 0);
        result = 31 * result + (isQueryCentric ? 1 : 0);
        result = 31 * result + (uniqueId != null ? uniqueId.hashCode() : 0);
        result = 31 * result + (querySequenceSelection != null ? querySequenceSelection.hashCode() : 0);
        return result;
    }
}
