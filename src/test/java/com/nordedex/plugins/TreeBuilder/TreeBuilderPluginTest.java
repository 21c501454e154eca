/*
 * Runs the tree-builder plugin's document operations, chosen by their index in
 * getDocumentOperations, against a started test program. The inputs are small alignments,
 * unaligned protein sequences and a set of Newick trees. Each test takes the operation's default
 * options, changes some of them, runs the operation without progress reporting, and checks the
 * result's name, tree type and taxon count. Index 0 is used for trees, 1 for a bootstrap run, 3
 * for a nucleotide alignment, 4 for protein sequences and 5 for a protein alignment. Reordering
 * the plugin's operations therefore breaks these tests.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.evolution.graphs.Node;
import jebl.evolution.io.NewickImporter;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.StringReader;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TreeBuilderPluginTest {

    /**
     * Five 20-base sequences that differ from the first at 0, 1, 4, 7 and 9 sites. Their distances
     * are therefore unequal, and the tree has distinct groups.
     */
    private static final String[] NUCLEOTIDES = {"ACGTACGTACGTACGTACGT", "ACGTACGTACGTACGTACGA", "ACGTTCGTACGAACGTACTA", "TCGTTCGAACGAACCTACTA", "TCGATCGAACGAACCTTCTA"};

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    private static DocumentOperation operation(int index) {
        // A new plugin is created on each call, and the index selects the operation by its
        // position.
        return new TreeBuilderPlugin().getDocumentOperations()[index];
    }

    /**
     * count can be at most 5, the number of entries in NUCLEOTIDES. Sequences are named n0, n1 and
     * so on, which lets the bootstrap test name "n4" as the outgroup.
     */
    private static AnnotatedPluginDocument nucleotideAlignment(int count) {
        DefaultNucleotideSequence[] sequences = new DefaultNucleotideSequence[count];
        for (int i = 0; i < count; i++) {
            sequences[i] = new DefaultNucleotideSequence("n" + i, NUCLEOTIDES[i]);
        }
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument("aln", sequences));
    }

    private static List<AnnotatedPluginDocument> run(DocumentOperation operation, AnnotatedPluginDocument[] documents, Options options) throws DocumentOperationException {
        return operation.performOperation(documents, ProgressListener.EMPTY, options);
    }

    @Test
    public void nucleotideAlignmentGivesATreeOfItsSequences() throws Exception {
        DocumentOperation operation = operation(3);
        AnnotatedPluginDocument[] documents = {nucleotideAlignment(5)};
        List<AnnotatedPluginDocument> results = run(operation, documents, operation.getOptions(documents));
        assertEquals(1, results.size());
        // The result is named from the alignment name "aln" plus " tree". Five sequences give five
        // taxa and five tips.
        assertEquals("aln tree", results.get(0).getName());
        Tree tree = ((SameTaxaTreesDocument) results.get(0).getDocument()).getTrees().get(0);
        assertEquals(5, tree.getTaxa().size());
        assertEquals(5, tree.getExternalNodes().size());
    }

    @Test
    public void bootstrapGivesAConsensusTreeRootedOnTheOutgroup() throws Exception {
        DocumentOperation operation = operation(1);
        AnnotatedPluginDocument[] documents = {nucleotideAlignment(5)};
        Options options = operation.getOptions(documents);
        // The option keys are dotted paths inside the operation's options. There are 20 resamples
        // with a fixed random seed of 7, and the outgroup is "n4", the sequence 9 sites away from
        // n0.
        options.setValue("treeBuilding.resampleTree", true);
        options.setValue("treeBuilding.numberOfSamples", 20);
        options.setValue("treeBuilding.randomSeed", 7);
        options.setStringValue("treeBuilding.outgroup", "n4");
        List<AnnotatedPluginDocument> results = run(operation, documents, options);
        assertEquals("aln consensus tree", results.get(0).getName());
        Tree consensus = ((SameTaxaTreesDocument) results.get(0).getDocument()).getTrees().get(0);
        // With an outgroup set, the consensus is expected to be a rooted tree.
        assertTrue(consensus instanceof RootedTree);
        assertEquals(5, consensus.getTaxa().size());
    }

    @Test
    public void proteinSequencesAreAlignedPairwiseIntoATree() throws Exception {
        DocumentOperation operation = operation(4);
        // Four unaligned 15-residue proteins, each in its own document. The operation is expected
        // to align them pairwise itself and to return a TreeBuilderDocument rather than a tree
        // set.
        String[] residues = {"MKVLAAGIVGLLLAQ", "MKVLAAGIVGLLIAQ", "MKILSAGIVGLMIAE", "MRILSTGLVGLMIAE"};
        AnnotatedPluginDocument[] documents = new AnnotatedPluginDocument[residues.length];
        for (int i = 0; i < residues.length; i++) {
            documents[i] = DocumentUtilities.createAnnotatedPluginDocument(new DefaultAminoAcidSequence("p" + i, residues[i]));
        }
        List<AnnotatedPluginDocument> results = run(operation, documents, operation.getOptions(documents));
        assertEquals(1, results.size());
        Tree tree = ((TreeBuilderDocument) results.get(0).getDocument()).getTree();
        assertEquals(4, tree.getTaxa().size());
    }

    @Test
    public void legacyAlignmentEntryPassesAProteinAlignmentToTheProteinBuilder() throws Exception {
        // Index 5 takes a single protein alignment document. Its result is expected to be named
        // "prot tree" and to hold a tree of four taxa.
        DocumentOperation operation = operation(5);
        AnnotatedPluginDocument[] documents = {DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument("prot",
                new DefaultAminoAcidSequence("a", "MKVLAAGIVG"), new DefaultAminoAcidSequence("b", "MKVLSAGIVG"),
                new DefaultAminoAcidSequence("c", "MRILSTGLVG"), new DefaultAminoAcidSequence("d", "MRILSTGLIA")))};
        List<AnnotatedPluginDocument> results = run(operation, documents, operation.getOptions(documents));
        assertEquals("prot tree", results.get(0).getName());
        assertEquals(4, ((SameTaxaTreesDocument) results.get(0).getDocument()).getTrees().get(0).getTaxa().size());
    }

    @Test
    public void alignmentOfTwoSequencesIsRefused() throws Exception {
        DocumentOperation operation = operation(3);
        // Two sequences are below the minimum of three, so the operation must throw with the exact
        // message checked below.
        AnnotatedPluginDocument[] documents = {nucleotideAlignment(2)};
        try {
            run(operation, documents, operation.getOptions(documents));
            fail("expected a DocumentOperationException");
        } catch (DocumentOperationException e) {
            assertEquals("Tree cannot be built because selected alignment doesn't contain at least 3 sequences", e.getMessage());
        }
    }

    @Test
    public void consensusOfATreeSetKeepsTheMajorityGrouping() throws Exception {
        NewickImporter importer = new NewickImporter(new StringReader(
                "((A:1,B:1):1,(C:1,D:1):1);\n((A:1,B:1):1,(C:1,D:1):1);\n((A:1,C:1):1,(B:1,D:1):1);\n"), false);
        List<Tree> trees = importer.importTrees();
        AnnotatedPluginDocument[] documents = {DocumentUtilities.createAnnotatedPluginDocument(new DefaultSameTaxaTreesDocument(trees, "three trees", null))};
        DocumentOperation operation = operation(0);
        Options options = operation.getOptions(documents);
        // With this option on, the run is expected to return one document, named from the input
        // name plus " consensus".
        options.setValue(TreeBuildFromTreesOperation.saveConsensusSeparatelyKey, true);
        List<AnnotatedPluginDocument> results = run(operation, documents, options);
        assertEquals(1, results.size());
        assertEquals("three trees consensus", results.get(0).getName());
        RootedTree consensus = (RootedTree) ((SameTaxaTreesDocument) results.get(0).getDocument()).getTrees().get(0);
        assertEquals(4, consensus.getExternalNodes().size());
        Node a = consensus.getNode(Taxon.getTaxon("A"));
        // A's parent must have exactly two children, one of them B. This holds only if the
        // consensus kept the A+B grouping and did not merge it into a larger node.
        List<Node> siblings = consensus.getChildren(consensus.getParent(a));
        assertEquals(2, siblings.size());
        assertTrue(siblings.contains(consensus.getNode(Taxon.getTaxon("B"))));
    }
}
