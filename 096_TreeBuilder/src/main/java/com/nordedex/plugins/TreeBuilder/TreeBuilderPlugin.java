/*
 * Supplies the Tree builder plugin's name, description, version and API range, plus its document
 * operations: one TreeBuildOperation for each pairing of nucleotide or protein alphabet with a
 * true or false flag, a TreeBuildFromTreesOperation, and one entry built from the two false-flag
 * instances.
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
        return "2025.2.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // The two operations built with false also go into the alphabet-keyed pairs in the last
        // array entry, so each is reachable both directly and through that entry.
        TreeBuildOperation buildNucFromTrees = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        TreeBuildOperation buildProFromTrees = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, false);
        TreeBuildOperation buildNucFromAlignment = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true);
        TreeBuildOperation buildProFromAlignment = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, true);

        // The last entry is whatever AlignmentUtilities.a returns for a title, the tree icons, an
        // identifier string and A.a over two alphabet-to-operation pairs.
        return new DocumentOperation[]{
                new TreeBuildFromTreesOperation(), buildNucFromAlignment, buildProFromAlignment, buildNucFromTrees,
                buildProFromTrees, AlignmentUtilities.a("Tree Builder - Geneious", StandardIcons.tree.getIcons(), "Build_Tree_From_Alignment",
                A.a(new Map[]{A.a(SequenceDocument.Alphabet.NUCLEOTIDE, buildNucFromTrees),
                        A.a(SequenceDocument.Alphabet.PROTEIN, buildProFromTrees)})
        )};
    }
}
