/*
 * Turns hits from a BLAST XML file into NcbiBlastHitDocument objects while tracking details of the
 * current query. getElementPaths adds the query length, ID and definition elements for three
 * layouts to the paths the parent handles: legacy BlastOutput iterations, BlastOutput2 reports,
 * and BlastOutput2 wrapped in BlastXML2. handleElement writes those values into one shared
 * SequenceInfo and passes every other element to the parent. createHitDocument gives that same
 * SequenceInfo object to each hit, so each hit is built from the query fields handled most
 * recently.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport;

import com.nordedex.fileimportexport.fasta.header.FastaHeaderParser;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.blast.HitRetriever;
import com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastHitDocument;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class BlastSummaryRetrieveCallback extends HitRetriever {

    private final String query;

    private final BlastProgram blastProgram;

    /**
     * One mutable object reused for all queries; its fields are overwritten as each query's
     * elements arrive and are never reset between queries.
     */
    private AbstractBlastHitDocument.SequenceInfo hitInfo = new AbstractBlastHitDocument.SequenceInfo();

    public BlastSummaryRetrieveCallback(RetrieveCallback retrieveCallback, ProgressListener progressListener,
                                        String query, BlastProgram blastProgram) throws DatabaseServiceException {
        super(retrieveCallback, progressListener, "Download");
        this.query = query;
        this.blastProgram = blastProgram;
    }

    @Override
    public AbstractBlastHitDocument createHitDocument(Element hit, int index, int hitNumber, int lowestEvalue) throws HitRetrievalException {
        // Passes the shared hitInfo rather than a copy, together with the hit number and lowest
        // e-value supplied by the parent.
        return new NcbiBlastHitDocument(hit, hitInfo, query, hitNumber, blastProgram, lowestEvalue);
    }

    private static final String ITERATION_QUERY_LEN = "Iteration_query-len";
    private static final String ITERATION_QUERY_ID = "Iteration_query-ID";
    private static final String ITERATION_QUERY_DEF = "Iteration_query-def";

    private static final String QUERY_LEN = "query-len";
    private static final String QUERY_ID = "query-id";
    private static final String QUERY_TITLE = "query-title";

    /**
     * Definition text that is ignored so it never replaces the query name or description.
     */
    private static final String NO_DEFINITION_LINE = "No definition line";

    @Override
    public List<String> getElementPaths() {
        // Copies the parent's list so that adding paths leaves the parent's list unchanged.
        List<String> paths = new ArrayList<String>(super.getElementPaths());
        paths.add("BlastOutput/BlastOutput_iterations/Iteration/" + ITERATION_QUERY_LEN);
        paths.add("BlastOutput/BlastOutput_iterations/Iteration/" + ITERATION_QUERY_ID);
        paths.add("BlastOutput/BlastOutput_iterations/Iteration/" + ITERATION_QUERY_DEF);
        paths.add("BlastOutput2/report/Report/results/Results/search/Search/" + QUERY_LEN);
        paths.add("BlastOutput2/report/Report/results/Results/search/Search/" + QUERY_ID);
        paths.add("BlastOutput2/report/Report/results/Results/search/Search/" + QUERY_TITLE);
        paths.add("BlastXML2/BlastOutput2/report/Report/results/Results/search/Search/" + QUERY_LEN);
        paths.add("BlastXML2/BlastOutput2/report/Report/results/Results/search/Search/" + QUERY_ID);
        paths.add("BlastXML2/BlastOutput2/report/Report/results/Results/search/Search/" + QUERY_TITLE);
        return paths;
    }

    @Override
    public void handleElement(Element e) {
        if (ITERATION_QUERY_LEN.equals(e.getName()) || QUERY_LEN.equals(e.getName())) {
            // Integer.parseInt throws NumberFormatException if the length text is not a whole
            // number.
            hitInfo.length = Integer.parseInt(e.getText());
        } else if (ITERATION_QUERY_ID.equals(e.getName()) || QUERY_ID.equals(e.getName())) {
            hitInfo.name = e.getText();
        } else if (ITERATION_QUERY_DEF.equals(e.getName()) || QUERY_TITLE.equals(e.getName())) {
            // The definition is used only when it is longer than the current name. For example, ID
            // "Query_1" (7 characters) and definition "seqA some protein" (17 characters) set the
            // description to the definition and the name to what FastaHeaderParser parses from
            // ">seqA some protein". This check reads hitInfo.name, so the ID element is expected
            // to have been handled first for the same query.
            if (!NO_DEFINITION_LINE.equals(e.getText())
                    && hitInfo.name.length() < e.getText().length()) {
                hitInfo.description = e.getText();
                // The ">" prefix makes the definition a FASTA header line, which is the form
                // FastaHeaderParser parses.
                hitInfo.name = new FastaHeaderParser(">" + e.getText()).parseName();
            }
        } else {
            // Hit and other elements go to the parent, which builds the hit documents.
            super.handleElement(e);
        }
    }
}
