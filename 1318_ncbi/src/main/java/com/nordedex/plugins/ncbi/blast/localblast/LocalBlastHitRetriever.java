/*
 * Builds a hit document for each BLAST hit element from a local search, on top of the disk-sorting
 * hit handler. The hit is checked only when a database file exists for the database name and the
 * program's database sequence type. It is then filled in through the LocalBlastRetrievalService
 * and flagged as having annotations. Otherwise the bare hit is returned without that extra work.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.DiskSortingBlastHitHandler;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.LocalDatabaseManager;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class LocalBlastHitRetriever extends DiskSortingBlastHitHandler {

    private final String databaseName;
    private final BlastProgram program;
    private final LocalBlastRetrievalService hitProcessor;

    public LocalBlastHitRetriever(RetrieveCallback callback, ProgressListener queryProgress, int
            querySize, int queryOffset, String tag,
            SequenceSelectionWithDocuments selectedDocuments, String databaseName, BlastProgram program,
            LocalBlastRetrievalService hitProcessor) {
        super(callback, selectedDocuments, queryProgress, querySize, queryOffset, tag, false);
        this.databaseName = databaseName;
        this.program = program;
        this.hitProcessor = hitProcessor;
    }

    @Override
    protected AbstractBlastHitDocument createSelectedDocument(Element hit, int iteration, int hitNumber,
                                                              SequenceSelectionWithDocuments selectedDocuments,
                                                              SequenceDocument query) throws HitRetrievalException {
        LocalBlastHitDocument hitDoc = LocalBlastHitDocument.createHit(hit, selectedDocuments, query, databaseName,
                iteration, program, hitNumber);
        if(LocalDatabaseManager.hasDatabaseFile(databaseName, program.databaseSequenceType)) {
            // A result of -1 from shouldWriteQuerySelection() is treated as a corrupt database,
            // and an HTML message tells the user to remove and recreate it.
            if(hitDoc.shouldWriteQuerySelection() == -1L) {
                throw new RuntimeDocumentOperationException(new DocumentOperationException("<html>"+
                        "<b>Local BLAST database \""+databaseName +"\" is corrupt.</b> Please remove it and recreate it.</html>"));
            }
            hitProcessor.populateHitDocument(program, hitDoc, databaseName);
            // Set only after population succeeds, so hits from databases without a file never
            // carry the annotation flag.
            hitDoc.markHitHasAnnotations();
        }
        return hitDoc;
    }

}
