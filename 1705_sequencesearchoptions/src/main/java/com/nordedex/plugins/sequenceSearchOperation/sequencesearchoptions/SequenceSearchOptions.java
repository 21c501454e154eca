/*
 * Builds the options for a sequence search: how the query is entered, manual query text, database
 * and program, result type, how much of each hit to retrieve, and a hit limit. The getters below
 * read these values for the search. The constructor links the parts with listeners. Choosing a
 * database swaps the visible database-specific options and reruns the result-type listener, which
 * copies each database option change into all database option sets. Any change to these options
 * reruns a UI-thread refresh that narrows the result types, retrieve choices and hit limit
 * offered. Saved preferences are restored last, and both listeners then run once.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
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
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceSearchOperation.SequenceSearchOperation;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.InputMethodOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.queryinputmethodoptions.QueryInputMethodOptions;
import com.google.common.collect.ImmutableMap;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

public class SequenceSearchOptions extends Options {
    private static final int PREFERRED_WIDTH = 240;

    /**
     * Supplies the selected database service, its program name and its database-specific option
     * sets, and builds the database and program section of the panel. The listeners and several
     * getters here read it.
     */
    final DatabaseAndProgramOptions databaseAndProgramOptions;

    private final Options.StringOption searchNameOption;

    /**
     * The database-specific option set currently shown. The database change listener replaces it,
     * hiding the old set first. It stays null until that listener runs with a selected service.
     * verifyOptionsAreValid delegates to it when it is not null.
     */
    private Options databaseOptions;

    /**
     * Decides where the query comes from (selected documents or manual entry) and builds the query
     * selection used by getQuerySelection and the Search action.
     */
    final QueryInputMethodOptions queryInputMethodOptions;
    private final ManualQueryOptions manualQueryOptions;

    Options.IntegerOption maxHitsOption;
    Options.ComboBoxOption<Options.OptionValue> typeOfSearchOption;
    Options.ComboBoxOption<Options.OptionValue> retrieveOption;
    /**
     * Counts residues on each side of the match. It is visible only while the retrieve choice
     * equals EXTENDED_REGION_WITH_ANNOTATIONS, and getContextSize reads it only then.
     */
    private final Options.IntegerOption contextSizeOption;

    private static final int DEFAULT_MAX_HITS = 100;
    private static final String TYPE_OF_SEARCH_COMBO_ID = "typeOfSearchCombo";

    /**
     * ImmutableMap keeps insertion order, so buildHelpText lists the three result types in the
     * order written here. The help button also looks up the selected result type here and shows
     * help only when an entry exists.
     */
    private static final Map<Options.OptionValue, String> searchTypeHelpTexts = ImmutableMap.of(
            SequenceSearchDatabaseService.STANDARD_SEARCH,
            "<html>Returns one alignment for every hit against the database and displays them in a hit table. " +
                    "Each query displays a separate table and is also viewable as a query-centric alignment. " +
                    "This is suitable for less than 100 queries.",
            SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH,
            "<html>Returns a query-centric alignment for each query. " +
                    "This is well suited for large batch searches but " +
                    "it doesn't display a hit table.</html>",
            SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH,
            "<html>Returns two sequence lists: one containing queries which get a hit in the database, " +
                    "the other containing queries which don't. Details about the hits and alignments are discarded. " +
                    "This can be used to filter contamination (eg. human) from sequencing reads.</html>");

    /**
     * Sequence selection passed to the constructor. buildSearchName passes it to isEmptySelection,
     * which calls getIntervals on it, so it must be non-null by the time a search name is built.
     */
    private SequenceSelection selection;
    /**
     * When true, the query input options are hidden, getDialogOptions returns the default dialog
     * and areValuesGoodEnoughToContinue skips its warnings.
     */
    private boolean generalOptions;
    /**
     * Shown and hidden together with typeOfSearchOption, both in the settings refresh and in
     * createPanel.
     */
    GButton helpButton;

    /**
     * Initial retrieve choices. The settings refresh replaces them with either the slow-labelled
     * set or the annotated set below, depending on the service.
     */
    static final OptionValue MATCHING_REGION = new OptionValue("matchingRegion", "Matching region");
    static final OptionValue MATCHING_REGION_WITH_ANNOTATIONS = new OptionValue("matchingRegionWithAnnotations", "Matching region with annotations");
    static final OptionValue EXTENDED_REGION_WITH_ANNOTATIONS = new OptionValue("extendedRegionWithAnnotations", "Extended region with annotations");
    static final OptionValue FULL_SEQUENCE = new OptionValue("fullSequence", "Full sequence with annotations");

    // Equals values above plus displayed lack of speed warning
    static final OptionValue SLOW_MATCHING_REGION_WITH_ANNOTATIONS = new OptionValue(MATCHING_REGION_WITH_ANNOTATIONS.getName(), MATCHING_REGION_WITH_ANNOTATIONS.getLabel() + " (slow)");
    /**
     * Same name as the plain value, with a longer label. It is offered instead of the plain value
     * when the service reports that annotating hits is slower.
     */
    static final OptionValue SLOW_EXTENDED_REGION_WITH_ANNOTATIONS = new OptionValue(EXTENDED_REGION_WITH_ANNOTATIONS.getName(), EXTENDED_REGION_WITH_ANNOTATIONS.getLabel() + " (slow)");
    static final OptionValue VERY_SLOW_FULL_SEQUENCE = new OptionValue(FULL_SEQUENCE.getName(), FULL_SEQUENCE.getLabel() + " (very slow)");

    /**
     * Maps each listener added to a database option to that option, so the result-type listener
     * can detach every one of them before attaching new ones. Without this, each rerun would stack
     * another copy-listener on the same option.
     */
    Map<SimpleListener, Option> childListeners = new LinkedHashMap<SimpleListener, Option>();

    public SequenceSearchOptions(List<AnnotatedPluginDocument> selectedDocuments, SequenceSelection selection, String superServiceUniqueIdToLimitTo, boolean generalOptions) throws DocumentOperationException {
        // Passes a null input method value. When generalOptions is true, the query input method is
        // then set to null.
        this(selectedDocuments, selection, superServiceUniqueIdToLimitTo, generalOptions, null);
    }

    /**
     * @param selectedDocuments document selection containing query sequence
     * @param selection the sequence selection in the case where the query sequence comes from a loaded sequence document
     * @param superServiceUniqueIdToLimitTo passed on to the database and program options
     * @param generalOptions true if we are not creating options to run a search immediately. In this case the query
     *                       input options are hidden.
     * @param inputMethodValue the input method to use when generalOptions is true
     */
    public SequenceSearchOptions(
            List<AnnotatedPluginDocument> selectedDocuments,
            SequenceSelection selection,
            String superServiceUniqueIdToLimitTo,
            boolean generalOptions,
            InputMethodOptionValue inputMethodValue
    ) throws DocumentOperationException {
        super(SequenceSearchOptions.class);
        // Runs before any child options are built, so if it throws DocumentOperationException, the
        // constructor fails with nothing created.
        SequenceSearchOperation.checkSelectedDocuments(selectedDocuments);
        this.selection = selection;
        this.generalOptions = generalOptions;
        // Created first because QueryInputMethodOptions.create needs it, and the same instance is
        // later added as a child and handed back through setManualQueryOptions.
        manualQueryOptions = new ManualQueryOptions();
        databaseAndProgramOptions = new DatabaseAndProgramOptions(selectedDocuments, superServiceUniqueIdToLimitTo);
        queryInputMethodOptions = QueryInputMethodOptions.create(
                this, selection, selectedDocuments, manualQueryOptions, generalOptions
        );

        // A general (saved-settings) options panel takes the caller's input method. A panel for an
        // immediate search starts from the default method.
        if(generalOptions) {
            queryInputMethodOptions.setInputMethodValue(inputMethodValue);
        } else {
            queryInputMethodOptions.useDefaultInputMethod();
        }
        queryInputMethodOptions.setVisible(!generalOptions);

        addChildOptions("queryInputMethod", null, null, queryInputMethodOptions);
        addChildOptions("manualQuery", null, null, manualQueryOptions);
        addLabel(" ");
        queryInputMethodOptions.setManualQueryOptions(manualQueryOptions);






        //DATABASE AND PROGRAM SECTION
        databaseAndProgramOptions.addToOptions(this);

        // Result-type row: the combo box and the help button share one horizontal line with no
        // shown label text of their own.
        beginAlignHorizontally("Results:",false);
        // Starts with all three result types and standard as default. The settings refresh later
        // narrows the list to what the selected service supports.
        typeOfSearchOption = addComboBoxOption(TYPE_OF_SEARCH_COMBO_ID, "", Arrays.<Options.OptionValue>asList(
                SequenceSearchDatabaseService.STANDARD_SEARCH, SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH, SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH
        ), SequenceSearchDatabaseService.STANDARD_SEARCH);
        typeOfSearchOption.setDescription("How to display the results of your search");
        // Standard search is the value the combo reports while it is disabled, for example when
        // the service is not a sequence search service.
        typeOfSearchOption.setDisabledValue(SequenceSearchDatabaseService.STANDARD_SEARCH);
        typeOfSearchOption.setProOnly(true);
        // Kept in a local variable so the database change listener and the final restore step can
        // run the same logic directly.
        SimpleListener typeOfSearchListener;
        typeOfSearchOption.addChangeListener(typeOfSearchListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                DatabaseService databaseService = databaseAndProgramOptions.getDatabaseService();
                // Services that are not sequence search services have no result types or mirrored
                // options, so nothing is rewired for them.
                if (!(databaseService instanceof SequenceSearchDatabaseService)) {
                    return;
                }
                SequenceSearchDatabaseService searchService = ((SequenceSearchDatabaseService)databaseService);
                Options databaseOptions = SequenceSearchOptions.this.databaseAndProgramOptions.getDatabaseOptions();

                // Detaches the listeners added on the previous run, which may belong to a previous
                // database's option set, before attaching to the current set.
                for (Map.Entry<SimpleListener, Option> listener : childListeners.entrySet()) {
                    listener.getValue().removeChangeListener(listener.getKey());
                }
                childListeners.clear();

                if (databaseOptions != null) {
                    for (final Option o : databaseOptions.getOptions()) {
                        // When this option changes, its value is written by option name into every
                        // set returned by getAllDatabaseOptions. This keeps the same setting
                        // across the sets the user can switch between.
                        SimpleListener childListener = new SimpleListener() {
                            @Override
                            public void objectChanged() {
                                for (Options options : SequenceSearchOptions.this.databaseAndProgramOptions.getAllDatabaseOptions()) {
                                    options.setStringValue(o.getName(), o.getValueAsString());
                                }
                            }
                        };
                        o.addChangeListener(childListener);
                        childListeners.put(childListener, o);
                    }

                    // Tells the service about the chosen result type together with the current
                    // database options, if the service provides a listener.
                    SequenceSearchDatabaseService.TypeOfSearchChangedListener listener = searchService.getTypeOfSearchChangedListener();
                    if (listener != null) {
                        OptionValue typeOfSearch = typeOfSearchOption.getValue();
                        boolean queryCentricAlignment = typeOfSearch == SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH && searchService.canReturnOnlyQueryCentricAlignments();
                        boolean justHits = typeOfSearch == SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH && searchService.canReturnOnlyQueryCentricAlignments();
                        // The service listener is called for standard search, or for the other two
                        // types when canReturnOnlyQueryCentricAlignments is true. Otherwise it is
                        // not called.
                        if(typeOfSearch == SequenceSearchDatabaseService.STANDARD_SEARCH || queryCentricAlignment || justHits) {
                            listener.resultTypeChanged(typeOfSearchOption.getValue(), databaseOptions);
                        }
                    }
                }
            }
        });
        typeOfSearchOption.setPreferredWidth(PREFERRED_WIDTH);

        helpButton = GuiUtilities.createHelpButton();
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The help text is looked up only to decide whether to show help. The dialog
                // itself shows the combined text for all result types from buildHelpText.
                String message = searchTypeHelpTexts.get(typeOfSearchOption.getValue());
                if(message != null && message.length() > 0) {
                    Dialogs.showMessageDialog(buildHelpText());
                }
            }
        });

        addCustomComponent(helpButton);
        endAlignHorizontally();

        beginAlignHorizontally("Retrieve:",false);
        // Starts with four choices, MATCHING_REGION selected. The settings refresh replaces this
        // list once a sequence search service is known.
        retrieveOption = addComboBoxOption("whatToRetrieve", "", Arrays.asList(MATCHING_REGION, MATCHING_REGION_WITH_ANNOTATIONS, EXTENDED_REGION_WITH_ANNOTATIONS, FULL_SEQUENCE), MATCHING_REGION);
        // Defaults to 100 residues, with allowed values from 1 to Integer.MAX_VALUE.
        contextSizeOption = addIntegerOption("extendedRegionSize", "Context Size:", 100, 1, Integer.MAX_VALUE);
        contextSizeOption.setPreferredWidth(65);
        contextSizeOption.setDescription("This many residues either side of the matching region are also retrieved");

        // Shows the context size field only for the extended-region choice.
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                contextSizeOption.setVisible(retrieveOption.getValue().equals(EXTENDED_REGION_WITH_ANNOTATIONS));
            }
        };

        retrieveOption.addChangeListener(listener);
        retrieveOption.setPreferredWidth(PREFERRED_WIDTH);
        retrieveOption.setDescription("<html>Specifies how much of each matching sequence to retrieve:<br>" +
                "- Just the region of the database sequence that matches the query (with or without annotations)<br>" +
                "- The matching region plus additional flanking regions upstream and downstream from that.<br>" +
                "- The entire database sequence which could be quite large and very slow.</html>");
        // Run once now so the context field starts hidden to match the MATCHING_REGION default.
        // Without this, it would stay visible until the first change.
        listener.objectChanged();
        endAlignHorizontally();

        // Defaults to 100 hits per query, range 1 to Integer.MAX_VALUE.
        // areValuesGoodEnoughToContinue warns about large values.
        maxHitsOption = addIntegerOption("maxHits", "Maximum Hits:", DEFAULT_MAX_HITS, 1, Integer.MAX_VALUE);
        maxHitsOption.setDescription("<html>The maximum number of hits that will be returned for each query.<br>" +
                "If set to 1, all results will be saved in the same folder.<html>");
        maxHitsOption.setPreferredWidth(65);

        // Kept hidden, and restore-defaults does not reset it, so a stored value survives
        // restoring defaults.
        searchNameOption = addStringOption("searchName", "Search Name:", "BLAST", null);
        searchNameOption.setVisible(false);
        searchNameOption.setRestoreDefaultApplies(false);
        //END OF DATABASE AND PROGRAM SECTION


        databaseAndProgramOptions.initialize();
        // Runs when the database selection changes. It hides the old database option set, shows
        // the new one, and reruns the result-type listener so the copy-listeners move to the new
        // set.
        final SimpleListener databaseChangeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                if (databaseOptions != null) {
                    databaseOptions.setVisible(false);
                }
                // With no service selected, the old set stays hidden and the field still refers to
                // it. verifyOptionsAreValid checks for a null service before using that field.
                if (getDatabaseService() == null) {
                    return;
                }

                databaseOptions = databaseAndProgramOptions.getDatabaseOptions();
                if (databaseOptions != null) {
                    databaseOptions.setVisible(true);
                }

                typeOfSearchListener.objectChanged();
            }
        };

        databaseAndProgramOptions.addDatabaseChangedListener(databaseChangeListener);

        final SimpleListener databaseSettingsListener = new SimpleListener() {
            public void objectChanged() {
                // Changes visibility, enabled state and possible values of Swing-backed options,
                // so the work runs on the UI thread and the caller waits for it.
                ThreadUtilities.invokeNowOrWait(new Runnable() { // Must be done on UI thread
                    public void run() {
                        DatabaseService databaseService = getDatabaseService();
                        if (databaseService == null) {
                            return;
                        }
                        if (databaseService instanceof SequenceSearchDatabaseService) {
                            maxHitsOption.setVisible(true);
                            boolean filteringOnHitsSupported = ((SequenceSearchDatabaseService) databaseService).canFilterBasedOnHavingAtLeastOneHit();
                            boolean justAlignmentsSupported = ((SequenceSearchDatabaseService) databaseService).canReturnOnlyQueryCentricAlignments();
                            boolean annotatingIsSlower = ((SequenceSearchDatabaseService) databaseService).isAnnotatingHitsSlowerThanNotAnnotating();
                            
                            // Re-enables the four wide-retrieval values before the checks below.
                            // Lines further down set them again from whether the search is
                            // standard.
                            FULL_SEQUENCE.setEnabled(true);
                            EXTENDED_REGION_WITH_ANNOTATIONS.setEnabled(true);
                            VERY_SLOW_FULL_SEQUENCE.setEnabled(true);
                            SLOW_EXTENDED_REGION_WITH_ANNOTATIONS.setEnabled(true);

                            // With slower annotation, plain MATCHING_REGION is offered (and used
                            // when disabled) alongside labels warning of speed. Otherwise only the
                            // three annotated choices are offered and there is no disabled value.
                            if (annotatingIsSlower) {
                                retrieveOption.setDisabledValue(MATCHING_REGION);
                                retrieveOption.setPossibleValues(Arrays.asList(
                                        MATCHING_REGION, SLOW_MATCHING_REGION_WITH_ANNOTATIONS, SLOW_EXTENDED_REGION_WITH_ANNOTATIONS, VERY_SLOW_FULL_SEQUENCE));
                            } else {
                                retrieveOption.setDisabledValue(null);
                                retrieveOption.setPossibleValues(Arrays.asList(
                                        MATCHING_REGION_WITH_ANNOTATIONS, EXTENDED_REGION_WITH_ANNOTATIONS, FULL_SEQUENCE));
                            }
                            // Standard search is always offered first. The other two types are
                            // added only when the service reports support, so a service supporting
                            // both gives [standard, query-centric, hits/no-hits].
                            List<OptionValue> searchTypes = new ArrayList<OptionValue>();
                            searchTypes.add(SequenceSearchDatabaseService.STANDARD_SEARCH);
                            if (justAlignmentsSupported) {
                                searchTypes.add(SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH);
                            }
                            if (filteringOnHitsSupported) {
                                searchTypes.add(SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH);
                            }

                            SequenceSearchOptions.this.typeOfSearchOption.setPossibleValues(searchTypes);
                            SequenceSearchOptions.this.typeOfSearchOption.setEnabled(true);
                            // The result-type combo and help button are shown only when something
                            // besides standard search is offered. For example, [standard] hides
                            // them and [standard, query-centric] shows them.
                            boolean showTypeOfSearchOption = !searchTypes.equals(Collections.singletonList(SequenceSearchDatabaseService.STANDARD_SEARCH));
                            SequenceSearchOptions.this.typeOfSearchOption.setVisible(showTypeOfSearchOption);
                            helpButton.setVisible(showTypeOfSearchOption);

                            // For max hits of 1 we won't be showing folders but all hits in the same folder
                            // For hits plus no hits we hardcode a max of 1 hit
                            maxHitsOption.setDisabledValue(1);
                            // Binning into hits and no hits disables the max hits field, which
                            // then reports its disabled value of 1, and also disables the retrieve
                            // choice.
                            boolean isHitsAndNoHits = SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH.equals(typeOfSearchOption.getValue());
                            maxHitsOption.setEnabled(!isHitsAndNoHits);
                            // Extended-region and full-sequence retrieval stay enabled only for
                            // standard search. Query-centric and hits/no-hits searches can
                            // retrieve only the matching-region choices.
                            boolean isRegularSearch = SequenceSearchDatabaseService.STANDARD_SEARCH.equals(typeOfSearchOption.getValue());
                            retrieveOption.setEnabled(!isHitsAndNoHits);
                            //Override this back to true if it was a regular search
                            FULL_SEQUENCE.setEnabled(isRegularSearch);
                            EXTENDED_REGION_WITH_ANNOTATIONS.setEnabled(isRegularSearch);
                            VERY_SLOW_FULL_SEQUENCE.setEnabled(isRegularSearch);
                            SLOW_EXTENDED_REGION_WITH_ANNOTATIONS.setEnabled(isRegularSearch);

                        } else {
                            // For any other service, the result type is fixed at standard, and
                            // result type, help, max hits and retrieve controls are hidden or
                            // disabled.
                            SequenceSearchOptions.this.typeOfSearchOption.setDisabledValue(SequenceSearchDatabaseService.STANDARD_SEARCH);
                            SequenceSearchOptions.this.typeOfSearchOption.setVisible(false);
                            SequenceSearchOptions.this.typeOfSearchOption.setEnabled(false);
                            helpButton.setVisible(false);

                            maxHitsOption.setVisible(false);
                            maxHitsOption.setEnabled(false);
                            retrieveOption.setEnabled(false);
                        }
                    }
                });
            }
        };

        // Registered on this whole options object, so the settings refresh reruns whenever any of
        // these options changes, including the result type and database.
        addChangeListener(databaseSettingsListener);

        // One shared listener from the database section is fed by both the manual query entry and
        // the input method options, so either kind of query change reaches it.
        SimpleListener querySequenceChangeListener = this.databaseAndProgramOptions.getQueryChangedListener();
        manualQueryOptions.addQueryChangedListener(querySequenceChangeListener);
        queryInputMethodOptions.addQueryChangedListener(querySequenceChangeListener);

        // Restore saved values, then refresh the options that depend on them
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                restorePreferences(null, false);
                // Both listeners run after restorePreferences, so the rewiring and enabled states
                // reflect the restored database and result type rather than the constructor
                // defaults.
                typeOfSearchListener.objectChanged();
                databaseSettingsListener.objectChanged();
            }
        });
    }

    /**
     * Joins one block per help entry, with the bold label on its own line and blocks separated by
     * a blank line. For two entries the result is
     * "<html><b>L1</b><br/>T1<br/><br/><b>L2</b><br/>T2</html>".
     */
    private static String buildHelpText() {
        List<String> textBlocks = new ArrayList<String>();
        for (Map.Entry<OptionValue, String> entry : searchTypeHelpTexts.entrySet()) {
            textBlocks.add("<b>" + entry.getKey().getLabel() + "</b><br/>" + entry.getValue());
        }
        return "<html>" + StringUtilities.join("<br/><br/>", textBlocks) + "</html>";
    }

    public Boolean isQueryCentricAlignmentOnly() {
        // True when the selected result type is the query-centric-alignment-only search.
        return SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH.equals(typeOfSearchOption.getValue());
    }

    public Boolean isBinIntoHitsAndNoHits() {
        // True when the selected result type is binning queries into hits and no hits.
        return SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH.equals(typeOfSearchOption.getValue());
    }

    public int getMaxHits() {
        // This is the field value. When the field is disabled for hits/no-hits searches, the
        // option's disabled value of 1 set by the refresh applies.
        return maxHitsOption.getValue();
    }

    public boolean isDatabaseRestricted() {
        return databaseAndProgramOptions.isDatabaseRestricted();
    }

    @Override
    public String verifyOptionsAreValid() {
        // A missing database service blocks the search first. Otherwise the currently shown
        // database option set, if any, decides validity. A null result means the options are
        // valid.
        if(getDatabaseService() == null) {
            return "Cannot run BLAST. No database selected or no databases available for the selected query.";
        }
        if(databaseOptions != null) {
            return databaseOptions.verifyOptionsAreValid();
        }
        return null;
    }

    /*
    Methods to get data from child options
     */

    public DatabaseService.SequenceSearchQueryType getQueryType() {
        return queryInputMethodOptions.getQueryType();
    }

    public SequenceSelectionWithDocuments getQuerySelection(boolean removeGaps) throws DocumentOperationException {
        return queryInputMethodOptions.getQuerySelection(removeGaps);
    }

    public boolean isManualQuery() {
        return queryInputMethodOptions.isManualQuery();
    }

    /**
     * Picks a base name from how the query was selected, then appends the database and program.
     * For example, a whole single sequence "seqA" searched in database "nt" with program "p" gives
     * "seqA - nt p".
     */
    public String buildSearchName() throws DocumentOperationException {
        String searchName;

        // getContainingDocument(0) below requires the query selection to have at least one
        // containing document.
        SequenceSelectionWithDocuments querySelection = getQuerySelection(false);
        int numberOfSequences = querySelection.getSequences().size();
        int numberOfDocuments = querySelection.getDocuments().size();

        final PluginDocument document = querySelection.getContainingDocument(0).getDocumentOrCrash();
        // A single sequence document uses its own name when nothing was selected or when the one
        // query sequence is as long as the document.
        if (numberOfDocuments == 1 && document instanceof SequenceDocument) {
            // If this is a sequence and either
            // 1) We didn't have a selection path
            // or 2) we have a selection path and we have selected the whole sequence
            // then use the sequence name as the basis for search
            // Otherwise base it on the number of sequences and the document name
            if (isEmptySelection(selection) || numberOfSequences == 1 && querySelection.getContainingDocument(0).getDocumentOrCrash() instanceof SequenceDocument && ((SequenceDocument)querySelection.getContainingDocument(0).getDocumentOrCrash()).getSequenceLength() == ((SequenceDocument)querySelection.getSequences().get(0)).getSequenceLength()) {
                searchName = document.getName();
            } else {
                // A partial selection of one sequence uses that extracted sequence's name. Several
                // extractions give, for example, "Batch search of 3 seqA extractions".
                if(numberOfSequences == 1) {
                    searchName = ((SequenceDocument)querySelection.getSequences().get(0)).getName();
                }
                else {
                    searchName = "Batch search of "+numberOfSequences+" "+document.getName()+" extractions";
                }
            }

        } else if (numberOfDocuments == 1 && (document instanceof SequenceListDocument || document instanceof SequenceAlignmentDocument)) {
            // Base it on the number of sequences and the document name
            if(isEmptySelection(this.selection)) {
                // A whole list or alignment document with no selection gives, for example, "Batch
                // search - myList".
                searchName = "Batch search - "+document.getName();
            }
            else {
                if(numberOfSequences == 1) {
                    searchName = ((SequenceDocument)querySelection.getSequences().get(0)).getName();
                }
                else {
                    // Several selected sequences from one list gives, for example, "Batch search
                    // of 5 - myList".
                    searchName = "Batch search of "+querySelection.getSequences().size()+" - "+document.getName();
                }
            }
        } else {
            // Base it on the number of sequences
            if(isEmptySelection(this.selection)) {
                // Several documents and no selection give a count, for example "Batch search of
                // 4".
                searchName = "Batch search of "+querySelection.getSequences().size();
            } else {
                if(numberOfSequences == 1) {
                    searchName = ((SequenceDocument)querySelection.getSequences().get(0)).getName();
                }
                else {
                    // Collects the distinct sequence indices covered by the selected intervals, to
                    // tell whether all query pieces come from one sequence.
                    Set<SequenceSelection.SequenceIndex> indexes = new HashSet<SequenceSelection.SequenceIndex>();
                    for (SequenceSelection.SelectionInterval interval : querySelection.getSequenceSelection().getIntervals(false)) {
                        indexes.addAll(interval.getSequenceIndices());
                    }
                    // All pieces come from one sequence, so that sequence names the batch, for
                    // example "Batch search of 3 - seqB". Otherwise the name is "Batch search of 3
                    // queries".
                    if (indexes.size() == 1) {
                        SequenceSelection.SequenceIndex index = indexes.iterator().next();
                        SequenceDocument namedSequence = index.getSequence(querySelection.getDocuments());
                        searchName = "Batch search of "+querySelection.getSequences().size() + " - " + namedSequence.getName();
                    } else {
                        searchName = "Batch search of " + querySelection.getSequences().size() + " queries";
                    }
                }
            }
        }
        // getDatabaseService() must be non-null here. verifyOptionsAreValid rejects a null
        // service, but this method does not check it itself.
        String databaseName =  getDatabaseService().getName();
        String programName = getProgramName();
        return searchName + " - "+databaseName + " " + programName;
    }

    private static boolean isEmptySelection(SequenceSelection selection) {
        // Empty means no intervals, or exactly one interval covering zero residues. Two intervals
        // count as non-empty even if both have zero length.
        List<SequenceSelection.SelectionInterval> selectionIntervals = selection.getIntervals(false);
        return selectionIntervals.size() == 0 || selectionIntervals.size() == 1 && selectionIntervals.get(0).getResidueInterval().getLength() == 0;
    }

    public InputMethodOptionValue getInputMethodValue() {
        return this.queryInputMethodOptions.getInputMethodValue();
    }

    public DatabaseService getDatabaseService() {
        // Guards against a call before databaseAndProgramOptions is assigned in the constructor.
        // After that, it returns whatever service that object currently holds.
        return databaseAndProgramOptions == null ? null : databaseAndProgramOptions.getDatabaseService();
    }

    public String getProgramName() {
        return databaseAndProgramOptions.getProgramName();
    }

    public Options getDatabaseOptions() {
        return databaseOptions;
    }

    @Override
    protected JPanel createPanel() {
        // Adds a property listener to the result-type combo once its Swing component exists, now
        // if on the UI thread, otherwise later.
        ThreadUtilities.invokeNowOrLater(new Runnable(){
            public void run(){
                JComboBox component = (JComboBox)typeOfSearchOption.getComponent();
                component.addPropertyChangeListener(new ComboBoxPropertyListener(this));
            }
        });
        // Brings the help button's visibility in line with the combo when the panel is built.
        helpButton.setVisible(typeOfSearchOption.isVisible());

        final JComponent databaseComponent = databaseAndProgramOptions.getDatabaseComponent();
        // Gives the database and program components the same width as the result-type and retrieve
        // combos while keeping their own preferred heights.
        databaseComponent.setPreferredSize(new Dimension(PREFERRED_WIDTH, databaseComponent.getPreferredSize().height));
        JComponent programComponent = databaseAndProgramOptions.getProgramComponent();
        programComponent.setPreferredSize(new Dimension(PREFERRED_WIDTH, programComponent.getPreferredSize().height));

        // Deferred with invokeLater so focus is requested after the panel is built. Manual entry
        // focuses the query text field, and a document query focuses the database chooser.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (!queryInputMethodOptions.isQueryFromDocuments()) {
                    // The query is not taken from the documents, so focus the manual query text
                    manualQueryOptions.focusQueryField();
                }else{
                    // Request focus on the database service combo box if the query has already been set
                    databaseComponent.requestFocusInWindow();
                }
            }
        });

        // The two child panelCreated calls come after super.createPanel, so they run once the
        // panel exists.
        JPanel toReturn = super.createPanel();
        manualQueryOptions.panelCreated();
        queryInputMethodOptions.panelCreated();
        return toReturn;
    }

    @Override
    public Dialogs.DialogOptions getDialogOptions() {
        // General options have no Search button. They use the default dialog buttons.
        if(generalOptions) {
            return super.getDialogOptions();
        }
        Dialogs.DialogOptions dialog = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{
                new Dialogs.DialogAction("Search") {
                    public boolean performed(GDialog dialog) {
                        // Holders let the background task hand back its result, exception and
                        // error title, because the anonymous Runnable cannot assign local
                        // variables.
                        final AtomicReference<List<AnnotatedPluginDocument>> queryDocuments = new AtomicReference<List<AnnotatedPluginDocument>>(null);
                        final AtomicReference<DocumentOperationException> e = new AtomicReference<DocumentOperationException>(null);
                        final AtomicReference<String> errorMessageTitle = new AtomicReference<String>("Invalid Query");
                        // Builds the query documents in a task with a delay dialog titled
                        // "Constructing Query Sequence(s)". Both a failure to build the query and
                        // modified documents are turned into a DocumentOperationException for the
                        // checks below.
                        DelayDialog.executeTask(null, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    queryDocuments.set(getQuerySelection(false).getDocuments());
                                } catch (DocumentOperationException ex) {
                                    e.set(ex);
                                } catch (SequenceSelectionWithDocuments.SelectedDocumentsModifiedException ex) {
                                    errorMessageTitle.set("Document in use");
                                    e.set(new DocumentOperationException("Something else in Geneious is using this document. Please try again shortly."));
                                }
                            }
                        }, "Constructing Query Sequence(s)", true);
                        DocumentOperationException exception = e.get();
                        if (exception != null) {
                            // A cancelled build closes nothing and shows no message, but the
                            // action still returns false.
                            if(!exception.isCanceled()) {
                                Dialogs.showMessageDialog(exception.getMessage(), errorMessageTitle.get(), dialog, Dialogs.DialogIcon.INFORMATION);
                            }
                            return false;
                        }

                        List<AnnotatedPluginDocument> query = queryDocuments.get();
                        // A single manually entered query must exist and, if it is a sequence, be
                        // non-empty. An empty manual sequence of length 0 stops the search with
                        // the "No Query" message.
                        if (query.size() == 1 && !queryInputMethodOptions.isQueryFromDocuments()) {
                            PluginDocument singleQuery = query.get(0).getDocumentOrNull();
                            if (singleQuery == null || singleQuery instanceof SequenceDocument && ((SequenceDocument)singleQuery).getSequenceLength() == 0) {
                                Dialogs.showMessageDialog("You must enter a query sequence or select a sequence document before clicking Search.", "No Query", dialog, Dialogs.DialogIcon.INFORMATION);
                                return false;
                            }
                        }
                        return true;
                    }
                }, Dialogs.CANCEL
        }, "BLAST");

        return dialog;
    }

    // A check to see if the settings are sensible.
    public boolean areValuesGoodEnoughToContinue() {
        // General options skip all warnings. Otherwise the batch-size warning is checked first,
        // and if it is shown, its answer is returned at once and the max hits check is skipped.
        if(generalOptions) {
            return true;
        }
        int maxHits = getMaxHits();
        // For large batches advise the user to use a better option either changing the max hits description
        // or selecting to just get a query centric alignment
        try {
            // If building the query selection throws DocumentOperationException, the batch warning
            // is skipped and the max hits check still runs.
            int querySequencesCount = queryInputMethodOptions.getQuerySelection(false).getSequences().size();
            // Warns only for more than 100 queries with more than one hit per query in standard
            // search. For example, 150 queries with 100 max hits warns, while 150 queries with max
            // hits 1 does not.
            if(querySequencesCount > 100 && maxHits > 1 && !isQueryCentricAlignmentOnly() && !isBinIntoHitsAndNoHits()) {
                String continueAnyway = "Continue Anyway";
                String cancel = "Cancel";
                String[] buttons = {continueAnyway, cancel};

                // Above 1000 queries the title gains "Very ", the message adds a strong warning,
                // and the don't-show-again id becomes "verylargeNumberOfQueriesWarning", so the
                // two warnings are suppressed separately.
                boolean veryLarge = querySequencesCount > 1000;
                String title = (veryLarge ? "Very " : "") + "Large Number of Queries";
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(buttons, title, null, Dialogs.DialogIcon.WARNING);
                String message = "<html>" +
                        "<b>These settings are not suitable for large batches and may " + (veryLarge ? "hang or significantly " : "") + "slow down Geneious " +
                        "because it will create one folder per query sequence.</b>" +
                        "<br>" +
                        "<br>One of the following options are recommended:<ul>" +
                        "<li>Set \"Maximum Hits\" to 1</li>" +
                        "<li>Choose \"" + SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH.getLabel() + "\" from the \"Results\" drop-down.</li>" +
                        "<li>Choose \"" + SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH.getLabel() + "\" from the \"Results\" drop-down.</li>" +
                        "</ul>" +
                        (veryLarge ? "<b>We strongly recommend that you do not continue using the currently selected options.</b>" : "") +
                        "</html>";
                String dialogId = (veryLarge ? "very" : "") + "largeNumberOfQueriesWarning";
                Object choice = Dialogs.showDialogWithDontShowAgain(options, message, dialogId, "Don't show again");
                // Any choice other than Cancel continues, including the result when the dialog is
                // suppressed by don't-show-again.
                return !cancel.equals(choice);
            }
        } catch (DocumentOperationException e) {
            // no-op
        }

        // Don't allow hitsPerQuery folders to be very large ...
        boolean isQueryCentricAlignment = isQueryCentricAlignmentOnly();
        // The limit is 10000 hits for query-centric alignments and 1000 otherwise. For example,
        // 5000 max hits warns for standard search but not for query-centric.
        int highestSafeValue = (isQueryCentricAlignment) ? 10000 : 1000;
        if (maxHits > highestSafeValue) {
            String optionalMessage = isQueryCentricAlignment ? "This may produce an alignment of up to " + StringUtilities.commaFormat(maxHits) + " sequences. Tens of thousands of annotated sequences in an alignment" :
                    "This may produce up to " + StringUtilities.commaFormat(maxHits) + " separate Geneious documents. Thousands of documents";

            String message = "<html>" + optionalMessage + " may impact performance and use excessive memory.<br><br>Maybe the <i>Map to Reference</i> tool would be better suited to this?" +
                    "<br><br>Are you sure you want to continue?";
            // Separate keys let query-centric and other searches, and the stronger warning tier,
            // each have their own don't-show-again setting.
            String dontShowAgainKey = "blastLargeMaximumHits";
            if (isQueryCentricAlignment) {
                dontShowAgainKey += "QueryCentric";
            }

            // Ten times the limit adds a strong warning and its own key. For example, 15000 hits
            // in standard search exceeds 10000 and uses "blastLargeMaximumHits2".
            if (maxHits > highestSafeValue * 10) {
                message += "<b> (We strongly recommend you do not continue)</b>";
                dontShowAgainKey += "2";
            }

            boolean continueSearch = Dialogs.showContinueCancelDialogWithDontShowAgain(message, "Large number of maximum hits", null, Dialogs.DialogIcon.WARNING, dontShowAgainKey);
            if (!continueSearch) {
                return false;
            }
        }


        return true;
    }

    public int getContextSize() {
        // Returns -1 when the retrieve choice is not the extended region, so callers can tell that
        // no context size applies.
        if(retrieveOption.getValue().equals(EXTENDED_REGION_WITH_ANNOTATIONS)) {
            return contextSizeOption.getValue();
        }
        return -1;
    }

    public boolean isFullSequenceRetrieval() {
        // True only when the retrieve choice equals FULL_SEQUENCE.
        return retrieveOption.getValue().equals(FULL_SEQUENCE);
    }

    public boolean isRetrievingBeyondMatch() {
        // Any choice other than MATCHING_REGION counts as retrieving more than the bare match,
        // including annotated matching regions.
        return !retrieveOption.getValue().equals(MATCHING_REGION);
    }
}
