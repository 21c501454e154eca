/*
 * Options section that lets the user pick which restriction cut of the vector to use, filled by a
 * background search. startSearch builds a CutSiteAnalysis and hands a search thread to
 * SearchScheduler, which runs one search at a time and keeps only the latest queued request. The
 * thread records the first compatible result as the selection, then on the Swing thread updates
 * the combo box or shows a warning and repacks the dialog. noneCompatible and selectedCutSite are
 * shared between threads under this object's lock. Callers use isReady, waitForSearch and
 * getSelectedAnnotations to read the outcome.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.vectorcutsiteoptions;

import com.nordedex.geneious.common.logging.Logger2;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.sequenceconcatenation.ConcatenationInput;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.options.IntRange;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.WarningOption;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.LayoutUtils;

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

public class VectorCutSiteOptions extends Options {

    /**
     * One placeholder value on a dummy annotation, shown before any search and when nothing fits;
     * getSelectedAnnotations rejects any selection whose first annotation equals it.
     */
    public final static List<CutSiteOptionValue> placeholderValues = createPlaceholderValues();
    private static final String mcsOverlapMessage = "If your MCS overlaps the origin, try moving it before performing this operation.";
    private final JLabel comboLabel;
    private final ComboBoxOption<CutSiteOptionValue> cutSiteComboBox;

    private static List<CutSiteOptionValue> createPlaceholderValues() {
        try {
            return Arrays.asList(new CutSiteOptionValue(new SequenceAnnotation("name", "type")));
        } catch (DocumentOperationException e) {
            return null;
        }
    }

    private CutSiteOptionValue selectedCutSite = null;
    private final WarningOption warningOption;
    private final Option mcsLabelOption;

    public VectorCutSiteOptions() {
        super(VectorCutSiteOptions.class);
        // The combo starts hidden with only the placeholder, and stays hidden until a search finds
        // compatible sites.
        cutSiteComboBox = addComboBoxOption("enzymes", "Cut vector with ", placeholderValues, placeholderValues.get(0));
        comboLabel = new JLabel(cutSiteComboBox.getLabel());
        cutSiteComboBox.setVisible(false);
        
        this.warningOption = addCustomOption(new WarningOption("", true));
        this.mcsLabelOption = addOriginWarning();
        // When the combo changes, the search's own pick is dropped, so getSelectedAnnotations
        // reads the combo's value instead.
        cutSiteComboBox.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                selectedCutSite = null;
            }
        });
    }

    private Option addOriginWarning() {
        // Shown in italic, two points smaller than the label's default font.
        LabelOption label = addLabel(mcsOverlapMessage);
        Font labelFont = label.getComponent().getFont();
        label.getComponent().setFont(labelFont.deriveFont(Font.ITALIC, labelFont.getSize() - 2));
        return label;
    }

    void showSearchError(EnzymeSet enzymeSet, CutSiteAnalysis analysis) {
        String message;
        try {
            // If building the message throws, the exception's own message is shown instead.
            message = CutSiteMessages.getMessage(enzymeSet, analysis);
        } catch (DocumentOperationException e1) {
            message = e1.getMessage();
        }
        warningOption.setWarningText(message);
    }

    public String getSectionTitle() {
        return "Vector Cut Sites";
    }

    public void startSearch(
            ConcatenationInput<NucleotideSequenceDocument> sequenceContext,
            NucleotideSequenceDocument insertDocument,
            IntRange siteOptions,
            EnzymeSet enzymeSet,
            boolean build5PrimeFragment, 
            AtomicBoolean cancelFlag) {

        // findOwningDialog is called here on the caller's thread so the progress frame can be
        // owned by the dialog.
        final CutSiteAnalysis analysis = new CutSiteAnalysis(
                sequenceContext, siteOptions, enzymeSet, insertDocument, cancelFlag, findOwningDialog());
        // The analysis always gets the enzyme set; the thread gets it only for the 5' fragment and
        // passes it on to the warning message.
        final EnzymeSet maybeNullEnzymes = build5PrimeFragment ? enzymeSet : null;
        searchScheduler.runOrQueue(new CompatibleSearchThread(maybeNullEnzymes, analysis));
    }

    private final SearchScheduler searchScheduler = new SearchScheduler();

    /**
     * Runs one search at a time. A search requested while another is running is queued,
     * replacing any search queued before it, and started when the running one finishes.
     */
    private class SearchScheduler {
        /**
         * One slot only: a newer request overwrites an older queued one.
         */
        CompatibleSearchThread pendingSearch = null;
        boolean searching = false;
        private final SimpleListener finishListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                // Runs on the finishing search thread and locks the scheduler, so no request can
                // be queued between clearing the flag and starting the next search.
                synchronized (SearchScheduler.this) {
                    searching = false;
                    if(pendingSearch != null) {
                        // Because searching is now false, this starts the pending search rather
                        // than queuing it again.
                        runOrQueue(pendingSearch);
                        pendingSearch = null;
                    }
                }
            }
        };

        /**
         * If searches A, B and C are requested while A runs, B is queued then replaced by C; when
         * A finishes C starts and B never runs.
         */
        synchronized void runOrQueue(CompatibleSearchThread searchThread) {
            if(searching) {
                pendingSearch = searchThread;
                return;
            }

            searchThread.setDoneListener(finishListener);
            searching = true;
            searchThread.start();
        }

        public boolean isSearching() {
            return searching;
        }
    }


    private class CompatibleSearchThread extends Thread {
        private EnzymeSet enzymeSet;
        private final CutSiteAnalysis searchTask;
        private SimpleListener doneListener;
        private boolean cancelled = false;

        CompatibleSearchThread(EnzymeSet enzymeSet, CutSiteAnalysis searchTask) {
            super("Get compatible cut sites");
            this.enzymeSet = enzymeSet;
            this.searchTask = searchTask;
        }

        void setDoneListener(SimpleListener doneListener) {
            this.doneListener = doneListener;
        }

        @Override
        public void run() {
            Logger2.log("Started compatible setter thread");
            try {
                // The thread always searches with the insert as given.
                searchTask.search(true);
                List<CutSiteOptionValue> compatibleSites = searchTask.getCompatibleValues();
                // Records the first compatible site as the selection, or the placeholder when none
                // fit, under the lock that getSelectedAnnotations also takes.
                synchronized (VectorCutSiteOptions.this) {
                    noneCompatible = compatibleSites.isEmpty();
                    selectedCutSite = noneCompatible ? placeholderValues.get(0) : compatibleSites.get(0);
                }
            } catch (DocumentOperationException e) {
                // Emptied results make the later UI update show the no-compatible-sites warning.
                searchTask.clearResults();
                synchronized (VectorCutSiteOptions.this) {
                    noneCompatible = true;
                    selectedCutSite = placeholderValues.get(0);
                }
            } catch (ProgressInputStream.ProgressInterruptedIOException e) {
                cancelled = true;
            } finally {
                // Runs whatever the outcome, so the scheduler can start a queued search, possibly
                // before this search's UI update below has run.
                doneListener.objectChanged();
            }
            // Swing components are changed only on the event thread; a cancelled search leaves the
            // choices as they were but still repacks the dialog.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if(!cancelled) {
                        updateCutSiteChoices(enzymeSet, searchTask);
                        Logger2.log("refreshed options");
                    }
                    final JDialog owningDialog = findOwningDialog();
                    if(owningDialog != null) {
                        owningDialog.pack();
                    }
                }
            });
        }
    }

    private JDialog findOwningDialog() {
        final AtomicReference<JDialog> dialogRef = new AtomicReference<JDialog>();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                // Runs on the event thread; the result is null while the panel is not yet inside a
                // root pane.
                JRootPane rootPane = getPanel().getRootPane();
                if(rootPane != null) {
                    dialogRef.set((JDialog)rootPane.getParent());
                }
            }
        });
        return dialogRef.get();
    }

    private boolean noneCompatible = true;

    /**
     * Called on the event thread after a search; it shows either the combo and its label or the
     * warning and origin hint, never both.
     */
    private void updateCutSiteChoices(EnzymeSet enzymeSet, CutSiteAnalysis searchTask) {
        List<CutSiteOptionValue> compatibleSites = searchTask.getCompatibleValues();
        synchronized (this) {
            noneCompatible = compatibleSites.isEmpty();
            Logger2.log("None compatible: " + noneCompatible);
            cutSiteComboBox.setVisible(!noneCompatible);
            comboLabel.setVisible(!noneCompatible);

            warningOption.setVisible(noneCompatible);
            mcsLabelOption.setVisible(noneCompatible);

            if (noneCompatible) {
                showSearchError(enzymeSet, searchTask);
            }

            Logger2.log("Setting possible values... to the placeholder? " + noneCompatible);
            // The first compatible site becomes the combo's value, matching what the search thread
            // chose as selectedCutSite.
            cutSiteComboBox.setPossibleValues(noneCompatible ? placeholderValues : compatibleSites);
            cutSiteComboBox.setValue(noneCompatible ? placeholderValues.get(0) : compatibleSites.get(0));
            Logger2.log("so it's... " + cutSiteComboBox.getValue().getAnnotations());
        }
    }

    @Override
    protected JPanel createPanel() {
        // Three rows: the label and combo, the warning, then the origin hint; the combo sits in
        // the west of a nested panel so it keeps its preferred width.
        JPanel txt = new JPanel(new GridLayout(3, 1));
        JPanel humbug = new JPanel(new BorderLayout());
        humbug.add(comboLabel, BorderLayout.WEST);
        JPanel bah = new JPanel(new BorderLayout());
        bah.add(cutSiteComboBox.getComponent(), BorderLayout.WEST);
        humbug.add(bah, BorderLayout.CENTER);
        txt.add(LayoutUtils.withLeftSpacer(humbug));
        txt.add(warningOption.getComponent());
        txt.add(mcsLabelOption.getComponent());
        return txt;
    }

    public synchronized List<SequenceAnnotation> getSelectedAnnotations() throws DocumentOperationException {
        // With nothing compatible there is nothing to cut, so an empty list is returned instead of
        // the placeholder.
        if(noneCompatible) {
            return Collections.emptyList();
        }
        // The search thread's pick wins until the user changes the combo, which resets it to null.
        CutSiteOptionValue value = (selectedCutSite == null ? cutSiteComboBox.getValue() : selectedCutSite);
        List<SequenceAnnotation> annotations = value.getAnnotations();
        if (annotations.get(0).equals(placeholderValues.get(0).getAnnotations().get(0))) {
            throw new DocumentOperationException("Tring to save an insert operation which used the placeholder cut site!");
        }
        return annotations;
    }

    public void waitForSearch() {
        // Blocks the calling thread, polling every 100 ms until no search is running or queued to
        // start.
        while(searchScheduler.isSearching()) {
            ThreadUtilities.sleep(100);
        }
    }

    public boolean isReady() {
        // False while a search is running or when the last search found no compatible site.
        return !noneCompatible && !searchScheduler.isSearching();
    }

}
