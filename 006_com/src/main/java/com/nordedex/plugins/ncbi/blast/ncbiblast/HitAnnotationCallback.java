/*
 * Adds database annotations and field values to one BLAST hit document at a time.
 * retrieveAnnotations stores the hit in a field and asks HitSequenceFetcher to retrieve sequences
 * for that single hit, passing this object as the callback. Documents delivered to the callback
 * reach _add, which copies annotations within the hit's length onto the hit's sequence, restores
 * its earlier annotations, marks the hit annotated and fills empty fields. Because the current hit
 * lives in a field, retrieveAnnotations is synchronized so one instance can serve many hits. A
 * repeated warning message is shown only once.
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
import com.nordedex.plugins.ncbi.SequenceRange;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastHitUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

import unnamed.HitSequenceFetcher;

class HitAnnotationCallback extends RetrieveCallback {
    /**
     * Messages this callback has already shown; kept for the callback's whole lifetime.
     */
    private final List<String> issuedWarnings = new ArrayList<String>();
    /**
     * The hit being annotated; set by retrieveAnnotations before the fetch and read by _add.
     */
    private AbstractBlastHitDocument hitDocument;

    /**
     * The fragment runs from 1 to the hit length, whichever way the hit range points: a hit from
     * 120 to 30 gives |120-30|+1 = 91, so the range is 1..91.
     */
    @Override
    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        SequenceDocument genbankDocument = ((SequenceDocument)document);
        EditableSequenceDocument sequence = (EditableSequenceDocument) hitDocument.getSequence(1);
        SequenceRange selectedFragment = new SequenceRange(1,
                Math.abs(hitDocument.getHitRange().getStart()-hitDocument.getHitRange().getEnd())+1);
        // Taken before the transfer so that replaceAnnotations can put these back afterwards.
        List<SequenceAnnotation> oldAnnotations = sequence.getSequenceAnnotations();
        BlastHitUtils.transferHitAnnotations(genbankDocument, sequence, selectedFragment);
        replaceAnnotations(sequence, oldAnnotations);
        hitDocument.setHitHasAnnotations();
        copyMissingFields(genbankDocument,  hitDocument);
    }

    private static void replaceAnnotations(
            EditableSequenceDocument document, List<SequenceAnnotation> oldAnnotations
    ) {
        List<SequenceAnnotation> annotations = document.getSequenceAnnotations();
        //Drop extracted and translated region annotations, then restore the previous annotations.
        annotations.removeAll(Maps.list(
                SequenceUtilities.getAnnotationsOfType(annotations, "extracted region"),
                SequenceUtilities.getAnnotationsOfType(annotations, "translated region"))
        );
        annotations.addAll(oldAnnotations);
        document.setAnnotations(annotations);
    }

    /**
     * Copies only fields that the hit already lists as displayable and whose value in the full
     * document is non-null.
     */
    private static void copyMissingFields(
            PluginDocument fullAnnotationDocument, AbstractBlastHitDocument document
    ) {
        List<DocumentField> fields = document.getDisplayableFields();
        for(DocumentField field : fullAnnotationDocument.getDisplayableFields()) {
            String fieldCode = field.getCode();
            Object fullValue = fullAnnotationDocument.getFieldValue(fieldCode);
            // The match uses DocumentField equality against the hit's displayable fields, so
            // fields the hit does not show are never added.
            if(!fields.contains(field)) {
                continue;
            }
            if(fullValue != null) {
                //only fill in fields the hit doesn't already have a value for.
                if(document.getFieldValue(fieldCode) == null) {
                    document.setFieldValueFromHitDocument(fieldCode, fullValue);
                }
            }
        }
    }

    /**
     * Unwraps the annotated document and takes the plugin-document path above.
     */
    @Override
    protected void _add(
        AnnotatedPluginDocument document, Map<String, Object> searchResultProperties
    ) {
        _add(document.getDocumentOrNull(), searchResultProperties);
    }

    /**
     * Deduplicates by exact message text; the title is not compared.
     */
    @Override
    public void issueWarning(String message, String title) {
        if(issuedWarnings.contains(message)) {
            return;
        }
        super.issueWarning(message, title);
        issuedWarnings.add(message);
    }

    /**
     * synchronized because hitDocument is shared state, and one instance serves every hit of a
     * download retriever. The program's database sequence type tells the fetcher which kind of
     * sequence to retrieve.
     */
    synchronized void retrieveAnnotations(AbstractBlastHitDocument hit) {
        hitDocument = hit;
        SequenceType databaseSequenceType = hit.getProgram().databaseSequenceType;
        AbstractBlastHitDocument[] docs = new AbstractBlastHitDocument[]{hit};
            try {
                HitSequenceFetcher.retrieveSequences(databaseSequenceType, docs, this, new URN[0], true);
            } catch (DatabaseServiceException e) {
                issueWarning("Annotations and document fields could not be retrieved for one or more documents.", "Warning");
            }
    }
}
