/*
 * Registers a plugin named Tree builder and supplies its six document operations: one built from
 * trees, four TreeBuildOperation instances covering each pairing of nucleotide or protein alphabet
 * with a true or false flag, and one alignment-level operation built from the two unflagged
 * instances.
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
    public String getName() {
        return "Tree builder";
    }

    public String getDescription() {
        return "Provides phylogenetic tree inference from sequences or an alignment";
    }

    public String getVersion() {
        return "2021.0.1";
    }

    /**
     * The declared host API range runs from the minimum string below up to major version 4.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    public DocumentOperation[] getDocumentOperations() {
        // These unflagged instances are shared, appearing both directly in the returned array and
        // inside the alignment operation's map, so changing their construction affects both.
        TreeBuildOperation nucleotideOperation = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        TreeBuildOperation proteinOperation = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, false);

        // The flagged variants are separate instances used only in the returned array.
        TreeBuildOperation nucleotideOperationWithFlag = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true);
        TreeBuildOperation proteinOperationWithFlag = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, true);

        // Alignment-based operation that delegates to the nucleotide or protein operation by sequence type
        DocumentOperation alignBySequenceTypeOperation =
            AlignmentUtilities.a("Tree Builder - Geneious", StandardIcons.tree.getIcons(), "Build_Tree_From_Alignment",
                C.a(new Map[]{C.a(SequenceDocument.Alphabet.NUCLEOTIDE, nucleotideOperation), C.a(SequenceDocument.Alphabet.PROTEIN, proteinOperation)})
            );

        // The tree-based operation is placed first in the array.
        return new DocumentOperation[]{
            new TreeBuildFromTreesOperation(),
            nucleotideOperationWithFlag, proteinOperationWithFlag,
            nucleotideOperation, proteinOperation,
            alignBySequenceTypeOperation};
    }

}
