/*
 * Tests the domain viewer on a protein that supplies its own domain list. `DomainProtein` gives
 * two fixed domains and records, in a static field, the list the viewer passes to `getActions`;
 * that is how the test sees what the viewer selected. The drawing test sizes and lays out the
 * component by hand, finds the `DomainSequenceViewer` by recursive search and waits for the event
 * queue. It then paints into an image, looks for both domain colours and drives selection through
 * `setSelectedResidues`. A second test checks that plain proteins, which lack a domain list, are
 * refused.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.pfam.domain.DomainEntry;
import com.nordedex.plugins.pfam.domain.DomainSequenceDocument;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DomainViewerPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /**
     * `toString` returns the name so that a list of entries prints as "[Kinase]", which the
     * selection test compares against.
     */
    private static DomainEntry domain(final String name, final int start, final int end) {
        return new DomainEntry() {
            public int getStartIndex() { return start; }
            public int getEndIndex() { return end; }
            public String getName() { return name; }
            public String toString() { return name; }
        };
    }

    /** A protein carrying two domains; remembers the selection list the viewer hands to its actions. */
    public static class DomainProtein extends DefaultAminoAcidSequence implements DomainSequenceDocument {
        /**
         * On a 100-residue sequence, Kinase covers residues 10..39 and SH2 covers 60..89, with a
         * gap of 20 residues between them.
         */
        final List<DomainEntry> domains = Arrays.asList(domain("Kinase", 10, 39), domain("SH2", 60, 89));
        /**
         * Holds the list from the most recent `getActions` call; the test reads it right after
         * each selection call.
         */
        static List<DomainEntry> actionSelection;   // static: the viewer may be handed a copy of the document

        public DomainProtein() {
            // `new char[100]` is filled with '\0', so replacing that character yields 100 'M'
            // residues.
            super("withDomains", new String(new char[100]).replace('\0', 'M'));
        }

        public List<DomainEntry> getDomainEntries() {
            return domains;
        }

        /**
         * Records the selection and offers no actions, so the viewer has nothing further to act
         * on.
         */
        public List<GeneiousAction> getActions(List<DomainEntry> selected) {
            actionSelection = selected;
            return Collections.emptyList();
        }
    }

    /**
     * Depth-first search that returns the first viewer found, or null if there is none.
     */
    private static DomainSequenceViewer find(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof DomainSequenceViewer) {
                return (DomainSequenceViewer) component;
            }
            if (component instanceof Container) {
                DomainSequenceViewer found = find((Container) component);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void domainsAreDrawnInTheirColoursAndCanBeSelected() throws Exception {
        DomainProtein protein = new DomainProtein();
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(protein);
        JComponent component = new DomainViewerPlugin().getDocumentViewerFactories()[0].createViewer(new AnnotatedPluginDocument[]{document}).getComponent();
        // The component is never shown, so sizes and layout are set explicitly: first the outer
        // 900x300 component, then the scroll pane, which is assumed to be its first child, then
        // the viewport.
        component.setSize(900, 300);
        component.doLayout();
        JScrollPane scrollPane = (JScrollPane) component.getComponent(0);
        scrollPane.doLayout();
        scrollPane.getViewport().doLayout();
        DomainSequenceViewer viewer = find(component);
        // The viewer takes the viewport's size, so its width decides how residues are laid out
        // along a row.
        viewer.setSize(scrollPane.getViewport().getSize());
        SwingUtilities.invokeAndWait(() -> { });   // delivers the resize, which lays the domains out

        BufferedImage image = new BufferedImage(viewer.getWidth(), viewer.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Paints the whole viewer into an image of its own size so that every pixel can be
        // inspected.
        viewer.paint(image.getGraphics());
        Set<Integer> colours = new HashSet<>();
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // The mask drops the alpha byte, so values compare with `Color.getRGB()` masked
                // the same way.
                colours.add(image.getRGB(x, y) & 0xFFFFFF);
            }
        }
        // Each domain's colour must appear at least once in the image; where it appears is not
        // checked.
        assertTrue(colours.contains(DomainSequenceViewer.getColor("Kinase", false).getRGB() & 0xFFFFFF));
        assertTrue(colours.contains(DomainSequenceViewer.getColor("SH2", false).getRGB() & 0xFFFFFF));

        // at 3 pixels a residue on one row starting at x = 10, dragging over x 30..140 covers residues 7..43
        viewer.setSelectedResidues(new Point(30, 15), new Point(140, 15));
        // Residues 7..43 contain all of Kinase (10..39) and none of SH2 (60..89), so only Kinase
        // is handed to `getActions`.
        assertEquals("[Kinase]", DomainProtein.actionSelection.toString());
        viewer.setSelectedResidues(new Point(30, 15), new Point(30, 15));   // a click clears the selection
        assertTrue(DomainProtein.actionSelection.isEmpty());
    }

    @Test
    public void onlyDomainSequencesAreAccepted() {
        DocumentSelectionSignature[] signatures = new DomainViewerPlugin().getDocumentViewerFactories()[0].getSelectionSignatures();
        // A `DomainProtein` is accepted, while a plain `DefaultAminoAcidSequence` with no domain
        // list is refused.
        assertTrue(DocumentSelectionSignature.matches(signatures, Arrays.asList(DocumentUtilities.createAnnotatedPluginDocument(new DomainProtein()))));
        assertFalse(DocumentSelectionSignature.matches(signatures, Arrays.asList(DocumentUtilities.createAnnotatedPluginDocument(new DefaultAminoAcidSequence("plain", "MKV")))));
    }
}
