/*
 * Checks three parts of the document model on their own, with no program start-up. A nucleotide
 * sequence with one annotation keeps its name, residues and annotation list, and that annotation
 * survives an XML round trip. Boolean and integer option values can be set, read back, and copied
 * through XML into a second Options that has the same definitions. An interval whose ends are
 * given in reverse reports ordered bounds and a right-to-left direction. Each test builds its own
 * objects, so the tests share no state and can run in any order.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import org.jdom.Element;
import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NucleotideDocumentModelTest {

    @Test
    public void annotatedSequenceKeepsItsResiduesAndAnnotations() throws Exception {
        DefaultNucleotideSequence sequence = new DefaultNucleotideSequence("seq1", "a test sequence", "ACGTACGTAA", new Date(0));
        // The interval covers indices 2 to 5, read left to right. The round trip below compares
        // this interval with the parsed one, so the check depends on interval equality, not on
        // identity.
        SequenceAnnotation gene = new SequenceAnnotation("gene1", "gene",
                new SequenceAnnotationInterval(2, 5, SequenceAnnotationInterval.Direction.leftToRight));
        sequence.setAnnotations(Arrays.asList(gene));

        assertEquals("seq1", sequence.getName());
        assertEquals("ACGTACGTAA", sequence.getSequenceString());
        assertEquals(1, sequence.getSequenceAnnotations().size());

        Element xml = gene.toXML();
        SequenceAnnotation back = new SequenceAnnotation(xml);
        assertEquals("gene1", back.getName());
        assertEquals("gene", back.getType());
        assertEquals(gene.getIntervals().get(0), back.getIntervals().get(0));
    }

    @Test
    public void optionValuesAreReadSetAndRestoredFromXml() {
        Options options = new Options(NucleotideDocumentModelTest.class);
        options.addBooleanOption("translate", "Translate", false);
        options.addIntegerOption("frame", "Frame", 1, 1, 3);
        options.setValue("translate", true);
        options.setValue("frame", 2);
        assertEquals(true, options.getValue("translate"));
        assertEquals(2, options.getValue("frame"));

        // The restored Options declares the same two options, with the same defaults, before it
        // reads the XML written by the first instance. The test then expects the non-default
        // values true and 2, not the defaults false and 1.
        Options restored = new Options(NucleotideDocumentModelTest.class);
        restored.addBooleanOption("translate", "Translate", false);
        restored.addIntegerOption("frame", "Frame", 1, 1, 3);
        restored.valuesFromXML(options.valuesToXML("options"));
        assertEquals(true, restored.getValue("translate"));
        assertEquals(2, restored.getValue("frame"));
    }

    @Test
    public void annotationIntervalKeepsItsDirectionAndBounds() {
        // The start is 9 and the end is 4. The bounds are expected back in order as 4 and 9, and
        // the direction as right to left because the start is greater than the end. Index 6 lies
        // inside the interval and 10 lies past the maximum.
        SequenceAnnotationInterval reverse = new SequenceAnnotationInterval(9, 4);
        assertEquals(4, reverse.getMinimumIndex());
        assertEquals(9, reverse.getMaximumIndex());
        assertEquals(SequenceAnnotationInterval.Direction.rightToLeft, reverse.getDirection());
        assertTrue(reverse.contains(6));
        assertFalse(reverse.contains(10));
    }
}
