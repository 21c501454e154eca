/*
 * Registers the tree builder plugin and supplies its document operations. These are one operation
 * building from trees and two sequence operations per alphabet, nucleotide and protein, which
 * differ only in a boolean flag. A legacy alignment operation gets a map from alphabet to the
 * flag-false operations. It receives the same objects the plugin returns directly, so both routes
 * share those instances.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.common.Maps;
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
        return "11.1.5";
    }

    /**
     * Declares the plugin API range this plugin accepts: maximum 4, minimum "4.1115".
     */
    public int getMaximumApiVersion()  { return 4; }

    public String getMinimumApiVersion() { return "4.1115"; }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        TreeBuildOperation nucleotideOperation = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        TreeBuildOperation proteinOperation = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, false);
        // The true-flag variants are returned but, unlike the false ones, are not passed to the
        // legacy operation.
        TreeBuildOperation nucleotideConsensusOperation = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true);
        TreeBuildOperation proteinConsensusOperation = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, true);
        return new DocumentOperation[] {
                new TreeBuildFromTreesOperation(),
                nucleotideConsensusOperation,
                proteinConsensusOperation,
                nucleotideOperation,
                proteinOperation,
                AlignmentUtilities.getLegacyOperation("Tree Builder - Geneious", StandardIcons.tree.getIcons(), "Build_Tree_From_Alignment", Maps.map(new Map[] {
                        Maps.p(SequenceDocument.Alphabet.NUCLEOTIDE, nucleotideOperation),
                        Maps.p(SequenceDocument.Alphabet.PROTEIN, proteinOperation)
                }))
        };
    }
}
