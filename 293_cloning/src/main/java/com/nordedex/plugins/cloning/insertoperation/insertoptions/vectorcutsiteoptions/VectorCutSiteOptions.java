/*
 * Offers a combo box of vector cut sites that a background check fills in, and shows a warning in
 * its place when nothing fits. startCompatibilityCheck builds a Fragment and hands a
 * CompatibilityCheckThread to RefreshScheduler, which runs one check at a time. The thread
 * computes the fragment off the event thread. applyCompatibility then swaps the combo box values
 * and visibility on the Swing thread, and the scheduler starts any waiting check. noneCompatible
 * is shared by these paths and decides whether getCutSites returns an empty list and whether
 * isReady is true.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.vectorcutsiteoptions;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.sequenceconcatenation.SequencePart;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.options.Interval;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.WarningOption;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.PanelUtilities;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

import unnamed.DebugLog;

public class VectorCutSiteOptions extends Options {
    /**
     * Built once when the class loads; its first entry is the combo box default and the value
     * getCutSites rejects. If building it throws DocumentOperationException, this list is null.
     */
    public static final List<CutSiteOptionValue> cutSiteOptionValues = createPlaceholderValues();

    private static List<CutSiteOptionValue> createPlaceholderValues() {
        try {
            return Arrays.asList(
                    new CutSiteOptionValue(new SequenceAnnotation("name", "type"))
            );
        } catch (DocumentOperationException e) {
            return null;
        }
    }

    private final JLabel enzymeLabel;
    private final ComboBoxOption<CutSiteOptionValue> enzymeOption;
    private final WarningOption warningOption;

    public VectorCutSiteOptions() {
        super(VectorCutSiteOptions.class);
        // The combo box starts hidden with the shared default value, so nothing is selectable
        // until a check finds compatible values.
        this.enzymeOption = addComboBoxOption("enzymes", "Cut vector with ", cutSiteOptionValues, cutSiteOptionValues.get(0));
        this.enzymeLabel = new JLabel(enzymeOption.getLabel());
        this.enzymeOption.setVisible(false);
        this.warningOption = addCustomOption(new WarningOption("", true));
    }

    /**
     * Falls back to the exception message, so a failure while building the warning still leaves
     * readable text in the warning option.
     */
    void updateWarning(EnzymeSet enzymeSet, Fragment forwardFragment) {
        String warningString;
        try {
            warningString = CompatibilityWarnings.getWarning(enzymeSet, forwardFragment);
        } catch (DocumentOperationException e) {
            warningString = e.getMessage();
        }
        warningOption.setWarningText(warningString);
    }

    private List<SequenceAnnotation> cutSites = null; // set by the compatibility check thread

    public String getSectionName() {
        return "Vector Cut Sites";
    }

    public void startCompatibilityCheck(
            final SequencePart<NucleotideSequenceDocument> vectorPart,
            final NucleotideSequenceDocument insert,
            List<Interval> forwardRegions,
            final EnzymeSet enzymeSet,
            final boolean blunting,
            AtomicBoolean insertRefiltered
    ) {
        // getParentDialog does its lookup through ThreadUtilities.invokeNowOrWait, so the fragment
        // gets the dialog before the background thread exists. The check thread is given the
        // enzyme set only when blunting; otherwise it carries null, which later reaches
        // updateWarning.
        final Fragment input = new Fragment(vectorPart, forwardRegions, enzymeSet, insert, insertRefiltered, getParentDialog());
        refreshScheduler.schedule(
                new CompatibilityCheckThread(
                        blunting ? enzymeSet : null,
                        input
                )
        );
    }

    private final RefreshScheduler refreshScheduler = new RefreshScheduler();

    // Runs one check at a time; a check requested while one is running waits and replaces any earlier waiting one.
    private class RefreshScheduler {
        /**
         * Holds only the latest request made while a check runs; a newer request overwrites an
         * earlier waiting one.
         */
        CompatibilityCheckThread pendingThread = null;
        boolean running = false;
        /**
         * Given to each started thread and called from the Swing step once a check has applied its
         * results; under the scheduler's lock it clears running and starts the waiting check, if
         * any.
         */
        private final SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                synchronized (RefreshScheduler.this) {
                    running = false;
                    if(pendingThread != null) {
                        // running was just cleared, so this call starts the thread instead of
                        // storing it again, and clearing pendingThread afterwards drops nothing.
                        schedule(pendingThread);
                        pendingThread = null;
                    }
                }
            }
        };

        synchronized void schedule(CompatibilityCheckThread thread) {
            if (!running) {
                thread.setListener(listener);
                running = true;
                thread.start();
            } else {
                pendingThread = thread;
            }
        }

        public boolean isRunning() {
            return running;
        }
    }

    private class CompatibilityCheckThread extends Thread {
        private EnzymeSet set;
        private final Fragment input;
        private SimpleListener onDone;
        /**
         * Set when the fragment computation is interrupted through its progress stream; the Swing
         * step then skips applying results.
         */
        private boolean cancelled = false;

        CompatibilityCheckThread(EnzymeSet set, Fragment input) {
            this.set = set;
            this.input = input;
        }

        void setListener(SimpleListener onDone) {
            this.onDone = onDone;
        }

        @Override
        public void run() {
            DebugLog.log("Started compatible setter thread");
            try {
                // The fragment is computed on this background thread; a DocumentOperationException
                // ends the thread without touching the options.
                input.compute(true);
                cutSites = input.getCutSites();
            } catch (DocumentOperationException e) {
                return;
            } catch (ProgressInputStream.ProgressInterruptedIOException e) {
                cancelled = true;
            }


            // Option components and the dialog are changed only on the Swing event thread; the
            // dialog is repacked in both the applied and the cancelled case.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if(!cancelled) {
                        applyCompatibility(set, input);
                        DebugLog.log("refreshed options");
                        onDone.objectChanged();
                    }
                    JDialog dialog = getParentDialog();
                    if (dialog != null) {
                        dialog.pack();
                    }
                }
            });
        }
    }

    private JDialog getParentDialog() {
        // The AtomicReference carries the result out of the Runnable, which may run on the event
        // thread.
        final AtomicReference<JDialog> dialogRef = new AtomicReference<JDialog>();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                JRootPane rootPane = getPanel().getRootPane();
                if (rootPane != null) {
                    // The root pane's parent is cast to JDialog, so the panel is expected to sit
                    // directly in a dialog; the result stays null while the panel has no root
                    // pane.
                    dialogRef.set((JDialog) rootPane.getParent());
                }
            }
        });

        return dialogRef.get();
    }

    private boolean noneCompatible = true;

    private void applyCompatibility(
            final EnzymeSet set,
            final Fragment forwardFragment) {

        // With nothing compatible, the label and combo box hide, the warning shows and the combo
        // box falls back to cutSiteOptionValues. Otherwise the first compatible value is selected;
        // for example, three compatible values leave the first one chosen.
        List<CutSiteOptionValue> compatible = forwardFragment.getCompatibleValues();
        synchronized (this) {
            noneCompatible = compatible.isEmpty();
            DebugLog.log("None compatible: "+noneCompatible);
            enzymeOption.setVisible(!noneCompatible);
            enzymeLabel.setVisible(!noneCompatible);
            warningOption.setVisible(noneCompatible);
            if(noneCompatible){
                updateWarning(set, forwardFragment);
            }
            DebugLog.log("Setting possible values... to the placeholder? "+noneCompatible);
            enzymeOption.setPossibleValues(noneCompatible ? cutSiteOptionValues : compatible);
            enzymeOption.setValue(noneCompatible ? cutSiteOptionValues.get(0) : compatible.get(0));
            DebugLog.log("so it's... "+enzymeOption.getValue().getAnnotations());
        }
    }

    @Override
    protected JPanel createPanel() {
        // Two rows: the label with the combo box on top and the warning below, of which a finished
        // check leaves only one visible.
        JPanel panel = new JPanel(new GridLayout(2, 1));

        JPanel jPanel = new JPanel(new BorderLayout());
        jPanel.add(enzymeLabel, BorderLayout.WEST);

        JPanel clone = new JPanel(new BorderLayout());
        clone.add(enzymeOption.getComponent(), BorderLayout.WEST);

        jPanel.add(clone, BorderLayout.CENTER);
        panel.add(PanelUtilities.wrap(jPanel));

        JComponent component = warningOption.getComponent();
        panel.add(component);
        return panel;
    }

    public synchronized List<SequenceAnnotation> getCutSites() throws DocumentOperationException {

        // The empty list covers both a check that has not finished yet (noneCompatible starts
        // true) and a check that found nothing compatible.
        if(noneCompatible){
            return Collections.emptyList();
        }
        List<SequenceAnnotation> cutSites = enzymeOption.getValue().getAnnotations();
        // Only the first annotation is compared with the shared default's first annotation, which
        // catches a save made while the default value is still selected.
        if(cutSites.get(0).equals(cutSiteOptionValues.get(0).getAnnotations().get(0))){
            throw new DocumentOperationException("Tring to save an insert operation which used the placeholder cut site!");
        }
        return cutSites;
    }

    public boolean isReady() {
        // Ready only once a check has found compatible values and no check is running; a waiting
        // check also counts, since running stays true until it starts.
        return !noneCompatible && !refreshScheduler.isRunning();
    }
}
