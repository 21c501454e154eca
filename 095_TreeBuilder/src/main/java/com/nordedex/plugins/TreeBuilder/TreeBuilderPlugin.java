/*
 * Registers a plugin that reports its name, description, version and supported API range, and
 * supplies six tree-building document operations. For each alphabet, nucleotide and protein, two
 * TreeBuildOperation instances differ only in the boolean passed to the constructor. One more
 * operation builds from trees, and the last pairs the two false-flagged operations with their
 * alphabets inside a single entry.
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
        return "2020.0.4";
    }

    /**
     * The maximum is a bare integer, while the minimum below is a string with a suffix after the
     * major number, so the two bounds have different types.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    /**
     * Creates new operation instances on every call, so nothing is reused between calls.
     */
    public DocumentOperation[] getDocumentOperations() {
        TreeBuildOperation nucleotideOperation = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        TreeBuildOperation proteinOperation = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, false);

        TreeBuildOperation nucleotideAlignmentOperation = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true);
        TreeBuildOperation proteinAlignmentOperation = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, true);

        TreeBuildFromTreesOperation treeBuildFromTreesOperation = new TreeBuildFromTreesOperation();
        // Generic alignment entry point that dispatches to the per-alphabet operation
        DocumentOperation alignmentOperation = AlignmentUtilities.a("Tree Builder - Geneious",
                StandardIcons.tree.getIcons(),
                "Build_Tree_From_Alignment",
                C.a(new Map[]{
                        C.a(SequenceDocument.Alphabet.NUCLEOTIDE, nucleotideOperation),
                        C.a(SequenceDocument.Alphabet.PROTEIN, proteinOperation)
                }));

        DocumentOperation buildTreeOperation = treeBuildFromTreesOperation;

        // The false-flagged nucleotide and protein instances appear both directly here and inside
        // the alignment operation's pairs, so the same objects are reachable two ways.
        return new DocumentOperation[]{buildTreeOperation, nucleotideAlignmentOperation, proteinAlignmentOperation, nucleotideOperation, proteinOperation, alignmentOperation};
    }
}
