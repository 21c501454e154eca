/*
 * Checks the grouping plugin's two operations: the first merges selected lists and loose sequences
 * into one sequence list, and the second splits a list into separate sequence documents. Each test
 * builds annotated documents in memory, fetches options for that exact selection and passes them
 * to performOperation.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class GroupSequencesPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /**
     * Builds a list that can carry both nucleotide and protein sequences. The name goes on the
     * annotated wrapper, and the grouping default name below is taken from it.
     */
    private static AnnotatedPluginDocument list(String name, List<NucleotideSequenceDocument> nucleotides, List<AminoAcidSequenceDocument> proteins) {
        AnnotatedPluginDocument list = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forBothSequenceTypes(nucleotides, proteins));
        list.setName(name);
        return list;
    }

    @Test
    public void listAndSequenceAreGroupedUnderTheListName() throws Exception {
        DocumentOperation operation = new GroupSequencesPlugin().getDocumentOperations()[0];
        AnnotatedPluginDocument primers = list("Primers", Arrays.<NucleotideSequenceDocument>asList(
                new DefaultNucleotideSequence("p1", "ACGT"), new DefaultNucleotideSequence("p2", "GGCC")), Collections.<AminoAcidSequenceDocument>emptyList());
        AnnotatedPluginDocument extra = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("seq", "TTTT"));
        extra.setName("extra");
        AnnotatedPluginDocument[] documents = {primers, extra};
        // The default name is the list name plus the total count: the 2 sequences in Primers plus
        // 1 loose sequence gives "Primers (3 Sequences)".
        Options options = operation.getOptions(documents);
        assertEquals("Primers (3 Sequences)", options.getValue("name"));
        List<AnnotatedPluginDocument> results = operation.performOperation(documents, ProgressListener.EMPTY, options);
        assertEquals(1, results.size());
        assertEquals("Primers (3 Sequences)", results.get(0).getName());
        // The loose sequence is appended after the list's own two, at index 2, and carries its
        // annotated name "extra" instead of the inner name "seq", with its residues unchanged.
        List<NucleotideSequenceDocument> grouped = ((SequenceListDocument) results.get(0).getDocument()).getNucleotideSequences();
        assertEquals(3, grouped.size());
        assertEquals("extra", grouped.get(2).getName());
        assertEquals("TTTT", grouped.get(2).getSequenceString());
    }

    @Test
    public void listIsSplitIntoSequenceDocuments() throws Exception {
        DocumentOperation operation = new GroupSequencesPlugin().getDocumentOperations()[1];
        AnnotatedPluginDocument mixed = list("mixed", Collections.<NucleotideSequenceDocument>singletonList(new DefaultNucleotideSequence("dna", "ACGT")),
                Collections.<AminoAcidSequenceDocument>singletonList(new DefaultAminoAcidSequence("protein", "MKV")));
        AnnotatedPluginDocument[] documents = {mixed};
        // Splitting one list with one DNA and one protein sequence gives the DNA first and the
        // protein second. The protein is still an amino-acid document, keeping both its name and
        // its residues MKV.
        List<AnnotatedPluginDocument> results = operation.performOperation(documents, ProgressListener.EMPTY, operation.getOptions(documents));
        assertEquals(2, results.size());
        assertEquals("dna", results.get(0).getName());
        assertEquals("MKV", ((SequenceDocument) results.get(1).getDocument()).getSequenceString());
        assertEquals(true, results.get(1).getDocument() instanceof AminoAcidSequenceDocument);
    }
}
