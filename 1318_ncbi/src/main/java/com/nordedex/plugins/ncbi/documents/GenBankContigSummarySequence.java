/*
 * Builds a GenBank contig document whose residues are a placeholder, while its real content is
 * described by contig annotations. populateSequence installs the placeholder together with the
 * existing annotations plus the contig annotations, then lets the superclass continue.
 * getFieldValue overrides the item count with the number of contig intervals when that number is
 * above one. It also reports its own document type code.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.common.CollectionHelper;
import com.nordedex.geneious.common.CommonDocumentFields;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.plugins.ncbi.KnowsSourceSummaryDocument;
import com.nordedex.plugins.ncbi.contig.ContigInterval;
import com.nordedex.plugins.ncbi.contig.ContigSource;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * A GenBank contig sequence whose own sequence is a placeholder:
 * an empty string for WGS_SCAFLD, WGS and TSA records, otherwise '?' repeated to the record's length.
 */
public abstract class GenBankContigSummarySequence extends GenBankContigSequence implements KnowsSourceSummaryDocument {
    protected GenBankContigSummarySequence() {
        super();
        // Support for XML serialization
    }

    protected GenBankContigSummarySequence(final String definition, final CharSequence sequence, final Date creationDate, ContigGetter contigGetter) throws ContigInterval.DodgyContentException {
        super(definition, sequence, creationDate, contigGetter);
    }

    private SequenceCharSequence createPlaceholderSequence() {
        // If any of these alternate-sequence items is present, the placeholder is an empty string.
        if (ContigSource.findAltSeqItems(this, Arrays.asList("WGS_SCAFLD", "WGS", "TSA")) != null) {
            return SequenceCharSequence.valueOf("");
        }
        // Otherwise the placeholder has the record's length, so a length field of "5" gives
        // "?????"; parseInt throws NumberFormatException if the field is not numeric.
        final int length = Integer.parseInt(getStringField("length"));
        return SequenceCharSequence.valueOf(CharSequenceUtilities.repeatedCharSequence("?", length));
    }

    @Override
    public void populateSequence()  {
        // The contig annotations are appended after the document's existing annotations, and the
        // superclass step runs only after the placeholder is in place.
        setSequenceAndAnnotations(createPlaceholderSequence(), CollectionHelper.concat(new Collection[]{getSequenceAnnotations(), getContigAnnotations()}));
        super.populateSequence();
    }

    @Override
    public Object getFieldValue(String code) {
        if(CommonDocumentFields.ITEM_COUNT.getCode().equals(code)) {
            int count = countContigIntervals();
            // Only report the count when there is more than one interval.
            if(count > 1) {
                return count;
            }
        }
        return super.getFieldValue(code);
    }

    private int countContigIntervals() {
        ContigSource contigSource = getContigs2();
        if(contigSource instanceof ContigSource.GenBankContigSource) {
            ContigSource.GenBankContigSource genBankContigSource = (ContigSource.GenBankContigSource) contigSource;
            // Counts every accession in every group, so groups of sizes 2 and 3 give 5.
            return genBankContigSource.collectAccessionGroups(this).values().stream().mapToInt(List::size).sum();
        }
        // Any other contig source counts as one interval, so getFieldValue falls back to the
        // superclass value.
        return 1;
    }

    @Override
    public String getDocumentTypeCode() {
        return "NCBI_nucleotide_gbc";
    }
}
