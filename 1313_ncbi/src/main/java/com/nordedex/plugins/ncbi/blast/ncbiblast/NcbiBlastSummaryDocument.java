/*
 * Document type for a BLAST summary hit, built the same way as an ordinary hit document. The only
 * extra step turns the single query document into a one-document sequence selection for the parent
 * constructor. A failure in building that selection is rethrown as a hit retrieval error carrying
 * the query's name and the cause's message.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;

import java.util.Collections;

import org.jdom.Element;

/**
 * Adds no members of its own beyond the constructors, so it keeps the behaviour of
 * NcbiBlastHitDocument unchanged.
 */
public class NcbiBlastSummaryDocument extends NcbiBlastHitDocument implements SummaryDocument {
    public NcbiBlastSummaryDocument() {
    }

    public NcbiBlastSummaryDocument(Element hitElement, AnnotatedPluginDocument queryDocument, SequenceDocument query, String databaseName, int hitId, BlastProgram program,
                                    int hitLength, int initialQueryLength) throws HitRetrievalException
    {
        // The selection must be built in a static helper because Java needs the super call to be
        // the first statement in a constructor.
        super(hitElement, toSelection(queryDocument), query, databaseName, hitId, program, hitLength);
    }

    private static SequenceSelectionWithDocuments toSelection(AnnotatedPluginDocument queryDocument) throws HitRetrievalException {
        try {
            return new SequenceSelectionWithDocuments(Collections.singletonList(queryDocument));
        } catch (DocumentOperationException e) {
            // Only the cause's message is kept in the new exception, not the exception object
            // itself.
            throw new HitRetrievalException(queryDocument.getName(), e.getMessage(), false, false);
        }
    }
}
