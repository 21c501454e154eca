/*
 * Summary form of a contig record. Populating its fields swaps in a placeholder sequence and the
 * contig annotations from its getter, then runs the base field population, which reads that
 * sequence and its CDS annotations. The document reports a fixed source service id.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.common.j;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.plugins.ncbi.KnowsSourceSummaryDocument;
import com.nordedex.plugins.ncbi.contig.ContigAnnotations;
import com.nordedex.plugins.ncbi.contig.ContigParser;

import java.util.Date;
import java.util.List;

public abstract class GenBankContigSummarySequence extends GenBankContigSequence implements KnowsSourceSummaryDocument{

    protected GenBankContigSummarySequence(){
        super();
    }

    protected GenBankContigSummarySequence(String description, CharSequence sequence, 
                                           Date creationDate, ContigGetter getter) throws ContigParser.DodgyContentException {
        super(description, sequence, creationDate, getter);
   }

    /**
     * With no WGS_SCAFLD element the placeholder is a run of '?' as long as the record, so a
     * length of 5 gives "?????". If that element is present, the placeholder is an empty sequence.
     */
    private SequenceCharSequence createPlaceholderSequence() {
        // Without a WGS scaffold, the sequence is a run of '?' as long as the record
        if(ContigAnnotations.findElement(this, "WGS_SCAFLD") == null) {
            // A missing or non-numeric "length" value makes parseInt throw a
            // NumberFormatException.
            int length = Integer.parseInt(getSeqValue("length"));
            return SequenceCharSequence.valueOf(CharSequenceUtilities.repeatedCharSequence("?",length));
        } else {
            return SequenceCharSequence.valueOf("");
        }
    }

    @Override
    public void populateFields(){
        // This has to happen before super.populateFields, because that method converts the current
        // sequence and reads CDS qualifiers from the annotations set here.
        List<SequenceAnnotation> annotations = j.a(getSequenceAnnotations(), getContigAnnotations());
        setSequenceAndAnnotations(createPlaceholderSequence(), annotations);

        super.populateFields();
    }

    @Override
    public String getSourceServiceId() {
        return "NCBI_nucleotide_gbc";
    }

}
