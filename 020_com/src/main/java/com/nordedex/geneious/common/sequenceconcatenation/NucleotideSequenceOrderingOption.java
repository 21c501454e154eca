/*
 * Ordering option for nucleotide sequences whose order is handled by a NucleotideOrderingHelper,
 * given the same document list and circular flag as the option.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

class NucleotideSequenceOrderingOption extends SequenceOrderingOption<NucleotideSequenceDocument> {

    NucleotideSequenceOrderingOption(String name, String description, List<NucleotideSequenceDocument> documents, boolean isCircular) throws DocumentOperationException {
        super(name, description, documents, isCircular, new NucleotideOrderingHelper(documents, isCircular));
    }

}
