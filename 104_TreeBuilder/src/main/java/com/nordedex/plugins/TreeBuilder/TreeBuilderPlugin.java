/*
 * Supplies the tree builder plugin's name, description, version and supported API range. It also
 * supplies its document operations: four TreeBuildOperation instances covering the nucleotide and
 * protein alphabets with the flag false or true, one TreeBuildFromTreesOperation, and one
 * operation built from the two false-flag instances. Each call to getDocumentOperations creates
 * fresh instances, and no state is kept between calls.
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
        return "2026.1.2";
    }

    /**
     * The maximum is returned as an int and the minimum as a String, as the overridden signatures
     * fix.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    public DocumentOperation[] getDocumentOperations() {
        DocumentOperation alignmentOption;
        // The two false-flag instances are shared by the map below and the returned array, so the
        // same objects are reached both ways.
        TreeBuildOperation alignedCoreTreePairAlignment = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        TreeBuildOperation alignedCoreTreeProtein = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, false);
        TreeBuildOperation coreTreePairAlignment = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true);
        TreeBuildOperation coreTreeProtein = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, true);
        DocumentOperation alignedTreePairAlignment = new TreeBuildFromTreesOperation();
        // Maps each alphabet to the operation used when building from an existing alignment
        Map symbolOpMap1 = A.a(new Map[]{A.a(SequenceDocument.Alphabet.NUCLEOTIDE, alignedCoreTreePairAlignment),
                A.a(SequenceDocument.Alphabet.PROTEIN, alignedCoreTreeProtein)});
        alignmentOption = AlignmentUtilities.a("Tree Builder - Geneious", StandardIcons.tree.getIcons(), "Build_Tree_From_Alignment", symbolOpMap1);
        // Six entries in total; the two true-flag instances are reachable only through this array.
        return new DocumentOperation[]{
                alignedTreePairAlignment,
                coreTreePairAlignment,
                coreTreeProtein ,
                alignedCoreTreePairAlignment,
                alignedCoreTreeProtein,
                alignmentOption
        };

    }
}
