/*
 * A BLAST hit document that also implements SummaryDocument. Both constructors only delegate to
 * NcbiBlastHitDocument and add no state of their own.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BugAtNcbisEndException;

import org.jdom.Element;

public class NcbiBlastSummaryDocument extends NcbiBlastHitDocument implements SummaryDocument {

    public NcbiBlastSummaryDocument() {
    }

    /**
     * Can throw BugAtNcbisEndException from the superclass when the result cannot be turned into a
     * hit.
     */
    public NcbiBlastSummaryDocument(Element result, AnnotatedPluginDocument source, SequenceDocument query, String accession, int fullSequenceLength, BlastProgram program, int subjectLength, int queryLength) throws BugAtNcbisEndException {
        super(result, source, query, accession, fullSequenceLength, program, subjectLength);
    }
}
