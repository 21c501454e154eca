/*
 * Runs NCBI blast as one NcbiBlastJob per query sequence, with job i matched to sequence i of the
 * query selection. retrieveHit, retrieveHitWithProgress, createJobs and getWarning all rely on
 * that index match. A batch is built from a selection, restored from preferences or from XML, and
 * written back with toXML under a jobDetails element. retrieveResults does not fetch anything
 * itself; it only registers each job with the shared throttle. Jobs that end with an abort message
 * are grouped by message for the warning text.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.oneatatimebatch;

import com.nordedex.geneious.privateApi.plugin.BlastDatabase;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.ncbiblast.BlastOperationCallback;
import com.nordedex.plugins.ncbi.blast.ncbiblast.BlastResultsRetriever;
import com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastBatch;
import com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastJob;
import com.nordedex.plugins.ncbi.blast.ncbiblast.WebBlastServices;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class OneAtATimeNcbiBlastBatch extends NcbiBlastBatch {

    /**
     * Same order and length as the query selection's sequences; a job's index is the index of its
     * query.
     */
    private final List<NcbiBlastJob> jobs;
    public static final String JOB_DETAILS_TAG = "jobDetails";

    private static final String JOB_TAG = "job";

    /**
     * Each sequence becomes its own single-sequence job with the same options, database, program
     * and hit limit. A null uniqueId is passed to the superclass.
     */
    public OneAtATimeNcbiBlastBatch(SequenceSelectionWithDocuments queries, Multimap<String, String> extendedOptions, BlastDatabase database, BlastProgram program,
                                    int maxHits, int extendRange, boolean getHitAnnos,
                                    boolean filterOnHavingHits, boolean queryCentricResultsOnly, WebBlastServices blast) throws DatabaseServiceException, DocumentOperationException {
        super(queries, database, program, maxHits, extendRange, getHitAnnos, null, filterOnHavingHits, queryCentricResultsOnly);
        jobs = new ArrayList<NcbiBlastJob>();
        for (SequenceDocument sequence : queries.getSequences()) {
            jobs.add(new NcbiBlastJob(Collections.singletonList(sequence), extendedOptions, database.databaseName, program.programName, maxHits, blast));
        }
    }

    /**
     * Used only when restoring, with jobs and uniqueId that were already loaded.
     */
    private OneAtATimeNcbiBlastBatch(SequenceSelectionWithDocuments queries, BlastDatabase database, BlastProgram program,
                                     int maxHits, int extendRange, boolean getHitAnnos, List<NcbiBlastJob> jobs,
                                     String uniqueId, boolean filterOnHavingHits, boolean queryCentricResultsOnly) throws DatabaseServiceException, DocumentOperationException {
        super(queries, database, program, maxHits, extendRange, getHitAnnos, uniqueId, filterOnHavingHits, queryCentricResultsOnly);
        this.jobs = jobs;
    }

    /**
     * Get the jobs back from the preferences.
     * If a serialized query selection was saved then it is used, otherwise the query documents
     * are read from the preference node of each job.
     *
     * @param uniqueId the unique id of the batch
     * @param program the blast program
     * @param database the database to use
     * @param maxHits the maximum number of hits
     * @param extendRange the extend range
     * @param addHitAnnotations whether to add hit annotations or not
     * @param filterOnHavingHits whether to filter on having hits
     * @param queryCentricResultsOnly whether to translate the results to be query centric
     * @param preferences the preferences from which to load the jobs
     * @return an NcbiBlastBatch prefilled with the information loaded from the preferences
     */
    public static NcbiBlastBatch fromPreferences(String uniqueId, BlastProgram program, BlastDatabase database, int maxHits,
                                                int extendRange, boolean addHitAnnotations, boolean filterOnHavingHits, boolean queryCentricResultsOnly,
                                                Preferences preferences) throws BackingStoreException, JDOMException, IOException, XMLSerializationException,
                                                DatabaseServiceException, DocumentOperationException {

        // A stored serialized selection takes priority over query documents held in the per-job
        // nodes.
        String documentSelectionXml = preferences.get("querySequenceSelectionWithDocuments", null);
        if (documentSelectionXml != null) {
            SequenceSelectionWithDocuments query = XMLSerializer.classFromXML(new SAXBuilder().build(new StringReader(documentSelectionXml)).getRootElement(), SequenceSelectionWithDocuments.class);

            // Query documents found in the job nodes are collected into a list that is discarded,
            // since the deserialized selection is used instead.
            List<NcbiBlastJob> jobs = loadJobsFromPreferences(new ArrayList<AnnotatedPluginDocument>(), preferences);
            return new OneAtATimeNcbiBlastBatch(query, database, program, maxHits, extendRange, addHitAnnotations,
                    jobs, uniqueId, filterOnHavingHits, queryCentricResultsOnly);
        }

        // Without a stored selection, the queries are rebuilt from the job nodes in node order,
        // which keeps the index match with the jobs.
        List<AnnotatedPluginDocument> queries = new ArrayList<AnnotatedPluginDocument>();
        List<NcbiBlastJob> jobs = loadJobsFromPreferences(queries, preferences);
        return new OneAtATimeNcbiBlastBatch(new SequenceSelectionWithDocuments(queries), database, program, maxHits, extendRange, addHitAnnotations,
                jobs, uniqueId, filterOnHavingHits, queryCentricResultsOnly);
    }

    /**
     * Takes the child count, but opens children named "0", "1" and so on by index rather than the
     * returned names, so it expects consecutively numbered job nodes. Returns null as soon as any
     * job fails to load, discarding jobs already read.
     */
    private static List<NcbiBlastJob> loadJobsFromPreferences(List<AnnotatedPluginDocument> sequences, Preferences preferences) throws BackingStoreException {
        List<NcbiBlastJob> jobs = new ArrayList<NcbiBlastJob>();
        String[] childNames = preferences.childrenNames();

        for (int i = 0; i < childNames.length; i++) {
            Preferences child = preferences.node("" + i);
            AnnotatedPluginDocument aDoc = getQueryDocument(child);
            if(aDoc != null) {
                sequences.add(aDoc);
            }

            NcbiBlastJob job = loadJob(child);
            if (job == null) {
                return null;
            } else {
                jobs.add(job);
            }

        }
        return jobs;
    }

    /**
     * Job i's results URL for the current maxHits, shown as the job's name in progress.
     */
    private String getJobName(int i) throws DatabaseServiceException {
        return jobs.get(i).getResultsUrl(maxHits);
    }

    /**
     * Read-only view whose indexes are used to map a job back to its query sequence.
     */
    List<NcbiBlastJob> getPreferences() {
        return Collections.unmodifiableList(jobs);
    }


    @Override
    protected void retrieveHit(RetrieveCallback callback, BlastResultsRetriever resultsFetcher, int jobIndex) throws DatabaseServiceException {
        // Picks the single query at jobIndex, which is the one sequence this job searched.
        SequenceSelectionWithDocuments singleQuery = getQuerySelection().subSelection(new int[]{jobIndex});
        resultsFetcher.retrieve(callback, singleQuery);
    }

    @Override
    protected void retrieveHitWithProgress(BlastOperationCallback callback, BlastResultsRetriever resultsFetcher, int jobIndex) throws DatabaseServiceException, DocumentOperationException {
        SequenceSelectionWithDocuments singleQuery = getQuerySelection().subSelection(new int[]{jobIndex});
        // Also passes the job's results URL and the query's name for progress reporting.
        resultsFetcher.retrieveWithProgress(callback, singleQuery, getJobName(jobIndex), getQuerySelection().getSequences().get(jobIndex).getName());
    }

    @Override
    protected List<NcbiBlastJob> createJobs() throws DocumentOperationException {
        List<NcbiBlastJob> result = new ArrayList<NcbiBlastJob>();

        for (int i = 0; i < jobs.size(); i++) {
            NcbiBlastJob job = jobs.get(i);
            SequenceSelectionWithDocuments documentSelection = getQuerySelection();
            if (documentSelection.getSequences().size() == 0) {
                throw new DocumentOperationException("Ncbi Blast job was in a corrupted state and cannot be resumed.");
            }
            SequenceDocument sequence;
            try {
                sequence = documentSelection.getSequences().get(i);
            } catch(SequenceSelectionWithDocuments.SelectedDocumentsModifiedException ex) {
                throw new DocumentOperationException("Ncbi Blast job could not be resumed, probably because the input " +
                        "document was modified while the search was in progress", ex);
            }

            if (sequence.getSequenceLength() == 0) {
                job.setAbortMessage("The query was of zero length which Ncbi BLAST cannot accept");
            } else {
                result.add(job);
            }
        }
        return result;
    }

    @Override
    protected String getWarning() {
        // Messages come out in sorted order from the TreeMap, each followed by the names of its
        // failed queries and a blank line. For example, two jobs aborted with "A" and one with "B"
        // give "A", two names, a blank line, then "B", one name and a blank line. Names within one
        // message are in HashSet order. Returns null when no job has an abort message.
        if (getFailuresByMessage().size() > 0) {
            String message = "The following sequences failed because: \n";
            for (Map.Entry<String, Set<NcbiBlastJob>> entry : getFailuresByMessage().entrySet()) {
                message += entry.getKey() + "\n";
                for (NcbiBlastJob job : entry.getValue()) {
                    // indexOf relies on NcbiBlastJob.equals to find the job's position and so its
                    // query sequence.
                    message += getQuerySelection().getSequences().get(getPreferences().indexOf(job)).getName() + "\n";
                }
                message += "\n";
            }
            return message;
        }
        return null;
    }

    /**
     * Jobs without an abort message are skipped. Inside the loop the local jobs set shadows the
     * field.
     */
    private Map<String, Set<NcbiBlastJob>> getFailuresByMessage() {
        TreeMap<String, Set<NcbiBlastJob>> messages = new TreeMap<String, Set<NcbiBlastJob>>();
        for (NcbiBlastJob job : jobs) {
            String message = job.getAbortMessage();
            if (message != null) {
                Set<NcbiBlastJob> jobs = messages.get(message);
                if (jobs == null) {
                    jobs = new HashSet<NcbiBlastJob>();
                    messages.put(message, jobs);
                }
                jobs.add(job);

            }
        }
        return messages;
    }

    /**
     * Expects a jobDetails child and reads its job elements in document order, which restores the
     * index match with the queries.
     */
    public OneAtATimeNcbiBlastBatch(Element element) throws XMLSerializationException {
        super(element);
        Element rids = element.getChild(JOB_DETAILS_TAG);
        jobs = new ArrayList<NcbiBlastJob>();
        for (Element e : (List<Element>) rids.getChildren(JOB_TAG)) {
            jobs.add((NcbiBlastJob) XMLSerializer.classFromXML(e));
        }
    }

    @Override
    public Element toXML() {
        // The job list is appended after the superclass content, in list order, so the XML
        // constructor can read it back by tag.
        Element result = super.toXML();
        Element rids = new Element(JOB_DETAILS_TAG);
        result.addContent(rids);
        for (NcbiBlastJob job : jobs) {
            rids.addContent(XMLSerializer.classToXML(JOB_TAG, job));
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        OneAtATimeNcbiBlastBatch that = (OneAtATimeNcbiBlastBatch) o;

        // List equality is order-sensitive and depends on each job's equals.
        if (jobs != null ? !jobs.equals(that.jobs) : that.jobs != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Hashes the same fields that equals compares, so equal batches give equal hash codes.
        result = 31 * result + (jobs != null ? jobs.hashCode() : 0);
        return result;
    }

    @Override
    public void retrieveResults(RetrieveCallback callback) {
        for (NcbiBlastJob job: jobs) {
            OneAtATimeBatchRetriever.throttleJob(callback, job);
        }
    }
}
