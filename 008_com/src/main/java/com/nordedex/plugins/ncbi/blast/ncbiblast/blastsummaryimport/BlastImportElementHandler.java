/*
 * Extends the base BLAST element handler so that, while BLAST XML is parsed, the query length is
 * read from its top-level element and passed into each hit document created afterwards.
 * elementsToHandle registers the extra element, handleElement stores its value, and createDocument
 * reads it. The stored value is therefore only meaningful once that element has been handled.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastElementHandler;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BugAtNcbisEndException;
import com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastHitDocument;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class BlastImportElementHandler extends BlastElementHandler{
    private final String blastDatabaseName;
    private final BlastProgram program;
    /**
     * Stays 0, the int default, until the query-length element is seen, so hits created before
     * then receive 0.
     */
    private int queryLength;
    private static final String QUERY_LENGTH = "BlastOutput_query-len";

    public BlastImportElementHandler(RetrieveCallback callback, String blastDatabaseName, BlastProgram program) throws DatabaseServiceException {
        super(callback, "Download");

        this.blastDatabaseName = blastDatabaseName;
        this.program = program;
    }

    @Override
    public AbstractBlastHitDocument createDocument(Element hit, int queryLength, int totalNum) throws BugAtNcbisEndException {
        return new NcbiBlastHitDocument(hit, this.queryLength, blastDatabaseName, queryLength, program, totalNum);
    }

    @Override
    public List<String> elementsToHandle() {
        List<String> elements = new ArrayList<String>(super.elementsToHandle());

        // Registered with its parent path, while handleElement matches only the bare element name;
        // Integer.parseInt there throws NumberFormatException on non-numeric text.
        elements.add("BlastOutput/" + QUERY_LENGTH);

        return elements;
    }

    @Override
    public void handleElement(Element element) {
        if (QUERY_LENGTH.equals(element.getName())) {
            queryLength = Integer.parseInt(element.getText());
        } else {
            super.handleElement(element);
        }
    }
}
