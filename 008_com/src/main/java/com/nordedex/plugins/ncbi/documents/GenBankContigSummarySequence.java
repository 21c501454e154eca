package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.plugins.ncbi.KnowsSourceSummaryDocument;
import com.nordedex.plugins.ncbi.contig.ContigInterval;

import java.util.Date;

/**
 * Represents a contig record before its residues are fetched. It reports the source ID
 * "NCBI_nucleotide_gbc".
 */
public class GenBankContigSummarySequence extends GenBankContigSequence implements KnowsSourceSummaryDocument {
    public GenBankContigSummarySequence() {
        super();
    }

    public GenBankContigSummarySequence(String description, CharSequence seq, Date creationDate) throws ContigInterval.DodgyContentException {
        super(description, seq, creationDate);
    }

    @Override
    public SequenceCharSequence getCharSequence() {
        // Returns '?' characters repeated for the total contig length, so the reported sequence
        // length matches the contigs.
        return SequenceCharSequence.valueOf(CharSequenceUtilities.repeatedCharSequence("?", getLengthFromFields()));
    }

    public String getSourceID() {
        return "NCBI_nucleotide_gbc";
    }
}
