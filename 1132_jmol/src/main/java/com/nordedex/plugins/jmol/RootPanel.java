/*
 * Builds the viewer's Swing panel around one JmolPanel. The constructor creates the status label,
 * a ScriptWriter bound to the Jmol viewer, and a ControlPanel that scripts through that writer.
 * addComponents loads the document's structure text into Jmol, retrying after runtime errors. Only
 * on success does it lay out the Jmol panel, the status label and a collapsible control panel,
 * which it feeds per-model atom offsets. On failure the panel shows a message instead. Either way
 * the writer becomes ready, with output enabled or not. getDocument relies on addComponents having
 * run first.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.components.ExpanderPanel;
import com.nordedex.geneious.common.G;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.jmol.actions.JmolActionProvider;
import com.nordedex.plugins.jmol.controlpanel.ControlPanel;
import com.nordedex.plugins.jmol.controlpanel.structuretree.StructureTree;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jmol.api.JmolViewer;
import org.virion.jam.util.SimpleListener;

/**
 * Top level panel of the viewer, holding the Jmol panel, its status label and the collapsible control panel.
 */
class RootPanel extends JPanel {
    private final JmolPanel jmolPanel;
    private final ScriptWriter writer;
    private final ControlPanel controlPanel;
    private StatusLabel statusLabel;
    /**
     * Set by addComponents; until then getDocument throws IllegalStateException.
     */
    private AnnotatedPluginDocument document;

    private RootPanel(JmolPanel jmolPanel, final Runnable toRunOnSuccessfulCommand) {
        this.jmolPanel = jmolPanel;
        // The label has to exist before the writer is built, because the writer keeps it for
        // status text.
        statusLabel = getStatusLabel();
        writer = new ScriptWriter(jmolPanel.getViewer(), statusLabel);
        this.controlPanel = new ControlPanel(writer, toRunOnSuccessfulCommand);
    }

    static RootPanel get(Runnable toRunOnSuccessfulCommand) {
        return new RootPanel(new JmolPanel(), toRunOnSuccessfulCommand);
    }

    boolean addComponents(AnnotatedPluginDocument doc) {
        this.document = doc;
        MolecularStructureDocument molDoc = (MolecularStructureDocument)doc.getDocumentOrThrow(IllegalArgumentException.class);

        boolean docOpenedCorrectly = openDocumentInViewer(molDoc.getStructure(), 0);
        // This marks the writer ready in both cases, so scripts queued during loading are flushed
        // now. With false, later calls to sendScript are dropped.
        writer.setOutputEnabled(docOpenedCorrectly);

        if (docOpenedCorrectly) {
            setLayout(new BorderLayout());
            add(getJmolPanel(), BorderLayout.CENTER);
            add(statusLabel, BorderLayout.SOUTH);

            // Offsets can only be computed after the structure is loaded, because they read model
            // and atom counts from the Jmol viewer.
            controlPanel.setDocument(doc, getModelOffsets(getJmolViewer()));

            GPanel expanderContainer = new GPanel(new BorderLayout());
            ExpanderPanel expanderPanel = new ExpanderPanel(true);
            // Each expander event flips the control panel's visibility rather than reading the
            // expander's state.
            expanderPanel.addExpansionListener(new SimpleListener() {
                public void objectChanged() {
                    controlPanel.setVisible(!controlPanel.isVisible());
                }
            });

            expanderContainer.add(expanderPanel, BorderLayout.WEST);
            expanderContainer.add(controlPanel, BorderLayout.CENTER);
            add(expanderContainer, BorderLayout.EAST);
        }

        return docOpenedCorrectly;
    }

    /**
     * Returns real model number to viewer atom index offsets map
     */
    public Map<Integer, Integer> getModelOffsets(JmolViewer viewer) {
        // LinkedHashMap keeps the models in viewer order. Example: models numbered 1 and 2 with
        // 500 and 480 atoms give 1 to 0 and 2 to 500, so model 2's atoms start at overall index
        // 500.
        Map<Integer, Integer> offsets = new LinkedHashMap<Integer, Integer>();

        int currentOffset = 0;
        // The loop condition calls getModelCount on every test, so each test can again wait
        // through its retries.
        for (int i = 0; i < getModelCount(viewer); i++) {
            int modelNumber = viewer.getModelNumber(i);
            int modelSize = viewer.getAtomCountInModel(i);
            offsets.put(modelNumber, currentOffset);
            currentOffset += modelSize;
        }
        return offsets;
    }

