/*
 * Reads BLAST XML output into hit documents and collects the query's length, identifier and
 * definition into one shared QueryInfo. getXPaths asks the parent request for three extra
 * Iteration elements, and handleElement fills queryInfo from them. createHitDocument passes that
 * same queryInfo object to every NcbiBlastHitDocument, so what a hit sees depends on which query
 * elements were handled before it.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastRequest;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastHitDocument;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class BlastSummaryDownloader extends BlastRequest {
    private final String sourceName;
    private final BlastProgram program;
    /**
     * Shared by every hit this downloader builds; handleElement changes it in place rather than
     * replacing it.
     */
    private AbstractBlastHitDocument.QueryInfo queryInfo = new AbstractBlastHitDocument.QueryInfo();

    public BlastSummaryDownloader(RetrieveCallback callback, ProgressListener progress, String sourceName, BlastProgram blastProgram)
            throws DatabaseServiceException {
        super(callback, progress, "Download");
        this.sourceName = sourceName;
        this.program = blastProgram;
    }

    @Override
    public AbstractBlastHitDocument createHitDocument(Element hit, int hitNumber, int numberOfHits, int offset) throws HitRetrievalException {
        return new NcbiBlastHitDocument(hit, queryInfo, sourceName, numberOfHits, program, offset);
    }

    static final private String LEN_TAG = "Iteration_query-len";
    static private final String ID_TAG = "Iteration_query-ID";
    static private final String DEF_TAG = "Iteration_query-def";

    static private final String NO_DEF_LINE = "No definition line";

    @Override
    public List<String> getXPaths() {
        // Copies the parent's paths into a new list before adding the three query paths, so the
        // parent's list is left unchanged.
        List<String> xPaths = new ArrayList<String>(super.getXPaths());
        xPaths.add("BlastOutput/BlastOutput_iterations/Iteration/"+ LEN_TAG);
        xPaths.add("BlastOutput/BlastOutput_iterations/Iteration/"+ ID_TAG);
        xPaths.add("BlastOutput/BlastOutput_iterations/Iteration/"+ DEF_TAG);
        return xPaths;
    }

    @Override
    public void handleElement(Element element) {
        if(LEN_TAG.equals(element.getName())) {
            // Integer.parseInt throws NumberFormatException if the element text is not a plain
            // integer.
            queryInfo.queryLength = Integer.parseInt(element.getText());
        } else if(ID_TAG.equals(element.getName())) {
            queryInfo.queryId = element.getText();
        } else if(DEF_TAG.equals(element.getName())) {
            // The definition replaces the id only when it is not the placeholder text and is
            // longer than the stored id. With id "Query_1" (7 characters) and a 30-character
            // definition, the definition is stored and the id is parsed again from it as a FASTA
            // header with a leading ">".
            if(!NO_DEF_LINE.equals(element.getText())) {
                if(queryInfo.queryId.length() < element.getText().length()) {
                    queryInfo.queryDefinition = element.getText();
                    queryInfo.queryId = new com.nordedex.fileimportexport.fasta.parsing.FastaHeaderLine(">"+element.getText()).getId();
                }
            }
        } else {
            // Any element that is not one of the three query tags goes to the parent's handling.
            super.handleElement(element);
        }
    }
}
