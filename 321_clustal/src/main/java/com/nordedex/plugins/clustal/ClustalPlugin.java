/*
 * Registers a ClustalW alignment plugin with the host, reporting its name, description, version
 * and supported API range, and supplying its document operations. The only logic is in
 * getDocumentOperations, which builds four ClustalOperation instances, one for each combination of
 * nucleotide or protein alphabet and the boolean flag.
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
        return "8.0.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.805";
    }

    public DocumentOperation[] getDocumentOperations() {
        ClustalOperation nucleotideOperation = new ClustalOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        ClustalOperation proteinOperation = new ClustalOperation(SequenceDocument.Alphabet.PROTEIN, false);
        ClustalOperation alignByNucleotide = new ClustalOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true);
        ClustalOperation alignByProtein = new ClustalOperation(SequenceDocument.Alphabet.PROTEIN, true);
        // The final entry is built by b.a, which receives j.a results pairing each alphabet with
        // its unflagged operation, so it holds the same two instances listed first rather than new
        // ones.
        return new DocumentOperation[]{
                nucleotideOperation,
                proteinOperation, alignByNucleotide, alignByProtein,
                com.nordedex.geneious.plugins.alignment.b.a("Alignment - ClustalW", StandardIcons.alignment.getIcons(), ClustalOperation.class.getCanonicalName(), j.a(new Map[]{j.a(SequenceDocument.Alphabet.NUCLEOTIDE, nucleotideOperation), j.a(SequenceDocument.Alphabet.PROTEIN, proteinOperation)}))};
    }
}
