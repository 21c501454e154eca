/*
 * Registers the Clustal alignment operations with the host application. It creates one
 * ClustalOperation per alphabet for each value of the boolean flag, plus a combined entry built
 * from the two false-flag instances.
 */
package com.nordedex.plugins.clustal;

import com.nordedex.geneious.common.j;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.Map;

public class ClustalPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "ClustalW";
    }

    public String getDescription() {
        return "Builds alignments using ClustalW";
    }

    public String getVersion() {
        return "9.0.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.904";
    }

    public DocumentOperation[] getDocumentOperations() {
        // These two instances are kept in locals because the same objects are listed on their own
        // and also placed, keyed by alphabet, in the maps given to the final entry.
        final ClustalOperation nucleotide = new ClustalOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        final ClustalOperation protein = new ClustalOperation(SequenceDocument.Alphabet.PROTEIN, false);
        return new DocumentOperation[] {
                nucleotide,
                protein,
                new ClustalOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true),
                new ClustalOperation(SequenceDocument.Alphabet.PROTEIN, true),
                com.nordedex.geneious.plugins.alignment.b.a("Alignment - ClustalW", StandardIcons.alignment.getIcons(), "com.nordedex.plugins.clustal.ClustalOperation", j.a(new Map[] {
                        j.a(SequenceDocument.Alphabet.NUCLEOTIDE, nucleotide),
                        j.a(SequenceDocument.Alphabet.PROTEIN, protein)
                }))
        };
    }
}
