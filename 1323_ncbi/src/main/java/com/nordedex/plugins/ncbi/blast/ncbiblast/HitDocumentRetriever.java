/*
 * Fills in one BLAST hit document with annotations and field values taken from its full database
 * record. retrieveFor stores the hit and runs DocumentRetrieval with this object as the callback,
 * and each retrieved document arrives through _add. _add copies annotations within the hit's range
 * onto the hit's sequence, keeps the annotations the hit already had, marks the hit as annotated,
 * and fills fields that have no value. retrieveFor is synchronized because every call shares the
 * hitDocument field.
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
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.IntRange;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastSummaryReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import unnamed.DocumentRetrieval;

class HitDocumentRetriever extends RetrieveCallback {
    /**
     * Shared by every retrieveFor call on this instance, so each warning message is issued at most
     * once.
     */
    private final List<String> warnings = new ArrayList<String>();
    private AbstractBlastHitDocument hitDocument;

    @Override
    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        // The cast requires each retrieved document to be a DefaultSequenceDocument.
        DefaultSequenceDocument retrievedDocument = (DefaultSequenceDocument) document;
        DefaultSequenceDocument existingDocument = hitDocument.getSequenceDoc(1);
        // The annotations are captured before copying so that replaceAnnotations can add them back
        // afterwards.
        List<SequenceAnnotation> existingAnnotations = existingDocument.getSequenceAnnotations();

        BlastSummaryReader.copyAnnotations(retrievedDocument, existingDocument, getHitRange());
        replaceAnnotations(existingDocument, existingAnnotations);
        hitDocument.markHasAnnotations();

        copyMissingFields(retrievedDocument, hitDocument);
    }

    /**
     * Returns a 1-based range with the hit frame's length and direction. Frame 100..250 gives 150
     * and range 1..151. Frame 250..100 gives -150 and range 151..1. A zero-length difference gives
     * 1..1.
     */
    private IntRange getHitRange() {
        IntRange hitFrame = hitDocument.getHitFrame();
        int difference = hitFrame.getEnd() - hitFrame.getStart();
        int start = difference > 0 ? 1 : Math.abs(difference) + 1;
        int end = difference > 0 ? difference + 1 : 1;

        return new IntRange(start, end);
    }

    /**
     * Removes the extracted region and translated region annotations from the document and then adds the given
     * annotations to it.
     */
    private static void replaceAnnotations(EditableSequenceDocument existingDocument, List<SequenceAnnotation> existingAnnotations) {
        List<SequenceAnnotation> annotations = existingDocument.getSequenceAnnotations();
        // Annotations of the two region types are removed before the captured list is added back,
        // so those types survive only if the hit had them before the copy.
        annotations.removeAll(CollectionUtilities.merge(new Collection[]{SequenceUtilities.getAnnotationsOfType(annotations, "extracted region"),
                SequenceUtilities.getAnnotationsOfType(annotations, "translated region")}));
        annotations.addAll(existingAnnotations);
        existingDocument.setAnnotations(annotations);
    }

    private static void copyMissingFields(PluginDocument source, AbstractBlastHitDocument hitDocument) {
        List<DocumentField> hitFields = (List<DocumentField>) hitDocument.getDisplayableFields();
        for(DocumentField retrievedField : (List<DocumentField>)source.getDisplayableFields()) {
            String fieldCode = retrievedField.getCode();
            Object retrievedValue = source.getFieldValue(fieldCode);
            // A field is copied only if the hit displays it, the retrieved value is non-null, and
            // the hit's value is null. Existing values are never overwritten.
            if(hitFields.contains(retrievedField) && retrievedValue != null && hitDocument.getFieldValue(fieldCode) == null) {
                hitDocument.putAdditionalField(fieldCode, retrievedValue);
            }
        }

    }

    @Override
    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        _add(document.getDocumentOrNull(), searchResultProperties);
    }

    @Override
    public void issueWarning(String s, String s1) {
        if (warnings.contains(s)) {
            return;
        }
        super.issueWarning(s, s1);
        warnings.add(s);
    }

    synchronized void retrieveFor(AbstractBlastHitDocument hitDocument) {
        this.hitDocument = hitDocument;
        AbstractBlastHitDocument[] resultSet = new AbstractBlastHitDocument[]{hitDocument};
        try {
            DocumentRetrieval.retrieve(resultSet, this, new URN[0], true);
        } catch (DatabaseServiceException e) {
            // A retrieval failure becomes a deduplicated warning rather than an exception, so the
            // hit keeps its current contents.
            issueWarning("Annotations and document fields could not be retrieved for one or more documents.", "Warning");
        }
    }
}
