/*
 * Checks the properties view that NotesPlugin's first viewer factory builds, by rendering it
 * off-screen and reading back every label and text field it shows. shownTexts creates the viewer
 * and paints it once into an image. It then keeps draining the Swing event queue and rescanning
 * the component tree until the "Initializing Properties View" placeholder is gone. One test checks
 * a single document's name, description and read-only notice. The other checks that with two
 * documents a value they share appears while their differing names do not.
 */
package com.nordedex.plugins.notes;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NotesPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /**
     * Depth-first walk that appends the text of every JLabel and JTextComponent, a parent's text
     * before its children's; since every Swing component is a Container, children of labels and
     * text components are searched too.
     */
    private static void texts(Container container, List<String> texts) {
        for (Component component : container.getComponents()) {
            if (component instanceof JLabel) {
                texts.add(((JLabel) component).getText());
            } else if (component instanceof JTextComponent) {
                texts.add(((JTextComponent) component).getText());
            }
            if (component instanceof Container) {
                texts((Container) component, texts);
            }
        }
    }

    /** Shows the properties view (built on first paint) and returns the texts it shows. */
    private static List<String> shownTexts(AnnotatedPluginDocument... documents) throws Exception {
        JComponent component = new NotesPlugin().getDocumentViewerFactories()[0].createViewer(documents).getComponent();
        component.setSize(600, 500);
        component.setDoubleBuffered(false);
        component.paint(new BufferedImage(600, 500, BufferedImage.TYPE_INT_RGB).getGraphics());
        List<String> texts = new ArrayList<>();
        // Polls at most 100 times, 50 ms apart, so about five seconds; if the placeholder never
        // goes away the last scan is returned and the tests' assertions fail with it in their
        // message.
        for (int wait = 0; wait < 100; wait++) {
            Thread.sleep(50);
            // Waiting on an empty task lets every event queued before it, such as the view's own
            // updates, run first.
            SwingUtilities.invokeAndWait(() -> { });
            // Cleared each round so only the latest scan is returned, without texts left over from
            // earlier ones.
            texts.clear();
            texts(component, texts);
            if (!texts.contains("Initializing Properties View")) {
                break;
            }
        }
        return texts;
    }

    @Test
    public void propertiesOfADocumentAreShown() throws Exception {
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("alpha", "ACGT"));
        document.setFieldValue(DocumentField.DESCRIPTION_FIELD, "first sample");
        List<String> texts = shownTexts(document);
        assertTrue(texts.toString(), texts.contains("alpha"));
        assertTrue(texts.toString(), texts.contains("first sample"));
        // a document outside the local folders is shown read-only
        assertTrue(texts.toString(), texts.contains("<html><i>This document must be copied to your local folders before it can be edited.</i></html>"));
    }

    @Test
    public void differingValuesOfSeveralDocumentsAreLeftBlank() throws Exception {
        AnnotatedPluginDocument one = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("one", "ACGT"));
        AnnotatedPluginDocument two = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("two", "ACGT"));
        one.setFieldValue(DocumentField.DESCRIPTION_FIELD, "shared");
        two.setFieldValue(DocumentField.DESCRIPTION_FIELD, "shared");
        List<String> texts = shownTexts(one, two);
        assertTrue(texts.toString(), texts.contains("shared"));
        // The names one and two differ, so neither may appear; only the shared description is
        // filled in.
        assertFalse(texts.toString(), texts.contains("one"));
        assertFalse(texts.toString(), texts.contains("two"));
    }
}
