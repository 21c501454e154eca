/*
 * Declares a Geneious plugin that offers tree-building operations, supplying its name,
 * description, version and supported API range. getDocumentOperations creates nucleotide and
 * protein tree operations, each with and without the true flag, and returns them with a
 * trees-based operation and one alignment-related entry.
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

    /** {@inheritDoc} */
    public String getName() {
        return "Tree builder";
    }

    /** {@inheritDoc} */
    public String getDescription() {
        return "Provides phylogenetic tree inference from sequences or an alignment";
    }

    /** {@inheritDoc} */
    public String getVersion() {
        return "2026.1.4";
    }

    /** {@inheritDoc} */
    public int getMaximumApiVersion() {
        return 4;
    }
    /**
     * The minimum API version is returned as a String, while the maximum is an int.
     */
    public String getMinimumApiVersion() {
        return "4.202614";
    }
    public DocumentOperation[] getDocumentOperations() {
        // Each operation is built from an alphabet and a boolean; the four combinations pair
        // NUCLEOTIDE and PROTEIN with false and true.
        TreeBuildOperation nucleotideOperation = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        TreeBuildOperation proteinOperation = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, false);
        TreeBuildOperation nucleotideBootstrapOperation = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true);
        TreeBuildOperation proteinBootstrapOperation = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, true);
        // Returns six entries in this order. The last entry receives the same false-flag
        // nucleotide and protein instances, keyed by alphabet.
        return new DocumentOperation[]{new TreeBuildFromTreesOperation(), nucleotideBootstrapOperation, proteinBootstrapOperation, nucleotideOperation, proteinOperation, AlignmentUtilities.a("Tree Builder - Geneious", StandardIcons.tree.getIcons(), "Build_Tree_From_Alignment", A.a(new Map[]{A.a(SequenceDocument.Alphabet.NUCLEOTIDE, nucleotideOperation), A.a(SequenceDocument.Alphabet.PROTEIN, proteinOperation)}))};
    }

}
