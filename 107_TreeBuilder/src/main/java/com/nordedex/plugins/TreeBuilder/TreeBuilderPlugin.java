/*
 * Plugin descriptor for phylogenetic tree building, reporting its name, description, version and
 * API bounds and supplying the document operations it offers.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.common.A;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.plugins.alignment.AlignmentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.Map;

public class TreeBuilderPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Tree builder";
    }

    public String getDescription() {
        return "Provides phylogenetic tree inference from sequences or an alignment";
    }

    public String getVersion() {
        return "2026.1.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202611";
    }
    
    /**
     * A new array and new operation instances are created on every call.
     */
    public DocumentOperation[] getDocumentOperations() {
        // The two alphabets combined with the boolean flag give four variants, and the flag is
        // true only for the two aligned-sequence variants.
        TreeBuildOperation buildNuc = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        TreeBuildOperation buildProt = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, false);
        TreeBuildOperation buildNucAlignedSequences = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true);
        TreeBuildOperation buildProtAlignedSequences = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, true);
        // Order is the tree-input operation, then aligned variants, then unaligned ones, then an
        // entry that reuses the unaligned nucleotide and protein instances, each paired with its
        // alphabet.
        return new DocumentOperation[]{
            new TreeBuildFromTreesOperation(),
            buildNucAlignedSequences,
            buildProtAlignedSequences,
            buildNuc,
            buildProt,
            AlignmentUtilities.a("Tree Builder - Geneious", StandardIcons.tree.getIcons(), "Build_Tree_From_Alignment", A.a(new Map[]{
                    A.a(SequenceDocument.Alphabet.NUCLEOTIDE, buildNuc),
                    A.a(SequenceDocument.Alphabet.PROTEIN, buildProt)
            }))
        };
    }

}
