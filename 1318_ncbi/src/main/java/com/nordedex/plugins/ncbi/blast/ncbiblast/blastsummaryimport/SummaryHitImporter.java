/*
 * Extends the blast XML handler so it also captures query metadata (length, id and definition)
 * from both the XML1 Iteration tags and the XML2 Search tags. getElementPaths registers the extra
 * paths so that handleElement is called for them, and every other element goes on to the
 * superclass. The query values go into one QueryData object that is updated in place as new query
 * tags arrive. That same object is handed to each hit document built in createDocument, together
 * with the database, program and hit counts.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport;

import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.AbstractBlastXmlHandler;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastHitDocument;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * This handler can import both traditional blast xml and XML2, reading the query information from either format.
 */
public class SummaryHitImporter extends AbstractBlastXmlHandler {

    /**
     * Database name passed unchanged to each hit document.
     */
    private final String database;
    private final BlastProgram program;
    /**
     * One instance for the whole import; its fields are overwritten each time a query's length, id
     * or definition element is handled.
     */
    private AbstractBlastHitDocument.QueryData queryInfo = new AbstractBlastHitDocument.QueryData();

    // Query info tags for XML1
    private static final String ITERATION_QUERY_LEN_TAG = "Iteration_query-len";
    private static final String ITERATION_QUERY_ID_TAG = "Iteration_query-ID";
    private static final String ITERATION_QUERY_DEF_TAG = "Iteration_query-def";

    // Query info tags for XML2
    private static final String QUERY_LEN_TAG = "query-len";
    private static final String QUERY_ID_TAG = "query-id";
    private static final String QUERY_TITLE_TAG = "query-title";

    /**
     * Definition text that is never used as the query name or description, so the id stays as the
     * name.
     */
    private static final String NO_DEFINITION_LINE = "No definition line";

    /**
     * The "Download" label goes to the superclass; database and program are only stored for
     * createDocument.
     */
    public SummaryHitImporter(RetrieveCallback callback, ProgressListener progressListener, String database, BlastProgram program) throws DatabaseServiceException {
        super(callback, progressListener, "Download");
        this.database = database;
        this.program = program;
    }

    @Override
    public AbstractBlastHitDocument createDocument(Element hitElement, int iterationBegin, int iterationEnd, final int numHits) throws HitRetrievalException {
        return new NcbiBlastHitDocument(hitElement, queryInfo, database, iterationEnd, program, numHits);
    }

    @Override
    public List<String> getElementPaths() {
        // Copies the superclass list so the added paths do not change the list the superclass
        // returns.
        List<String> out = new ArrayList<String>(super.getElementPaths());
        out.add("BlastOutput/BlastOutput_iterations/Iteration/" + ITERATION_QUERY_LEN_TAG);
        out.add("BlastOutput/BlastOutput_iterations/Iteration/" + ITERATION_QUERY_ID_TAG);
        out.add("BlastOutput/BlastOutput_iterations/Iteration/" + ITERATION_QUERY_DEF_TAG);

        // XML2 paths are registered twice, once under a BlastOutput2 root and once with BlastXML2
        // wrapping it, so either root layout reaches handleElement.
        out.add("BlastOutput2/report/Report/results/Results/search/Search/" + QUERY_LEN_TAG);
        out.add("BlastOutput2/report/Report/results/Results/search/Search/" + QUERY_ID_TAG);
        out.add("BlastOutput2/report/Report/results/Results/search/Search/" + QUERY_TITLE_TAG);

        out.add("BlastXML2/BlastOutput2/report/Report/results/Results/search/Search/" + QUERY_LEN_TAG);
        out.add("BlastXML2/BlastOutput2/report/Report/results/Results/search/Search/" + QUERY_ID_TAG);
        out.add("BlastXML2/BlastOutput2/report/Report/results/Results/search/Search/" + QUERY_TITLE_TAG);
        return out;
    }

    @Override
    public void handleElement(Element element) {
        // Only the element name is compared, so the XML1 and XML2 tag for the same field land in
        // the same branch. Non-numeric length text throws NumberFormatException.
        if(ITERATION_QUERY_LEN_TAG.equals(element.getName()) || QUERY_LEN_TAG.equals(element.getName())) {
            queryInfo.sequenceLength = Integer.parseInt(element.getText());
        }
        else if(ITERATION_QUERY_ID_TAG.equals(element.getName()) || QUERY_ID_TAG.equals(element.getName())) {
            queryInfo.name = element.getText();
        }
        else if(ITERATION_QUERY_DEF_TAG.equals(element.getName()) || QUERY_TITLE_TAG.equals(element.getName())) {
            // The definition replaces the name only when it is longer than the current name and is
            // not the placeholder. For an id "Query_1" (7 characters) and a longer definition, the
            // full text becomes the description and the name becomes what FastaImporter parses
            // from ">" plus that text. queryInfo.name is dereferenced here, so it must already be
            // non-null.
            if (!NO_DEFINITION_LINE.equals(element.getText()) && queryInfo.name.length() < element.getText().length()) {
                queryInfo.description = element.getText();
                queryInfo.name = new FastaImporter.HeaderLine(">" + element.getText()).getName();
            }
        }
        else {
            // Hit and other base-handler elements are left to the superclass.
            super.handleElement(element);
        }
    }
}
