/*
 * Registers a ClustalW alignment plugin with a name, description, version and supported API range.
 * Its document operations are four ClustalOperation instances, one per alphabet and flag value,
 * plus an entry built by AlignmentUtilities.a that pairs each alphabet with its flag-false
 * operation.
 */
package com.nordedex.plugins.clustal;

import com.nordedex.geneious.common.B;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.plugins.alignment.AlignmentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

public class ClustalPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "ClustalW";
    }

    public String getDescription() {
        return "Builds alignments using ClustalW";
    }

    public String getVersion() {
        return "11.1.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The lower API bound is given as a string, while the upper bound is an int.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.1115";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // These two instances are both returned on their own and paired with their alphabets
        // below, so the same objects appear twice in the array.
        ClustalOperation nucleotide = new ClustalOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        ClustalOperation protein = new ClustalOperation(SequenceDocument.Alphabet.PROTEIN, false);

        return new DocumentOperation[] {
                nucleotide,
                protein,

                new ClustalOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true),
                new ClustalOperation(SequenceDocument.Alphabet.PROTEIN, true),
                AlignmentUtilities.a("Alignment - ClustalW", StandardIcons.alignment.getIcons(), ClustalOperation.class.getCanonicalName(), B.a(
                        B.a(SequenceDocument.Alphabet.NUCLEOTIDE, nucleotide),
                        B.a(SequenceDocument.Alphabet.PROTEIN, protein)
                ))};
    }
}
