/*
 * Tests the RNA fold plugin without running the fold program. A helper wraps the given bases in a
 * one-sequence document and builds a viewer from one of the plugin's two viewer factories. One
 * test checks that the viewer from the second factory builds a panel for bases containing U but
 * returns null for bases containing T. The other checks that asking the options for the program's
 * executable throws an IllegalStateException with a fixed message prefix.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.SwingUtilities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The fold itself comes from the Vienna RNAfold program, which is not installed here; these tests cover the
 * viewer's choice of sequences, its panel, and the error when the program is missing.
 */
public class RNAFoldPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    private static RNAFoldViewer viewer(boolean dnaFactory, String bases) {
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("seq", bases));
        // Index 0 is taken when dnaFactory is true and index 1 otherwise, so the helper relies on
        // the order of the plugin's factory array.
        DocumentViewerFactory factory = new RNAFoldPlugin().getDocumentViewerFactories()[dnaFactory ? 0 : 1];
        return (RNAFoldViewer) factory.createViewer(new AnnotatedPluginDocument[]{document});
    }

    @Test
    public void rnaViewerBuildsItsPanelOnlyForRna() throws Exception {
        final Object[] panels = new Object[2];
        // buildPanel creates Swing components, so both calls run on the event dispatch thread. The
        // results come back through the array, because a lambda cannot assign to local variables.
        SwingUtilities.invokeAndWait(() -> {
            panels[0] = viewer(false, "GGGAAACCCUUUGGG").buildPanel();
            panels[1] = viewer(false, "GGGAAACCCTTTGGG").buildPanel();
        });
        assertNotNull(panels[0]);
        assertNull("the RNA viewer leaves DNA to the DNA viewer", panels[1]);
    }

    @Test
    public void missingFoldProgramIsReported() {
        try {
            new RNAFoldOptions(false, false, false).getExecutable("RNAfold");
            fail("RNAfold is not installed next to the plugin");
        } catch (IllegalStateException e) {
            // Only the start of the message is compared, so text appended after the prefix does
            // not break the test.
            assertTrue(e.getMessage(), e.getMessage().startsWith("RNAFold executable is missing"));
        }
    }
}
