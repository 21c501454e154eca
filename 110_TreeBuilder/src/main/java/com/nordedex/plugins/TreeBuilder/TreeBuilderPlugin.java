/*
 * Declares a plugin that describes itself through fixed name, description, version and API-range
 * strings, and supplies the tree-building operations it offers. getDocumentOperations creates new
 * operation objects on every call and returns them in one array. A tree-from-trees operation comes
 * first, then four alphabet-specific operations, then one combined entry built from a name, the
 * standard tree icons, a string key and the nucleotide and protein sequence operations.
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
        return "2027.0.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // The four operations cover each pairing of the nucleotide or protein alphabet with the
        // boolean flag set to false or true.
        TreeBuildOperation nucleotideOperation = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        TreeBuildOperation proteinOperation = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, false);
        TreeBuildOperation nucleotideAlignmentOperation = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true);
        TreeBuildOperation proteinAlignmentOperation = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, true);
        // The false-flag nucleotide and protein instances are listed directly here and are also
        // passed into the last entry, so each appears twice in the result.
        return new DocumentOperation[] {
                new TreeBuildFromTreesOperation(),
                nucleotideAlignmentOperation,
                proteinAlignmentOperation,
                nucleotideOperation,
                proteinOperation,
                AlignmentUtilities.a("Tree Builder - Geneious", StandardIcons.tree.getIcons(), "Build_Tree_From_Alignment", A.a(new Map[]{

                        A.a(SequenceDocument.Alphabet.NUCLEOTIDE, nucleotideOperation),
                        A.a(SequenceDocument.Alphabet.PROTEIN, proteinOperation)
                }))
        };
    }
}
