/*
 * Wraps another retrieve callback and pairs each downloaded full document with one of the BLAST
 * summary documents it was fetched for. When possible, it forwards a combined
 * alignment-and-sequence document instead of the plain one. For each added document, the search
 * service finds the matching summary, which is then removed from the pending list. The hit's
 * annotations are moved onto its hit sequence, and a combined document is built for the sequence's
 * kind. A document without a matching summary, without a hit document, that is not a sequence, or
 * of an unsupported kind is passed on unchanged.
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

public class AlignmentCombiningCallback extends RetrieveCallback {

    /**
     * Supplies locateSummaryDocument, which decides which pending summary a result belongs to.
     */
    private DatabaseService searchService;
    /**
     * Final destination of every document, whether combined or passed through.
     */
    private RetrieveCallback callback;
    /**
     * Summaries still waiting for their full document. Each is removed once matched, so one
     * summary pairs with at most one result.
     */
    List<AnnotatedPluginDocument> summaryDocuments;

    AlignmentCombiningCallback(DatabaseService searchService, RetrieveCallback callback, AnnotatedPluginDocument[] summaryDocuments) {
        super(callback);
        this.searchService = searchService;
        this.callback = callback;
        this.summaryDocuments = new ArrayList<AnnotatedPluginDocument>(Arrays.asList(summaryDocuments));
    }

    @Override
    protected void _add(PluginDocument originalDoc, Map<String, Object> searchResultProperties) {
        // Plain documents are wrapped so that both entry points share the annotated-document path
        // below.
        AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(originalDoc);
        _add(doc, searchResultProperties);
    }

    @Override
    protected void _add(AnnotatedPluginDocument doc, Map<String, Object> searchResultProperties) {

        AnnotatedPluginDocument summaryDoc = takeSummaryDocument(doc);
        if (summaryDoc != null) {
            PluginDocument summaryPluginDoc = summaryDoc.getDocumentOrNull();
            AbstractBlastHitDocument blastHit = AnnotationTransfer.getHitDocument(summaryPluginDoc);
            if (blastHit != null) {
                PluginDocument pluginDoc = doc.getDocumentOrNull();
                if (DocumentType.isSequence(pluginDoc)) {
                    SequenceDocument sequenceDoc = (SequenceDocument) pluginDoc;
                    // Annotations are moved onto the hit sequence before the combined document is
                    // created from the same hit.
                    copyHitSequence(blastHit, sequenceDoc);
                    CombinedAlignmentAndSequenceDocument combined = createCombinedDocument(blastHit, sequenceDoc);
                    if (combined != null) {
                        callback.add(combined, searchResultProperties);
                        return;
                    }
                }
            }
        }
        // Reached by every case that did not produce a combined document, so no result is dropped.
        callback.add(doc, searchResultProperties);
    }

    /**
     * Synchronized so that finding the index and removing from the shared list happen as one step
     * for concurrent callers. A negative index from the service means no match, and null is
     * returned.
     */
    private synchronized AnnotatedPluginDocument takeSummaryDocument(AnnotatedPluginDocument resultDocument) {
        int index = searchService.locateSummaryDocument(resultDocument, summaryDocuments.toArray(new AnnotatedPluginDocument[summaryDocuments.size()]));
        if (index >= 0) {
            return summaryDocuments.remove(index);
        } else {
            return null;
        }
    }

    private CombinedAlignmentAndSequenceDocument createCombinedDocument(AbstractBlastHitDocument blastHit, SequenceDocument seq) {
        Object combined = null;
        // The graph type is tested first, so a sequence that matches more than one branch gets the
        // graph-specific combined document.
        if (seq instanceof NucleotideGraphSequenceDocument) {
            combined = new CombinedAlignmentAndNucleotideGraphSequenceDocument((NucleotideGraphSequenceDocument)seq,
                    blastHit, true, true);
        } else if (seq instanceof NucleotideSequenceDocument) {
            combined = new CombinedAlignmentAndNucleotideSequenceDocument((NucleotideSequenceDocument)seq,
                    blastHit, true, true);
        } else if (seq instanceof AminoAcidSequenceDocument) {
            combined = new CombinedAlignmentAndAminoAcidSequenceDocument((AminoAcidSequenceDocument)seq,
                    blastHit, true, true);
        }
        // Null when the sequence is none of the three kinds; _add then forwards the original
        // document instead.
        return (CombinedAlignmentAndSequenceDocument)combined;
    }

    private void copyHitSequence(AbstractBlastHitDocument blastHit, SequenceDocument seq) {
        // The hit's copied flag is checked before the transfer and set after it, so a hit already
        // marked is not annotated again.
        DefaultSequenceDocument hitSequence = blastHit.getHitSequence(1);

        if (!blastHit.hasCopiedSequence()) {
            AnnotationTransfer.transferAnnotations(seq, hitSequence, AnnotationTransfer.getAnnotations(blastHit, seq));

            blastHit.markSequenceCopied();
        }
    }
}
