/*
 * Tests the consensus operation on small nucleotide alignments built by the alignment helper. The
 * first test runs the plugin's first operation with default options on two alignments and checks
 * one consensus per alignment, with its name and residues. The second sets a threshold of 100
 * percent and a custom name suffix, and checks that a column whose residues disagree becomes an
 * ambiguity code.
 */
package com.nordedex.plugins.consensus;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class ConsensusPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /**
     * Rows are named after the alignment plus their index, for example "first0", "first1" and
     * "first2".
     */
    private static AnnotatedPluginDocument alignment(String name, String... residues) {
        DefaultNucleotideSequence[] sequences = new DefaultNucleotideSequence[residues.length];
        for (int i = 0; i < residues.length; i++) {
            sequences[i] = new DefaultNucleotideSequence(name + i, residues[i]);
        }
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument(name, sequences));
    }

    @Test
    public void eachAlignmentGetsItsMajorityConsensus() throws Exception {
        DocumentOperation operation = new ConsensusPlugin().getDocumentOperations()[0];
        // In "first", the third column holds G, G and T, so the majority gives ACGT; in "second",
        // the last column holds C, A and A, giving GGCA.
        AnnotatedPluginDocument[] documents = {alignment("first", "ACGT", "ACGT", "ACTT"), alignment("second", "GGCC", "GGCA", "GGCA")};
        List<AnnotatedPluginDocument> results = operation.performOperation(documents, ProgressListener.EMPTY, operation.getOptions(documents));
        assertEquals(2, results.size());
        // With default options the name is the alignment's name followed by " consensus sequence".
        assertEquals("first consensus sequence", results.get(0).getName());
        assertEquals("ACGT", ((SequenceDocument) results.get(0).getDocument()).getSequenceString());
        assertEquals("GGCA", ((SequenceDocument) results.get(1).getDocument()).getSequenceString());
    }

    @Test
    public void identicalThresholdCallsAmbiguities() throws Exception {
        DocumentOperation operation = new ConsensusPlugin().getDocumentOperations()[0];
        AnnotatedPluginDocument[] documents = {alignment("aln", "ACGT", "ACGT", "ACTT")};
        Options options = operation.getOptions(documents);
        // The threshold is set from a string, and at 100 the G, G, T column has no single agreed
        // base.
        options.setStringValue("thresholdPercent", "100");
        // The appended text replaces the default suffix, giving "aln strict".
        options.setValue("textToAppend", "strict");
        List<AnnotatedPluginDocument> results = operation.performOperation(documents, ProgressListener.EMPTY, options);
        assertEquals("aln strict", results.get(0).getName());
        // K is the IUPAC code for G or T, the two residues in the third column.
        assertEquals("ACKT", ((SequenceDocument) results.get(0).getDocument()).getSequenceString());
    }
}
