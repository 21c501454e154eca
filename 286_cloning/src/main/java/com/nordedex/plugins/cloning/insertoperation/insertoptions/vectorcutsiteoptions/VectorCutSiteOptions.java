/*
 * Options panel for choosing where to cut the vector. Cut sites are found on a background thread.
 * requestCompatibleSites builds a CutSiteSearch and gives a CutSiteFetchThread to the refresher,
 * which runs one fetch at a time. The thread runs the search and, under the lock on this object,
 * sets noCompatibleSites and chosenCutSite. It then applies the result on the Swing thread,
 * showing either the cut-site combo box or the warning and origin hint, and repacks the owning
 * dialog. getCutSiteAnnotations, isReady and waitForRefresh read this shared state.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.vectorcutsiteoptions;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceRegion;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.options.CutCountRange;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.WarningOption;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.OptionsLayout;

import java.awt.BorderLayout;
import java.awt.Font;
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

import org.virion.jam.util.SimpleListener;

/**
 * Lets the user choose the cut sites to cut the vector with, found in the background from the enzymes given.
 */
public class VectorCutSiteOptions extends Options {

    private final LabelOption enzymeLabel;
    private final ComboBoxOption<CutSiteOptionValue> cutSiteOption;
    /**
     * Holds one value wrapping an annotation named "name" of type "type". It fills the combo box
     * whenever there are no real sites, and getCutSiteAnnotations rejects it.
     */
    public static final List<CutSiteOptionValue> placeholderSites = createPlaceholderSites();

    private static List<CutSiteOptionValue> createPlaceholderSites() {
        try {
            return Arrays.asList(new CutSiteOptionValue(new SequenceAnnotation("name", "type")));
        } catch (DocumentOperationException e) {
            return null;
        }
    }

    private static final String originWarning = "If your MCS overlaps the origin, try moving it before performing this operation.";
    /**
     * Set by the fetch thread to the first site found, or to the placeholder. When non-null,
     * getCutSiteAnnotations uses it instead of the combo value.
     */
    private CutSiteOptionValue chosenCutSite = null;
    private final WarningOption compatibilityWarning;
    private final LabelOption originLabel;

