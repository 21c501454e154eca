/*
 * Fetches the full record behind a single BLAST hit and copies its annotations, and any field
 * values the hit lacks, onto the hit document. retrieveDocument stores the hit in currentDocument
 * and hands this callback to FullBlastDocumentFetcher; results come back through _add, which works
 * on whatever currentDocument holds. retrieveDocument is synchronized, so callers sharing one
 * callback take turns replacing currentDocument. Warnings are de-duplicated by message text for
 * the life of the callback.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.IntRange;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.SearchResultDocumentUtilities;
import com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval.FullBlastDocumentFetcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

class AnnotationAndFieldAddingCallback extends RetrieveCallback {
    /**
     * Messages already shown. The list only grows while this callback lives.
     */
    private final List<String> warnings = new ArrayList<String>();
    /**
     * Null until retrieveDocument is first called.
     */
    private AbstractBlastHitDocument currentDocument;

    /**
     * The delivered document must be a SequenceDocument, and sequence 1 of the hit must be
     * editable, or a ClassCastException follows.
     */
    protected void _add(PluginDocument document, Map<String, Object> properties) {
        SequenceDocument documentWithAnnotations = (SequenceDocument)document;
        EditableSequenceDocument sequenceDoc = (EditableSequenceDocument)currentDocument.getSequence(1);
        // The region length does not depend on strand direction: a hit range of 120 to 80 gives
        // |120 - 80| + 1 = 41, so the range is 1..41.
        IntRange range = new IntRange(1, Math.abs(currentDocument.getHitRange().getStart() - currentDocument.getHitRange().getEnd()) + 1);
        // Taken before the transfer so that replaceExtractionAnnotations can add the hit's
        // original annotations back.
        List<SequenceAnnotation> existingAnnotations = sequenceDoc.getSequenceAnnotations();
        SearchResultDocumentUtilities.transferAnnotationsForRegion(documentWithAnnotations, sequenceDoc, range);
        replaceExtractionAnnotations(sequenceDoc, existingAnnotations);
        currentDocument.setHitHasAnnotations();
        transferFields(documentWithAnnotations, currentDocument);
    }

    /**
     * After the transfer, drops the fetched "extracted region" and "translated region" annotations
     * and then appends the annotations the hit had before.
     */
    private static void replaceExtractionAnnotations(EditableSequenceDocument sequenceDoc, List<SequenceAnnotation> existingAnnotations) {
        List<SequenceAnnotation> newAnnotations = sequenceDoc.getSequenceAnnotations();
        newAnnotations.removeAll(Maps.list(
                SequenceUtilities.getAnnotationsOfType(newAnnotations, "extracted region"),
                SequenceUtilities.getAnnotationsOfType(newAnnotations, "translated region")
        ));
        newAnnotations.addAll(existingAnnotations);
        sequenceDoc.setAnnotations(newAnnotations);
    }

    private static void transferFields(PluginDocument source, AbstractBlastHitDocument destination) {
        List<DocumentField> destinationLinkingFields = destination.getDisplayableFields();
        for (DocumentField field : source.getDisplayableFields()) {
            String fieldCode = field.getCode();
            Object sourceFieldValue = source.getFieldValue(fieldCode);
            // A field is copied only if the hit shows the same field, the source value is non-null
            // and the hit's value is still null, so values already on the hit are never
            // overwritten.
            if(destinationLinkingFields.contains(field) && sourceFieldValue != null && destination.getFieldValue(fieldCode) == null) {
                destination.setFieldValueFromHitDocument(fieldCode, sourceFieldValue);
            }
        }
    }

    protected void _add(AnnotatedPluginDocument document, Map<String, Object> properties) {
        _add(document.getDocumentOrNull(), properties);
    }


    @Override
    public void issueWarning(String message, String title) {
        // For example, when retrieval fails for several hits, the same failure message is shown
        // only once.
        if(warnings.contains(message)) {
            // Shouldn't repeatedly show same warning
            return;
        }
        super.issueWarning(message, title);
        warnings.add(message);
    }

    synchronized void retrieveDocument(AbstractBlastHitDocument currentDocument) {
        this.currentDocument = currentDocument;
        SequenceType type;

        // The program's database sequence type decides which kind of record is fetched.
        type = currentDocument.getProgram().databaseSequenceType;

        AbstractBlastHitDocument[] docs = new AbstractBlastHitDocument[] { currentDocument };
        try {
            FullBlastDocumentFetcher.retrieveFromBlastSummaries(type, docs, this, new URN[0], true);
        } catch (DatabaseServiceException e) {
            // Fetch failures become a warning instead of an exception, and the de-duplication
            // above shows it once.
            issueWarning("Annotations and document fields could not be retrieved for one or more documents.", "Warning");
        }
    }
}
