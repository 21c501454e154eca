/*
 * Registers a tree-building plugin with its name, description, supported API range and document
 * operations. getDocumentOperations creates one TreeBuildOperation for each pairing of alphabet
 * and flag, and returns them with a from-trees operation and a combined entry keyed by alphabet.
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
 * This is the main class for the TreeBuilder plugin. It extends NordedexGeneiousPlugin and
 * provides the tree building document operations.
 */
public class TreeBuilderPlugin extends NordedexGeneiousPlugin{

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
        return "2026.0.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    /**
     * Each call builds new operation objects. The two operations built with the flag false go into
     * the returned array and are also reused as the values keyed in the combined entry, so both
     * places share the same instances.
     */
    @Override
    public DocumentOperation[] getDocumentOperations() {
        TreeBuildOperation nucleotideOperation = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        TreeBuildOperation proteinOperation = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, false);
        TreeBuildOperation nucleotideAlignmentOperation = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true);
        TreeBuildOperation proteinAlignmentOperation = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, true);

        // Returns six operations in a fixed order: the from-trees operation, the two flag-true
        // operations, the two flag-false operations, then the combined entry.
        return new DocumentOperation[] {
                new TreeBuildFromTreesOperation(),
                nucleotideAlignmentOperation,
                proteinAlignmentOperation,
                nucleotideOperation,
                proteinOperation,
                // combined operation that picks the nucleotide or protein operation by alphabet
                AlignmentUtilities.a("Tree Builder - Geneious",StandardIcons.tree.getIcons(),"Build_Tree_From_Alignment",A.a(new Map[]{
                        A.a(SequenceDocument.Alphabet.NUCLEOTIDE, nucleotideOperation),
                        A.a(SequenceDocument.Alphabet.PROTEIN, proteinOperation)
                }))
        };

    }
}
