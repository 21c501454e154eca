package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.CollectionHelper;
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
import com.nordedex.plugins.ncbi.Interval2;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastHitUtils;
import com.nordedex.plugins.ncbi.blast.ncbiblast.progress.BlastHitRetrieval;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Callback for retrieving results for hits
 */
class HitDocumentRetrieveCallback extends RetrieveCallback {
    /**
     * Warning texts already shown, used to drop repeats.
     */
    private final List<String> issuedWarnings = new ArrayList<String>();

    private AbstractBlastHitDocument hitDocument;

    /**
     * The retrieved document's annotations, clipped to the hit range, are copied into the hit's
     * sequence document; then the extracted and translated region annotations are replaced.
     */
    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        DefaultSequenceDocument remoteDocument = (DefaultSequenceDocument)document;
        DefaultSequenceDocument existingDocument = (DefaultSequenceDocument) this.hitDocument.getSequenceDocument(1);
        // This list is read from the existing document before copyAnnotations runs, so it holds
        // that document's annotations as they were before the copy.
        List<SequenceAnnotation> remoteAnnotations = existingDocument.getSequenceAnnotations();

        BlastHitUtils.copyAnnotations(remoteDocument, existingDocument, getRelativeHitRange());
        mergeAnnotations(existingDocument, remoteAnnotations); 

        hitDocument.markHitHasAnnotations();
        copyMissingFields(remoteDocument, this.hitDocument);
    }

    /**
     * @return The hit range moved to start at position 1, keeping its direction.
     */
    private Interval2 getRelativeHitRange() {
        Interval2 hitRange = hitDocument.getHitRange();
        // Signed length: negative when the hit runs in reverse.
        int length = hitRange.getEnd() - hitRange.getStart();
        // For example, 100..150 becomes 1..51, and 150..100 becomes 51..1.
        if(length > 0) { 
            return new Interval2(1, length + 1);
        }
        else {
            return new Interval2(Math.abs(length) + 1, 1);
        }
    }

    /**
     * Merges the given annotations into the document, but replaces 'extracted' and 'translated' region annotations
     *
     * @param existingDocument existing document
     * @param remoteAnnotations annotations to add
     */
    private static void mergeAnnotations(EditableSequenceDocument existingDocument, List<SequenceAnnotation> remoteAnnotations) {
        List<SequenceAnnotation> existingAnnotations = existingDocument.getSequenceAnnotations();

        // Only the old extracted and translated region annotations are removed; every other
        // annotation is kept.
        existingAnnotations.removeAll(CollectionHelper.union(new Collection[]{SequenceUtilities.getAnnotationsOfType(existingAnnotations, "extracted region"),
                SequenceUtilities.getAnnotationsOfType(existingAnnotations, "translated region")}));

        existingAnnotations.addAll(remoteAnnotations);
        existingDocument.setAnnotations(existingAnnotations);
    }

    /**
     * Copies field values of the retrieved document into the hit document where the hit document lists the field but has no value for it.
     *
     * @param document The retrieved match document
     * @param hitDocument The hit document
     */
    private static void copyMissingFields(PluginDocument document, AbstractBlastHitDocument hitDocument) {
        List<DocumentField> existingFields = hitDocument.getDisplayableFields();
        List<DocumentField> newFields = document.getDisplayableFields();
        for (DocumentField newField : newFields) {
            String code = newField.getCode();
            Object value = document.getFieldValue(code);
            // Fills only fields that the hit document already lists and has no value for; existing
            // values are never overwritten.
            if(existingFields.contains(newField) && value != null && hitDocument.getFieldValue(code) == null) {
                hitDocument.putAdditionalField(code, value);
            }
        }
    }

    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        // Passes the wrapped document on, which may be null.
        _add(document.getDocumentOrNull(), searchResultProperties);
    }

    /**
     * Override this so that if we get multiple warnings during the search, the user only sees the unique ones.
     *
     * @param warningText The warning text.
     * @param title The title of warning.
     */
    @Override
    public void issueWarning(String warningText, String title) {
        if(issuedWarnings.contains(warningText)) {
            return;
        }
        super.issueWarning(warningText, title);
        issuedWarnings.add(warningText);
    }

    /**
     * Synchronized because hitDocument is shared state that _add reads while this call runs; one
     * hit is retrieved at a time.
     */
    synchronized void retrieve(AbstractBlastHitDocument hitDocument) {
        this.hitDocument = hitDocument;
        AbstractBlastHitDocument[] documentArray = new AbstractBlastHitDocument[]{hitDocument};
        try {
            BlastHitRetrieval.retrieveAll(documentArray, this, new URN[0], true);
        } catch (DatabaseServiceException e) {
            // A retrieval failure is turned into a warning, so the hit stays without annotations
            // and no exception reaches the caller.
            issueWarning("Annotations and document fields could not be retrieved for one or more documents.", "Warning");
        }
    }
}
