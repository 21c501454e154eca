/*
 * Declares the plugin that reports its name, description, version and supported API range, and
 * hands the host a list of document operations. Each call to getDocumentOperations builds four
 * TreeBuildOperation instances, one for each mix of nucleotide or protein alphabet and boolean
 * flag, plus one TreeBuildFromTreesOperation. It also passes the two false-flag instances, keyed
 * by their alphabet, into one more operation made by AlignmentUtilities.a.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.common.B;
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
        return "11.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1112";
    }

    /**
     * New instances are created on each call, so no state is shared between calls. The two
     * false-flag operations appear twice in the result: once as their own entries, and again
     * inside the maps given to AlignmentUtilities.a.
     */
    public DocumentOperation[] getDocumentOperations() {
        TreeBuildOperation treeBuildOperationNucleotideSequenceSelectionGenbank = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        TreeBuildOperation treeBuildOperationProteinSequenceSelectionGenbank = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, false);
        TreeBuildOperation treeBuildOperationAlignment = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true);
        TreeBuildOperation treeBuildOperationProteinAlignment = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, true);
        TreeBuildFromTreesOperation treeBuildFromTreesOperation = new TreeBuildFromTreesOperation();
        return new DocumentOperation[] {
                treeBuildFromTreesOperation,
                treeBuildOperationAlignment,
                treeBuildOperationProteinAlignment,
                treeBuildOperationNucleotideSequenceSelectionGenbank,
                treeBuildOperationProteinSequenceSelectionGenbank,
                AlignmentUtilities.a(
                        "Tree Builder - Geneious",
                        StandardIcons.tree.getIcons(),
                        "Build_Tree_From_Alignment",
                        B.a(new Map[] {
                                B.a(SequenceDocument.Alphabet.NUCLEOTIDE,treeBuildOperationNucleotideSequenceSelectionGenbank),
                                B.a(SequenceDocument.Alphabet.PROTEIN,treeBuildOperationProteinSequenceSelectionGenbank)
                        })
            )
        };
    }
}
