/*
 * Registers the tree-building plugin and supplies its document operations: one operation for
 * building from existing trees, plus consensus and plain tree builders for the nucleotide and
 * protein alphabets. The two plain builders are also passed, keyed by alphabet through A.a, to
 * AlignmentUtilities.a along with a title, the tree icons and a name, and the value it returns is
 * the last entry of the array.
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
        return "2025.1.3";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202513";
    }

    public DocumentOperation[] getDocumentOperations() {

        // The same plain builder instances appear both in the returned array and in the alphabet
        // map below.
        TreeBuildOperation nucleotideTreeBuilder = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        TreeBuildOperation proteinTreeBuilder = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, false);
        TreeBuildOperation nucleotideConsensusBuilder = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true);
        TreeBuildOperation proteinConsensusBuilder = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, true);


        // The order of this array is the order in which the operations are handed back.
        return new DocumentOperation[]{
                new TreeBuildFromTreesOperation(),
                nucleotideConsensusBuilder, proteinConsensusBuilder,
                nucleotideTreeBuilder, proteinTreeBuilder,
                AlignmentUtilities.a(
                        "Tree Builder - Geneious",
                        StandardIcons.tree.getIcons(),
                        "Build_Tree_From_Alignment",
                        A.a(new Map[]{
                                A.a(SequenceDocument.Alphabet.NUCLEOTIDE, nucleotideTreeBuilder),
                                A.a(SequenceDocument.Alphabet.PROTEIN, proteinTreeBuilder)
                        })
                )
        };
    }
}
