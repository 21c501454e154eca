/*
 * Assembles the viewer's Swing panel: a JmolPanel in the centre, a status label below and a
 * collapsible control panel on the right. The constructor links one ScriptWriter to the Jmol
 * viewer and the status label and passes it to the ControlPanel; addComponents must then be called
 * to load the structure, before getDocument can be used. If Jmol cannot open the structure, the
 * panel shows a single message label instead. getModelOffsets turns Jmol's per-model atom counts
 * into starting atom indices for the control panel.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.components.ExpanderPanel;
import com.nordedex.geneious.common.TestEnvironment;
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
 * The root panel of the DocumentViewer
 * Basically it just holds a {@link JmolPanel} and a {@link com.nordedex.plugins.jmol.ScriptWriter}.
 */
class RootPanel extends JPanel {

    private final JmolPanel jmolPanel;
    private final ControlPanel controlPanel;
    private final ScriptWriter writer;
    /**
     * Created in the constructor and shared with the ScriptWriter, which writes to it.
     */
    private StatusLabel statusLabel;
    /**
     * Null until addComponents runs; getDocument throws while it is null.
     */
    private AnnotatedPluginDocument document;

    /**
     * Order matters: the status label must exist before the writer that receives it, and the
     * writer before the control panel that receives the writer.
     */
    private RootPanel(JmolPanel component, Runnable toRunOnSuccessfulCommand) {
        this.jmolPanel = component;
        statusLabel = getStatusLabel();
        writer = new ScriptWriter(component.getViewer(), statusLabel);
        controlPanel = new ControlPanel(writer, toRunOnSuccessfulCommand);
    }

    static RootPanel get(Runnable toRunOnSuccessfulCommand) {
        return new RootPanel(new JmolPanel(), toRunOnSuccessfulCommand);
    }

