/*
 * Declares a plugin that reports its name, description, version and supported API range, and
 * supplies tree-building document operations. getDocumentOperations creates four
 * TreeBuildOperation instances, one for each combination of nucleotide or protein alphabet and a
 * boolean flag. It returns them together with a TreeBuildFromTreesOperation and an entry built
 * from the false-flag pair keyed by alphabet.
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
 * Provides basic phylogenetic tree building functionality.
 */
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
        return "2025.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is the integer 4, while the lower bound is given as a string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // The second argument is false here and true for the two operations below, so each
        // alphabet gets one instance per flag value.
        TreeBuildOperation nucleotideTreeBuild = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        TreeBuildOperation proteinTreeBuild = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, false);

        TreeBuildOperation nucleotideTreeBuildRandom = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true);
        TreeBuildOperation proteinTreeBuildRandom = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, true);

        // Only the false-flag instances go into this map, keyed by their own alphabet.
        Map<SequenceDocument.Alphabet, DocumentOperation> operationsMap = A.a(new Map[]{A.a(SequenceDocument.Alphabet.NUCLEOTIDE, nucleotideTreeBuild), A.a(SequenceDocument.Alphabet.PROTEIN, proteinTreeBuild)});
        // The from-trees operation comes first, then the true-flag pair, then the false-flag pair,
        // and last the entry built from the map.
        return new DocumentOperation[]{new TreeBuildFromTreesOperation(), nucleotideTreeBuildRandom, proteinTreeBuildRandom, nucleotideTreeBuild, proteinTreeBuild, AlignmentUtilities.a("Tree Builder - Geneious", StandardIcons.tree.getIcons(), "Build_Tree_From_Alignment", operationsMap)};
    }
}
