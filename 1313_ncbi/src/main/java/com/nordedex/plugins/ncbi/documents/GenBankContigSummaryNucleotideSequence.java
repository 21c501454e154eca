/*
 * Nucleotide form of the contig summary document, adding the NucleotideSequenceDocument interface
 * to GenBankContigSummarySequence.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.plugins.ncbi.contig.ContigInterval;

import java.util.Date;

public class GenBankContigSummaryNucleotideSequence extends GenBankContigSummarySequence implements NucleotideSequenceDocument {

    @SuppressWarnings({"UnusedDeclaration"})
    public GenBankContigSummaryNucleotideSequence() {
    }

    /**
     * Passes the definition as the description, and a null sequence is turned into an empty one
     * further up the chain.
     */
    public GenBankContigSummaryNucleotideSequence(String definition, CharSequence sequence, Date creationDate, ContigGetter contigGetter) throws ContigInterval.DodgyContentException {
        super(definition, sequence, creationDate, contigGetter);
    }

}
