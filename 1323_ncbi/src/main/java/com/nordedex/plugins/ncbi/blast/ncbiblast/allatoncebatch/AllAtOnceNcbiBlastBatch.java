/*
 * Runs a BLAST batch as one BlastJob that covers every query sequence in the selection. The job is
 * either built in the first constructor from the selection, advanced parameters, database name,
 * program name and maxHits, or restored from the "job" child of a saved XML element, and toXML
 * writes it back under that same key so the two round-trip. createJobs gives the parent class a
 * one-element list holding this job and trackQueries registers it with QueryThrottle. Both
 * retrieve methods fetch results for the whole query selection; the index only picks the label
 * when there is a single query.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.allatoncebatch;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.ncbiblast.BlastJob;
import com.nordedex.plugins.ncbi.blast.ncbiblast.BlastJobRetriever;
import com.nordedex.plugins.ncbi.blast.ncbiblast.DelegatingRetrieveCallback;
import com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastBatch;
import com.nordedex.plugins.ncbi.blast.ncbiblast.oneatatimebatch.QueryThrottle;
import com.google.common.collect.Multimap;

import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * A NcbiBlastBatch that submits all query sequences together as a single BLAST job.
 */
public class AllAtOnceNcbiBlastBatch extends NcbiBlastBatch {

    /**
     * The one job shared by all queries; it is final and set once, so every method reads the same
     * job state, including any abort reason.
     */
    private final BlastJob job;

    /**
     * Child element name used by both toXML and the XML constructor, so changing it stops
     * previously saved batches from loading.
     */
    public static final String JOB_KEY = "job";

    public AllAtOnceNcbiBlastBatch(SequenceSelectionWithDocuments sequenceSelection, Multimap<String, String> advancedParameters,
                                   BlastDatabase database, BlastProgram program, int maxHits, int selection, boolean blastxHackOn,
                                   boolean absoluteCap, boolean advancedTool) throws DatabaseServiceException {
        super(sequenceSelection, database, program, maxHits, selection, blastxHackOn, null, absoluteCap, advancedTool);
        this.job = new BlastJob(sequenceSelection.getSequences(), advancedParameters, database.databaseName, program.programName, maxHits);
    }

    // For creating from XML
    public AllAtOnceNcbiBlastBatch(Element element) throws XMLSerializationException {
        super(element);
        // Reads back the child written by toXML; the cast expects that child to hold a serialized
        // BlastJob.
        this.job = (BlastJob) XMLSerializer.classFromXML(element.getChild(JOB_KEY));
    }

    public BlastJob getJob() {
        return job;
    }

    @Override
    public Element toXML() {
        Element e = super.toXML();
        e.addContent(XMLSerializer.classToXML(JOB_KEY, job));
        return e;
    }

    @Override
    protected String getIncompleteWarning() {
        // Only an aborted job produces a warning; null means there is nothing to warn about.
        if (job.hasAbortReason()) {
            return "Blast failed. Reason: " + job.getAbortReason();
        }
        return null;
    }

    @Override
    protected void retrieveHit(RetrieveCallback callback, BlastJobRetriever task, int index)
            throws DatabaseServiceException {
        // The index is not used because this single job holds the results for every query.
        task.retrieve(callback, getQuerySequenceSelection());
    }

    @Override
    protected void retrieveHitWithProgress(DelegatingRetrieveCallback callback,
                                           BlastJobRetriever task, int index)
            throws DatabaseServiceException, DocumentOperationException {
        SequenceSelectionWithDocuments querySelection = getQuerySequenceSelection();
        List<SequenceDocument> querySequences = querySelection.getSequences();
        int numQueries = querySequences.size();
        // With one query the label is that query's name, so index must be 0 or List.get throws;
        // with, say, 3 queries the label reads "this batch of 3 queries".
        String batchDescription = (numQueries == 1) ? querySequences.get(index).getName() :
                "this batch of " + numQueries + " queries";
        // The results URL comes from the job and is limited by the inherited maxHits.
        task.retrieve(callback, querySelection, job.getResultsUrl(maxHits), batchDescription);
    }

    @Override
    protected List<BlastJob> createJobs() {
        // Immutable one-element list, so the parent sees exactly one job for the whole batch.
        return Collections.singletonList(job);
    }

    @Override
    public void trackQueries(RetrieveCallback callback) {
        QueryThrottle.trackQuery(callback, job);
    }
}
