/*
 * GenBank nucleotide document whose constructors pass their arguments unchanged to
 * AbstractGenbankDocument. It adds only the NucleotideSequenceDocument type.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.List;

import org.jdom.Element;

/**
 * Document for storing GenBank nucleotide records from NCBI.
 */
public class NucleotideGenbankDocument extends AbstractGenbankDocument implements NucleotideSequenceDocument {

    public NucleotideGenbankDocument() {
    }

    public NucleotideGenbankDocument(Element genbank, int maxLengthInBp, boolean sequenceHasLongRNA_A) {
        super(genbank, maxLengthInBp, sequenceHasLongRNA_A);
    }

    public NucleotideGenbankDocument(Element genbank, SequenceAnnotation allSequenceWarning, boolean truncated, boolean input) {
        super(genbank, allSequenceWarning, truncated, input);
    }

    /**
     * Builds a document from a summary document together with the given residues and annotations.
     */
    public NucleotideGenbankDocument(NucleotideSummaryGenbankDocument document,
                                     String residues,
                                     List<SequenceAnnotation> annotations,
                                     boolean hasErrors) {
        super(document, residues, annotations, hasErrors);
    }

}
