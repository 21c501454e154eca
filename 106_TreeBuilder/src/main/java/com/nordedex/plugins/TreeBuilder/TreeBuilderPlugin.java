/*
 * Registers a plugin that offers phylogenetic tree operations to the host. getDocumentOperations
 * builds four TreeBuildOperation instances, one for each pairing of alphabet (nucleotide or
 * protein) with a boolean flag. It adds a tree-from-trees operation and one combined menu action
 * built over the two false-flag instances.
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
        return "2026.1.3";
    }

    /**
     * The maximum API version is returned as an int, while the minimum is returned as a string.
     */
    public int getMaximumApiVersion() {return 4;}

    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        TreeBuildOperation dnaFromAlignment = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        TreeBuildOperation proteinFromAlignment = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, false);
        TreeBuildOperation dnaFromSequences = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true);
        TreeBuildOperation proteinFromSequences = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, true);
        // The combined action gets a title, the standard tree icons, an identifier string, and the
        // nucleotide and protein false-flag operations, each paired with its alphabet.
        DocumentOperation treeBuilderMenuAction = AlignmentUtilities.a(
                "Tree Builder - Geneious",
                StandardIcons.tree.getIcons(),
                "Build_Tree_From_Alignment",
                A.a(new Map[]{
                        A.a(SequenceDocument.Alphabet.NUCLEOTIDE, dnaFromAlignment),
                        A.a(SequenceDocument.Alphabet.PROTEIN, proteinFromAlignment)
                })
        );

        // Six operations are returned, and the false-flag instances appear both here and inside
        // the combined action.
        return new DocumentOperation[]{
                new TreeBuildFromTreesOperation(),
                dnaFromSequences,
                proteinFromSequences,
                dnaFromAlignment,
                proteinFromAlignment,
                treeBuilderMenuAction
        };
    }
}
