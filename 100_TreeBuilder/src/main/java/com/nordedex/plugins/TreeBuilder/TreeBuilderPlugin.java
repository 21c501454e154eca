/*
 * Declares a plugin that supplies tree-building document operations along with its name,
 * description, version and supported API range. getDocumentOperations makes four
 * TreeBuildOperation instances, one for each pairing of nucleotide or protein alphabet with a true
 * or false flag, and returns them with a TreeBuildFromTreesOperation and one further operation.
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
    @Override
    public String getName() {
        return "Tree builder";
    }

    @Override
    public String getDescription() {
        return "Provides phylogenetic tree inference from sequences or an alignment";
    }

    @Override
    public String getVersion() {
        return "2026.0.1";
    }

    /**
     * The maximum API version is a bare major number, while the minimum is a string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // The two instances made with false are kept in variables because each is used twice:
        // directly in the returned array and again in the maps built below.
        TreeBuildOperation treeBuilderNuc = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        TreeBuildOperation treeBuilderProt = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, false);

        TreeBuildOperation treeBuilderFromAlignNuc = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true);
        TreeBuildOperation treeBuilderFromAlignProt = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, true);

        // The array holds six operations, returned in this listed order.
        return new DocumentOperation[]{
                new TreeBuildFromTreesOperation(),
                treeBuilderFromAlignNuc,
                treeBuilderFromAlignProt,
                treeBuilderNuc,
                treeBuilderProt,
                AlignmentUtilities.a("Tree Builder - Geneious",
                        StandardIcons.tree.getIcons(),
                        "Build_Tree_From_Alignment",
                        A.a(
                        new Map[]{
                            A.a(SequenceDocument.Alphabet.NUCLEOTIDE, treeBuilderNuc),
                            A.a(SequenceDocument.Alphabet.PROTEIN, treeBuilderProt)
                        }
                        ))
        };
    }


}
