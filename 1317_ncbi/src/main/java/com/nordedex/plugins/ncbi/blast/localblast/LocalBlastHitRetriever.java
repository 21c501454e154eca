/*
 * Turns each BLAST hit element into a local hit document for a named local database, through the
 * createHitDocument hook of BlastHitRetriever. The constructor passes the callback, query,
 * progress listener, result limits and display name up to the superclass. It keeps the real
 * database name, the program and a hit handler for use on each hit. For managed databases, each
 * hit's byte address is checked, then the handler processes the hit before its retrieval is marked
 * finished. Hits from other databases are returned just as built.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastHitRetriever;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.LocalDatabaseChecker;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class LocalBlastHitRetriever extends BlastHitRetriever{

    private final String databaseName;

    private final BlastProgram program;

    private final LocalBlastHitHandler hitHandler;

    public LocalBlastHitRetriever(RetrieveCallback callback, ProgressListener progressListener, int minResults, int maxResults,
                                  String databaseNameToShow, SequenceSelectionWithDocuments query, String databaseName, BlastProgram program, LocalBlastHitHandler hitHandler) {
        super(callback,query,progressListener,minResults,maxResults,databaseNameToShow, true);
        this.databaseName = databaseName;
        this.program = program;
        this.hitHandler = hitHandler;
    }

    @Override
    protected AbstractBlastHitDocument createHitDocument(Element hitElement, int matchNumber,
                                         int numHitsInDatabase, SequenceSelectionWithDocuments querySequences, SequenceDocument query)
            throws HitRetrievalException {
        LocalBlastHitDocument hitDocument = LocalBlastHitDocument.createFromElement(hitElement, querySequences, query, databaseName, matchNumber, program, numHitsInDatabase);
        // Only databases that LocalDatabaseChecker reports as managed, for the program's database
        // sequence type, get the byte-address check and the handler step.
        if (LocalDatabaseChecker.isManagedDatabase(databaseName, program.databaseSequenceType)) {
            // A byte address of -1 is treated as a corrupt database; the unchecked wrapper lets
            // this error leave a method whose throws clause names only HitRetrievalException.
            if (hitDocument.getByteAddress() == -1) {
                throw new RuntimeDocumentOperationException(new DocumentOperationException(
                        "<html><b>Local BLAST database \""+databaseName+"\" is corrupt.</b> Please remove it and recreate it.</html>"
                ));
            } else {
                // The handler sees the hit before finishRetrieval is called on it.
                hitHandler.handleHit(program, hitDocument, databaseName);
                hitDocument.finishRetrieval();
            }
        }
        return hitDocument;
    }
}
