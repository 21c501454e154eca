/*
 * Amino acid form of the contig summary document, adding the AminoAcidSequenceDocument interface
 * to GenBankContigSummarySequence.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.plugins.ncbi.contig.ContigInterval;

import java.util.Date;

public class GenBankContigSummaryAminoAcidSequence extends GenBankContigSummarySequence implements AminoAcidSequenceDocument {

    @SuppressWarnings({"UnusedDeclaration"})
    public GenBankContigSummaryAminoAcidSequence() {
    }

    /**
     * Passes the definition as the description, and a null sequence is turned into an empty one
     * further up the chain.
     */
    public GenBankContigSummaryAminoAcidSequence(String definition, CharSequence sequence, Date creationDate, ContigGetter contigGetter) throws ContigInterval.DodgyContentException {
        super(definition, sequence, creationDate, contigGetter);
    }

}
