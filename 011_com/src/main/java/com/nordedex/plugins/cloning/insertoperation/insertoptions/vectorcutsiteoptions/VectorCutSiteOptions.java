/*
 * Lets the user pick which cut site option to cut the vector with, and fills that choice in
 * asynchronously. setCutSites runs the search on a background thread, then passes the results to
 * the Swing event thread. There refreshOptions either shows the combo box with the found values,
 * or hides it and shows a warning saying why none were found. Until a search finishes, the combo
 * holds a single placeholder value and stays hidden, and getCutSiteAnnotations returns an empty
 * list while it is hidden.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.vectorcutsiteoptions;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.options.Range;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.PanelUtilities;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.WarningOption;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public class VectorCutSiteOptions extends Options {
    /**
     * A single dummy value used whenever there are no real options, so the combo box always has a
     * value to select.
     */
    private static final List<CutSiteOptionValue> placeholder = getPlaceholderCutSite();

    private static List<CutSiteOptionValue> getPlaceholderCutSite() {
        try {
            return Arrays.asList(new CutSiteOptionValue(new SequenceAnnotation("name", "type")));
        } catch (DocumentOperationException e) {
            return null;
        }
    }

    private final Options.ComboBoxOption<CutSiteOptionValue> cutSites;
    private final JLabel cutSitesLabel;
    final WarningOption warningOption;

    /**
     * Written by the background search thread in setCutSites; this class never reads it.
     */
    List<SequenceAnnotation> annotations = null;

    public VectorCutSiteOptions() {
        super(VectorCutSiteOptions.class);
        cutSites = addComboBoxOption("enzymes", "Cut vector with ", placeholder, placeholder.get(0));
        // A separate label is kept so that createPanel can place it and refreshOptions can hide it
        // along with the combo box.
        cutSitesLabel = new JLabel(cutSites.getLabel());
        cutSites.setVisible(false); //Should be invisible until compatible cut sites are found.
        warningOption = addCustomOption(new WarningOption("", true));
    }

    void setNoCompatibleMessage(EnzymeSet enzymeSet, CutSiteFinder2 finder) {
        try {
            warningOption.setMessage(CutSiteMessages.describeCompatibility(enzymeSet, finder));
        } catch (DocumentOperationException e) {
            warningOption.setMessage(e.getMessage());
        }
    }

    public String getLabel() {
        return "Vector Cut Sites";
    }

    /**
     * Returns at once, and results arrive later on the event thread. The cancelled flag is handed
     * to the finder.
     */
    public void setCutSites(final NucleotideSequenceDocument vectorDocument,
                            final NucleotideSequenceDocument insert,
                            final List<Range> ranges,
                            final EnzymeSet enzymeSet,
                            final boolean includeEnzymesLabel,
                            final AtomicBoolean cancelled) {
        //Cut site finding should happen in the background

        new Thread("getting compatible") {
            @Override
            public void run() {
                final AtomicBoolean interrupted = new AtomicBoolean(false);
                CutSiteFinder2 finder = new CutSiteFinder2(vectorDocument, ranges, enzymeSet, insert, cancelled, getDialog());
                try {
                    finder.findCutSites(true);
                    annotations = finder.getCutSites();
                } catch (DocumentOperationException e) {
                    // A failed search returns without touching the panel, so the combo stays as it
                    // was and no warning is set.
                    return;
                } catch (ProgressInputStream.ProgressInterruptedIOException e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            warningOption.setMessage("Cut site calculation cancelled");
                        }
                    });
                    // Set so the final update below skips refreshOptions and keeps the cancelled
                    // message.
                    interrupted.set(true);
                }

                // Runs after the cancel message, since both are queued through invokeLater in
                // order. The dialog is repacked even after a cancel so its layout fits the new
                // contents.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (!interrupted.get()) {
                            // When includeEnzymesLabel is false a null set is passed, which gives
                            // the generic polylinker message.
                            refreshOptions(includeEnzymesLabel ? enzymeSet : null, finder);
                        }
                        JDialog dialog = getDialog();
                        if (dialog != null) {
                            dialog.pack();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Reads the root pane on the event thread and waits until that is done. Returns null while the
     * panel is not in a window; otherwise the root pane's parent is cast to JDialog.
     */
    final JDialog getDialog() {
        final AtomicReference<JDialog> dialogRef = new AtomicReference<JDialog>();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                JRootPane rootPane = getPanel().getRootPane();
                if(rootPane != null) {
                    dialogRef.set((JDialog)rootPane.getParent());
                }
            }
        });
        return dialogRef.get();
    }

    /**
     * Called on the event thread from setCutSites. With no options it hides the combo and label,
     * shows the warning and falls back to the placeholder; otherwise it selects the first option
     * found.
     */
    final void refreshOptions(EnzymeSet enzymeSet, CutSiteFinder2 finder2) {
        List<CutSiteOptionValue> cutSiteOptions = finder2.getCutSiteValues();

        boolean noCutSiteOptions = cutSiteOptions.isEmpty();

        cutSites.setVisible(!noCutSiteOptions);
        cutSitesLabel.setVisible(!noCutSiteOptions);
        warningOption.setVisible(noCutSiteOptions);

        if (noCutSiteOptions) {
            setNoCompatibleMessage(enzymeSet, finder2);
        }
        cutSites.setPossibleValues(noCutSiteOptions ? placeholder : cutSiteOptions);
        cutSites.setValue(noCutSiteOptions ? placeholder.get(0) : cutSiteOptions.get(0));
    }

    @SuppressWarnings({"unchecked"})
    @Override
    protected JPanel createPanel() {
        // Two rows: the label with the combo box, then the warning.
        JPanel panel = new JPanel(new GridLayout(2, 1));
        JPanel cutSitePanel = new JPanel(new BorderLayout());
        cutSitePanel.add(cutSitesLabel, BorderLayout.WEST);
        JPanel centerPanel = new JPanel( new BorderLayout());
        centerPanel.add(cutSites.getComponent(), BorderLayout.WEST);
        cutSitePanel.add(centerPanel, BorderLayout.CENTER);
        panel.add(PanelUtilities.wrapPanel(cutSitePanel));
        panel.add(warningOption.getComponent());
        return panel;
    }

    /**
     * The combo's visibility signals that real options exist, so the placeholder's dummy
     * annotation is never returned. Before a search ends, or when none were found, this gives an
     * empty list.
     */
    public List<SequenceAnnotation> getCutSiteAnnotations() {
        if(cutSites.getComponent().isVisible()) {
            return cutSites.getValue().getAnnotations();
        }
        return Collections.emptyList();
    }
}
