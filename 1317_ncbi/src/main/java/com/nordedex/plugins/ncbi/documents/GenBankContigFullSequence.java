package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.ncbi.contig.ContigParser;

import java.util.List;

/**
 * A contig sequence document built from a summary sequence, holding the full sequence and its annotations.
 * It takes over the summary's original elements, displayable fields and topology.
 */
public abstract class GenBankContigFullSequence extends GenBankContigSequence {

    @SuppressWarnings("UnusedDeclaration")
    protected GenBankContigFullSequence(){
    }
    
    protected GenBankContigFullSequence(GenBankContigSummarySequence toDelete, CharSequence newSequence,
                                        List<SequenceAnnotation> annotations) throws ContigParser.DodgyContentException {
        super(toDelete.getDescription(), newSequence, toDelete.getCreationDate(), toDelete.getContigGetter());
        setAnnotations(annotations);
        setOriginalElements(toDelete.getOriginalElements());
        for (DocumentField oldField : toDelete.getDisplayableFields()) {
            this.addDisplayableField(oldField);
            setFieldValue(oldField.getCode(), toDelete.getFieldValue(oldField.getCode()));
        }
        setCircular(toDelete.isCircular());
        
        populateFields();
    }

    /**
     * A full contig sequence always counts as modified.
     * @return true.
     */
    @Override
    public boolean isModified() {
        return true;
    }
}
