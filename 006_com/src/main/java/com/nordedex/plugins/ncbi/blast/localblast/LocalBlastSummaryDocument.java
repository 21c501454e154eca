/*
 * Summary form of a local BLAST hit: it adds only the SummaryDocument marker, passing every
 * constructor argument unchanged to LocalBlastHitDocument. URN, sequence type and XML handling are
 * therefore exactly those of the hit document. The no-argument constructor serves restoration
 * through fromXML.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BugAtNcbisEndException;

import org.jdom.Element;

public class LocalBlastSummaryDocument extends LocalBlastHitDocument implements SummaryDocument {
    public LocalBlastSummaryDocument() {
        super();
    }

    public LocalBlastSummaryDocument(Element hitElementFromBrowse, AnnotatedPluginDocument underlyingDoc, SequenceDocument queryDoc, String databaseName, int queryLength, BlastProgram program, int hitIndex)
            throws BugAtNcbisEndException {
        super(hitElementFromBrowse, underlyingDoc, queryDoc, databaseName, queryLength, program, hitIndex);
    }

}
