/*
 * Registers a tree-building plugin that reports its name, description, version and supported API
 * range, and supplies six document operations, most built from tree-build operations for
 * nucleotide and protein, each alphabet created with both flag values.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.common.C;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.plugins.alignment.AlignmentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.Map;

public class TreeBuilderPlugin extends NordedexGeneiousPlugin {
    public TreeBuilderPlugin() {}

    public String getName() {
        return "Tree builder";
    }

    public String getDescription() {
        return "Provides phylogenetic tree inference from sequences or an alignment";
    }

    public String getVersion() {
        return "2019.2.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.201921";
    }

    public DocumentOperation[] getDocumentOperations() {
        // The flag-false instances are reused in the last element, so these objects appear twice
        // in the returned array.
        TreeBuildOperation nucOp = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        TreeBuildOperation protOp = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, false);
        TreeBuildOperation altNucOp = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true);
        TreeBuildOperation altProtOp = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, true);
        // Each call builds a new array and new operations; the last element gets a title, tree
        // icons, an identifier and the two flag-false operations paired with their alphabets.
        return new DocumentOperation[]{new TreeBuildFromTreesOperation(), altNucOp, altProtOp, nucOp, protOp, AlignmentUtilities.a("Tree Builder - Geneious", StandardIcons.tree.getIcons(), "Build_Tree_From_Alignment", C.a(new Map[]{C.a(SequenceDocument.Alphabet.NUCLEOTIDE, nucOp), C.a(SequenceDocument.Alphabet.PROTEIN, protOp)}))};

    }
}
