/*
 * Builds local BLAST hit documents from hit XML for the retrieval process run by the base class.
 * Each hit is parsed with the database name and program; when the database files need extra
 * processing for that sequence type, the hit must carry a database index, is passed to the hit
 * processor and is saved before being returned.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.AbstractHitRetrievalTask;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.BlastDatabaseFiles;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class HitRetrievalTask extends AbstractHitRetrievalTask {
    private final String databaseName;
    private final BlastProgram program;
    private final BlastHitProcessor hitProcessor;

    public HitRetrievalTask(RetrieveCallback callback, ProgressListener progress, int start, int amountToRetrieve, String resultSetId, SequenceSelectionWithDocuments annotationsDocument, String databaseName, BlastProgram program, BlastHitProcessor hitProcessor) {
        super(callback, annotationsDocument, progress, start, amountToRetrieve, resultSetId, false);
        this.databaseName = databaseName;
        this.program = program;
        this.hitProcessor = hitProcessor;
    }

    @Override
    protected AbstractBlastHitDocument createHitDocument(Element hitXml, int hitId, int queryId, SequenceSelectionWithDocuments oppositeSequence, SequenceDocument query) throws HitRetrievalException {
        LocalBlastHitDocument hit = LocalBlastHitDocument.fromXml(hitXml, oppositeSequence, query, databaseName, hitId, program, queryId);

        // Hits from other databases are returned as parsed, with no processing or saving.
        if (BlastDatabaseFiles.requiresHitProcessing(databaseName, program.databaseSequenceType)) {
            // a hit without a database index means the database is damaged
            if (hit.getDatabaseIndex() == -1) {
                // Wrapped in a runtime exception, so it propagates unchecked rather than as the
                // declared HitRetrievalException.
                throw new RuntimeDocumentOperationException(new DocumentOperationException("<html><b>Local BLAST database \"" + databaseName + "\" is corrupt.</b> Please remove it and recreate it.</html>"));
            }

            hitProcessor.process(program, hit, databaseName);
            // The hit is saved only on this path, after the processor has run on it.
            hit.save();
        }

        return hit;
    }
}