    public VectorCutSiteOptions() {
        super(VectorCutSiteOptions.class);
        // The combo box starts with the placeholder and stays hidden until real sites arrive. Its
        // label is added as a separate LabelOption so createPanel can lay it out and its
        // visibility can be toggled with the combo box.
        cutSiteOption = addComboBoxOption("enzymes", "Cut vector with ", placeholderSites, placeholderSites.get(0));
        enzymeLabel = (LabelOption) addLabel(cutSiteOption.getLabel());
        cutSiteOption.setVisible(false);

        compatibilityWarning = (WarningOption) addCustomOption(new WarningOption("", true));

        originLabel = (LabelOption) addLabel(originWarning);

        cutSiteOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                chosenCutSite = null; //clear this out when someone changes the selected option so we won't be confused and we'll just always get the one from the option
            }
        });
    }

    /**
     * If CutSiteWarnings.describe throws, the exception message becomes the warning text.
     */
    void updateWarning(EnzymeSet enzymeSet, CutSiteSearch search) {
        String warning;
        try {
            warning = CutSiteWarnings.describe(enzymeSet, search);
        } catch (DocumentOperationException e) {
            warning = e.getMessage();
        }

        compatibilityWarning.setWarning(warning);
    }

    public String getTitle() {
        return "Vector Cut Sites";
    }

    public void requestCompatibleSites(SequenceRegion<SequenceDocument> mcs, SequenceDocument vector, CutCountRange countRange, EnzymeSet possibleEnzymes, boolean enzymesTrumpRestrictions, AtomicBoolean cancelled) {
        // The owner dialog is looked up now on the Swing thread. The enzyme set goes to the fetch
        // thread only when enzymesTrumpRestrictions is true; otherwise updateWarning receives
        // null.
        CutSiteSearch cutSiteFetch = new CutSiteSearch(mcs, countRange, possibleEnzymes, vector, cancelled, findOwnerDialog());
        refresher.startOrQueue(new CutSiteFetchThread(enzymesTrumpRestrictions ? possibleEnzymes : null, cutSiteFetch));
    }

    private final CutSiteRefreshScheduler refresher = new CutSiteRefreshScheduler();

    private class CutSiteRefreshScheduler { //runs one fetch at a time; a fetch requested meanwhile replaces any queued one and starts when the running one finishes
        CutSiteFetchThread pending = null;
        boolean running = false;

        /**
         * Called from the fetch thread's finally block. It clears running and starts the queued
         * fetch, if any, under the same monitor as startOrQueue. For example: A is running, B is
         * requested, then C replaces B, and C starts when A finishes.
         */
        private final SimpleListener completionListener = new SimpleListener() {
            public void objectChanged() {
                synchronized (CutSiteRefreshScheduler.this) {
                    running = false;
                    if (pending != null) {
                        startOrQueue(pending);
                        pending = null;
                    }
                }
            }
        };

        /**
         * A fetch gets the completion listener only when it actually starts, including when it
         * starts later from completionListener.
         */
        synchronized void startOrQueue(CutSiteFetchThread toRun) {
            if (!running) {
                toRun.setListener(completionListener);
                running = true;
                toRun.start();
            } else {
                pending = toRun;
            }
        }

        public boolean isRunning() {
            return running;
        }
    }


    private class CutSiteFetchThread extends Thread {
        private EnzymeSet enzymes;
        private final CutSiteSearch cutSiteSearch;
        private SimpleListener listener;
        /**
         * Set only when the search is interrupted. It skips applying results, but the dialog is
         * still repacked.
         */
        private boolean cancelled = false;

        CutSiteFetchThread(EnzymeSet enzymes, CutSiteSearch cutSiteSearch) {
            super("Get compatible cut sites");
            this.enzymes = enzymes;
            this.cutSiteSearch = cutSiteSearch;
        }

        void setListener(SimpleListener listener) {
            this.listener = listener;
        }

        public void run() {
            Logs.info("Started compatible setter thread");
            try {
                cutSiteSearch.search(true);
                List<CutSiteOptionValue> cutSites = cutSiteSearch.getCutSites();
                // Uses the same lock as applyCompatibleSites and getCutSiteAnnotations, so readers
                // never see a half-updated pair of fields.
                synchronized (VectorCutSiteOptions.this) {
                    noCompatibleSites = cutSites.isEmpty();
                    chosenCutSite = noCompatibleSites ? placeholderSites.get(0) : cutSites.get(0);
                }
            } catch (DocumentOperationException e) {
                // On a search failure the results are cleared and the placeholder is chosen, so
                // the Swing update shows the warning.
                cutSiteSearch.clear();
                synchronized (VectorCutSiteOptions.this) {
                    noCompatibleSites = true;
                    chosenCutSite = placeholderSites.get(0);
                }
            } catch (ProgressInputStream.ProgressInterruptedIOException ee) {
                cancelled = true;
            } finally {
                // The finally block always frees the scheduler, even after a failure. It runs
                // before the Swing update is queued, so the next fetch can start before this one's
                // results reach the panel.
                listener.objectChanged();
            }

            SwingUtilities.invokeLater(new Runnable() {
                //refresh the options to match the lovely new value

                public void run() {
                    if (!cancelled) {
                        applyCompatibleSites(enzymes, cutSiteSearch);
                        Logs.info("refreshed options");
                    }

                    JDialog ownerDialog = findOwnerDialog();
                    if (ownerDialog != null) {
                        ownerDialog.pack();
                    }
                }
            });

        }
    }

    /**
     * Runs on the Swing thread, waiting if needed. It returns the parent of the panel's root pane
     * as a JDialog, or null when the panel is not yet in a window.
     */
    private JDialog findOwnerDialog() {
        final AtomicReference<JDialog> jDialogReference = new AtomicReference<JDialog>();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                JRootPane rootPane = getPanel().getRootPane();
                if (rootPane != null) {
                    jDialogReference.set((JDialog) rootPane.getParent());
                }
            }
        });
        return jDialogReference.get();
    }

    /**
     * Starts true, so isReady is false and getCutSiteAnnotations returns empty until a search
     * finds sites.
     */
    private boolean noCompatibleSites = true;

    /**
     * Runs on the Swing thread. With sites, it shows the combo box and label and selects the first
     * site. With none, it shows the warning, with freshly described text, and the origin hint, and
     * puts the placeholder back as the only value.
     */
    private void applyCompatibleSites(EnzymeSet enzymes, CutSiteSearch search) {
        List<CutSiteOptionValue> cutSites = search.getCutSites();
        synchronized (this) {
            noCompatibleSites = cutSites.isEmpty();
            Logs.info("None compatible: " + noCompatibleSites);

            cutSiteOption.setVisible(!noCompatibleSites);
            enzymeLabel.setVisible(!noCompatibleSites);
            compatibilityWarning.setVisible(noCompatibleSites);
            originLabel.setVisible(noCompatibleSites);
            if (noCompatibleSites) {
                //Don't bother describing it if we have cut sites
                updateWarning(enzymes, search);
            }
            Logs.info("Setting possible values... to the placeholder? " + noCompatibleSites);
            cutSiteOption.setPossibleValues(noCompatibleSites ? placeholderSites : cutSites);
            cutSiteOption.setValue(noCompatibleSites ? placeholderSites.get(0) : cutSites.get(0));

            Logs.info("so it's... " + cutSiteOption.getValue().getAnnotations());
        }

    }

    @Override
    protected JPanel createPanel() {
        // Builds three rows: the label with the combo box, the compatibility warning, and the
        // origin hint in italics two points smaller.
        JPanel topPanel = new JPanel(new GridLayout(3, 1));
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(enzymeLabel.getComponent(), BorderLayout.WEST);
        JPanel cutSiteOptionBox = new JPanel(new BorderLayout());
        cutSiteOptionBox.add(cutSiteOption.getComponent(), BorderLayout.WEST);
        panel.add(cutSiteOptionBox, BorderLayout.CENTER);
        topPanel.add(OptionsLayout.wrap(panel));

        topPanel.add(compatibilityWarning.getComponent());

        JLabel originLabel = (JLabel) this.originLabel.getComponent();
        originLabel.setFont(originLabel.getFont().deriveFont(Font.ITALIC, originLabel.getFont().getSize() - 2));
        topPanel.add(originLabel);

        return topPanel;
    }

    /**
     * Prefers chosenCutSite over the combo value. It throws if the first annotation equals the
     * placeholder's, so the placeholder can never be returned as a real site.
     */
    public synchronized List<SequenceAnnotation> getCutSiteAnnotations() throws DocumentOperationException {
        if (noCompatibleSites) {
            return Collections.emptyList();
        }
        CutSiteOptionValue chosenOptionValue = chosenCutSite == null ? cutSiteOption.getValue() : chosenCutSite;
        List<SequenceAnnotation> toReturn = chosenOptionValue.getAnnotations();
        if (toReturn.get(0).equals(placeholderSites.get(0).getAnnotations().get(0))) {
            throw new DocumentOperationException("Tring to save an insert operation which used the placeholder cut site!");
        }
        return toReturn;
    }

    /**
     * Polls every 100 ms until no fetch is running. It does not wait for the Swing update that
     * follows each fetch.
     */
    public void waitForRefresh() {
        while (refresher.isRunning()) {
            ThreadUtilities.sleep(100);
        }
    }

    /**
     * True only when a search found sites and no fetch is running or queued to start.
     */
    public boolean isReady() {
        return !noCompatibleSites && !refresher.isRunning();
    }
}
