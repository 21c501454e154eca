/*
 * Runs the mutation finder's first annotation generator on small in-memory alignments and checks
 * where polymorphisms are annotated. With a reference row set, changes show up in the reference's
 * result and not in the other rows' results. With -1, an extra fifth result after the four rows
 * carries the variant. Minimum coverage is lowered to 2 so that four rows are enough.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class MutationFinderPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /**
     * Rows are named s0, s1 and so on in argument order; referenceIndex picks the reference row,
     * and the second test passes -1 for none.
     */
    private static List<SequenceAnnotationGenerator.AnnotationGeneratorResult> find(int referenceIndex, String... residues) throws Exception {
        DefaultNucleotideSequence[] sequences = new DefaultNucleotideSequence[residues.length];
        for (int i = 0; i < residues.length; i++) {
            sequences[i] = new DefaultNucleotideSequence("s" + i, residues[i]);
        }
        DefaultAlignmentDocument alignment = new DefaultAlignmentDocument("aln", sequences);
        alignment.setContigReferenceSequenceIndex(referenceIndex);
        AnnotatedPluginDocument[] documents = {DocumentUtilities.createAnnotatedPluginDocument(alignment)};
        SequenceAnnotationGenerator generator = new MutationFinderPlugin().getSequenceAnnotationGenerators()[0];
        Options options = generator.getOptions(documents, null);
        // Without this lower threshold, three or four covering reads might not count as a
        // polymorphism; 2 keeps both cases above the cut.
        options.setValue("findPolymorphisms.minimumCoverage", 2);
        return generator.generate(documents, null, ProgressListener.EMPTY, options);
    }

    @Test
    public void snpAgainstTheReferenceIsAnnotated() throws Exception {
        // Three of the four rows have T at position 5, counting from 1, where the reference has A,
        // so coverage is 3. A to T swaps a purine for a pyrimidine, hence the transversion type,
        // and row 1's result stays empty.
        List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = find(0, "ACGTACGTAC", "ACGTTCGTAC", "ACGTTCGTAC", "ACGTTCGTAC");
        assertEquals(4, results.size());
        List<SequenceAnnotation> found = results.get(0).getAnnotationsToAdd();
        assertEquals(1, found.size());
        assertEquals(5, found.get(0).getInterval().getMinimumIndex());
        assertEquals(5, found.get(0).getInterval().getMaximumIndex());
        assertEquals("A -> T", found.get(0).getQualifierValue("Change"));
        assertEquals("3", found.get(0).getQualifierValue("Coverage"));
        assertEquals("SNP (transversion)", found.get(0).getQualifierValue("Polymorphism Type"));
        assertEquals(0, results.get(1).getAnnotationsToAdd().size());
    }

    @Test
    public void withoutReferenceThePolymorphismGoesOnTheConsensus() throws Exception {
        // Two rows have T and two have G at position 4, counting from 1, so the consensus result
        // gets one annotation named G/T with a 50.0%/50.0% frequency.
        List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = find(-1, "ACGTACGTAC", "ACGTACGTAC", "ACGGACGTAC", "ACGGACGTAC");
        assertEquals(5, results.size());
        List<SequenceAnnotation> found = results.get(4).getAnnotationsToAdd();
        assertEquals(1, found.size());
        assertEquals(4, found.get(0).getInterval().getMinimumIndex());
        assertEquals("G/T", found.get(0).getName());
        assertEquals("50.0%/50.0%", found.get(0).getQualifierValue("Variant Frequency"));
    }
}
