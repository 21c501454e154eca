/*
 * Tests the coverage plugin's graph and its annotation generator on one four-read alignment. The
 * graph is created by the first graph factory, given the alignment through a property callback and
 * computed in the background before each draw. A recording proxy reports each filled rectangle as
 * a colour name with its top and height. The generator tests set coverage limits and read back the
 * low and high coverage annotations. They also check that the annotations-only mode refuses a
 * contig reference that has no CDS annotations.
 */
package com.nordedex.plugins.coverage;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.Color;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CoverageGraphPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /** Coverage per column: 1 1 2 2 4 4 3 3 1 1; the third read is reversed. */
    private static DefaultAlignmentDocument reads() {
        return new DefaultAlignmentDocument("reads",
                new DefaultNucleotideSequence("r1", "ACGTACGTAC"),
                new DefaultNucleotideSequence("r2", "--GTACGT--"),
                new DefaultNucleotideSequence("r3 (reversed)", "----ACGT--"),
                new DefaultNucleotideSequence("r4", "----AC----"));
    }

    /** Draws columns first..last in a 40 pixel high area; returns each filled rectangle as "colour y+height". */
    private static List<String> draw(SequenceGraph graph, int first, int last) {
        final List<String> rectangles = new ArrayList<>();
        // A one-element array holds the current colour, because the lambda can only capture
        // effectively final locals.
        final Color[] colour = new Color[1];
        GeneiousGraphics2D g = (GeneiousGraphics2D) Proxy.newProxyInstance(GeneiousGraphics2D.class.getClassLoader(), new Class[]{GeneiousGraphics2D.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("setColor")) {
                        colour[0] = (Color) args[0];
                    } else if (method.getName().equals("fillRect")) {
                        // The colour is read on every fill, so the drawing must set a colour
                        // before its first fill, or colour[0] is null and this throws.
                        String name = colour[0].equals(Color.green.darker()) ? "green" : colour[0].equals(Color.yellow.darker()) ? "yellow" : colour[0].equals(Color.red.darker()) ? "red" : "other";
                        // args[1] is the top y and args[3] the height, so "green 5+35" is a bar
                        // from y 5 to the bottom at 40.
                        rectangles.add(name + " " + args[1] + "+" + args[3]);
                    }
                    return null;
                });
        graph.draw(g, first, last, 0, 0, 9, 40, 10, 0, 0, 0, 0);
        return rectangles;
    }

    @Test
    public void graphShowsMeanCoverageAndStrandsAndLowCoverage() {
        SequenceGraphFactory factory = new CoverageGraphPlugin().getSequenceGraphFactories()[0];
        // Only the second flag differs from the call in noGraphWithoutLookAhead, which gets null
        // back.
        SequenceGraph graph = factory.createResidueBasedGraph(SequenceDocument.Alphabet.NUCLEOTIDE, true, false, true);
        // The callback supplies the alignment, and the calculation on the next line runs once,
        // before any draw call.
        graph.setPropertyRetrievalCallback(SequenceGraph.SequencePropertyRetriever.forAlignment(reads()));
        graph.performBackgroundCalculations(ProgressListener.EMPTY);

        // Columns 4 and 5 both have coverage 4, the maximum, so the bar fills all 40 pixels.
        assertEquals(Arrays.asList("green 0+40"), draw(graph, 4, 5));     // 4 of at most 4, both strands
        // Columns 4 to 7 have 4, 4, 3 and 3, a mean of 3.5; 40 * 3.5 / 4 = 35 pixels, with the top
        // at y 5.
        assertEquals(Arrays.asList("green 5+35"), draw(graph, 4, 7));    // mean 3.5
        // Columns 0 and 1 have coverage 1, so 40 * 1 / 4 = 10 pixels from y 30; only r1 covers
        // them.
        assertEquals(Arrays.asList("yellow 30+10"), draw(graph, 0, 1));   // 1 of 4, forward reads only

        graph.getOptions().setValue("showMin", true);
        // A minimum of 2 puts columns 0 and 1, with coverage 1, below it.
        graph.getOptions().setValue("minCoverage", 2);
        // the area shrinks by the 5 pixel strip, which is filled red below the low bar
        assertEquals(Arrays.asList("red 26+9", "red 36+5"), draw(graph, 0, 1));
    }

    @Test
    public void noGraphWithoutLookAhead() {
        SequenceGraphFactory factory = new CoverageGraphPlugin().getSequenceGraphFactories()[0];
        // With the second flag false the factory gives no graph.
        assertNull(factory.createResidueBasedGraph(SequenceDocument.Alphabet.NUCLEOTIDE, false, false, true));
    }

    @Test
    public void generatorAnnotatesLowAndHighCoverageRuns() throws Exception {
        AnnotatedPluginDocument alignment = DocumentUtilities.createAnnotatedPluginDocument(reads());
        SequenceAnnotationGenerator generator = new CoverageGraphPlugin().getSequenceAnnotationGenerators()[0];
        CoverageFindingOptions options = (CoverageFindingOptions) generator.getOptions(new AnnotatedPluginDocument[]{alignment}, null);
        // Coverage below 2 counts as low and above 3 as high, so columns 2 and 3 (coverage 2) and
        // 6 and 7 (coverage 3) are neither.
        options.setLowCoverageLimit(2);
        options.setHighCoverageLimit(3);
        options.setLowCoverageMergeTolerance(1);
        options.setHighCoverageMergeTolerance(1);

        List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = generator.generate(new AnnotatedPluginDocument[]{alignment}, null, ProgressListener.EMPTY, options);
        assertEquals(5, results.size());   // the result goes after the 4 reads, on the consensus
        List<String> found = new ArrayList<>();
        for (SequenceAnnotation annotation : results.get(4).getSequenceTracksToAdd().get(0).getSequenceAnnotations(ProgressListener.EMPTY)) {
            // Each annotation is written as type, name, then start-end of its interval.
            found.add(annotation.getType() + " " + annotation.getName() + " " + annotation.getInterval().getMinimumIndex() + "-" + annotation.getInterval().getMaximumIndex());
        }
        // Intervals are 1-based: columns 0-1 and 8-9 give low runs 1-2 and 9-10, and columns 4-5
        // give high run 5-6, each named with the coverage there, 1 or 4.
        assertEquals(Arrays.asList("Coverage - Low 1 1-2", "Coverage - Low 1 9-10", "Coverage - High 4 5-6"), found);
    }

    @Test
    public void annotationsOnlyModeNeedsAnnotationsOnTheReference() throws Exception {
        DefaultAlignmentDocument contig = new DefaultAlignmentDocument("contig",
                new DefaultNucleotideSequence("reference", "ACGTACGTAC"), new DefaultNucleotideSequence("read", "--GTACGT--"));
        // Marking the alignment a contig with row 0 as its reference makes the unannotated
        // "reference" row the one that is checked.
        contig.setContig(true);
        contig.setContigReferenceSequenceIndex(0);
        AnnotatedPluginDocument alignment = DocumentUtilities.createAnnotatedPluginDocument(contig);
        SequenceAnnotationGenerator generator = new CoverageGraphPlugin().getSequenceAnnotationGenerators()[0];
        CoverageFindingOptions options = (CoverageFindingOptions) generator.getOptions(new AnnotatedPluginDocument[]{alignment}, null);
        // In annotations-only mode the reference needs CDS annotations, and it has none, so
        // generate throws.
        options.setValue("findInOptions.annotationsOnly", true);
        try {
            generator.generate(new AnnotatedPluginDocument[]{alignment}, null, ProgressListener.EMPTY, options);
            fail();
        } catch (DocumentOperationException e) {
            assertTrue(e.getMessage().contains("doesn't have any annotations of type 'CDS'"));
        }
    }
}
