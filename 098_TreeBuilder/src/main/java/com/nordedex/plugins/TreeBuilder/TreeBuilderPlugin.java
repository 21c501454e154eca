/*
 * Exposes the plugin's tree-building actions to the host. Each call to getDocumentOperations
 * builds fresh instances: four TreeBuildOperation objects covering nucleotide and protein
 * alphabets with the second constructor flag false or true, one TreeBuildFromTreesOperation, and
 * an alignment action that wraps the two false-flag operations keyed by alphabet.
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
 * This plugin contains {@link DocumentOperation}s to build phylogenetic trees
 * from nucleotide or protein sequences, from alignments, and from existing trees.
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
        return "2027.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is an int and the minimum a dotted string, as the overridden signatures
        // require; both name major version 4.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // The two false-flag instances are used twice: they are returned directly and also placed
        // in the alphabet map below.
        TreeBuildOperation treeBuildNucleotide = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        TreeBuildOperation treeBuildProtein = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, false);
        // These differ from the pair above only by passing true as the second constructor
        // argument; they are not put in the map.
        TreeBuildOperation treeBootstrapAlignmentNucleotide = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true);
        TreeBuildOperation treeBootstrapAlignmentProtein = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN,true);
        final TreeBuildFromTreesOperation treeBuildFromTreesOperation = new TreeBuildFromTreesOperation();

        // Per-alphabet operations merged into one map for the alignment action
        Map operations = A.a(new Map[]{A.a(SequenceDocument.Alphabet.NUCLEOTIDE, treeBuildNucleotide), A.a(SequenceDocument.Alphabet.PROTEIN, treeBuildProtein)});
        // Six operations are returned, and the alignment action is the only one built from the
        // map.
        return new DocumentOperation[]{
                treeBuildFromTreesOperation,
                treeBootstrapAlignmentNucleotide,
                treeBootstrapAlignmentProtein,
                treeBuildNucleotide,
                treeBuildProtein,
                AlignmentUtilities.a("Tree Builder - Geneious", StandardIcons.tree.getIcons(), "Build_Tree_From_Alignment", operations)
        };
    }
}
