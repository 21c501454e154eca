/*
 * Represents a set of BLAST jobs that share one query selection, database, program and set of
 * result options, and drives them from submission to delivered results. runBlastBatch asks the
 * subclass for its jobs and submits them through a BlastJobSubmitter. It then alternates between
 * waiting on server estimates and retrieving ready results in list order. After every completed
 * job it saves the batch as a hidden element of the job-list service, and it removes that element
 * once all jobs are done. A batch can be rebuilt from that XML or from a Java preferences node
 * keyed by its unique id, whose numbering comes from a counter kept in the same preferences tree.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.privateApi.plugin.BlastDatabase;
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
 * Subclasses supply the jobs, the per-job hit retrieval and any closing warning; the shared fields
 * are final and are set once by either constructor.
 */
public abstract class NcbiBlastBatch implements XMLSerializable {

    protected final BlastDatabase database;
    protected final BlastProgram program;
    /**
     * loadFromPreferences treats a value of -1 as missing, so a stored batch with that value
     * cannot be resumed from preferences.
     */
    protected final int maxHits;
    /**
     * In loadFromPreferences, -2 plays the same missing-value role for extendRange.
     */
    protected final int extendRange;
    protected final boolean getHitAnnos;
    protected final boolean filterOnHavingHits;
    protected final boolean queryCentricResultsOnly;
    /**
     * Names both the hidden element this batch is stored under in a database service and its node
     * in the preferences tree.
     */
    public final String uniqueId;
    protected final SequenceSelectionWithDocuments querySelection;

    /**
     * PROGRAM_KEY through QUERY_CENTRIC_KEY serve both as XML child names in toXML and as
     * preference keys in loadFromPreferences, while UNIQUE_ID_KEY and QUERY_SELECTION_KEY appear
     * only in the XML.
     */
    private final static String UNIQUE_ID_KEY = "uniqueId";
    private final static String PROGRAM_KEY = "program";
    private final static String DATABASE_KEY = "database";
    private final static String MAX_HITS_KEY = "maxHits";
    private final static String EXTEND_RANGE_KEY = "extendRange";
    private final static String GET_HITS_KEY = "getHits";
    private final static String FILTER_ON_HITS_KEY = "filterBasedOnHavingHits";
    private final static String QUERY_CENTRIC_KEY = "isQueryCentric";
    protected final static String QUERY_SELECTION_KEY = "querySequenceSelectionWithDocuments";
    /**
     * These keys are read from a single job's preference node by getQueryDocument and loadJob.
     */
    private final static String QUERY_URN_KEY = "queryUrn";
    private final static String URL_KEY = "url";
    private final static String RID_KEY = "rid";
    private final static String RTOE_KEY = "rtoe";
    private final static String TIME_SUBMITTED_KEY = "timeSubmitted";
    private final static String SKIPPED_RESULT_REQUEST_KEY = "skippedResultRequest";
    private final static String COMPLETED_KEY = "completed";
    /**
     * A generated id is BATCH_PREFIX followed by the counter stored under COUNT_KEY, for example
     * Batch3.
     */
    private static final String BATCH_PREFIX = "Batch";
    private static final String COUNT_KEY = "count";

