/*
 * Turns a contig summary document into a full one by copying the summary's description, creation
 * date, contig getter, extra data, displayable fields with their values, and circular flag onto
 * the new document with the given sequence and annotations. The sequence and annotations are
 * refreshed only after this copying, so the refresh sees the complete state taken from the
 * summary.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.ncbi.contig.ContigInterval;

import java.util.List;

/**
 * A full document for contig'd sequences.  Contigs will be fetched on request.
 */
@SuppressWarnings({"SerializableHasSerializationMethods"})
public abstract class GenBankContigFullSequence extends GenBankContigSequence {

    protected GenBankContigFullSequence() {
    }

    protected GenBankContigFullSequence(GenBankContigSummarySequence summarySequence, CharSequence sequence, List<SequenceAnnotation> annotations) throws ContigInterval.DodgyContentException {
        // The summary's contig getter is reused, so the full document builds its contigs the same
        // way the summary does.
        super(summarySequence.getDescription(), sequence, summarySequence.getCreationDate(), summarySequence.getContigGetter());
        setAnnotations(annotations);
        setExtraData(summarySequence.getExtraData());
        // The double cast through the raw List changes the element type of getDisplayableFields
        // without checking any element.
        for(DocumentField field : (List<DocumentField>) (List) summarySequence.getDisplayableFields()) {
            addDisplayableField(field);
            // Each field's value is read by code from the summary, so a field the summary has no
            // value for is copied as whatever getFieldValue returns.
            setFieldValue(field.getCode(), summarySequence.getFieldValue(field.getCode()));
        }
        setCircular(summarySequence.isCircular());
        // Runs last so that the annotations, fields, extra data and circular flag above are
        // already in place.
        updateSequenceAndAnnotations();
    }
}
