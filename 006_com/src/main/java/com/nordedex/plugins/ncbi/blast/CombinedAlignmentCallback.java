/*
 * Wraps another retrieve callback so each retrieved document can be combined with its BLAST hit
 * summary before it is passed on. For every document it finds the matching entry in the summary
 * array and, if that entry is a hit document and the found document is a nucleotide or amino acid
 * sequence, first copies the sequence's annotations onto the summary and then forwards a combined
 * alignment-and-sequence document. In every other case the found document is forwarded unchanged.
 * Both `_add` overloads end on the same path.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndAminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndNucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.plugins.ncbi.SequenceRange;

import java.util.Map;

/**
 * A RetrieveCallback which wraps another RetrieveCallback and converts found sequences
 * into combined alignment documents using their BLAST hit summaries
 */
public class CombinedAlignmentCallback extends RetrieveCallback {
    /**
     * Used only to find which summary in `summaryDocuments` belongs to a found document.
     */
    private DatabaseService database;
    private RetrieveCallback downstreamCallback;
    /**
     * Stored as given, and the index returned by `locateSummaryDocument` points into this array.
     */
    AnnotatedPluginDocument[] summaryDocuments;

    /**
     * Create a new CombinedAlignmentCallback
     *
     * @param database Database service used to locate the summary document of each found document
     * @param callback The callback to pass the combined document to
     * @param summaries The summary documents used to construct the found documents
     */
    CombinedAlignmentCallback(DatabaseService database, RetrieveCallback callback, AnnotatedPluginDocument[] summaries) {
        super(callback);
        this.database = database;
        this.downstreamCallback = callback;
        this.summaryDocuments = summaries;
    }

    /**
     * Wraps a plain document so it goes through the same summary lookup as an annotated one.
     */
    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(document);
        _add(annotatedPluginDocument, searchResultProperties);
    }

    /**
     * Construct a combined document for the found document.
     *
     * @param found Found document
     * @param searchResultProperties Search result properties associated with the found document
     */
    protected void _add(AnnotatedPluginDocument found, Map<String, Object> searchResultProperties) {

        // A negative index means no summary matched, and the document is forwarded as found.
        int index = database.locateSummaryDocument(found, summaryDocuments);

        if (index >= 0) {
            AnnotatedPluginDocument summaryDoc = summaryDocuments[index];
            AbstractBlastHitDocument summary = BlastHitUtils.asHitDocument((PluginDocument) summaryDoc.getDocumentOrNull());
            if (summary != null) {
                PluginDocument doc = found.getDocumentOrNull();
                if (doc instanceof SequenceDocument) {
                    SequenceDocument seq = (SequenceDocument) doc;
                    // Runs before the combined document is built, so that document is made from
                    // the summary after its annotations are updated.
                    copyAnnotations(summary, seq);
                    CombinedAlignmentAndSequenceDocument combinedDocument = createCombinedDocument(summary, seq);
                    if(combinedDocument != null) {
                        downstreamCallback.add(combinedDocument, searchResultProperties);
                        return;
                    }
                }
            }
        }

        // Reached when no summary matched, the summary is not a hit document, the found document
        // is not a sequence, or it is neither nucleotide nor amino acid.
        downstreamCallback.add(found, searchResultProperties);
    }

    private CombinedAlignmentAndSequenceDocument createCombinedDocument(AbstractBlastHitDocument summary, SequenceDocument seq) {
        CombinedAlignmentAndSequenceDocument combinedDocument = null;
        // Other sequence types give null, which makes `_add` forward the document unchanged.
        if(seq instanceof NucleotideSequenceDocument) {
            combinedDocument = new CombinedAlignmentAndNucleotideSequenceDocument((NucleotideSequenceDocument) seq, summary, true, true);
        } else if(seq instanceof AminoAcidSequenceDocument) {
            combinedDocument = new CombinedAlignmentAndAminoAcidSequenceDocument((AminoAcidSequenceDocument) seq, summary, true, true);
        }
        return combinedDocument;
    }

    /**
     * Copies the found sequence's annotations, within the hit range, onto sequence 1 of the
     * summary, then sets the flag so later calls for the same summary skip the copy; a
     * non-editable sequence is skipped and the flag stays unset.
     */
    private void copyAnnotations(AbstractBlastHitDocument summary, SequenceDocument seq) {
        SequenceDocument sequence = summary.getSequence(1);
        if(!summary.hitHasAnnotations() && sequence instanceof EditableSequenceDocument) {
            SequenceRange hitRange = BlastHitUtils.getHitRange(summary, seq);
            BlastHitUtils.transferHitAnnotations(seq, (EditableSequenceDocument)sequence, hitRange);
            summary.setHitHasAnnotations();
        }
    }
}
