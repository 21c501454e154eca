/*
 * Wraps a RetrieveCallback so that each document retrieved for a batch of BLAST summary hits is
 * paired with its summary before being passed on. The summaries start as a pending list. For each
 * incoming document, the service's locateSummaryDocument finds the matching summary, which is then
 * removed so it is consumed once. If that summary converts to a BLAST hit and the document is a
 * nucleotide, nucleotide-graph or amino-acid sequence, the hit receives the sequence's annotations
 * and a combined alignment-and-sequence document is sent on. Every other case forwards the
 * document unchanged.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndAminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndNucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndNucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SummaryHitCallback extends RetrieveCallback {


    private DatabaseService service;
    private RetrieveCallback callback;
    /**
     * A mutable copy of the input array, so entries can be removed as they are matched.
     */
    List<AnnotatedPluginDocument> pendingDocuments;

    SummaryHitCallback(DatabaseService service, RetrieveCallback callback, AnnotatedPluginDocument[] docs) {
        super(callback);
        this.service = service;
        this.callback = callback;
        pendingDocuments = new ArrayList<AnnotatedPluginDocument>(Arrays.asList(docs));
    }

    @Override
    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        // Plain documents are wrapped first so both overloads share the same matching logic.
        _add(DocumentUtilities.createAnnotatedPluginDocument(document), searchResultProperties);
    }

    @Override
    protected void _add(AnnotatedPluginDocument doc, Map<String, Object> searchResultProperties) {
        // Returns null when no pending summary matches, including when an earlier document already
        // used up the match.
        AnnotatedPluginDocument summary = removeSummaryDocument(doc);
        if(summary != null) {
            AbstractBlastHitDocument hitDoc = BlastHitUtilities.asBlastHitDocument((PluginDocument) summary.getDocumentOrNull());
            if(hitDoc != null) {
                PluginDocument document = doc.getDocumentOrNull();
                if(DocumentType.isSequence(document)) {
                    SequenceDocument sequenceDocument = (SequenceDocument) document;
                    applyHitSequence(hitDoc, sequenceDocument);
                    CombinedAlignmentAndSequenceDocument combinedDoc = createCombinedDocument(hitDoc, sequenceDocument);
                    if(combinedDoc != null) {
                        callback.add(combinedDoc, searchResultProperties);
                        return;
                    }
                }
            }
        }
        // Fallback for unmatched documents, non-hit summaries, non-sequence documents and
        // unsupported sequence types.
        callback.add(doc, searchResultProperties);
    }

    /**
     * Synchronized because the index from locateSummaryDocument must still point at the same entry
     * when remove runs; concurrent adds could otherwise shift the list between the two steps. A
     * negative index means no match.
     */
    private synchronized AnnotatedPluginDocument removeSummaryDocument(AnnotatedPluginDocument doc) {
        AnnotatedPluginDocument[] pendingDocs = pendingDocuments.toArray(new AnnotatedPluginDocument[pendingDocuments.size()]);
        int index = service.locateSummaryDocument(doc, pendingDocs);
        if(index >= 0) {
            return pendingDocuments.remove(index);
        }
        return null;
    }

    private CombinedAlignmentAndSequenceDocument createCombinedDocument(AbstractBlastHitDocument hit, SequenceDocument sequence) {
        CombinedAlignmentAndSequenceDocument doc = null;
        // Instanceof checks run in order, so a document that is both a graph and a nucleotide
        // sequence gets the graph variant; any other type returns null.
        if(sequence instanceof NucleotideGraphSequenceDocument) {
            doc = new CombinedAlignmentAndNucleotideGraphSequenceDocument((NucleotideGraphSequenceDocument)sequence, hit, true, true);
        } else if(sequence instanceof NucleotideSequenceDocument) {
            doc = new CombinedAlignmentAndNucleotideSequenceDocument((NucleotideSequenceDocument)sequence, hit, true, true);
        } else if(sequence instanceof AminoAcidSequenceDocument) {
            doc = new CombinedAlignmentAndAminoAcidSequenceDocument((AminoAcidSequenceDocument)sequence, hit, true, true);
        }
        return doc;
    }

    private void applyHitSequence(AbstractBlastHitDocument hit, SequenceDocument sequence) {
        DefaultSequenceDocument hitSequence = hit.getSequenceDocument(1);
        // The annotations are copied once per hit: markHitHasAnnotations makes later calls for the
        // same hit skip the transfer.
        if(!hit.hasAnnotations()) {
            BlastHitUtilities.transferAnnotations(sequence, hitSequence, BlastHitUtilities.mapHitToSequence(hit, sequence));
            hit.markHitHasAnnotations();
        }
    }
}
