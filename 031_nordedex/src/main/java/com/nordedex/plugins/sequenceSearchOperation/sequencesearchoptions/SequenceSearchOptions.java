/*
 * Assembles the sequence search dialog: how the query is chosen, the manual query text, the
 * database chosen through d, and hit options for maximum hits, 'has hit' binning and query-centric
 * results. Listeners keep the hit options' visibility and enabled state in line with what the
 * selected DatabaseService supports, and show only the chosen database's own options. After the
 * dialog, callers read the query, database and options through the getters, and getSearchName
 * combines a query label, the database name and a timestamp. The Search button and
 * areValuesGoodEnoughToContinue check the query and warn about large batches before a search
 * starts.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.InputMethodOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.queryinputmethodoptions.QueryInputMethodOptions;

import java.awt.Dimension;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

public class SequenceSearchOptions extends Options{


    private final d databaseOptions;

    private final StringOption searchNameOption;
    /**
     * Options of the database last shown, kept so they can be hidden when another database is
     * chosen; null until one is shown.
     */
    private Options currentDatabaseOptions;
    private final QueryInputMethodOptions queryInputMethodOptions;
    private final ManualQueryOptions manualQueryOptions;

    private Options.IntegerOption maxHitsOption;
    private Options.BooleanOption filterOnHavingHitsOption;
    private Options.BooleanOption queryCentricOption;
    /**
     * Queries above this count can trigger the large batch warning in
     * areValuesGoodEnoughToContinue.
     */
    private static final int LARGE_BATCH_SIZE = 100;

    private static final String FILTER_ON_HAVING_HITS_OPTION = "filterOnHavingHits";

    /**
     * The selection passed in at construction; getSearchName judges emptiness on this one, not on
     * the query selection it reads.
     */
    private SequenceSelection selection;
    private List<AnnotatedPluginDocument> documents;

    public SequenceSearchOptions(List<AnnotatedPluginDocument> documents, SequenceSelection selection, String searchAlgorithmDatabaseJavascriptLoadingGoesWrong) throws DocumentOperationException {
        super(SequenceSearchOptions.class);
        this.documents = documents;
        this.selection = selection;
        // manualQueryOptions must exist before QueryInputMethodOptions.a, which receives it.
        manualQueryOptions = new ManualQueryOptions();
        databaseOptions = new d(documents, searchAlgorithmDatabaseJavascriptLoadingGoesWrong);
        queryInputMethodOptions = QueryInputMethodOptions.a(this, selection, documents, manualQueryOptions);

        queryInputMethodOptions.a_3();
        addChildOptions("queryInputMethod", null, null, queryInputMethodOptions);
        addChildOptions("manualQuery", null, null, manualQueryOptions);


        // A blank label that adds a spacer row between the query options and the options added
        // after it.
        addLabel(" ");

        queryInputMethodOptions.a(manualQueryOptions);
        databaseOptions.a(this);
        // Defaults to 100 hits and accepts 1 up to Integer.MAX_VALUE.
        maxHitsOption = addIntegerOption("maxHits", "Maximum Hits:", 100, 1, Integer.MAX_VALUE);
        maxHitsOption.setDescription("<html>The maximum number of hits that will be returned for each query.<br>If set to 1, all results will be saved in the same folder.<html>");
        filterOnHavingHitsOption = addBooleanOption(FILTER_ON_HAVING_HITS_OPTION, "Bin into 'has hit' vs. 'no hit' in database", false);
        filterOnHavingHitsOption.setDescription(
                "<html>Bin queries into two sequence lists, one containing queries which get a hit in the database, " +
                        "the other containing queries which don't.<br>Can be used to filter contamination (eg. human) " +
                        "from sequencing reads.</html>"
        );
        // While disabled the option reports false, so binning counts as off whenever the service
        // cannot do it or query-centric results are on.
        filterOnHavingHitsOption.setDisabledValue(false);
        filterOnHavingHitsOption.setProOnly(true);

        queryCentricOption = addBooleanOption("queryCentricResultsOnly", "Only return query-centric alignment(s)", false);
        queryCentricOption.setDescription(
                "<html>For each query, return a query-centric alignment document only.<br>Well suited for large batch searches " +
                        "but doesn't display a hit table.</html>"
        );
        queryCentricOption.setDisabledValue(false);
        queryCentricOption.setProOnly(true);
        searchNameOption = addStringOption("searchName", "Search Name:", "Sequence Search", null);
        // Hidden and excluded from restore-defaults; getSearchName builds its name separately and
        // does not read this option.
        searchNameOption.setVisible(false);
        searchNameOption.setRestoreDefaultApplies(false);


        databaseOptions.a();

        // Runs when the database choice changes. The previous database's options are hidden first,
        // then the new one's, if any, are shown; with no service selected it returns early and the
        // field still refers to the old, now hidden, options.
        SimpleListener databaseChangeListener = new SimpleListener(){
            public void objectChanged(){
                if(currentDatabaseOptions != null){
                    currentDatabaseOptions.setVisible(false);
                }
                if(getDatabaseService() == null){
                    return;
                }
                currentDatabaseOptions = databaseOptions.a_4();
                if(currentDatabaseOptions != null){
                    currentDatabaseOptions.setVisible(true);
                }
            }
        };
        databaseOptions.a(databaseChangeListener);

        SimpleListener changeListener;
        // Registered on this whole Options object, so any value change recomputes the hit options.
        // Binning and query-centric results exclude each other: turning one on disables the other,
        // which then reports its disabled value false.
        addChangeListener(changeListener = new SimpleListener() {
            public void objectChanged(){
                DatabaseService databaseService = getDatabaseService();
                if (databaseService == null) {
                    return;
                }

                if (databaseService instanceof SequenceSearchDatabaseService) {
                    filterOnHavingHitsOption.setVisible(true);
                    queryCentricOption.setVisible(true);
                    maxHitsOption.setVisible(true);

                    boolean canFilterBasedOnHavingAtLeastOneHit = ((SequenceSearchDatabaseService) databaseService).canFilterBasedOnHavingAtLeastOneHit();
                    boolean canReturnOnlyQueryCentricAlignments = ((SequenceSearchDatabaseService) databaseService).canReturnOnlyQueryCentricAlignments();

                    // Each option is enabled only when the service supports it and the other one
                    // is off; this first line uses the query-centric value as it stood before this
                    // pass.
                    filterOnHavingHitsOption.setEnabled(canFilterBasedOnHavingAtLeastOneHit && !queryCentricOption.getValue());
                    queryCentricOption.setEnabled(canReturnOnlyQueryCentricAlignments && !filterOnHavingHitsOption.getValue());

                    // While binning is on, maximum hits is disabled and reports 1, so getMaxHits
                    // returns 1.
                    maxHitsOption.setDisabledValue(1);
                    maxHitsOption.setEnabled(!filterOnHavingHitsOption.getValue());
                } else {
                    // Services that are not a SequenceSearchDatabaseService get none of the three
                    // options: all are hidden and disabled.
                    filterOnHavingHitsOption.setVisible(false);
                    queryCentricOption.setVisible(false);
                    maxHitsOption.setVisible(false);

                    filterOnHavingHitsOption.setEnabled(false);
                    queryCentricOption.setEnabled(false);
                    maxHitsOption.setEnabled(false);
                }

                if (currentDatabaseOptions != null) {
                    // The database-specific 'getHitAnnos' and 'useExtendRange' options are
                    // switched to false and disabled while binning; either may be absent, and each
                    // one found is assumed to be a BooleanOption.
                    Options.BooleanOption getHitAnnotationsOption = (BooleanOption) currentDatabaseOptions.getOption("getHitAnnos");
                    if(getHitAnnotationsOption != null) {
                        getHitAnnotationsOption.setDisabledValue(false);
                        getHitAnnotationsOption.setEnabled(!filterOnHavingHitsOption.getValue());
                    }

                    Options.BooleanOption extendRangeOption = (BooleanOption) currentDatabaseOptions.getOption("useExtendRange");
                    if(extendRangeOption != null) {
                        extendRangeOption.setDisabledValue(false);
                        extendRangeOption.setEnabled(!filterOnHavingHitsOption.getValue());
                    }
                }
            }
        });

        // The listener from databaseOptions.a_5() is told about changes to the manual query's
        // alphabet and to the input method.
        SimpleListener dataChangedListener = databaseOptions.a_5();
        manualQueryOptions.addAlphabetChangeListener(dataChangedListener);
        queryInputMethodOptions.a(dataChangedListener);

        // Preferences are restored before the first run of changeListener, so the initial
        // visibility and enabled states reflect the restored values.
        restorePreferences(null, false);

        //Set the initial visibility and enabled state of the hit options
        changeListener.objectChanged();
    }

    public Boolean isQueryCentric() {
        return (Boolean)queryCentricOption.getValue();
    }

    public Boolean isFilterOnHavingHits() {
        return (Boolean)filterOnHavingHitsOption.getValue();
    }

    public int getMaxHits(){
        return (Integer)maxHitsOption.getValue();
    }

    public boolean isSubsequenceEnabled() {
        return databaseOptions.a_8();
    }

    /**
     * Null means valid. A missing service gives a fixed message; otherwise the chosen database's
     * options decide, and a database without options of its own passes.
     */
    public String verifyOptionsAreValid() {
        if (getDatabaseService() == null) {
            return "Cannot run Sequence Search. No database selected or no databases available for the selected query.";
        }
        if(currentDatabaseOptions != null){
            return currentDatabaseOptions.verifyOptionsAreValid();
        } else {
            return null;
        }
    }

    public DatabaseService.SequenceSearchQueryType getQueryType() {
        return queryInputMethodOptions.a_7();
    }

    public SequenceSelectionWithDocuments getQuerySelection() throws DocumentOperationException {
        return queryInputMethodOptions.a();
    }

    public boolean usesSelectionQuery() {
        return queryInputMethodOptions.a_4();
    }

    /**
     * Picks a label from the query selection, then appends ' - ', the database name, a space and
     * the timestamp, for example 'Batch search of 3 - Reads - <database> <timestamp>'. It reads
     * getContainingDocument(0) before choosing a case, so the selection must hold a document, and
     * it calls getName on the database service.
     */
    public String getSearchName() throws DocumentOperationException {
        SequenceSelectionWithDocuments sequenceSelectionWithDocuments = getQuerySelection();
        int numberOfSelectedSequences = sequenceSelectionWithDocuments.getSequences().size();
        int numberOfDocuments = sequenceSelectionWithDocuments.getDocuments().size();
        PluginDocument containingDocumentOrCrash = sequenceSelectionWithDocuments.getContainingDocument(0).getDocumentOrCrash();
        String queryName;
        // For a single sequence document, a non-empty selection counts as a part when it holds
        // several sequences or one sequence whose length differs from the document's; otherwise
        // the document name is used. For a 500-residue document with residues 1-100 selected, the
        // selected sequence's name is used.
        if (numberOfDocuments == 1 && containingDocumentOrCrash instanceof SequenceDocument) {
            if (!isEmptySelection(selection) && (numberOfSelectedSequences != 1 || !(sequenceSelectionWithDocuments.getContainingDocument(0).getDocumentOrCrash() instanceof SequenceDocument) || ((SequenceDocument) sequenceSelectionWithDocuments.getContainingDocument(0).getDocumentOrCrash()).getSequenceLength() != ((SequenceDocument) sequenceSelectionWithDocuments.getSequences().get(0)).getSequenceLength())) {
                if (numberOfSelectedSequences == 1) { //A subregion of a sequence
                    queryName = ((SequenceDocument) sequenceSelectionWithDocuments.getSequences().get(0)).getName();
                } else {
                    // For example, two regions of a document named 'gene' give 'Batch search of 2
                    // gene extractions'.
                    queryName = "Batch search of " + numberOfSelectedSequences + " " + containingDocumentOrCrash.getName() + " extractions";
                }
            } else {
                queryName = containingDocumentOrCrash.getName();
            }
        } else if (numberOfDocuments == 1 && (containingDocumentOrCrash instanceof SequenceListDocument || containingDocumentOrCrash instanceof SequenceAlignmentDocument)) {
            // For a single list or alignment with nothing selected, the whole document is searched
            // as a batch named after it.
            if (isEmptySelection(selection)) {
                queryName = "Batch search - " + containingDocumentOrCrash.getName();
            } else if (numberOfSelectedSequences == 1) {
                queryName = ((SequenceDocument) sequenceSelectionWithDocuments.getSequences().get(0)).getName();
            } else {
                queryName = "Batch search of " + sequenceSelectionWithDocuments.getSequences().size() + " - " + containingDocumentOrCrash.getName();
            }
        } else {
            // Reached for several documents, or for one document of another type.
            if (isEmptySelection(selection)) {
                queryName = "Batch search of " + sequenceSelectionWithDocuments.getSequences().size();
            } else if (numberOfSelectedSequences == 1) {
                queryName = ((SequenceDocument) sequenceSelectionWithDocuments.getSequences().get(0)).getName();
            } else {
                // Collects the distinct sequence indices over all selection intervals; when they
                // all point at one sequence, for example several regions of one read, that
                // sequence's name is added to the label.
                Set<SequenceSelection.SequenceIndex> indices = new HashSet<SequenceSelection.SequenceIndex>();
                for (SequenceSelection.SelectionInterval selectionIntervals : sequenceSelectionWithDocuments.getSequenceSelection().getIntervals(false)) {
                    indices.addAll(selectionIntervals.getSequenceIndices());
                }
                if (indices.size() == 1) {
                    SequenceSelection.SequenceIndex singleSelectedSequenceIndex = indices.iterator().next();
                    SequenceDocument sequence = singleSelectedSequenceIndex.getSequence(sequenceSelectionWithDocuments.getDocuments());
                    queryName = "Batch search of " + sequenceSelectionWithDocuments.getSequences().size() + " - " + sequence.getName();
                } else {
                    queryName = "Batch search of " + sequenceSelectionWithDocuments.getSequences().size();
                }
            }
        }

        String database = getDatabaseService().getName();
        String filenamesafe_database_timestamp = getTimestamp();

        return queryName + " - " + database + " " + filenamesafe_database_timestamp;
    }

    /**
     * True when every index across all intervals equals the first one found, including when there
     * are no indices at all.
     */
    private static boolean hasSingleSequenceIndex(SequenceSelection sequenceSelection) {
        SequenceSelection.SequenceIndex firstIndex = null;
        for (SequenceSelection.SelectionInterval selectionIntervals : sequenceSelection.getIntervals(false)) {
            for (SequenceSelection.SequenceIndex sequenceIndex : selectionIntervals.getSequenceIndices()) {
                if(firstIndex == null) {
                    firstIndex = sequenceIndex;
                } else if(!sequenceIndex.equals(firstIndex)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Empty means no intervals, or exactly one interval of zero residues; two zero-length
     * intervals count as non-empty.
     */
    private static boolean isEmptySelection(SequenceSelection sequenceSelection) {
        List<SequenceSelection.SelectionInterval> selectionIntervals = sequenceSelection.getIntervals(false);
        return (selectionIntervals.size() == 0 || (selectionIntervals.size() == 1 && selectionIntervals.get(0).getResidueInterval().getLength() == 0));
    }

    public InputMethodOptionValue getInputMethod() {
        return queryInputMethodOptions.a_8();
    }


    /**
     * The null check covers calls made before the constructor assigns the final databaseOptions
     * field.
     */
    public DatabaseService getDatabaseService() {
        return databaseOptions == null ? null : databaseOptions.a_3();
    }


    public String getTimestamp() {
        return databaseOptions.a_7();
    }

    /** Returns the options of the currently selected database, or null if there are none.
     */
    public Options getDatabaseOptions() {
        return currentDatabaseOptions;
    }

    @SuppressWarnings({"SuspiciousMethodCalls"})
    protected JPanel createPanel() {
        // Both database panels get a fixed width of 240 pixels and keep their preferred height.
        final JComponent databasePanel = databaseOptions.a_6();

        databasePanel.setPreferredSize(new Dimension(240, databasePanel.getPreferredSize().height));

        final JComponent secondaryPanel = databaseOptions.b_2();
        secondaryPanel.setPreferredSize(new Dimension(240, secondaryPanel.getPreferredSize().height));

        // Deferred to the event queue so focus is requested after this method returns and the
        // panel exists; it goes to the query text when queryInputMethodOptions.b() is false,
        // otherwise to the database panel.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (!queryInputMethodOptions.b()) {
                    manualQueryOptions.focusQueryField();
                } else {
                    databasePanel.requestFocusInWindow();
                }
            }
        });

        JPanel toReturn = super.createPanel();

        // Sizes are adjusted only after super.createPanel() has built the components they reach.
        manualQueryOptions.updateSizes();
        queryInputMethodOptions.b_3();
        return toReturn;

    }

    public Dialogs.DialogOptions getDialogOptions() {
        Dialogs.DialogAction searchAction = new Dialogs.DialogAction("Search") {
            // Returning false rejects the click and keeps the dialog open; a failure to build the
            // query selection shows its message unless it was a cancellation.
            public boolean performed(GDialog dialog) {
                try {
                    List<AnnotatedPluginDocument> queryDocuments = getQuerySelection().getDocuments();
                    // Only a single query with queryInputMethodOptions.b() false is checked: it
                    // must exist and, if it is a sequence, hold at least one residue; every other
                    // case passes.
                    if ((queryDocuments.size() == 1) && !queryInputMethodOptions.b()) {
                        PluginDocument queryDoc = queryDocuments.get(0).getDocumentOrNull();
                        if (queryDoc != null && (!(queryDoc instanceof SequenceDocument) || ((SequenceDocument)queryDoc).getSequenceLength() != 0)) {
                            return true;
                        } else {
                            Dialogs.showMessageDialog("You must enter a query sequence or select a sequence document before clicking Search.", "No Query", dialog, Dialogs.DialogIcon.INFORMATION);
                            return false;
                        }
                    }
                } catch (DocumentOperationException e) {
                    if(!e.isCanceled()) {
                        Dialogs.showMessageDialog(e.getMessage(), "Invalid Query", dialog, Dialogs.DialogIcon.INFORMATION);
                    }
                    return false;
                }
                return true;
            }
        };

        return new Dialogs.DialogOptions(new Dialogs.DialogAction[]{searchAction, Dialogs.CANCEL}, "Sequence Search");
    }

    @Override
    public boolean areValuesGoodEnoughToContinue() {
        boolean largeBatchWithOneWaySearch;
        try {
            // For example, 150 queries with the default 100 maximum hits and neither option on
            // trigger the warning; setting maximum hits to 1 or turning on either option avoids
            // it.
            largeBatchWithOneWaySearch = getQuerySelection().getSequences().size() > LARGE_BATCH_SIZE && (Integer)maxHitsOption.getValue() > 1 && !isQueryCentric() && !isFilterOnHavingHits();
            if(largeBatchWithOneWaySearch) {
                String continueButton = "Continue Anyway";
                // Continues only when the user picks 'Continue Anyway'; the key lets the user
                // suppress this dialog in later runs.
                return Dialogs.showDialogWithDontShowAgain(
                        new Dialogs.DialogOptions(new String[]{continueButton, "Cancel"}, "Large Number of Queries", null, Dialogs.DialogIcon.WARNING),
                        "<html><b>These settings are not suitable for large batches and may slow down Geneious.</b><br><br>" +
                        "One of the following options are recommended:<ul>" +
                        "<li>Set \"Maxiumum Hits\" to 1</li>" +
                        "<li>Turn on \"" + queryCentricOption.getLabel() + "\"</li>" +
                        "<li>Turn on \"" + filterOnHavingHitsOption.getLabel() + "\"</li>" +
                        "</ul></html>",
                        "largeNumberOfQueriesWarning",
                        "Don't show again"
                ).equals(continueButton);
            } else {
                return true;
            }
        } catch (DocumentOperationException e) {
            // A query selection that cannot be built does not block continuing at this step.
            return true;
        }
    }
}
