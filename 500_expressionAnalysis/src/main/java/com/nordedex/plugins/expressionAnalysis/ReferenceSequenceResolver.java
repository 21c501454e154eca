/*
 * Resolves the sequence that expression comparison runs on. The constructor throws an HTML error
 * for any alignment-class document, and that error links to the alignment's reference document
 * when one is recorded. Every other document is treated as a single sequence at index 0, which
 * getSequenceDocument returns and wrapAnnotationResult packages results for.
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

/**
 * Class for helping get the reference sequence on which to perform
 * differential expression analysis. Contigs are rejected.
 */
public class ReferenceSequenceResolver {
    private final AnnotatedPluginDocument annotatedDocument;
    /**
     * Both are set only after the alignment check, to 0 and 1, so wrapAnnotationResult returns a
     * single-element list.
     */
    private final int sequenceIndex;
    private final int sequenceCount;

    public ReferenceSequenceResolver(AnnotatedPluginDocument annotatedDocument) throws DocumentOperationException {
        this.annotatedDocument = annotatedDocument;
        if (SequenceAlignmentDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass())) {
            SequenceAlignmentDocument doc = (SequenceAlignmentDocument)annotatedDocument.getDocument();
            int referenceIndex = doc.getContigReferenceSequenceIndex();
            // A negative index means the alignment records no reference, which leads to the
            // fallback text below.
            AnnotatedPluginDocument reference = referenceIndex >= 0 ? doc.getReferencedDocument(referenceIndex) : null;
            boolean moreThanOne = false;
            if(reference != null) {
                Object o = reference.getFieldValue(DocumentField.SEQUENCE_COUNT);
                // Only an Integer count of 2 or more makes the link text plural; a missing or
                // non-Integer value leaves it singular.
                if(o instanceof Integer && ((Integer)o).intValue() >= 2) {
                    moreThanOne = true;
                }
            }
            String sequencesWord = "sequence" + (moreThanOne ? "s" : "");
            String errorString = "<html><b>This operation must be directly run on your reference sequence(s).</b><br><br>" +
                            "Before using 'Compare Expression Levels' you need to run 'Calculate Expression Levels' " +
                            "on data from two or more samples which have been mapped to the same reference sequences." +
                            " Save the resulting tracks to your reference sequences then run this directly on those references.";
            if(reference != null) {
                // The reference's URN is the link target, so following the link selects that
                // document.
                errorString += "<br><br><a href=\"" + reference.getURN() + "\">Select reference " + sequencesWord + "</a>";
            }
            else {
                errorString += "<br><br>Normally your contig should have a link back to the reference sequence, but" +
                        " unfortunately in this case it doesn't. So try selecting the reference sequence and clicking 'Extract'";
            }
            errorString += "</html>";
            throw new DocumentOperationException(errorString);
        }
        sequenceIndex = 0;
        sequenceCount = 1;
    }

    public SequenceDocument getSequenceDocument() throws DocumentOperationException {
        PluginDocument doc = annotatedDocument.getDocument();
        if(doc instanceof SequenceAlignmentDocument) {
            return ((SequenceAlignmentDocument)doc).getSequence(sequenceIndex);
        }
        else {
            // Non-alignment documents are cast directly, so the wrapped document must be a
            // SequenceDocument.
            return (SequenceDocument)doc;
        }
    }

    public List<SequenceAnnotationGenerator.AnnotationGeneratorResult> wrapAnnotationResult(SequenceAnnotationGenerator.AnnotationGeneratorResult result) {
        if(sequenceCount == 1) {
            return Collections.singletonList(result);
        }
        return new SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence(sequenceCount, sequenceIndex, result);
    }
}
