/*
 * Fills in one BLAST hit document from a fuller copy of its sequence fetched from a database.
 * retrieve stores the hit in a shared field and passes this callback to BlastRetrievalHelper; the
 * _add methods read that field, copy the fetched sequence's annotations onto the hit's subject
 * sequence, then drop the extracted and translated region annotations and add back the ones the
 * subject already had. Finally the hit is marked retrieved and fields it lacks are copied from the
 * fetched document. Warnings are shown once per distinct message, and a failed retrieval becomes a
 * warning instead of an exception.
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
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastAnnotationCopier;
import com.nordedex.plugins.ncbi.SequenceRegion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import unnamed.BlastRetrievalHelper;

class BlastHitRetrieveCallback extends RetrieveCallback {

    /**
     * Text of every warning shown so far through this callback; it only grows while the callback
     * is in use.
     */
    private final List<String> warnedMessages = new ArrayList<String>();

    /**
     * Hit being filled in; set by retrieve before the helper runs, and read by _add.
     */
    private AbstractBlastHitDocument hit;


    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        SequenceDocument retrievedDocument = (SequenceDocument)document;
        DefaultSequenceDocument subject = hit.getSequenceDocument(1);

        // The region starts at 1 and is as long as the hit's location, whichever way the location
        // runs: start 120 and end 101 give abs(19) + 1 = 20, so the region is 1..20.
        SequenceRegion hitRegion = new SequenceRegion(1, Math.abs(hit.getLocation().getStart() - hit.getLocation().getEnd()) + 1);
        // Read before copyAnnotations changes the subject, so replaceAnnotations can add these
        // back afterwards.
        List<SequenceAnnotation> originalAnnotations = subject.getSequenceAnnotations();
        BlastAnnotationCopier.copyAnnotations(retrievedDocument, subject, hitRegion);
        replaceAnnotations(subject, originalAnnotations);

        // The hit is marked retrieved only after its annotations have been replaced.
        hit.markRetrieved();
        copyFieldValues(retrievedDocument, hit);
    }

    /**
     * Removes every annotation of type "extracted region" or "translated region" from the
     * subject's current list, including any copied in just before, then appends the saved
     * annotations and writes the list back. Saved annotations of those two types are added back
     * too, because removal runs before the append.
     */
    private static void replaceAnnotations(EditableSequenceDocument subject, List<SequenceAnnotation> originalAnnotations) {
        List<SequenceAnnotation> annotations = subject.getSequenceAnnotations();
        annotations.removeAll(CollectionUtilities.combine(new Collection[]{
                SequenceUtilities.getAnnotationsOfType(annotations, "extracted region"),
                SequenceUtilities.getAnnotationsOfType(annotations, "translated region")}));
        annotations.addAll(originalAnnotations);
        subject.setAnnotations(annotations);
    }

    /**
     * Copies a value only when the field is displayable on both documents (matched by
     * DocumentField equality), the fetched value is non-null and the hit has no value for that
     * code yet. Values the hit already holds are never overwritten.
     */
    private static void copyFieldValues(PluginDocument document, AbstractBlastHitDocument blastHitDocument) {
        List<DocumentField> fields = blastHitDocument.getDisplayableFields();
        for (DocumentField field : document.getDisplayableFields()) {
            String code = field.getCode();
            Object value = document.getFieldValue(code);
            if(fields.contains(field)) {
                if(value != null && (blastHitDocument.getFieldValue(code) == null)) {
                    blastHitDocument.setFieldValue(code, value);
                }
            }
        }
    }

    /**
     * Unwraps the annotated document and hands it to the PluginDocument overload, so both paths
     * share the same copying steps.
     */
    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        PluginDocument document1 = document.getDocumentOrNull();
        _add(document1, searchResultProperties);
    }

    @Override
    public void issueWarning(String message, String title) {
        // Repeats are matched on message text alone, so a second warning with the same message but
        // a different title is also suppressed.
        if(warnedMessages.contains(message)) {
            return;
        }
        super.issueWarning(message, title);
        warnedMessages.add(message);
    }

    /**
     * Synchronized because every call overwrites the shared hit field, which _add reads during the
     * helper's run. A DatabaseServiceException is turned into a warning, and since issueWarning
     * drops repeats, many failed hits show it only once.
     */
    synchronized void retrieve(AbstractBlastHitDocument blastHit) {
        this.hit = blastHit;
        AbstractBlastHitDocument[] blastHits = new AbstractBlastHitDocument[]{blastHit};
        try {
            BlastRetrievalHelper.retrieve(blastHits, this, new URN[0], true);
        } catch (DatabaseServiceException e) {
            issueWarning("Annotations and document fields could not be retrieved for one or more documents.", "Warning");
        }
    }

}
