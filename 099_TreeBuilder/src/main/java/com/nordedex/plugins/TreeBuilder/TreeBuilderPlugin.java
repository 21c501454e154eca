/*
 * Reports the plugin's name, description, version and API bounds, and supplies its tree-building
 * operations. These are four TreeBuildOperation instances (nucleotide and protein, each with the
 * flag false and true), a TreeBuildFromTreesOperation, and a combined operation that b.a builds
 * from a title, the tree icons, an identifier and alphabet-keyed entries.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.plugins.alignment.b;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.Map;

/**
 * A plugin for inferring trees from sequences or alignments.
 */
public class TreeBuilderPlugin extends NordedexGeneiousPlugin
{

    public String getName()
    {
        return "Tree builder";
    }
    
    public String getDescription()
    {
        return "Provides phylogenetic tree inference from sequences or an alignment";
    }
    
    public String getVersion()
    {
        return "9.1.8";
    }
    
    /**
     * The maximum API version is a whole int, while the minimum is a string carrying a
     * finer-grained version.
     */
    public int getMaximumApiVersion()
    {
        return 4;
    }
    
    public String getMinimumApiVersion()
    {
        return "4.918";
    }

    public DocumentOperation[] getDocumentOperations()
    {
        // The first argument picks the alphabet and the second is the flag that the bootstrap
        // variants below set to true.
        TreeBuildOperation nuc = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        TreeBuildOperation aa = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, false);
        TreeBuildOperation bootstrapNuc = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true);
        TreeBuildOperation bootstrapAA = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, true);
        TreeBuildFromTreesOperation consensus = new TreeBuildFromTreesOperation();

        // Only the non-bootstrap instances nuc and aa are passed in, keyed by their alphabets.
        DocumentOperation alignFirstAndBuild = b.a("Tree Builder - Geneious",
                                                  StandardIcons.tree.getIcons(),
                                                  "Build_Tree_From_Alignment",
                com.nordedex.geneious.common.j.a(new Map[]{
                com.nordedex.geneious.common.j.a(SequenceDocument.Alphabet.NUCLEOTIDE, nuc),
                com.nordedex.geneious.common.j.a(SequenceDocument.Alphabet.PROTEIN, aa)
        }));

        // The nuc and aa objects appear both directly here and inside alignFirstAndBuild, so they
        // are shared rather than copied.
        return new DocumentOperation[] {consensus, bootstrapNuc, bootstrapAA, nuc, aa, alignFirstAndBuild};
    }
}