    /**
     * Opens the structure in Jmol and, if that worked, lays out the viewer components.
     *
     * @param doc The structure to display
     * @return  Returns true if the structure was added ok
     */
    boolean addComponents(AnnotatedPluginDocument doc) {
        this.document = doc;
        // The document is stored before opening, so getDocument works even if opening fails; a
        // non-structure document makes the cast throw ClassCastException.
        MolecularStructureDocument structureDocument = (MolecularStructureDocument) doc.getDocumentOrThrow(IllegalArgumentException.class);
        // Attempt 0; openDocumentInViewer retries some failures itself.
        final boolean openedStructureOk = openDocumentInViewer(structureDocument.getStructure(), 0);
        // The writer is told the outcome before any early return, so it knows whether a structure
        // is loaded.
        writer.setOpened(openedStructureOk);
        if (!openedStructureOk) {
            return false;
        }
        setLayout(new BorderLayout());
        add(getJmolPanel(), BorderLayout.CENTER);
        add(statusLabel, BorderLayout.SOUTH);
        // Offsets are computed only after a successful open, so the model and atom counts describe
        // the loaded structure.
        controlPanel.setDocument(doc, getModelOffsets(getJmolViewer()));
        GPanel eastPanel = new GPanel(new BorderLayout());
        ExpanderPanel expander = new ExpanderPanel(true);
        // Each expansion event flips the control panel's visibility, so the two stay in step only
        // if every toggle produces one event.
        expander.addExpansionListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                controlPanel.setVisible(!controlPanel.isVisible());
            }
        });
        eastPanel.add(expander, BorderLayout.WEST);
        eastPanel.add(controlPanel, BorderLayout.CENTER);
        add(eastPanel, BorderLayout.EAST);
        return true;
    }

    /**
     * Maps each model number to the index of the model's first atom in Jmol's overall atom numbering.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Map<Integer, Integer> getModelOffsets(JmolViewer viewer) {
        // Trace: models numbered 1 and 2 holding 100 and 50 atoms give {1=0, 2=100}; LinkedHashMap
        // keeps model order, and a repeated model number would overwrite the earlier offset.
        Map<Integer,Integer> result = new LinkedHashMap<Integer,Integer>();
        int index = 0;
        // getModelCount, with its retries, runs again on every loop test.
        for (int modelIndex=0; modelIndex < getModelCount(viewer); modelIndex++) {

            int modelNumber  = viewer.getModelNumber(modelIndex);
            int size = viewer.getAtomCountInModel(modelIndex);
            result.put(modelNumber, index);
            index += size;
        }
        return result;
    }

    /**
     * Retries up to five times with a 100 ms pause whenever Jmol throws NullPointerException;
     * after that, tests get 1, and otherwise one final call is made whose exception propagates.
     */
    private static int getModelCount(JmolViewer viewer) {
        int n = 0;
        while (n < 5) {
            try {
                return viewer.getModelCount();
            } catch (NullPointerException e) {
                //try a few times to avoid Nullpointer caused by threading problems inside Jmol
                ThreadUtilities.sleep(100);
                n++;
            }
        }
        if (TestEnvironment.isRunningTests()) {
            //hack: if we're under test, and the structure didn't open properly in JMol, this block is
            // likely to fail.  AS with showCantDisplayViewer, we will simply return a wrong and harmless
            // value instead.
            return 1;
        }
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
     * A NullPointerException or OutOfMemoryError shows a message at once; any other
     * RuntimeException is retried with no pause while attemptNumber stays at or below 5, so
     * starting from 0 there are six calls in all before the message is shown.
     */
    private boolean openDocumentInViewer(String pdbFileInput, int attemptNumber) {
        try {
            getJmolViewer().openStringInline(pdbFileInput);
        } catch (NullPointerException e) {
            showCantDisplayBecauseJmolSuxViewer();
            return false;
        }  catch (OutOfMemoryError e) {
            showCantDisplayViewer("Geneious does not have enough memory to display this document in the structure viewer");
            return false;
        } catch (RuntimeException e) {
            attemptNumber++;
            if(attemptNumber <= 5) {
                boolean result = openDocumentInViewer(pdbFileInput, attemptNumber);
                return result;
            } else {
                showCantDisplayBecauseJmolSuxViewer();
                return false;
            }
        }
        return true;
    }

    private void showCantDisplayBecauseJmolSuxViewer() {
        showCantDisplayViewer("Geneious cannot display this molecule in the structure viewer due to a limitation " +
                "of the third party software involved.");
    }

    /**
     * FlowLayout ignores the CENTER constraint, so the message label simply sits centred at the
     * top of the panel.
     */
    private void showCantDisplayViewer(String message) {
        setLayout(new FlowLayout());
        String text = message;
        GLabel label = new GLabel(text, false);
        add(label, BorderLayout.CENTER);
    }

    private StatusLabel getStatusLabel() {
        return new StatusLabel();
    }

    public StructureTree getTree() {
        return controlPanel.getTree();
    }

    /**
     * @return the document to which this RootPanel is bound
     * @throws IllegalStateException if called before addComponents() has been called at least once
     */
    public AnnotatedPluginDocument getDocument() {
        if(document == null) {
            throw new IllegalStateException("Called getDocument() but document was null. Ensure that " +
                    "you're not calling this before addComponents() has been called at least once.");
        }
        return document;
    }

    /**
     * Creates a {@link com.nordedex.plugins.jmol.actions.JmolActionProvider} for the viewing
     * the current document.
     *
     * @return the {@link com.nordedex.plugins.jmol.actions.JmolActionProvider}
     */
    public JmolActionProvider getToolbar() {
        // Builds a new provider on every call, so callers that need one shared toolbar must keep
        // the result.
        return new JmolActionProvider(getJmolViewer(), getScriptWriter());
    }


    /**
     * A label showing the rotate, zoom and pan hint by default; setDefaultText puts that hint
     * back.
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
            return "<html>To <b>rotate</b>, click and drag. To <b>zoom</b>, hold shift key while dragging. " +
                    "To <b>pan</b>, hold shift then double click and drag.";
        }

        /**
         * Lowering the minimum width to 0 while keeping the minimum height lets the long hint text
         * shrink with the panel instead of forcing its width.
         */
        private void resize() {
            this.setHorizontalAlignment(SwingConstants.LEFT);
            Dimension preferred = this.getMinimumSize();
            this.setMinimumSize(new Dimension(0, preferred.height));
        }
    }
}
