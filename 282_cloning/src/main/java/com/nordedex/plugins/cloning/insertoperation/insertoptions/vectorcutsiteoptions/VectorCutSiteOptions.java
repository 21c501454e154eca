/*
 * Lets the user pick a vector cut site from a combo box that a background calculation fills. Until
 * results arrive, the combo holds one placeholder value and stays hidden. findCompatibleCutSites
 * runs a CutSiteCalculator on its own thread, then hands off to the Swing event thread. There,
 * updateOptions shows the combo and its label when cut sites were found, or shows a warning
 * instead. getSelectedCutSites reads the chosen value only while the combo is visible, so callers
 * get an empty list until a successful calculation has shown it.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.vectorcutsiteoptions;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.options.a;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.PanelUtils;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.WarningOption;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public class VectorCutSiteOptions extends Options {

    private final Options.ComboBoxOption<CutSiteOptionValue> enzymeComboBox;
    private final JLabel label;
    final WarningOption warningOption;

    /**
     * A one-element list built around a dummy annotation. It gives the combo box a value to hold
     * whenever there are no real results, both at construction and after a calculation that finds
     * nothing.
     */
    private static final List<CutSiteOptionValue> defaultCutSites = createDefaultValues();
    private static List<CutSiteOptionValue> createDefaultValues() {
        try {
            return Arrays.asList(new CutSiteOptionValue(
                    new SequenceAnnotation("name", "type")));
        } catch (DocumentOperationException e) {
            return null;
        }
    }

    /**
     * Assigned on the calculation thread in findCompatibleCutSites with the calculator's results.
     */
    List<SequenceAnnotation> cutSites = null;

    public VectorCutSiteOptions() {
        //noinspection unchecked
        super(VectorCutSiteOptions.class);

        enzymeComboBox = addComboBoxOption("enzymes", "Cut vector with ", defaultCutSites, defaultCutSites.get(0));

        // The label text is copied into a separate JLabel so createPanel can place it beside the
        // combo's component. Hiding the combo means getSelectedCutSites returns an empty list
        // until updateOptions reveals it.
        label = new JLabel(enzymeComboBox.getLabel());
        enzymeComboBox.setVisible(false);

        warningOption = addCustomOption(new WarningOption("", true));
    }

    /**
     * Falls back to the exception's own message when the warning text cannot be built, so the
     * warning option always gets some text.
     */
    void updateWarning(EnzymeSet enzymeSet, CutSiteCalculator calculator) {
        String message;
        try {
            message = CutSiteMessages.createWarningMessage(enzymeSet, calculator);
            warningOption.setMessage(message);
        } catch (DocumentOperationException e) {
            warningOption.setMessage(e.getMessage());
        }
    }

    /**
     * Returns at once; the work runs on a new thread. The caller's cancelled flag goes to the
     * calculator, and c records a cancellation so the later UI step skips updateOptions but still
     * repacks the dialog. On a DocumentOperationException the thread returns without touching the
     * UI, so the previous combo and warning state stays as it was.
     */
    public void findCompatibleCutSites(final NucleotideSequenceDocument vectorSequence, final NucleotideSequenceDocument insertSequence, final List<a> options, final EnzymeSet enzymeSet, final boolean showCutSites, final AtomicBoolean cancelled) {
        Thread t = new Thread("getting compatible") {
            public void run() {
                final AtomicBoolean c = new AtomicBoolean(false);
                final CutSiteCalculator calculator = new CutSiteCalculator(vectorSequence, options, enzymeSet, insertSequence, cancelled, getParentDialog());
                try {
                    calculator.calculate(true);
                    cutSites = calculator.getResults();
                } catch (DocumentOperationException e) {
                    return;
                } catch (ProgressInputStream.ProgressInterruptedIOException e) {
                    // Swing components are changed only on the event thread, so the cancellation
                    // text is queued there rather than set from this worker thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            warningOption.setMessage("Cut site calculation cancelled");
                        }
                    });
                    c.set(true);
                }
                // Reached after both success and cancellation, so the parent dialog is repacked to
                // fit whichever components became visible or hidden.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if(!c.get())
                            updateOptions(showCutSites ? enzymeSet : null, calculator);
                        JDialog dialog = getParentDialog();
                        if (dialog != null) {
                            dialog.pack();
                        }
                    }
                });
            }
        };
        t.start();
    }

    /**
     * Reads the panel on the event thread through invokeNowOrWait, which blocks a worker-thread
     * caller until it finishes. Returns null while the panel has no root pane, and casts the root
     * pane's parent to JDialog.
     */
    final JDialog getParentDialog() {
        final AtomicReference<JDialog> dialogRef = new AtomicReference<JDialog>();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                JPanel panel = getPanel();
                JRootPane rootPane = panel.getRootPane();
                if(rootPane != null) {
                    dialogRef.set((JDialog)rootPane.getParent());
                }
            }
        });
        return dialogRef.get();
    }

    /**
     * Runs on the event thread, queued from findCompatibleCutSites. When the calculator found
     * nothing, the combo goes back to the placeholder and is hidden so no stale value from an
     * earlier run can be selected; otherwise the first result becomes the selection.
     */
    final void updateOptions(EnzymeSet enzymeSet, CutSiteCalculator calculator) {
        final List<CutSiteOptionValue> results = calculator.getCutSites();
        boolean empty =  results.isEmpty();

        enzymeComboBox.setVisible(!empty);

        label.setVisible(!empty);

        warningOption.setVisible(empty);
        if(empty) {
            updateWarning(enzymeSet, calculator);
        }
        enzymeComboBox.setPossibleValues(empty ? defaultCutSites : results);
        enzymeComboBox.setValue(empty ? defaultCutSites.get(0) : results.get(0));
    }

    protected JPanel createPanel() {
        // Two rows: the label and combo on top, the warning below.
        JPanel mainPanel = new JPanel(new GridLayout(2,1));

        JPanel line = new JPanel(new BorderLayout());
        line.add(label, BorderLayout.WEST);
        JPanel enzymePanel = new JPanel(new BorderLayout());
        enzymePanel.add(enzymeComboBox.getComponent(), BorderLayout.WEST);
        line.add(enzymePanel, BorderLayout.CENTER);

        mainPanel.add(PanelUtils.wrap(line));
        mainPanel.add(warningOption.getComponent());

        return mainPanel;
    }

    public List<SequenceAnnotation> getSelectedCutSites() {
        // Uses visibility as the signal that real results are loaded, because updateOptions hides
        // the combo whenever it falls back to the placeholder.
        if (((JComboBox) enzymeComboBox.getComponent()).isVisible()) {
            return enzymeComboBox.getValue().getCutSites();
        }
        return Collections.emptyList();
    }

}
