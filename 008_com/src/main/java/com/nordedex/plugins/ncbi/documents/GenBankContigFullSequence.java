package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.ncbi.contig.ContigInterval;

import java.util.List;

/**
 * Builds a full contig sequence from a summary document and the downloaded residues and
 * annotations. It copies the summary's description, date, original elements, displayable fields
 * with their values, and circularity. Derived properties are recomputed last.
 */
public class GenBankContigFullSequence extends GenBankContigSequence {

    public GenBankContigFullSequence() {
        super();
    }

    public GenBankContigFullSequence(GenBankContigSummarySequence summary, CharSequence sequenceData,
                                     List<SequenceAnnotation> annotations) throws ContigInterval.DodgyContentException {
        super(summary.getDescription(), sequenceData, summary.getCreationDate());
        setAnnotations(annotations);
        setOriginalElements(summary.getOriginalElements());
        for (DocumentField f : summary.getDisplayableFields()) {
            addDisplayableField(f);
            setFieldValue(f.getCode(), summary.getFieldValue(f.getCode()));
        }
        setCircular(summary.isCircular());
        // Runs after the fields and original elements have been copied, so the recomputed
        // properties reflect the summary's data.
        setExtraPropertiesFromFields();
    }
}
