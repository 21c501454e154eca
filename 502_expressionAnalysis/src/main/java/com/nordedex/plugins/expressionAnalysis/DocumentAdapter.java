/*
 * Wraps a document chosen for expression comparison so the operation works on one plain sequence.
 * Alignments and contigs are refused at construction with an HTML message that points the user
 * back to the reference sequence. Any other document is treated as a single sequence at index 0,
 * which the two accessors then fetch or wrap results for.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.Collections;
import java.util.List;

public class DocumentAdapter {

    /**
     * Position of the sequence to use and how many sequences the document holds; any adapter whose
     * constructor returns has these set to 0 and 1.
     */
    private final int sequenceIndex;
    private final int sequenceCount;
    private final AnnotatedPluginDocument document;
    public DocumentAdapter(AnnotatedPluginDocument doc) throws DocumentOperationException {
        this.document = doc;
        // Alignment documents always end in the throw below, so only non-alignment documents
        // produce an adapter.
        if(SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass())) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)doc.getDocument();
            // A negative index means the contig records no reference sequence, leaving sequence
            // null and selecting the plain-text advice instead of a link.
            int referenceIndex = alignment.getContigReferenceSequenceIndex();
            AnnotatedPluginDocument sequence = null;
            if(referenceIndex >= 0) {
                sequence = alignment.getReferencedDocument(referenceIndex);
            }
            boolean multipleSequences = false;
            if(sequence != null){
                // The count only decides whether the link reads "sequence" or "sequences"; a
                // missing or non-Integer value counts as a single sequence.
                Object sequenceCount = sequence.getFieldValue(DocumentField.SEQUENCE_COUNT);
                if(sequenceCount instanceof Integer) {
                    multipleSequences = ((Integer)sequenceCount) >= 2;
                }
            }

            String report = "<html><b>This operation must be directly run on your reference sequence(s).</b><br><br>" +
            "Before using 'Compare Expression Levels' you need to run 'Calculate Expression Levels' on data from two or more samples " +
            "which have been mapped to the same reference sequences. Save the resulting tracks to your reference sequences then run this " +
            "directly on those references.";
            String referenceSequenceName = "sequence";
            if(multipleSequences) {
                referenceSequenceName += "s";
            }
            if(sequence != null) {
                // The link target is the reference document's URN, so the message can take the
                // user straight to it.
                report += "<br><br><a href=\"" + sequence.getURN() + "\">Select reference " + referenceSequenceName + "</a>";
            } else {
                report += "<br><br>Normally your contig should have a link back to the reference sequence, but unfortunately in this case it doesn't. So try selecting the reference sequence and clicking 'Extract'";
            }
            report += "</html>";

            throw new DocumentOperationException(report);
        } else {
            this.sequenceIndex = 0;
            this.sequenceCount = 1;
        }
    }

    /**
     * Returns the wrapped document cast to SequenceDocument, or, for an alignment, its sequence at
     * sequenceIndex; a document of any other type makes the cast throw ClassCastException.
     */
    public SequenceDocument getSequenceDocument() throws DocumentOperationException {
        PluginDocument plug = document.getDocument();
        if(plug instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument align = ((SequenceAlignmentDocument)plug);
            return align.getSequence(sequenceIndex);
        }
        return (SequenceDocument)plug;
    }

    /**
     * Since sequenceCount is 1 for every constructed adapter, the result comes back as an
     * immutable one-element list.
     */
    public List<SequenceAnnotationGenerator.AnnotationGeneratorResult> wrapAnnotationResult(SequenceAnnotationGenerator.AnnotationGeneratorResult result) {
        if(sequenceCount == 1) {
            return Collections.singletonList(result);
        }
        return new SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence(sequenceCount, sequenceIndex, result);
    }
}
