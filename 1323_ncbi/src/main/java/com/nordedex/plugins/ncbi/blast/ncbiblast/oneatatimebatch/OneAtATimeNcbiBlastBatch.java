/*
 * Runs a BLAST batch in which each query sequence is sent as its own BlastJob, so position i in
 * the job list matches sequence i of the query selection. Jobs are created by the public
 * constructor, rebuilt from a Preferences node (fromPreferences with readJobs) or from XML (the
 * Element constructor), and written back out by toXML. The superclass drives the search through
 * createJobs and the per-index retrieveHit methods, each of which picks out the one query at that
 * index. Abort reasons recorded on jobs are grouped by getBatchPreferences into the text of
 * getIncompleteWarning. trackQueries hands every job to QueryThrottle so that pending remote
 * queries are counted.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.oneatatimebatch;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastBatch;
import com.nordedex.plugins.ncbi.blast.ncbiblast.BlastJobRetriever;
import com.nordedex.plugins.ncbi.blast.ncbiblast.BlastJob;
import com.nordedex.plugins.ncbi.blast.ncbiblast.DelegatingRetrieveCallback;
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
     * One job per query sequence, kept in selection order; describeJob, createJobs, the retrieve
     * methods and getIncompleteWarning all map a job index straight to a sequence index, so this
     * order must not change.
     */
    private final List<BlastJob> jobs;
    /**
     * Name of the XML child that holds the serialized jobs; toXML writes it and the Element
     * constructor reads it, so the two must stay the same.
     */
    public static final String JOB_DETAILS = "jobDetails";
    private static final String JOB_ELEMENT = "job";

    public OneAtATimeNcbiBlastBatch(SequenceSelectionWithDocuments querySelection,
                                    Multimap<String, String> encodedOptions,
                                    BlastDatabase database, BlastProgram program, int expectValue,
                                    int resultsNum,
                                    boolean batch, boolean queryCentric, boolean skipUpToDateBlasts)
            throws DatabaseServiceException, DocumentOperationException {
        // A null name is passed here, unlike the private constructor, which forwards a stored
        // name.
        super(querySelection, database, program, expectValue, resultsNum, batch, null, queryCentric, skipUpToDateBlasts);

        jobs = new ArrayList<BlastJob>();
        for (SequenceDocument document : querySelection.getSequences()) {
            // Each job wraps a singleton list, so it submits exactly one sequence; the loop order
            // fixes the index alignment that the rest of the class relies on.
            jobs.add(new BlastJob(Collections.singletonList(document), encodedOptions, database.databaseName, program.programName, expectValue));
        }
    }

    private OneAtATimeNcbiBlastBatch(SequenceSelectionWithDocuments querySelection,
                                     BlastDatabase database, BlastProgram program, int expectValue, int resultsNum,
                                     boolean batch, List<BlastJob> jobs, String name,
                                     boolean reportBackNoResults, boolean skipUpToDateSearches)
            throws DatabaseServiceException, DocumentOperationException {
        super(querySelection, database, program, expectValue, resultsNum, batch, name,
                reportBackNoResults, skipUpToDateSearches);
        this.jobs = jobs;
    }

    /**
     * Initialize a new NcbiBlastBatch from the preferences
     * @param name a name for the batch
     * @param program the BLAST program
     * @param database the BLAST database
     * @param prefs the preference group with all of the jobs in this batch
     * @return a new NcbiBlastBatch
     * @throws BackingStoreException if there was an error loading jobs from the Preferences
     * @throws JDOMException if there was an error parsing the stored query selection
     * @throws IOException if there was an error parsing the stored query selection
     * @throws XMLSerializationException if there was an error deserialising the stored query selection
     * @throws DocumentOperationException if there is an error getting the documents from the selection
     */
    public static NcbiBlastBatch fromPreferences(String name, BlastProgram program, BlastDatabase database,
                                                 int expectValue,
                                                 int resultsNum, boolean queryCentricBatch,
                                                 boolean batch,
                                                 boolean reportBackNoResults,
                                                 Preferences prefs)
            throws BackingStoreException, JDOMException, IOException,
            XMLSerializationException, DatabaseServiceException, DocumentOperationException {
        
        // When the whole selection was saved as an XML string under this key, it is parsed
        // directly; otherwise the query documents are collected one by one from the numbered child
        // nodes.
        String selectionXML = prefs.get("querySequenceSelectionWithDocuments", null);
        if(selectionXML != null) {

            Element selectionElement = new SAXBuilder().build(new StringReader(selectionXML)).getRootElement();
            SequenceSelectionWithDocuments selection = (SequenceSelectionWithDocuments)XMLSerializer.classFromXML(
                    selectionElement, SequenceSelectionWithDocuments.class);

            // The document list filled here is thrown away, because the selection was already
            // rebuilt from XML.
            List<BlastJob> jobs = readJobs(new ArrayList<AnnotatedPluginDocument>(), prefs);
            return new OneAtATimeNcbiBlastBatch(selection, database, program, expectValue, resultsNum, queryCentricBatch, jobs, name, batch, reportBackNoResults);
        }

        ArrayList<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();
        List<BlastJob> jobs = readJobs(docs, prefs);

        return new OneAtATimeNcbiBlastBatch(new SequenceSelectionWithDocuments(docs), database, program, expectValue, resultsNum, queryCentricBatch, jobs, name, batch, reportBackNoResults);
    }

    private static List<BlastJob> readJobs(List<AnnotatedPluginDocument> docs, Preferences prefs) throws BackingStoreException {
        List<BlastJob> jobs = new ArrayList<BlastJob>();
        // Children are read as nodes named "0" up to length-1, using the count of children and not
        // their actual names; with three children it reads "0", "1" and "2".
        int length = prefs.childrenNames().length;
        for (int i = 0; i < length; i++) {
            Preferences childPrefs = prefs.node(i + "");
            AnnotatedPluginDocument doc = getQueryDocument(childPrefs);
            if (doc != null){
                docs.add(doc);
            }
            BlastJob blastJob = loadJob(childPrefs);
            // A single child that yields no job makes the whole result null, and any jobs read
            // before it are dropped.
            if (blastJob == null) {
                return null; 
            }
            jobs.add(blastJob);
        }
        return jobs;
    }

    private String describeJob(int jobNumber) throws DatabaseServiceException {
        BlastJob blastJob = jobs.get(jobNumber);
        // The results URL is built with this batch's expect value, and retrieveHitWithProgress
        // uses it as the job description.
        return blastJob.getResultsUrl(expectValue);
    }

    List<BlastJob> deleteSavedState() {
        // Read-only view of the job list; getIncompleteWarning uses its indexOf to turn a failed
        // job back into the position of its sequence.
        return Collections.unmodifiableList(jobs);
    }

    @Override
    protected void retrieveHit(RetrieveCallback callback, BlastJobRetriever blastJobRetriever, int index) throws DatabaseServiceException {
        // A one-element subselection picks out the single query that belongs to job number index.
        blastJobRetriever.retrieveHits(callback, getQuerySequenceSelection().subSelection(new int[]{index}));
    }

    @Override
    protected void retrieveHitWithProgress(DelegatingRetrieveCallback delegatingRetrieveCallback, BlastJobRetriever blastJobRetriever, int index) throws DatabaseServiceException, DocumentOperationException {
        // Progress is reported with the job's results URL and the name of the sequence at the same
        // index.
        blastJobRetriever.retrieveHitsWithProgress(delegatingRetrieveCallback, getQuerySequenceSelection().subSelection(new int[]{index}),
                describeJob(index), getQuerySequenceSelection().getSequences().get(index).getName());
    }

    @Override
    protected List<BlastJob> createJobs() throws DocumentOperationException {
        List<BlastJob> allJobs = new ArrayList<BlastJob>();
        for (int i = 0; i < jobs.size(); i++) {
            BlastJob job = jobs.get(i);
            SequenceSelectionWithDocuments querySequenceSelection = getQuerySequenceSelection();
            // An empty selection means the stored queries could not be restored, so resuming fails
            // here instead of with an index error further down.
            if (querySequenceSelection.getSequences().size() == 0) {
                throw new DocumentOperationException("Ncbi Blast job was in a corrupted state and cannot be resumed.");
            }
            SequenceDocument document;
            try {
                // Sequence i is the query for job i; the selection throws if its documents changed
                // after the batch was created.
                document = querySequenceSelection.getSequences().get(i);
            } catch (SequenceSelectionWithDocuments.SelectedDocumentsModifiedException e) {
                throw new DocumentOperationException("Ncbi Blast job could not be resumed, probably because the input " +
                        "document was modified while the search was in progress", e);
            }
            // A zero-length query gets an abort reason and is left out of the returned list, so it
            // is never submitted but is still listed in the incomplete warning.
            if(document.getSequenceLength() == 0) {
                job.setAbortReason("The query was of zero length which Ncbi BLAST cannot accept");
            }
            else {
                allJobs.add(job);
            }
        }

        return allJobs;
    }

    @Override
    protected String getIncompleteWarning() {
        // Maps each abort reason to the jobs that failed with it.
        final Map<String, Set<BlastJob>> preferences = getBatchPreferences();
        if(preferences.size() > 0) {
            String result = "The following sequences failed because: \n";
            for(Map.Entry<String, Set<BlastJob>> entry : preferences.entrySet()) {
                result += entry.getKey() + "\n";
                for(BlastJob q : entry.getValue()) {
                    // The job's position in the list gives its sequence; for example, a job at
                    // position 2 prints the name of sequence 2.
                    result += getQuerySequenceSelection().getSequences().get(deleteSavedState().indexOf(q)).getName() + "\n";
                }
                result += "\n";

            }
            return result;
        }

        // Null signals that no job has an abort reason.
        return null;
    }

    private Map<String, Set<BlastJob>> getBatchPreferences() {
        // TreeMap keeps the reasons sorted, so the warning lists its groups in a stable order; the
        // HashSet for each reason does not keep job order within a group.
        TreeMap<String, Set<BlastJob>> queriesWithErrorMessages = new TreeMap<String, Set<BlastJob>>();
        for (BlastJob job : jobs) {
            String abortReason = job.getAbortReason();
            if (abortReason != null) {
                Set<BlastJob> blastJobs = queriesWithErrorMessages.get(abortReason);
                if (blastJobs == null) {
                    blastJobs = new HashSet<BlastJob>();
                    queriesWithErrorMessages.put(abortReason, blastJobs);
                }
                blastJobs.add(job);
            }

        }

        return queriesWithErrorMessages;
    }

    /**
     * Deserialize a batch from XML
     *
     * @param e The XML representation
     * @throws com.nordedex.geneious.publicapi.documents.XMLSerializationException
     *          if there was an error deserialising the batch
     */
    public OneAtATimeNcbiBlastBatch(Element e) throws XMLSerializationException {
        super(e);

        // The JOB_DETAILS child is required; its "job" children are deserialized in document
        // order, which restores the job-to-sequence alignment.
        Element jobsElement = e.getChild(JOB_DETAILS);
        jobs = new ArrayList<BlastJob>();
        for (Element jobEl : (List<Element>) jobsElement.getChildren(JOB_ELEMENT)) {
            jobs.add((BlastJob)XMLSerializer.classFromXML(jobEl));
        }
    }

    /**
     * Serialize the batch to XML
     *
     * @return The XML representation
     */
    @Override
    public Element toXML() {
        Element xml = super.toXML();

        Element jobsElement;
        // The job list is added after whatever the superclass has already written.
        xml.addContent(jobsElement = new Element(JOB_DETAILS));
        for (BlastJob job : jobs) {
            jobsElement.addContent(XMLSerializer.classToXML(JOB_ELEMENT, job));
        }
        return xml;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        OneAtATimeNcbiBlastBatch that = (OneAtATimeNcbiBlastBatch) o;

        // List equality compares the jobs pairwise and in order, so the same jobs in a different
        // order are not equal.
        if (jobs != null ? !jobs.equals(that.jobs) : that.jobs != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the superclass hash with the job list, using the same fields that equals
        // compares.
        result = 31 * result + (jobs != null ? jobs.hashCode() : 0);
        return result;
    }

    @Override
    public void trackQueries(final RetrieveCallback callback) {
        for (BlastJob job : jobs) {
            // QueryThrottle ignores jobs that are aborted, completed, cancelled or still have no
            // RID, so only live remote queries are counted.
            QueryThrottle.trackQuery(callback, job);
        }
    }
}
