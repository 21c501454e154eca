/*
 * Tests the two source viewers on single nucleotide documents, reading the text they build. `show`
 * creates a viewer, paints its first scroll pane once into an off-screen image and then waits for
 * the event queue to drain. `text` then reads the first text component found by the recursive
 * `find`. The tests check that the document XML and the summary XML hold the expected values, that
 * long XML is cut until a button is pressed, and that the selection signature accepts one document
 * but not two.
 */
package com.nordedex.plugins.documentSourceViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DocumentSourceViewerPluginTest {

    @BeforeClass
    public static void initialize() {
        // Runs once, before any test in the class creates documents or viewers.
        TestGeneious.initialize();
    }

    /**
     * Walks the tree depth first, so a parent comes before its descendants and siblings keep
     * `getComponents` order; a matching container is both added and searched. The result is empty
     * when nothing matches, and the callers' `get(0)` would then throw
     * `IndexOutOfBoundsException`.
     */
    private static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

    /** Shows the viewer once (the text is built on the first paint) and returns its panel. */
    private static JComponent show(DocumentViewerFactory factory, AnnotatedPluginDocument document) throws Exception {
        JComponent component = factory.createViewer(new AnnotatedPluginDocument[]{document}).getComponent();
        // The component is never shown on screen, so the first scroll pane in walk order is sized
        // by hand to give the paint a nonzero area.
        JScrollPane scrollPane = find(component, JScrollPane.class).get(0);
        scrollPane.setSize(400, 300);
        // The graphics come from a throwaway 400x300 image; only the side effects of painting
        // matter here.
        scrollPane.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
        // An empty `invokeAndWait` task returns only after the events queued before it have run,
        // so any updates the paint posted are in place before the text is read.
        SwingUtilities.invokeAndWait(() -> { });
        return component;
    }

    private static String text(JComponent component) {
        // Takes the first text component in walk order, which is the one holding the XML.
        return find(component, JTextComponent.class).get(0).getText();
    }

    @Test
    public void sourceViewerShowsThePluginDocumentXml() throws Exception {
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("seqOne", "ACGTTGCA"));
        String xml = text(show(new DocumentSourceViewerPlugin().getDocumentViewerFactories()[0], document));
        // Both the residues and the sequence name must appear in the plugin document XML, and the
        // `hiddenFields` element must not.
        assertTrue(xml, xml.contains("ACGTTGCA"));
        assertTrue(xml, xml.contains("seqOne"));
        assertFalse(xml, xml.contains("<hiddenFields>"));
    }

    @Test
    public void summaryViewerShowsTheSummaryXml() throws Exception {
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("seqTwo", "ACGTTGCA"));
        String xml = text(show(new DocumentSourceViewerSummaryPlugin().getDocumentViewerFactories()[0], document));
        // The summary form writes the name and the length as elements; the length is 8 for the 8
        // residues "ACGTTGCA".
        assertTrue(xml, xml.contains("<name>seqTwo</name>"));
        assertTrue(xml, xml.contains("<sequence_length type=\"int\">8</sequence_length>"));
    }

    @Test
    public void longXmlIsCutUntilTheButtonIsPressed() throws Exception {
        char[] residues = new char[60000];
        Arrays.fill(residues, 'A');
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("long", new String(residues)));
        JComponent component = show(new DocumentSourceViewerPlugin().getDocumentViewerFactories()[0], document);
        // A length of 50004 that ends in the 4-character "\n..." means the shown text is the first
        // 50,000 characters followed by the marker.
        assertEquals(50004, text(component).length());
        assertTrue(text(component).endsWith("\n..."));
        // Keeps the last button whose label starts with "Show entire"; if none is found `button`
        // stays null and the next assertion throws `NullPointerException`.
        JButton button = null;
        for (JButton b : find(component, JButton.class)) {
            if (b.getText() != null && b.getText().startsWith("Show entire")) {
                button = b;
            }
        }
        // The XML carries 60,000 residues plus markup, so its size falls between 60,000 and 69,999
        // and is printed with a thousands separator.
        assertTrue(button.getText(), button.getText().matches("Show entire 6\\d,\\d\\d\\d bytes"));
        // `doClick` runs the button's listeners on this thread, and the text is read straight
        // after it without waiting on the event queue.
        button.doClick();
        assertTrue(text(component).length() > 60000);
        // The full text has to contain the whole 60,000-residue run, not only be longer than the
        // cut.
        assertTrue(text(component).contains(new String(residues)));
    }

    @Test
    public void onlyOneDocumentAtATime() {
        // Only the signatures are checked, so no viewer is built and no painting is needed.
        DocumentSelectionSignature[] signatures = new DocumentSourceViewerPlugin().getDocumentViewerFactories()[0].getSelectionSignatures();
        AnnotatedPluginDocument one = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("a", "AC"));
        AnnotatedPluginDocument two = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("b", "AC"));
        assertTrue(DocumentSelectionSignature.matches(signatures, Arrays.asList(one)));
        assertFalse(DocumentSelectionSignature.matches(signatures, Arrays.asList(one, two)));
    }
}
