/*
 * Copies annotations and missing document fields from a retrieved full sequence onto one BLAST hit
 * document. retrieveFor stores the hit in a field and asks HitAnnotationRetriever to fetch its
 * record, with this object as the callback. Each retrieved document arrives in _add, which reads
 * that field, transfers annotations over the hit range, puts back the hit's earlier annotations
 * and fills empty fields. Warnings are shown once per distinct message text for the life of the
 * annotator.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.B;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.Interval;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.AnnotationTransfer;
import com.nordedex.plugins.ncbi.blast.ncbiblast.retrieval.HitAnnotationRetriever;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class HitDocumentAnnotator extends RetrieveCallback{

    /**
     * The hit being annotated. retrieveFor sets it before retrieval starts and every _add call
     * reads it, so each call applies to the most recently requested hit.
     */
    private AbstractBlastHitDocument hitDocument;
    /**
     * Message texts already shown, so a failure repeated across many hits produces one warning.
     */
    private final List<String> issuedWarnings = new ArrayList<String>();

    @Override
    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties){
        // Retrieved documents are expected to be DefaultSequenceDocument; any other type fails
        // this cast.
        DefaultSequenceDocument matchSequence = (DefaultSequenceDocument)document;
        DefaultSequenceDocument blastHitSequence = hitDocument.getSequenceDocument(1);
        // Captured before the transfer so that replaceAnnotations can put the hit's existing
        // annotations back afterwards.
        List<SequenceAnnotation> oldAnnotations = blastHitSequence.getSequenceAnnotations();
        AnnotationTransfer.transferAnnotations(matchSequence, blastHitSequence, getHitRange());
        replaceAnnotations(blastHitSequence, oldAnnotations);

        hitDocument.markUnmodified();
        copyMissingFields(matchSequence, hitDocument);
    }

    /**
     * Converts the hit interval to a range starting at 1 and keeps its direction. A forward hit
     * 100..150 gives diff 50 and the result 1..51. A reverse hit 150..100 gives diff -50 and the
     * result 51..1. A single-base hit gives diff 0, takes the else branch and yields 1..1.
     */
    private Interval getHitRange(){
        Interval range = hitDocument.getHitInterval();
        int diff = range.getEnd() - range.getStart();
        if(diff > 0){
            return new Interval(1, diff + 1);
        }
        else{
            return new Interval(Math.abs(diff) + 1, 1);
        }
    }

    /**
     * Removes the extracted region and translated region annotations from the current list,
     * appends the given annotations and writes the list back. Other annotation types added by the
     * transfer remain.
     */
    private static void replaceAnnotations(EditableSequenceDocument sequenceDocument, List<SequenceAnnotation> newAnnotations){
        List<SequenceAnnotation> annotations = sequenceDocument.getSequenceAnnotations();
        List<SequenceAnnotation> annotationsToRemove = B.a(SequenceUtilities.getAnnotationsOfType(annotations, "extracted region"),
                SequenceUtilities.getAnnotationsOfType(annotations, "translated region"));
        annotations.removeAll(annotationsToRemove);
        annotations.addAll(newAnnotations);
        sequenceDocument.setAnnotations(annotations);
    }

    /**
     * Copies a field only when the hit also displays it, the source value is non-null and the
     * hit's current value is null, so existing hit values are never overwritten.
     */
    private static void copyMissingFields(PluginDocument original, AbstractBlastHitDocument hitDocument){
        List<DocumentField> hitFields = hitDocument.getDisplayableFields();
        List<DocumentField> annotatedFields = original.getDisplayableFields();
        for (DocumentField documentField : annotatedFields) {
            String tempCode = documentField.getCode();
            Object tempValue = original.getFieldValue(tempCode);
            if (hitFields.contains(documentField) && tempValue != null
                    && hitDocument.getFieldValue(tempCode) == null) {
                hitDocument.setFieldValue(tempCode, tempValue);
            }
        }
    }

    @Override
    protected void _add(AnnotatedPluginDocument annotatedDocument, Map<String, Object> searchResultProperties){
        _add(annotatedDocument.getDocumentOrNull(), searchResultProperties);
    }

    @Override
    public void issueWarning(String message, String title){
        if(issuedWarnings.contains(message))
            return;
        super.issueWarning(message, title);
        issuedWarnings.add(message);
    }

    /**
     * Synchronized so that two calls on the same annotator cannot overlap and reassign hitDocument
     * while this method's retrieval call runs.
     */
    synchronized void retrieveFor(AbstractBlastHitDocument hitDocument){
        this.hitDocument = hitDocument;
        AbstractBlastHitDocument[] documents = {hitDocument};
        try {
            HitAnnotationRetriever.retrieve(documents, this, new URN[0], true);
        } catch (DatabaseServiceException e) {
            issueWarning("Annotations and document fields could not be retrieved for one or more documents.", "Warning");
        }
    }
}
