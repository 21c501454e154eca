/*
 * Summary document for contig sequences, whose sequence is a placeholder rather than real
 * residues. Each update replaces the sequence with that placeholder and adds the contig
 * annotations, which loads the contigs, before the superclass update runs.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.common.CollectionUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.plugins.ncbi.KnowsSourceSummaryDocument;
import com.nordedex.plugins.ncbi.contig.ContigInterval;
import com.nordedex.plugins.ncbi.contig.ContigSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

/**
 * A summary document for contig'd sequences.
 */
@SuppressWarnings({"SerializableHasSerializationMethods"})
public abstract class GenBankContigSummarySequence extends GenBankContigSequence implements KnowsSourceSummaryDocument {

    protected GenBankContigSummarySequence() {
    }

    protected GenBankContigSummarySequence(String definition, CharSequence sequence, Date creationDate, ContigGetter contigGetter) throws ContigInterval.DodgyContentException {
        super(definition, sequence, creationDate, contigGetter);
    }

    /**
     * A run of '?' as long as the "length" field, or an empty sequence when one of the listed keywords is found.
     */
    private SequenceCharSequence createPlaceholderSequence() {
        // When none of the three keywords is found, the placeholder keeps the record's length;
        // otherwise the sequence is left empty.
        if (ContigSet.findKeyword(this, Arrays.asList(new String[]{"WGS_SCAFLD", "WGS", "TSA"})) == null) {
            // A "length" of 5 gives "?????"; a missing or non-numeric value throws
            // NumberFormatException.
            return SequenceCharSequence.valueOf(CharSequenceUtilities.repeatedCharSequence("?", Integer.parseInt(getFieldString("length"))));
        } else {
            return SequenceCharSequence.valueOf("");
        }
    }

    @Override
    public void updateSequenceAndAnnotations() {
        // Current annotations are joined with the contig annotations, so this call triggers contig
        // loading if it has not happened yet.
        setSequenceAndAnnotations(createPlaceholderSequence(), CollectionUtilities.concatenate(new Collection[]{getSequenceAnnotations(), getContigAnnotations()}));
        super.updateSequenceAndAnnotations();
    }


    @Override
    public String getSourceSummary() {
        // Constant tag identifying this document's source.
        return "NCBI_nucleotide_gbc";
    }
}
