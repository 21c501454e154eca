/*
 * Wraps a retrieve callback so that documents fetched for BLAST hits come back combined with their
 * alignment. Each incoming document is matched against the summary documents the wrapper was
 * given. When the match is a BLAST hit document and the fetch is a nucleotide or amino acid
 * sequence, the hit region's annotations are copied into the alignment once. The pair is then
 * forwarded as one combined document. Every other document goes to the wrapped callback unchanged.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndAminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndNucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.Map;

public class BlastHitRetrieveCallback extends RetrieveCallback {
    private DatabaseService databaseService;
    private RetrieveCallback callback;

    /**
     * These are the summary documents that incoming results are matched against through the
     * database service.
     */
    AnnotatedPluginDocument[] documents;


    BlastHitRetrieveCallback(DatabaseService databaseService, RetrieveCallback callback, AnnotatedPluginDocument[] documents) {
        super(callback);
        this.databaseService = databaseService;
        this.callback = callback;
        this.documents = documents;
    }

    @Override
    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        // Plain documents are wrapped as annotated documents so that both kinds of input go
        // through the same matching logic.
        _add(DocumentUtilities.createAnnotatedPluginDocument(document), searchResultProperties);
    }

    @Override
    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        // A negative index means no summary matches this document, so it falls through and is
        // forwarded unchanged.
        int summaryIndex = databaseService.locateSummaryDocument(document, documents);
        if (summaryIndex >= 0) {
            AbstractBlastHitDocument summaryBlastDocument = BlastHitUtils.asBlastHitDocument((PluginDocument) documents[summaryIndex].getDocumentOrNull());

            if (summaryBlastDocument != null) {
                PluginDocument hit = document.getDocumentOrNull();
                if (DocumentType.isSequence(hit)) {
                    SequenceDocument hitSequenceDocument = (SequenceDocument) hit;
                    // Annotations are copied before the combined document is built, so the
                    // alignment already carries them when it is wrapped.
                    transferHitAnnotations(summaryBlastDocument, hitSequenceDocument);
                    CombinedAlignmentAndSequenceDocument combinedDoc = createCombinedDocument(summaryBlastDocument, hitSequenceDocument);
                    // A null here means the sequence is neither nucleotide nor amino acid, and the
                    // original document is forwarded instead.
                    if (combinedDoc != null) {
                        callback.add(combinedDoc, searchResultProperties);
                        return;
                    }
                }
            }
        }
        callback.add(document, searchResultProperties);
    }

    private CombinedAlignmentAndSequenceDocument createCombinedDocument(AbstractBlastHitDocument summaryBlastDocument, SequenceDocument fetchedSequence) {
        CombinedAlignmentAndSequenceDocument combinedDoc = null;
        if (fetchedSequence instanceof NucleotideSequenceDocument) {
            combinedDoc = new CombinedAlignmentAndNucleotideSequenceDocument((NucleotideSequenceDocument) fetchedSequence, summaryBlastDocument, true, true);
        } else if (fetchedSequence instanceof AminoAcidSequenceDocument) {
            combinedDoc = new CombinedAlignmentAndAminoAcidSequenceDocument((AminoAcidSequenceDocument) fetchedSequence, summaryBlastDocument, true, true);
        }
        return combinedDoc;
    }

    private void transferHitAnnotations(final AbstractBlastHitDocument summaryBlastDocument, final SequenceDocument fetchedDoc) {
        // Index 1 of the hit document holds the hit sequence within the alignment, and the fetched
        // annotations are added to it.
        final DefaultSequenceDocument sequenceDoc = summaryBlastDocument.getDocument(1);
        // The transferred flag on the summary stops the annotations from being copied twice when
        // the same hit is fetched again.
        if (!summaryBlastDocument.isAnnotationsTransferred()) {
            BlastHitUtils.extractHitInterval(fetchedDoc, sequenceDoc, BlastHitUtils.getHitRegion(summaryBlastDocument, fetchedDoc));
            summaryBlastDocument.markAnnotationsTransferred();
        }
    }
}
