/*
 * Swing panel that loads a structure into a Jmol viewer and lays out the viewer, a status line and
 * a collapsible control panel. Construction only wires the viewer, script writer and control panel
 * together. addComponents must be called before getDocument, and it decides whether the full
 * layout or only an error message is shown. Jmol calls that occasionally throw
 * NullPointerException are retried a fixed number of times before giving up.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.components.ExpanderPanel;
import com.nordedex.geneious.common.BuildInfo;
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
import org.jmol.viewer.Viewer;

class RootPanel extends JPanel {
    private final JmolPanel jmolPanel;
    private final ScriptWriter writer;
    private final ControlPanel controlPanel;
    private final StatusLabel statusLabel;
    /**
     * Stays null until addComponents runs; getDocument relies on this to detect calls made too
     * early.
     */
    private AnnotatedPluginDocument document;

    /**
     * Order matters: the status label must exist before the script writer that reports to it, and
     * the writer must exist before the control panel that sends commands through it.
     */
    private RootPanel(JmolPanel jmolPanel, final Runnable toRunOnSuccessfulCommand) {
        this.jmolPanel = jmolPanel;
        statusLabel = getStatusLabel();
        writer = new ScriptWriter(jmolPanel.getViewer(), statusLabel);
        controlPanel = new ControlPanel(writer, toRunOnSuccessfulCommand);
    }

    static RootPanel get(Runnable toRunOnSuccessfulCommand) {
        return new RootPanel(new JmolPanel(), toRunOnSuccessfulCommand);
    }

    /**
     * If the structure fails to open, the panel shows only a message, and the writer is disabled
     * so the controls send no commands.
     */
    void addComponents(AnnotatedPluginDocument doc) {
        document = doc;
        // A document that cannot be loaded raises IllegalArgumentException here, before anything
        // is added to the panel.
        MolecularStructureDocument structureDocument = (MolecularStructureDocument) doc.getDocumentOrThrow(IllegalArgumentException.class);
        boolean wasSuccess = openDocumentInViewer(structureDocument.getStructure(), 0);
        writer.setEnabled(wasSuccess);
        if (wasSuccess) {
            setLayout(new BorderLayout());
            add(getJmolPanel(), BorderLayout.CENTER);
            add(statusLabel, BorderLayout.SOUTH);

            controlPanel.setDocument(doc, getModelOffsets(getJmolViewer()));

            GPanel eastPanel = new GPanel(new BorderLayout());
            final ExpanderPanel expander = new ExpanderPanel(true);
            // Each expansion event flips the control panel's visibility, so the first event hides
            // it.
            expander.addExpansionListener(() -> controlPanel.setVisible(!controlPanel.isVisible()));
            eastPanel.add(expander, BorderLayout.WEST);
            eastPanel.add(controlPanel, BorderLayout.CENTER);

            add(eastPanel, BorderLayout.EAST);
        }
    }

    /**
     * Maps each model number to the running total of the atom counts returned for the models
     * before it. The LinkedHashMap keeps model-index order, and the first model always starts at
     * offset 0.
     */
    public Map<Integer, Integer> getModelOffsets(JmolViewer viewer) {
        Map<Integer, Integer> modelOffsets = new LinkedHashMap<>();
        int atomCount = 0;
        for (int i = 0; i < getModelCount(viewer); i++) {
            int modelNumber = viewer.getModelNumber(i);
            int atomsInModel = tryGetAtomCountInModel((Viewer) viewer, i);
            modelOffsets.put(modelNumber, atomCount);
            atomCount += atomsInModel;
        }
        return modelOffsets;
    }

    private static int tryGetAtomCountInModel(Viewer viewer, int i) {
        return viewer.ms.ac;
    }

    /**
     * Jmol occasionally throws a NullPointerException when asked for the model count.
     * Callers retry a number of times because it usually comes good on a later attempt.
     */
    private static int tryGetModelCount(Viewer viewer) {
        return viewer.ms.mc;
    }

    /**
     * Tries up to five times, sleeping 100 ms after each NullPointerException. After that, release
     * builds assume a single model, while other builds make a sixth call whose exception reaches
     * the caller.
     */
    private static int getModelCount(JmolViewer viewer) {
        int attempts = 5;
        for(int i = 0; i < attempts; i++) {
            try {
                return tryGetModelCount((Viewer) viewer);
            } catch (NullPointerException e) {
                ThreadUtilities.sleep(100);
            }
        }
        //in release builds fall back to a single model instead of letting the exception through
        if(BuildInfo.isReleaseBuild()) {
            return 1;
        }
        return tryGetModelCount((Viewer) viewer);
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
     * NullPointerException and OutOfMemoryError fail at once with a message. Other runtime
     * exceptions are retried recursively: a call starting at 0 recurses with 1 to 5, so there are
     * up to six attempts before the message is shown.
     */
    private boolean openDocumentInViewer(String structure, int attempts) {
        try {
            getJmolViewer().openStringInline(structure);
            return true;
        } catch (NullPointerException e) {
            //Jmol occasionally throws NullPointerExceptions from deep inside when opening a structure
            showCantDisplayBecauseJmolSuxViewer();
            return false;
        } catch (OutOfMemoryError e) {
            showCantDisplayViewer("Geneious does not have enough memory to display this document in the structure viewer");
            return false;
        } catch (RuntimeException e) {
            if(attempts++ < 5) {
                return openDocumentInViewer(structure, attempts);
            }
            showCantDisplayBecauseJmolSuxViewer();
            return false;
        }
    }

    private void showCantDisplayBecauseJmolSuxViewer() {
        showCantDisplayViewer("Geneious cannot display this molecule in the structure viewer due to a limitation of the third party software involved.");
    }

    /**
     * Switches to FlowLayout and adds only the message label; none of the viewer components are
     * added on this path.
     */
    private void showCantDisplayViewer(String message) {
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
        if (document == null) {
            throw new IllegalStateException("Called getDocument() but document was null. Ensure that you're not calling " +
                    "this before addComponents() has been called at least once.");
        }
        return document;
    }

    /**
     * Builds a new provider on each call, bound to this panel's viewer and script writer.
     */
    public JmolActionProvider getToolbar() {
        return new JmolActionProvider(getJmolViewer(), getScriptWriter());
    }

    /**
     * Status line that starts with mouse-control instructions; setDefaultText puts them back after
     * other messages have been shown.
     */
    public static class StatusLabel extends GLabel {
        StatusLabel() {
            super(getDefaultText(), true);
            resize();
        }

        public void setDefaultText() {
            this.setText(getDefaultText());
        }

        private static String getDefaultText() {
            return "<html>To <b>rotate</b>, click and drag. To <b>zoom</b>, hold shift key while dragging. To <b>pan</b>, hold shift then double click and drag.";
        }

        /**
         * Setting the minimum width to 0 stops the long instruction text from forcing a wide
         * minimum on the surrounding layout, while the minimum height is kept.
         */
        private void resize() {
            setHorizontalAlignment(SwingConstants.LEFT);
            Dimension oldMinSize = getMinimumSize();
            setMinimumSize(new Dimension(0, oldMinSize.height));
        }
    }
}
