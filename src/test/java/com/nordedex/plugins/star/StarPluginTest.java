/*
 * Runs the STAR RNA-seq mapper that the plugin offers as its first assembler against small
 * synthetic references and checks what it reports back. map wraps reads and a single reference in
 * an AssemblerInput, runs the mapper with its default options and returns a Collector holding the
 * contigs and the report text passed to the callback. One test maps error-free reads cut from a
 * random genome; the other makes STAR fail and expects a DocumentOperationException.
 */
package com.nordedex.plugins.star;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class StarPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /** Collects what the mapper hands back. */
    private static class Collector extends Assembler.Callback {
        /**
         * Each contig the mapper reports is kept in arrival order; the consensus and the flag
         * passed alongside it are ignored.
         */
        final List<SequenceAlignmentDocument> contigs = new ArrayList<>();
        /**
         * Only the latest report fragment is kept, because each call replaces it.
         */
        String report;

        @Override
        public void addContigDocument(SequenceAlignmentDocument contig, NucleotideSequenceDocument contigConsensus, boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, ProgressListener progressListener) {
            contigs.add(contig);
        }

        @Override
        public void addUnusedRead(AssemblerInput.Read readNotUsed, ProgressListener progressListener) {
        }

        @Override
        public void addUnusedReads(SequenceListDocument unusedReads, ProgressListener progressListener) {
        }

        @Override
        public void addAssemblyReportText(String textAsHtmlFragment) {
            report = textAsHtmlFragment;
        }
    }

    private static AnnotatedPluginDocument sequence(String name, String residues) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, residues));
    }

    private static Collector map(AnnotatedPluginDocument reference, List<AnnotatedPluginDocument> reads) throws DocumentOperationException {
        // The cast relies on the plugin's first assembler being a StarRnaSeqMapper.
        StarRnaSeqMapper mapper = (StarRnaSeqMapper) new StarPlugin().getAssemblers()[0];
        AssemblerInput input = new AssemblerInput(reads, List.of(reference));
        Collector collector = new Collector();
        // Options come from getOptions with both arguments null, so the mapper runs with its
        // default settings.
        mapper.assemble(mapper.getOptions(null, null), input, ProgressListener.EMPTY, collector);
        return collector;
    }

    @Test
    public void readsMapToTheReference() throws Exception {
        // A fixed seed makes the 600-base genome the same on every run, so the test result is
        // repeatable.
        Random random = new Random(7);
        StringBuilder genome = new StringBuilder();
        for (int i = 0; i < 600; i++) {
            genome.append("ACGT".charAt(random.nextInt(4)));
        }
        List<AnnotatedPluginDocument> reads = new ArrayList<>();
        // Three 60-base reads copied exactly from positions 20, 150 and 300; the last ends at 360,
        // well inside the 600 bases.
        for (int start : new int[]{20, 150, 300}) {
            reads.add(sequence("read" + start, genome.substring(start, start + 60)));
        }
        Collector collector = map(sequence("chr1", genome.toString()), reads);

        assertEquals(1, collector.contigs.size());
        SequenceAlignmentDocument contig = collector.contigs.get(0);
        assertEquals(0, contig.getContigReferenceSequenceIndex());
        // Gap characters are removed before comparing, so the reference row of the contig must
        // still spell the whole genome.
        assertEquals(genome.toString(), contig.getSequence(0).getSequenceString().replace("-", ""));
        // The reference plus the three reads gives 4 rows.
        assertEquals(4, contig.getNumberOfSequences());
        // The report is expected to count all three reads as uniquely mapped; the report text
        // itself is the failure message.
        assertTrue(collector.report, collector.report.contains("Uniquely mapped reads number |\t3"));
    }

    @Test
    public void starFailureBecomesOperationError() throws Exception {
        // A one-base reference gives STAR an index size it refuses.
        try {
            map(sequence("tiny", "A"), List.of(sequence("read", "ACGTACGTACGTACGTACGTACGT")));
            fail("STAR should have failed");
        } catch (DocumentOperationException expected) {
            // STAR's failure is reported as an operation error
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Generating genome indexes files failed"));
        }
    }
}
