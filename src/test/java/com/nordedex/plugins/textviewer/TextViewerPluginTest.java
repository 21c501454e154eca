/*
 * Checks the text viewer from the plugin's first viewer factory on three kinds of document. A
 * short sequence's text must show up as soon as the viewer is made, while a 3000-residue sequence
 * must show nothing until the component is sized, laid out and painted once. A document with no
 * text to show must get no viewer at all, so the factory returns null.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TextViewerPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /**
     * Searches only the children of the container, depth-first, and returns the first JTextPane
     * found, or null.
     */
    private static JTextPane pane(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JTextPane) {
                return (JTextPane) component;
            }
            if (component instanceof Container) {
                JTextPane found = pane((Container) component);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String shownText(JComponent component) throws Exception {
        JTextPane pane = pane(component);
        // Reads the text from the pane's document model rather than getText, so the shown
        // characters come back without the markup used to render them.
        return pane.getDocument().getText(0, pane.getDocument().getLength());
    }

    private static DocumentViewer view(AnnotatedPluginDocument document) {
        DocumentViewerFactory factory = new TextViewerPlugin().getDocumentViewerFactories()[0];
        return factory.createViewer(new AnnotatedPluginDocument[]{document});
    }

    @Test
    public void shortDocumentIsRenderedAtOnce() throws Exception {
        // Seven residues count as short enough for the viewer to fill its text right away.
        DocumentViewer viewer = view(DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("tiny", "GATTACA")));
        String text = shownText(viewer.getComponent());
        assertTrue(text, text.contains("GATTACA"));
    }

    @Test
    public void longDocumentIsRenderedWhenFirstPainted() throws Exception {
        char[] residues = new char[3000];
        Arrays.fill(residues, 'C');
        DocumentViewer viewer = view(DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("big", new String(residues))));
        JComponent component = viewer.getComponent();
        // Before the component is first painted the pane is expected to hold nothing but
        // whitespace.
        assertEquals("", shownText(component).trim());
        // The component is sized and laid out by hand because no window ever shows it.
        component.setSize(500, 400);
        component.doLayout();
        component.paint(new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB).getGraphics());
        // Whitespace is removed because the rendered text may split the 3000 residues into lines
        // or blocks.
        assertTrue(shownText(component).replaceAll("\\s", "").contains(new String(residues)));
    }

    @Test
    public void documentWithoutHtmlGetsNoTextView() {
        // An operation record with empty input and output lists is expected to offer no text to
        // show.
        AnnotatedPluginDocument record = DocumentUtilities.createAnnotatedPluginDocument(new OperationRecordDocument(
                Collections.emptyList(), Collections.emptyList(), "op", 0, null));
        assertNull(view(record));
    }
}
