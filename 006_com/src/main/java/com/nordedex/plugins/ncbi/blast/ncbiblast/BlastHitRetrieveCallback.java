/*
 * Loads annotations and document fields for one BLAST hit and merges them into that hit.
 * retrieveAnnotations stores the hit in hitDocument and passes this object as the callback to
 * HitAnnotationLoader.load. Retrieved documents arrive through _add: it copies their annotations
 * onto the hit's second sequence, restores the annotations that sequence had before, marks the hit
 * as annotated and fills in displayable fields the hit lacks. hitDocument must be set by
 * retrieveAnnotations before any _add runs, and issueWarning shows each distinct message once.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.CollectionUtilities;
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
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastDocumentUtilities;
import com.nordedex.plugins.ncbi.SequenceRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

import unnamed.HitAnnotationLoader;

class BlastHitRetrieveCallback extends RetrieveCallback {
    /**
     * Remembers every message already shown, so repeated failures across loads warn only once.
     */
    private final List<String> warnedMessages = new ArrayList<String>();
    private AbstractBlastHitDocument hitDocument;

    @Override
    protected void _add(PluginDocument document, Map<String, Object> keyValues) {
        SequenceDocument hitDocHit = (SequenceDocument) document;
        EditableSequenceDocument localSeq = (EditableSequenceDocument) hitDocument.getSequence(1);
        // Range covers the hit's length whichever way it runs: start 150 and end 101 give
        // |150-101|+1 = 50, so 1 to 50.
        SequenceRange range = new SequenceRange(1, Math.abs(hitDocument.getHitRange().getStart()-hitDocument.getHitRange().getEnd())+1);
        // Captured before copying so that replaceAnnotations can append these earlier annotations
        // after the copy.
        List<SequenceAnnotation> annotations = localSeq.getSequenceAnnotations();
        BlastDocumentUtilities.copyAnnotations(hitDocHit, localSeq, range);
        replaceAnnotations(localSeq, annotations);
        hitDocument.setHitHasAnnotations();

        copyMissingFields(hitDocHit, hitDocument);
    }

    /**
     * Drops "extracted region" and "translated region" annotations from the sequence's current
     * list, appends the given list and writes the result back.
     */
    private static void replaceAnnotations(EditableSequenceDocument hitDoc, List<SequenceAnnotation> newAnnotations) {
        List<SequenceAnnotation> currentAnnotations = hitDoc.getSequenceAnnotations();
        currentAnnotations.removeAll(CollectionUtilities.combine(new Collection[]{
                SequenceUtilities.getAnnotationsOfType(currentAnnotations, "extracted region"),
                SequenceUtilities.getAnnotationsOfType(currentAnnotations, "translated region")
        }));
        currentAnnotations.addAll(newAnnotations);
        hitDoc.setAnnotations(currentAnnotations);
    }

    /**
     * Copies a source field only if the destination also lists it as displayable, the source value
     * is non-null and the destination value is null, so existing values are never overwritten.
     */
    private static void copyMissingFields(PluginDocument source, AbstractBlastHitDocument destination) {
        List<DocumentField> displayableToCopy = destination.getDisplayableFields();
        List<DocumentField> fieldsToCopy = source.getDisplayableFields();
        for (DocumentField fieldToCopy : fieldsToCopy) {
            String fieldCode = fieldToCopy.getCode();
            Object valueToCopy = source.getFieldValue(fieldCode);
            if (displayableToCopy.contains(fieldToCopy) && valueToCopy != null && destination.getFieldValue(fieldCode) == null) {
                destination.putAdditionalField(fieldCode, valueToCopy);
            }
        }
    }

    @Override
    protected void _add(AnnotatedPluginDocument document, Map<String, Object> properties) {
        _add(document.getDocumentOrNull(), properties);
    }

    /**
     * Duplicates are detected by message text alone; the title plays no part.
     */
    @Override
    public void issueWarning(String message, String title) {
        if(warnedMessages.contains(message))
        {
            return;
        }
        super.issueWarning(message, title);
        warnedMessages.add(message);
    }

    /**
     * Calls on one callback run one at a time, so hitDocument is not replaced by another call
     * while a load is running.
     */
    synchronized void retrieveAnnotations(AbstractBlastHitDocument document) {
        this.hitDocument = document;
        SequenceType sequenceType = document.getProgram().databaseSequenceType;
        AbstractBlastHitDocument[] hitsToLoadAnnotationsFor = new AbstractBlastHitDocument[]{document};
        try {
            HitAnnotationLoader.load(sequenceType, hitsToLoadAnnotationsFor, this, new URN[] {}, true);
        } catch (DatabaseServiceException e) {
            // A failed load becomes a one-time warning rather than an exception to the caller.
            issueWarning("Annotations and document fields could not be retrieved for one or more documents.", "Warning");
        }

    }
}