    /**
     * All batch data lives under the user preferences node for this class's package.
     */
    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(NcbiBlastBatch.class);
    }

    protected NcbiBlastBatch(SequenceSelectionWithDocuments queries, BlastDatabase database, BlastProgram program,
                          int maxHits, int extendRange, boolean getHitAnnos, String uniqueId, boolean filterOnHavingHits,
                          boolean queryCentricResultsOnly)
    {
        this.querySelection = queries;
        this.database = database;
        this.program = program;
        this.maxHits = maxHits;
        this.extendRange = extendRange;
        this.filterOnHavingHits = filterOnHavingHits;
        this.queryCentricResultsOnly = queryCentricResultsOnly;

        // A null id draws the next number from the preferences counter, so a caller that passes an
        // existing id keeps it instead of using up a new number.
        if (uniqueId == null) {
            uniqueId = generateUniqueId();
        }
        this.uniqueId = uniqueId;

        this.getHitAnnos = getHitAnnos;
    }

    /**
     * Reads back exactly the children toXML writes, looking them up by name so their order does
     * not matter; every child must be present, and the two numbers must parse as integers.
     */
    protected NcbiBlastBatch(Element element) throws XMLSerializationException {
        uniqueId = element.getChild(UNIQUE_ID_KEY).getText();
        program = BlastProgram.valueOf(element.getChild(PROGRAM_KEY).getText());
        database = (BlastDatabase) XMLSerializer.classFromXML(element.getChild(DATABASE_KEY));
        maxHits = Integer.valueOf(element.getChild(MAX_HITS_KEY).getText());
        extendRange = Integer.valueOf(element.getChild(EXTEND_RANGE_KEY).getText());
        getHitAnnos = Boolean.valueOf(element.getChild(GET_HITS_KEY).getText());
        filterOnHavingHits = Boolean.valueOf(element.getChild(FILTER_ON_HITS_KEY).getText());
        queryCentricResultsOnly = Boolean.valueOf(element.getChild(QUERY_CENTRIC_KEY).getText());
        querySelection = (SequenceSelectionWithDocuments) XMLSerializer.classFromXML(element.getChild(QUERY_SELECTION_KEY));
    }

    /**
     * Numbers and flags are stored in their text form, while the database and query selection go
     * through XMLSerializer so the constructor can rebuild them with classFromXML.
     */
    public Element toXML() {
        Element element = new Element("XMLSerialisableRootElement");
        element.addContent(new Element(UNIQUE_ID_KEY).setText(uniqueId));
        element.addContent(new Element(PROGRAM_KEY).setText(program.name()));
        element.addContent(XMLSerializer.classToXML(DATABASE_KEY, database));
        element.addContent(new Element(MAX_HITS_KEY).setText(maxHits + ""));
        element.addContent(new Element(EXTEND_RANGE_KEY).setText(extendRange + ""));
        element.addContent(new Element(GET_HITS_KEY).setText(Boolean.toString(getHitAnnos)));
        element.addContent(new Element(FILTER_ON_HITS_KEY).setText(Boolean.toString(filterOnHavingHits)));
        element.addContent(new Element(QUERY_CENTRIC_KEY).setText(Boolean.toString(queryCentricResultsOnly)));
        element.addContent(XMLSerializer.classToXML(QUERY_SELECTION_KEY, querySelection));
        return element;
    }

    /**
     * Instances are rebuilt only by the Element constructor, so calling this always throws.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("Use the constructor instead");
    }

    private void runBlastBatch(final RetrieveCallback callback,ServiceTask serviceTask) throws DatabaseServiceException {
        try {
            //the overall progress for the query
            final AtomicReference<Double> progressRef=new AtomicReference<Double>();
            
            // Forwards documents unchanged to the caller's callback and records each progress
            // value before passing it on.
            final RetrieveCallback wrappingCallback = new RetrieveCallback(callback) {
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
                    progressRef.set(fractionComplete);
                    super._setProgress(fractionComplete);
                }
            };

            // Splits progress between the submit-and-wait phase and the result-retrieval phase,
            // weighted 0.6 and 0.4. The first sub-task starts right away; the second starts only
            // when the first ready result is found.
            CompositeRetrieveCallback rootCallback = new CompositeRetrieveCallback(wrappingCallback, 0.6, 0.4);
            rootCallback.beginSubTask();            
            rootCallback.setMessage("Submitting BLAST jobs to "+serviceTask.getServerName());
            
            List<NcbiBlastJob> jobs = createJobs();
            final BlastJobSubmitter submitter = new BlastJobSubmitter(rootCallback, jobs);
            submitter.submitJobs();
            boolean firstSubTaskCreated = false;
            // Gives every job its own sub-task of the retrieval phase; beginSubTask is called on
            // it once for each job retrieved with progress.
            final CompositeRetrieveCallback retrievalCallback = new CompositeRetrieveCallback(rootCallback, jobs.size());
            // Jobs already marked completed, as in a resumed batch, are counted from the start and
            // skipped in the loop below.
            int jobsCompleted=countCompletedJobs(jobs);
            boolean firstTime = true;
            BlastResultsRetriever resultsRetriever = BlastResultsRetriever.create(isFilterBasedOnHavingHits(), program,
                    serviceTask, querySelection, maxHits,database.databaseName,extendRange,getHitAnnos);            
                 
            while (jobsCompleted < jobs.size()) {                
                //save to job-list
                saveToService(ServiceTask.getJobListService());
                
                // Only the very first wait, before any retrieval sub-task exists, moves the
                // progress bar, so later waits do not pull it back within the first phase.
                waitForJobs(rootCallback, submitter, 5, !firstSubTaskCreated && firstTime, jobs);
                firstTime = false;

                retrievalCallback.setMessage("Requesting results from server...");
                checkSubmissionError(submitter);
        
                // Jobs are handled strictly in list order: the first job that is neither ready nor
                // aborted ends the pass, and any ready job after it waits for the next pass. For
                // example, with job 0 ready, job 1 still running and job 2 ready, only job 0 is
                // retrieved before waiting again.
                for (int i = 0; i < jobs.size(); i++) {
                    NcbiBlastJob job = jobs.get(i);
                    if (job.isCompleted())
                        continue;

                    // A job counts as ready only when it has no abort message, its server estimate
                    // is zero and isResultReady holds for maxHits.
                    if (!job.hasAbortMessage() && job.getSecondsRemaining() == 0 && job.isResultReady(maxHits)) {
                        // The first ready result of the run moves rootCallback into its retrieval
                        // sub-task; this happens once.
                        if (!firstSubTaskCreated) {
                            rootCallback.beginSubTask();
                            firstSubTaskCreated = true;
                        }
                        retrievalCallback.beginSubTask();
                        retrieveHitWithProgress(new BlastOperationCallback(retrievalCallback){
                            //report the overall progress as waiting for the remaining jobs to complete.
                            @Override
                            public double getOverallProgress() {
                                return progressRef.get();
                            }
                        }, resultsRetriever, i);
                  
                        // On cancel the job is not marked completed and the batch stays in the job
                        // list, so the stored state still shows the job as pending.
                        if (serviceTask.isCanceled())
                            return;
                        job.markCompleted();
                        jobsCompleted++;                                               
                        saveToService(ServiceTask.getJobListService());
                        retrievalCallback.setMessage("Requesting results from server...");
                    } else {
                        // Aborted jobs still go through retrieveHit, using the caller's own
                        // callback with no progress share, and they count as completed so the loop
                        // can end.
                        if (!job.hasAbortMessage())
                            break;
                        // aborted jobs are handed over without progress reporting
                        retrieveHit(callback, resultsRetriever, i);
                        job.markCompleted();
                        jobsCompleted++;
                        saveToService(ServiceTask.getJobListService());
                    }
                }
            }
            // Reached only once every job is completed. The warning text, if any, comes from the
            // subclass, and the batch leaves the job list only after finish returns.
            String warning = getWarning();
            if(warning != null) callback.issueWarning(warning, "Not All Sequences Were Blasted");
            resultsRetriever.finish(callback);
            //remove from job-list
            removeFromService(ServiceTask.getJobListService());
        }catch (DocumentOperationException e) {
            // Any DocumentOperationException raised during the run is rethrown as a
            // DatabaseServiceException with the same message.
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    protected abstract String getWarning();

    protected abstract void retrieveHit(RetrieveCallback callback, BlastResultsRetriever blastResultsRetriever, int index) throws DatabaseServiceException;

    /**
     * Counts jobs already marked completed; an empty list gives 0.
     */
    private int countCompletedJobs(List<NcbiBlastJob> jobs) {
        int count = 0;
        for (NcbiBlastJob job : jobs) {
            if(job.isCompleted())
                count++;
        }
        return count;
    }
    protected abstract void retrieveHitWithProgress(BlastOperationCallback blastOperationCallback, BlastResultsRetriever resultsRetriever, int i) throws DatabaseServiceException, DocumentOperationException;

    protected abstract List<NcbiBlastJob> createJobs() throws DocumentOperationException;

    /**
     * Waits for the given time
     * @param minTime the minimum time to wait for the jobs (in seconds)
     * @param updateProgress a boolean indicating whether progress should be updated. This is useful as we don't want to reach 100% of the blast progress, because there is still more to do after this (e.g. retrieving results)
     * @param jobs list of jobs that we're waiting on   
     * @throws DatabaseServiceException if thrown by {@link #checkSubmissionError(BlastJobSubmitter)}
     */
    private void waitForJobs(RetrieveCallback callback, BlastJobSubmitter submitter, int minTime,boolean updateProgress,List<NcbiBlastJob> jobs) throws DatabaseServiceException {
        // Determine who the jobs are with, and hence what name to display
        String serverName = jobs.get(0).webServices.isAvailable() ? "BLAST server" : "NCBI";
        
        // First wait for any text
        int timeRemaining = Integer.MAX_VALUE;
        // The first phase polls once a second until estimateWaitSeconds returns a finite value.
        // That happens when some pending job reports an estimate other than Integer.MAX_VALUE, or
        // when every job has an abort message.
        while(timeRemaining == Integer.MAX_VALUE) {
            // setMessage returning true means the user canceled, which ends the wait with
            // DocumentRetrievalCanceledException.
            if(callback.setMessage("Waiting for response from " + serverName + "...")) {
                throw new DocumentRetrievalCanceledException();                
            }
            checkSubmissionError(submitter);
            ThreadUtilities.sleep(1000);
            timeRemaining = estimateWaitSeconds(minTime,jobs);
        }

        // Wait now that we know how long to wait for the server
        for(int i = 0; i < timeRemaining; i++) {
            if(updateProgress) {
                callback.setProgress(i / (double)timeRemaining);
            }
            int secondsLeft = timeRemaining - i;
            String timeEstimateMessage = "  " + serverName + " estimates " + secondsLeft + (secondsLeft == 1 ? " second" : " seconds") + " remaining";
            // An estimate equal to minTime means the server's own figure was at or below that
            // floor, so the countdown is shown as time until results are requested.
            if(timeRemaining==minTime){
                timeEstimateMessage = "  Requesting results from server in: " + secondsLeft + (secondsLeft == 1 ? " second" : " seconds");
            }            
            
            if(callback.setMessage(timeEstimateMessage)) {
                throw new DocumentRetrievalCanceledException();
            }
            checkSubmissionError(submitter);
            ThreadUtilities.sleep(1000);
        }

    }

    /**
     * Returns the shortest estimate among pending jobs, each raised to at least minTime. With
     * pending jobs reporting 30 and 2 seconds and minTime 5, the values become 30 and 5, so the
     * result is 5. It returns 0 when every job in the list, completed ones included, has an abort
     * message.
     */
    private int estimateWaitSeconds(int minTime,List<NcbiBlastJob> jobs) {
        int remaining = Integer.MAX_VALUE;
        List<NcbiBlastJob> validJobs = new ArrayList<NcbiBlastJob>();
        for(NcbiBlastJob job : jobs) {
            if(job.isCompleted())
                continue;
            validJobs.add(job);   
        }
        for(NcbiBlastJob job : validJobs) {            
            remaining = Math.min(remaining, Math.max(job.getSecondsRemaining(),minTime));
        }
        boolean alljobsAborted = true;
        for(NcbiBlastJob job : jobs) {
            if(!job.hasAbortMessage()) {
                alljobsAborted = false;
            }
        }
        return alljobsAborted ? 0 : remaining;
    }

    /**
     * Rethrows on the calling thread any error the submitter has recorded, so a failed submission
     * stops both the wait and the retrieval loops.
     */
    private void checkSubmissionError(BlastJobSubmitter submitter) throws DatabaseServiceException {
        DatabaseServiceException error = submitter.getError();
        if(error != null)
            throw error;
    }

    /**
     * Removes this batch's whole preference node, including its child nodes; a storage failure is
     * only printed.
     */
    private void deletePreferences() {
        Preferences preferences = getNodeForBatch(uniqueId);

        try {
            preferences.removeNode();
            preferences.flush();
        } catch(BackingStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * The argument is used as a batch unique id, both for the preferences lookup and as the hidden
     * element name. A batch found in preferences is moved into the service and returned without
     * retrieving results. A batch found only in the service has retrieveResults called on it
     * before it is returned.
     */
    public static NcbiBlastBatch resume(final String programName, WritableDatabaseService service, RetrieveCallback callback) throws DatabaseServiceException {
        NcbiBlastBatch batch = loadFromPreferences(programName);
        if(batch != null) {
            // Once the preference node is gone, later resumes of this id take the service branch.
            batch.deletePreferences();
            batch.saveToService(service);
            return batch;
        }
        else {
            try {
                NcbiBlastBatch ncbiBlastBatch = (NcbiBlastBatch)
                        XMLSerializer.classFromXML(service.getHiddenElement(programName, ProgressListener.EMPTY));
                ncbiBlastBatch.retrieveResults(callback);
                return ncbiBlastBatch;
            } catch (XMLSerializationException e) {
               throw new DatabaseServiceException(e.getMessage(), false);
            }
        }
    }

    public abstract void retrieveResults(RetrieveCallback callback);

    /**
     * Stores the full XML under uniqueId, the same key that removeFromService and resume use.
     */
    public void saveToService(WritableDatabaseService service) throws DatabaseServiceException  {
        service.addHiddenElement(uniqueId, XMLSerializer.classToXML("NcbiBlastBatch", this), ProgressListener.EMPTY);
    }

    protected void removeFromService(WritableDatabaseService service)throws DatabaseServiceException{
        service.removeHiddenElement(uniqueId);
    }

    /**
     * Returns null instead of throwing in several cases: when no program is stored; when the
     * database, max hits or extend range is missing; or when any step fails, for example when
     * BlastProgram.valueOf rejects an unknown program name.
     */
    static NcbiBlastBatch loadFromPreferences(String uniqueId) {
        Preferences preferences = getNodeForBatch(uniqueId);
        try {
            String programName = preferences.get(PROGRAM_KEY, "");
            if(programName.length() == 0)
                return null;

            BlastProgram program = BlastProgram.valueOf(programName);
            BlastDatabase database = null;
            String databaseText = preferences.get(DATABASE_KEY, null);
            if(databaseText != null) {
                // The database is stored as an XML string and parsed back into a BlastDatabase.
                Element databaseElement = new FastSaxBuilder().build(new StringReader(databaseText)).getRootElement();
                if(databaseElement != null) {
                    database = new BlastDatabase(databaseElement);
                }
            }
            int maxhits = preferences.getInt(MAX_HITS_KEY, -1);
            int extendRange = preferences.getInt(EXTEND_RANGE_KEY, -2);
            // These three flags default to false when absent.
            boolean getHitAnnos = preferences.getBoolean(GET_HITS_KEY, false);
            boolean filterOnHavingHits = preferences.getBoolean(FILTER_ON_HITS_KEY, false);
            boolean queryCentricResultsOnly = preferences.getBoolean(QUERY_CENTRIC_KEY, false);
          
            if(program == null || database == null || maxhits == -1 || extendRange == -2)
                return null;

            Preferences jobsPreferences = preferences.node("jobDetails");
            if(jobsPreferences == null)
                    return null;

            // Batches restored from preferences are always OneAtATimeNcbiBlastBatch instances,
            // built from the jobDetails child node.
            return OneAtATimeNcbiBlastBatch.createFromPreferences(uniqueId, program, database, maxhits,
                    extendRange, getHitAnnos, filterOnHavingHits, queryCentricResultsOnly, jobsPreferences);

        } catch(Exception e) {
            e.printStackTrace();
            return null;

        }
    }

    /**
     * Resolves the stored query URN to a document; a malformed URN is printed and gives null.
     */
    protected static AnnotatedPluginDocument getQueryDocument(Preferences jobPreferences) {
        String urn = jobPreferences.get(QUERY_URN_KEY, null);
        try {
            AnnotatedPluginDocument queryDocument = DocumentUtilities.getDocumentByURN(new URN(urn));
            return queryDocument;
        } catch (MalformedURNException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A job node without a URL yields null. Otherwise, absent values fall back to 0 for the
     * estimate, -1 for the submit time and false for both flags.
     */
    protected static NcbiBlastJob loadJob(Preferences jobPreferences) {
        String url = jobPreferences.get(URL_KEY, null);
        if(url != null) {
            return new NcbiBlastJob(
                jobPreferences.get(RID_KEY, null),
                url,
                jobPreferences.getInt(RTOE_KEY, 0),
                jobPreferences.getLong(TIME_SUBMITTED_KEY, -1),
                jobPreferences.getBoolean(COMPLETED_KEY, false),
                jobPreferences.getBoolean(SKIPPED_RESULT_REQUEST_KEY, false)
            );
        }
        return null;        
    }

    /**
     * Public entry point that runs the whole batch, using the given task's server name and
     * cancellation state.
     */
    public void retrieveResults(RetrieveCallback callback, ServiceTask serviceTask) throws DatabaseServiceException {
        runBlastBatch(callback, serviceTask);
    }


    /**
     * Synchronized so that two threads in this process cannot read the same counter value. With a
     * stored count of 7, the counter becomes 8 and the id is Batch8.
     */
    private static synchronized String generateUniqueId() {
        Preferences rootPreferences = getRootPreferences();
        int id = rootPreferences.getInt(COUNT_KEY, 0);
        id++;
        rootPreferences.putInt(COUNT_KEY, id);
        return BATCH_PREFIX+id;
    }

    /**
     * Each default service location gets its own subtree. Slashes are replaced because Preferences
     * treats them as path separators in node names.
     */
    private static Preferences getRootPreferences() {
        return getPreferences().node(NcbiBlastServices.getDefaultLocation().replace("/", "_"));
    }

    public boolean isFilterBasedOnHavingHits() {
       return filterOnHavingHits;
    }

    public SequenceSelectionWithDocuments getQuerySelection() {
        return querySelection;
    }

    static Preferences getNodeForBatch(String uniqueId) {
        return getRootPreferences().node(uniqueId);
    }

    /**
     * Query selections count as equal when their sequence selections match and their documents
     * have the same URNs in the same order; the document objects themselves are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NcbiBlastBatch that = (NcbiBlastBatch) o;

        if (extendRange != that.extendRange) return false;
        if (filterOnHavingHits != that.filterOnHavingHits) return false;
        if (getHitAnnos != that.getHitAnnos) return false;
        if (maxHits != that.maxHits) return false;
        if (queryCentricResultsOnly != that.queryCentricResultsOnly) return false;
        if (database != null ? !database.equals(that.database) : that.database != null) return false;
        if (program != that.program) return false;
        if (querySelection != null) {
            if(that.querySelection == null) return false;
            if(!querySelection.getSequenceSelection().equals(that.querySelection.getSequenceSelection())) return false;
            if(querySelection.getDocuments().size() != that.querySelection.getDocuments().size()) return false;
            for(int i = 0; i < querySelection.getDocuments().size(); i++) {
                if(!querySelection.getDocuments().get(i).getURN().equals(that.querySelection.getDocuments().get(i).getURN()))
                    return false;
            }
        } else if(that.querySelection != null) {
            return false;
        }
        if (uniqueId != null ? !uniqueId.equals(that.uniqueId) : that.uniqueId != null) return false;

        return true;
    }

    /**
     * Combines the same fields with the multiply-by-31 scheme, starting from the database hash.
     */
    @Override
    public int hashCode() {
        int result = database != null ? database.hashCode() : 0;
        result = 31 * result + (program != null ? program.hashCode() : 0);
        result = 31 * result + maxHits;
        result = 31 * result + extendRange;
        result = 31 * result + (getHitAnnos ? 1 : 0);
        result = 31 * result + (filterOnHavingHits ? 1 : 0);
        result = 31 * result + (queryCentricResultsOnly ? 1 : 0);
        result = 31 * result + (uniqueId != null ? uniqueId.hashCode() : 0);
        result = 31 * result + (querySelection != null ? querySelection.hashCode() : 0);
        return result;
    }
}
