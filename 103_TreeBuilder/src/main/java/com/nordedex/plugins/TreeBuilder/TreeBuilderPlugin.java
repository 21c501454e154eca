/*
 * Registers the Tree builder plugin with the host application by reporting its name, description,
 * version and supported API range, and by supplying its tree-building document operations. Four
 * TreeBuildOperation instances cover the nucleotide and protein alphabets, once with the boolean
 * flag false and once with it true.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.common.A;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.plugins.alignment.AlignmentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.Map;

/**
 * Plugin definition file for the set of  Tree Builder plugins.
 */
public class TreeBuilderPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Tree builder";
    }

    public String getDescription() {
        return "Provides phylogenetic tree inference from sequences or an alignment";
    }

    public String getVersion() {
        return "2026.1.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    public DocumentOperation[] getDocumentOperations() {

        // The false-flag nucleotide and protein operations are held in variables because each is
        // both returned directly and placed, keyed by its alphabet, inside the alignment operation
        // built below.
        TreeBuildOperation nt = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        TreeBuildOperation aa = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, false);
        TreeBuildOperation fastaNT = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true);
        TreeBuildOperation fastaAA = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, true);

        //alignment operations
        DocumentOperation buildAlignment = AlignmentUtilities.a("Tree Builder - Geneious", StandardIcons.tree.getIcons(), "Build_Tree_From_Alignment", A.a(new Map[]{
                A.a(SequenceDocument.Alphabet.NUCLEOTIDE, nt),
                A.a(SequenceDocument.Alphabet.PROTEIN, aa)
        }));

        // A fresh set of six operations is built on every call, with nothing cached between calls.
        return new DocumentOperation[]{new TreeBuildFromTreesOperation(), fastaNT, fastaAA, nt, aa, buildAlignment};

    }
}
