/*
 * Registers a ClustalW alignment plugin with the host, reporting its name, description, version
 * and supported API range, and supplying its document operations. Four ClustalOperation instances
 * cover nucleotide and protein input, each with the flag set false and true, and a fifth entry
 * built by b.a ties each alphabet to its false-flag instance.
 */
package com.nordedex.plugins.clustal;

import com.nordedex.geneious.common.j;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.plugins.alignment.b;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;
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
        return "9.1.8";
    }

    /**
     * The maximum API version is returned as an int, while the minimum is given as a dotted
     * string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.918";
    }

    public DocumentOperation[] getDocumentOperations() {
        // These two instances are kept in locals so the same objects appear as standalone
        // operations and inside the alphabet map passed to b.a.
        ClustalOperation dnaAlignmentOperation = new ClustalOperation(Alphabet.NUCLEOTIDE, false);
        ClustalOperation proteinAlignmentOperation = new ClustalOperation(Alphabet.PROTEIN, false);
        return new DocumentOperation[] {
                dnaAlignmentOperation,
                proteinAlignmentOperation,
                new ClustalOperation(Alphabet.NUCLEOTIDE, true),
                new ClustalOperation(Alphabet.PROTEIN, true),
                b.a("Alignment - ClustalW", StandardIcons.alignment.getIcons(), "com.nordedex.plugins.clustal.ClustalOperation", j.a(new Map[] {
                    j.a(Alphabet.NUCLEOTIDE, dnaAlignmentOperation),
                    j.a(Alphabet.PROTEIN, proteinAlignmentOperation)
                }))
            };
    }
}
