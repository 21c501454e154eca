/*
 * Declares the plugin's name, description and supported API range, and supplies its document
 * operations. Four TreeBuildOperation instances cover the nucleotide and protein alphabets with
 * false and with true as second argument. They are returned together with a
 * TreeBuildFromTreesOperation and the result of b.a.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.common.j;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.plugins.alignment.b;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

import java.util.Map;

public class TreeBuilderPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Tree builder";
    }

    public String getDescription() {
        return "Provides phylogenetic tree inference from sequences or an alignment";
    }

    public String getVersion() {
        return "5.6.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.62";
    }

    /**
     * The two operations built with false are both listed directly and passed to b.a, each paired
     * with its alphabet through j.a, so the same instances appear in two entries.
     */
    public DocumentOperation[] getDocumentOperations() {
        TreeBuildOperation treeBuildOperation = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        TreeBuildOperation treeBuildOperationP = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, false);
        TreeBuildOperation alignedTreeBuildOperation = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true);
        TreeBuildOperation alignedTreeBuildOperationP = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, true);
        return new DocumentOperation[] {
                new TreeBuildFromTreesOperation(),
                alignedTreeBuildOperation,
                alignedTreeBuildOperationP,
                treeBuildOperation,
                treeBuildOperationP,
                b.a("Geneious Tree Builder", "Build_Tree_From_Alignment", j.a(new Map[] {
                        j.a(SequenceDocument.Alphabet.NUCLEOTIDE, treeBuildOperation),
                        j.a(SequenceDocument.Alphabet.PROTEIN, treeBuildOperationP)}))
        };
    }
}
