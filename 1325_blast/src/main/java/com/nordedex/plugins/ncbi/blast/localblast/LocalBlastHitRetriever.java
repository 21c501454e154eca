/*
 * Turns each hit element of BLAST's XML result into a local hit document for the given database
 * and program. When hit indexing is on, every hit must carry a byte address in its description.
 * Its annotations are then loaded through the shared retriever before the hit is returned, so
 * callers get documents already marked as annotated.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastHitRetriever;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
* This class reads the XML response from blast and turns it into Hit documents
*/
class LocalBlastHitRetriever extends BlastHitRetriever<LocalBlastRetriever> {

    private final String databaseName;
    private final BlastProgram program;
    /**
     * When true, createHitDocument also loads each hit's annotations, and it fails on any hit that
     * has no byte address.
     */
    private boolean indexHits;

    protected LocalBlastHitRetriever(
            RetrieveCallback callback, ProgressListener progressListener,
            int numHits, int numQueries, String blastProgramName, SequenceSelectionWithDocuments sourceSequenceSelection,
            String databaseName, BlastProgram program, LocalBlastRetriever retriever, boolean indexHits) throws DatabaseServiceException
    {
        super(callback, retriever, sourceSequenceSelection, progressListener, numHits, numQueries, blastProgramName);
        this.databaseName = databaseName;
        this.program = program;
        this.indexHits = indexHits;
    }

    @Override
    protected AbstractBlastHitDocument createHitDocument(Element documentXML, int hitNumber, int queryNumber, SequenceSelectionWithDocuments sourceSequences, SequenceDocument sourceSequence) throws HitRetrievalException {
        LocalBlastHitDocument hit = LocalBlastHitDocument.create(documentXML, sourceSequences, sourceSequence, databaseName, hitNumber, program, queryNumber);
        if(indexHits) {
            // A byte address of -1 means none was found in the description. The message quotes at
            // most the first 30 characters of the hit's description.
            if(hit.getByteAddress() == -1) {
                throw new IllegalStateException("Expected hit document's description to contain a byte address, but none found. Description begins: \"" + hit.describeHit().substring(0, Math.min(30, hit.describeHit().length())) + "\"");
            }
            retriever.loadAnnotations(program, hit, databaseName);
            // The mark follows the load, so a hit is flagged only once its annotations are in
            // place.
            hit.markAnnotationsLoaded();
        }
        return hit;
    }
}
