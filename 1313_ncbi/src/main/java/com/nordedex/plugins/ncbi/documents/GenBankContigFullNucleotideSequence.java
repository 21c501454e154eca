/*
 * Nucleotide form of the full contig document: it adds the NucleotideSequenceDocument interface to
 * GenBankContigFullSequence, which builds the full document from a summary, a sequence and
 * annotations.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.ncbi.contig.ContigInterval;

import java.util.List;

/**
 * A full document for contig'd sequences.  Contigs will be fetched on request.
 */
public class GenBankContigFullNucleotideSequence extends GenBankContigFullSequence implements NucleotideSequenceDocument {

    @SuppressWarnings({"UnusedDeclaration"})
    public GenBankContigFullNucleotideSequence() {
    }

    /**
     * Passes everything to the superclass and rethrows its DodgyContentException.
     */
    public GenBankContigFullNucleotideSequence(GenBankContigSummarySequence summarySequence, CharSequence sequence, List<SequenceAnnotation> annotations) throws ContigInterval.DodgyContentException {
        super(summarySequence, sequence, annotations);
    }
}
