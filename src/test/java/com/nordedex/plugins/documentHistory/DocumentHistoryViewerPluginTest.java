/*
 * Tests that the document history viewer lists the entries added to a document's history.
 * shownTexts builds the first viewer for the document, paints it into an image to start loading,
 * and then polls until "Loading..." is gone. texts walks the whole component tree and gathers the
 * text of every label and text component. The test adds one entry with a description field and
 * checks that its label and value are shown together.
 */
package com.nordedex.plugins.documentHistory;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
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

import static org.junit.Assert.assertTrue;

public class DocumentHistoryViewerPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    private static void texts(Container container, List<String> texts) {
        // The search is depth-first and checks every component's children, since all Swing
        // components are also Containers.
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

    /** Shows the history viewer (loading starts on the first paint) and returns the texts it ends up showing. */
    private static List<String> shownTexts(AnnotatedPluginDocument document) throws Exception {
        JComponent component = new DocumentHistoryViewerPlugin().getDocumentViewerFactories()[0]
                .createViewer(new AnnotatedPluginDocument[]{document}).getComponent();
        // The component needs a size before painting, and the paint into an offscreen image is
        // what starts loading.
        component.setSize(500, 400);
        component.setDoubleBuffered(false);
        component.paint(new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB).getGraphics());
        List<String> texts = new ArrayList<>();
        // Polls up to 100 times at 50 ms, about 5 seconds, and returns the last texts even if
        // loading has not finished, so the assertion then fails.
        for (int wait = 0; wait < 100; wait++) {
            Thread.sleep(50);
            // Running an empty task on the event thread and waiting for it lets UI updates posted
            // earlier take effect before the texts are read.
            SwingUtilities.invokeAndWait(() -> { });
            // The list is cleared on each pass, so only the texts from the latest pass are
            // returned.
            texts.clear();
            texts(component, texts);
            if (!texts.contains("Loading...")) {
                break;
            }
        }
        return texts;
    }

    @Test
    public void historyEntriesAreListed() throws Exception {
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("s", "ACGT"));
        DocumentHistory history = document.getDocumentHistory();
        DocumentHistoryEntry entry = history.createDocumentHistoryEntry();
        // The viewer shows the label and the value joined by a space, which is the text the
        // assertion looks for.
        entry.addField("description", "Description:", "Trimmed primer ends");
        history.addHistoryEntry(entry);

        List<String> texts = shownTexts(document);
        assertTrue(texts.toString(), texts.contains("Description: Trimmed primer ends"));
    }
}
