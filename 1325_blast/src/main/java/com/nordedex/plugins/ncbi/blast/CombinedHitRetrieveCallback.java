/*
 * Wraps another RetrieveCallback so that documents retrieved for BLAST hits are matched back to
 * the original hit documents, get the hit's alignment annotations copied onto them, and are
 * forwarded as combined alignment-and-sequence documents. Each added document goes through _add,
 * which asks the DatabaseService which remaining original matches it. It removes that original so
 * it cannot match again, then attaches the alignment and combines. The document is forwarded
 * unchanged when no match is found, when the match is not a hit, when the added document is not a
 * sequence, or when its type has no combined form.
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

/** Combining Callback
 *
 * When documents are added to this callback, the search service is asked to locate the matching BLAST hit among the
 * original documents. The hit's alignment is then attached to the added sequence and the two are combined into a
 * single document, which is passed on to the wrapped callback.
 */
public class CombinedHitRetrieveCallback extends RetrieveCallback {
    private DatabaseService service;
    private RetrieveCallback callback;
    /**
     * Starts as a copy of the original documents and shrinks by one each time a match is found.
     */
    List<AnnotatedPluginDocument> remainingDocuments;

    CombinedHitRetrieveCallback(DatabaseService service, RetrieveCallback callback, AnnotatedPluginDocument[] documents) {
        super(callback);
        this.service = service;
        this.callback = callback;
        remainingDocuments = new ArrayList<AnnotatedPluginDocument>(Arrays.asList(documents));
    }

    @Override
    protected void _add(PluginDocument document, Map<String, Object> metadata) {
        // Plain documents are wrapped so both overloads share the matching logic below.
        _add(DocumentUtilities.createAnnotatedPluginDocument(document), metadata);
    }

    @Override
    protected void _add(AnnotatedPluginDocument annotatedDocument, Map<String, Object> metadata) {
        //based on annotated document data, find document
        int docToAlignIndex = service.locateSummaryDocument(annotatedDocument, remainingDocuments.toArray(new AnnotatedPluginDocument[remainingDocuments.size()]));
        // Any negative index is treated as no match.
        if(docToAlignIndex >= 0) {
            // The matched original is removed before conversion, so it is used up even if
            // toHitDocument yields null.
            AbstractBlastHitDocument hitToAlign = BlastAnnotationCopier.toHitDocument( remainingDocuments.remove(docToAlignIndex).getDocumentOrNull());
            if(hitToAlign != null) {
                PluginDocument docToAlign = annotatedDocument.getDocumentOrNull();
                if(DocumentType.isSequence(docToAlign)) {
                    SequenceDocument sequence = (SequenceDocument) docToAlign;
                    attachAlignment(hitToAlign, sequence);
                    sequence = combineHit(hitToAlign, sequence);
                    if(sequence != null) {
                        callback.add(sequence, metadata);
                        return;
                    }
                }
            }
        }
        // Reached on every path where combining did not happen, so no added document is dropped.
        callback.add(annotatedDocument, metadata);
    }

    private CombinedAlignmentAndSequenceDocument combineHit(AbstractBlastHitDocument hit, SequenceDocument toAlign) {
        CombinedAlignmentAndSequenceDocument combinedDocument = null;
        // The graph test comes before the plain nucleotide test, so a document that passes it gets
        // the graph combined type. Any other sequence type leaves the result null.
        if(toAlign instanceof NucleotideGraphSequenceDocument) {
            combinedDocument = new CombinedAlignmentAndNucleotideGraphSequenceDocument((NucleotideGraphSequenceDocument) toAlign, hit, true, true);
        } else if(toAlign instanceof NucleotideSequenceDocument) {
            combinedDocument = new CombinedAlignmentAndNucleotideSequenceDocument((NucleotideSequenceDocument) toAlign, hit, true, true);
        } else if(toAlign instanceof AminoAcidSequenceDocument) {
            combinedDocument = new CombinedAlignmentAndAminoAcidSequenceDocument((AminoAcidSequenceDocument) toAlign, hit, true, true);
        }

        return combinedDocument;
    }

    private void attachAlignment(AbstractBlastHitDocument hit, SequenceDocument toAlign) {
        // Annotations go onto the hit's sequence at index 1, limited to the intervals computed
        // from the hit and the added sequence.
        DefaultSequenceDocument refDocument =hit.getSequence(1);
        // Annotations are copied only while the hit is unmarked, and it is marked right after, so
        // a given hit object receives them once.
        if(!hit.isAlignmentAttached()) {
            BlastAnnotationCopier.copyAnnotations(toAlign, refDocument, BlastAnnotationCopier.getAlignmentIntervals(hit, toAlign));
            hit.markAlignmentAttached();
        }
    }
}
