/*
 * Hit handler for imported BLAST XML that also picks up the query length. It adds the query-len
 * path to the inherited hit paths so handleElement receives that element, stores its value and
 * passes every other element to the parent. createHitDocument then builds NcbiBlastHitDocuments
 * from the stored length, the query label and the program.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BugAtNcbisEndException;
import com.nordedex.plugins.ncbi.blast.HitHandler;
import com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastHitDocument;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class BlastSummaryRetriever extends HitHandler {
    private final String query;
    private final BlastProgram program;
    /**
     * Zero until the query-len element has been handled, then set from that element's text.
     */
    private int queryLength;

    public BlastSummaryRetriever(RetrieveCallback callback, String query, BlastProgram program) throws DatabaseServiceException {
        super(callback, "Download");
        this.query = query;
        this.program = program;
    }

    @Override
    public AbstractBlastHitDocument createHitDocument(Element hitElement, int queryLength, int queryOffset) throws BugAtNcbisEndException {
        return new NcbiBlastHitDocument(hitElement, this.queryLength, query, queryLength, program, queryOffset);
    }

    @Override
    public List<String> getHitXPaths() {
        // Copied into a new list so that adding the extra path leaves the parent's list unchanged.
        List<String> hitXPaths = new ArrayList<String>(super.getHitXPaths());
        hitXPaths.add("BlastOutput/BlastOutput_query-len");
        return hitXPaths;
    }


    @Override
    public void handleElement(Element e) {
        if("BlastOutput_query-len".equals(e.getName())) {
            queryLength = Integer.parseInt(e.getText());
        }
        else {
            super.handleElement(e);
        }
    }
    
}
