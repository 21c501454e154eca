package com.nordedex.plugins.ncbi.blast.ncbiblast.allatoncebatch;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastBatch;
import com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastJob;
import com.nordedex.plugins.ncbi.blast.ncbiblast.WebBlastServices;
import com.nordedex.plugins.ncbi.blast.ncbiblast.BlastResultsRetriever;
import com.nordedex.plugins.ncbi.blast.ncbiblast.BlastOperationCallback;
import com.nordedex.plugins.ncbi.blast.ncbiblast.oneatatimebatch.OneAtATimeBatchRetriever;
import com.google.common.collect.Multimap;

import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * A BLAST batch that submits all of its queries as a single {@link NcbiBlastJob}.
 */
public class AllAtOnceNcbiBlastBatch extends NcbiBlastBatch {

    /**
     * The one job covering every query in the batch; created in the constructor or restored from
     * XML, never replaced afterwards.
     */
    private final NcbiBlastJob job;

    private static final String JOB_TAG = "job";

    /**
     * Creates a new batch of BLAST requests with the specified option values
     *
     * @param queries               One or more {@link SequenceDocument}s
     * @param extendedOptions       Extended BLAST option values
     * @param database              The database to search
     * @param program               The blast program to use
     * @param maxHits               the maximum number of hits to receive for each query
     * @throws DatabaseServiceException if the BLAST job can't be created
     */
    public AllAtOnceNcbiBlastBatch(SequenceSelectionWithDocuments queries, Multimap<String, String> extendedOptions,
                                   BlastDatabase database, BlastProgram program, int maxHits, int extendRange, boolean getHitAnnos,
                                   boolean filterOnHavingHits, boolean queryCentricResultsOnly, WebBlastServices blast)
            throws DatabaseServiceException {
        // Passes null for the argument between getHitAnnos and filterOnHavingHits, since all
        // queries go to one job here.
        super(queries, database, program, maxHits, extendRange, getHitAnnos, null, filterOnHavingHits,
                queryCentricResultsOnly);
        job = new NcbiBlastJob(queries.getSequences(), extendedOptions, database.databaseName, program.programName, maxHits, blast);
    }

    /**
     * Restores this batch from XML.
     *
     * @param element The XML from which to restore this batch.
     * @throws com.nordedex.geneious.publicapi.documents.XMLSerializationException
     *          if there is a problem reading the XML
     */
    public AllAtOnceNcbiBlastBatch(Element element) throws XMLSerializationException {
        super(element);
        // Reads back the child that toXML writes under JOB_TAG, so the tag name must stay the same
        // in both places.
        job = (NcbiBlastJob) XMLSerializer.classFromXML(element.getChild(JOB_TAG));
    }

    /**
     * @return The {@link NcbiBlastJob} that runs all queries of this batch.
     */
    public NcbiBlastJob getPreferences() {
        return job;
    }

    @Override
    public Element toXML() {
        Element root = super.toXML();
        // Appends the job after the superclass content, so the restoring constructor can find it
        // by tag name.
        root.addContent(XMLSerializer.classToXML(JOB_TAG, job));
        return root;
    }

    @Override
    protected String getWarning() {
        // Returns null when the job has no abort message, meaning there is nothing to warn about.
        if(job.hasAbortMessage()) {
            return "Blast failed. Reason: " +  job.getAbortMessage();
        }
        return null;
    }

    @Override
    protected void retrieveHit(
            RetrieveCallback callback, BlastResultsRetriever retriever, int hitNumber) throws DatabaseServiceException {
        // hitNumber is ignored; results for the whole query selection are retrieved in one call.
        retriever.retrieveResults(callback, getQuerySelection());
    }

    @Override
    protected void retrieveHitWithProgress(BlastOperationCallback progressCallback, BlastResultsRetriever retriever,
                                                                int hitNumber) throws DatabaseServiceException, DocumentOperationException {

        SequenceSelectionWithDocuments blastQueries = getQuerySelection();
        List queries = blastQueries.getSequences();
        int numQueries = queries.size();
        // With exactly one query, hitNumber indexes that list, so only 0 is valid here; any other
        // value throws. With several queries the text reads, for example, "this batch of 5
        // queries".
        String queryDescription = numQueries == 1
                ? ((SequenceDocument)queries.get(hitNumber)).getName() : "this batch of " + numQueries + " queries";

        retriever.retrieveResultsWithProgress(progressCallback, blastQueries, job.getResultsUrl(maxHits), queryDescription);
    }

    @Override
    protected List<NcbiBlastJob> createJobs() {
        // Always a one-element list, because this batch submits every query as the same single
        // job.
        return Collections.singletonList(job);
    }

    @Override
    public void retrieveResults(final RetrieveCallback callback) {
        OneAtATimeBatchRetriever.retrieveJobResults(callback, job);
    }

}