    private static int getModelCount(JmolViewer viewer) {
        // Makes up to five tries, sleeping 100 ms after each NullPointerException, so the wait can
        // last about half a second.
        int attempts = 0;
        while (attempts < 5) {
            attempts++;

            try {
                return viewer.getModelCount();
            } catch (NullPointerException e) {
                ThreadUtilities.sleep(100);
            }
        }

        // When this check passes, one model is assumed instead of asking the viewer again.
        if (G.k()) {
            return 1;
        }

        // This final call sits outside any try, so a further NullPointerException reaches the
        // caller.
        return viewer.getModelCount();
    }

    JmolPanel getJmolPanel() {
        return jmolPanel;
    }

    JmolViewer getJmolViewer() {
        return jmolPanel.getViewer();
    }

    ScriptWriter getScriptWriter() {
        return writer;
    }

    public ExtendedPrintable getExtendedPrintable() {
        return jmolPanel.getExtendedPrintable();
    }

    /**
     * attempts counts earlier tries. A NullPointerException or OutOfMemoryError shows a message at
     * once. Any other RuntimeException recurses, so a call that starts at 0 makes up to six load
     * attempts before giving up.
     */
    private boolean openDocumentInViewer(String structureString, int attempts) {
        try {
            getJmolViewer().openStringInline(structureString);
        } catch (NullPointerException e) {
            showCantDisplayBecauseJmolSuxViewer();
            return false;
        } catch (OutOfMemoryError e) {
            showCantDisplayViewer("Geneious does not have enough memory to display this document in the structure viewer");
            return false;
        } catch (RuntimeException e) {
            if (attempts++ < 5) {
                return openDocumentInViewer(structureString, attempts);
            } else {
                showCantDisplayBecauseJmolSuxViewer();
                return false;
            }
        }
        return true;
    }

    private void showCantDisplayBecauseJmolSuxViewer() {
        showCantDisplayViewer("Geneious cannot display this molecule in the structure viewer due to a limitation of the third party software involved.");
    }

    private void showCantDisplayViewer(String message) {
        // Swaps the layout so the message label is laid out on its own in the panel.
        setLayout(new FlowLayout());
        add(new GLabel(message, false), BorderLayout.CENTER);
    }

    private StatusLabel getStatusLabel() {
        return new StatusLabel();
    }

    public StructureTree getTree() {
        return controlPanel.getTree();
    }

    public AnnotatedPluginDocument getDocument() {
        if(document == null) {
            throw new IllegalStateException("Called getDocument() but document was null. Ensure that you're not calling " +
                    "this before addComponents() has been called at least once.");
        }
        return document;
    }

    /**
     * Each call builds a new action provider, so a caller has to keep the instance it gets;
     * createViewer calls this once.
     */
    public JmolActionProvider getToolbar() {
        return new JmolActionProvider(getJmolViewer(), getScriptWriter());
    }

    /**
     * Label that shows mouse-control help by default. Status text can replace it, and
     * setDefaultText brings the help back.
     */
    public static class StatusLabel extends GLabel {
        StatusLabel() {
            super(getDefaultText(), true);
            resize();
        }

        public void setDefaultText() {
            setText(getDefaultText());
        }

        private static String getDefaultText() {
            return "<html>To <b>rotate</b>, click and drag. To <b>zoom</b>, hold shift key while dragging. To <b>pan</b>, hold shift then double click and drag.";
        }

        private void resize() {
            setHorizontalAlignment(SwingConstants.LEFT);
            // Keeps the natural height but sets the minimum width to zero, so the label can shrink
            // below the width of its text.
            Dimension minimumSize = getMinimumSize();
            setMinimumSize(new Dimension(0, minimumSize.height));
        }
    }

}
