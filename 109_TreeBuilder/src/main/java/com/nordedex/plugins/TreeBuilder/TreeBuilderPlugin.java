/*
 * Registers the tree-building plugin with its name, description and API version limits, and
 * supplies its document operations: one operation that builds from trees, nucleotide and protein
 * tree builders in two flag settings, and one further entry assembled from the two false-flag
 * builders.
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
        return "11.0.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.1105";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // These false-flag instances are reused: they are returned directly and are also placed,
        // keyed by their alphabet, in the maps passed to the last array entry.
        final TreeBuildOperation sequencesNucleotide = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        final TreeBuildOperation sequencesProtein = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, false);

        TreeBuildOperation nucleotide = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true);
        TreeBuildOperation protein = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, true);

        DocumentOperation buildMultiple = new TreeBuildFromTreesOperation();

        // Operations are handed over in this array order, with the build-from-trees operation
        // first.
        return new DocumentOperation[] {
                buildMultiple, nucleotide, protein, sequencesNucleotide, sequencesProtein,
                AlignmentUtilities.a("Tree Builder - Geneious", StandardIcons.tree.getIcons(),
                        "Build_Tree_From_Alignment",
                        B.a(new Map[] {
                                B.a(SequenceDocument.Alphabet.NUCLEOTIDE, sequencesNucleotide),
                                B.a(SequenceDocument.Alphabet.PROTEIN, sequencesProtein)})
                ),
        };
    }
}
