/*
 * Builds the option panel for a sequence search: how the query is given, which database to search,
 * how results are shown, how much of each hit to retrieve, and the hit limit. The constructor
 * wires listeners so that picking a database shows that database's own options, and limits the
 * result types and retrieval choices to what the service supports. The same listeners also keep
 * values mirrored across all database option sets. Accessors then turn the chosen values into
 * query selections, flags, a context size and a default search name. When the default dialog is
 * not used, a custom Search action and a large-batch warning check the query before the search
 * runs.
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
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

import static com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH;
import static com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH;
import static com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService.STANDARD_SEARCH;

public class SequenceSearchOptions extends Options {

    /**
     * Shared width for the result type and retrieve combos and for both database selector
     * components, so they line up in the panel.
     */
    private static final int PREFERRED_WIDTH = 240;
    final DatabaseSelector databaseSelector;
    private final StringOption searchNameOption;
    /**
     * The option set of the database now on show. It is swapped by the database selection listener
     * and returned by getDatabaseOptions and verifyOptionsAreValid.
     */
    private Options databaseOptions;
    final QueryInputMethodOptions queryInputMethod;
    private final ManualQueryOptions manualQuery;
    IntegerOption maxHitsOption;
    ComboBoxOption<OptionValue> searchTypeOption;
    ComboBoxOption<OptionValue> retrieveOption;
    private final IntegerOption contextSizeOption;
    private static final int DEFAULT_MAX_HITS = 100;
    private static final String TYPE_OF_SEARCH_COMBO = "typeOfSearchCombo";
    /**
     * Help text for each result type. ImmutableMap keeps insertion order, so the combined help
     * lists standard, query-centric, then bin.
     */
    private static final Map<OptionValue, String> RESULT_TYPE_DESCRIPTIONS = ImmutableMap.of(SequenceSearchDatabaseService.STANDARD_SEARCH,
            "<html>Returns one alignment for every hit against the database and displays them in a hit table. " +
                    "Each query displays a separate table and is also viewable as a query-centric alignment. " +
                    "This is suitable for less than 100 queries."
            ,
            SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH,
            "<html>Returns a query-centric alignment for each query. " +
                    "This is well suited for large batch searches but it doesn't display a hit table.</html>",
            SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH,
            "<html>Returns two sequence lists: one containing queries which get a hit in the database, " +
                    "the other containing queries which don't. " +
                    "Details about the hits and alignments are discarded. " +
                    "This can be used to filter contamination (eg. human) from sequencing reads.</html>");

    /**
     * The caller's original sequence selection. buildSearchName tests it with isSelectionEmpty,
     * apart from the query selection that the input method derives.
     */
    private SequenceSelection selection;
    /**
     * When true, getDialogOptions falls back to the standard dialog and
     * areValuesGoodEnoughToContinue skips the large-batch warning.
     */
    private boolean useDefaultDialog;
    GButton helpButton;
    static final OptionValue MATCHING_REGION = new OptionValue("matchingRegion", "Matching region");
    static final OptionValue MATCHING_REGION_WITH_ANNOTATIONS = new OptionValue("matchingRegionWithAnnotations", "Matching region with annotations");
    static final OptionValue EXTENDED_REGION_WITH_ANNOTATIONS = new OptionValue("extendedRegionWithAnnotations", "Extended region with annotations");
    static final OptionValue FULL_SEQUENCE = new OptionValue("fullSequence", "Full sequence with annotations");
    /**
     * The slow variants reuse the name of the plain value and change only the label. This lets the
     * stored choice keep the same name whichever list the service gets.
     */
    static final OptionValue SLOW_MATCHING_REGION_WITH_ANNOTATIONS = new OptionValue(MATCHING_REGION_WITH_ANNOTATIONS.getName(), MATCHING_REGION_WITH_ANNOTATIONS.getLabel() + " (slow)");
    static final OptionValue SLOW_EXTENDED_REGION_WITH_ANNOTATIONS = new OptionValue(EXTENDED_REGION_WITH_ANNOTATIONS.getName(), EXTENDED_REGION_WITH_ANNOTATIONS.getLabel() + " (slow)");
    static final OptionValue VERY_SLOW_FULL_SEQUENCE = new OptionValue(FULL_SEQUENCE.getName(), FULL_SEQUENCE.getLabel() + " (very slow)");

    /**
     * Each listener placed on a database option, keyed to the option it is attached to, so the
     * listeners can be detached before new ones are added for another database.
     */
    Map<SimpleListener, Option> listenerOptions = new LinkedHashMap<SimpleListener, Option>();


    public SequenceSearchOptions(List<AnnotatedPluginDocument> documents, SequenceSelection selection, String initialSearchName, boolean useDefaultDialog) throws DocumentOperationException {
        super(SequenceSearchOptions.class);
        // Validates the documents before any child options are built from them.
        SequenceSearchOperation.validateDocuments(documents);
        this.selection = selection;
        this.useDefaultDialog = useDefaultDialog;

        // The manual query options must exist before the input method options are created, because
        // they are passed into create.
        manualQuery = new ManualQueryOptions();
        databaseSelector = new DatabaseSelector(documents, initialSearchName);

        queryInputMethod = QueryInputMethodOptions.create(this, selection, documents, manualQuery, useDefaultDialog);
        // Initialized before being added as a child, so the child is complete when registered.
        queryInputMethod.initialize();
        addChildOptions("queryInputMethod", null, null, queryInputMethod);
        addChildOptions("manualQuery", null, null, manualQuery);
        addLabel(" ");

        queryInputMethod.setManualQueryOptions(manualQuery);

        databaseSelector.addOptionsTo(this);

        beginAlignHorizontally("Results:", false);
        searchTypeOption = addComboBoxOption(TYPE_OF_SEARCH_COMBO, "", Arrays.asList(STANDARD_SEARCH, BIN_INTO_HITS_AND_NO_HITS_SEARCH, QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH), STANDARD_SEARCH);
        searchTypeOption.setDescription("How to display the results of your search");
        // Shows STANDARD_SEARCH while the combo is disabled, for example when the selected
        // database is not a sequence search service.
        searchTypeOption.setDisabledValue(STANDARD_SEARCH);
        searchTypeOption.setProOnly(true);

        final SimpleListener searchTypeListener;
        // Re-run whenever the result type or the database changes. It only acts when the selected
        // database is a SequenceSearchDatabaseService.
        searchTypeOption.addChangeListener(searchTypeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                DatabaseService selectedDatabase = databaseSelector.getSelectedDatabase();

                if (selectedDatabase instanceof SequenceSearchDatabaseService) {
                    SequenceSearchDatabaseService service = (SequenceSearchDatabaseService) selectedDatabase;
                    Options chosenOptions = databaseSelector.getSelectedDatabaseOptions();
                    // Detaches every listener from the previous database's options first, so that
                    // options no longer on show do not keep copying their values.
                    for (Map.Entry<SimpleListener, Option> entry : listenerOptions.entrySet()) {
                        entry.getValue().removeChangeListener(entry.getKey());
                    }
                    listenerOptions.clear();
                    if (chosenOptions != null) {
                        // Each option of the chosen database gets a listener that copies its value
                        // by name into every database's option set. A setting changed for one
                        // database is then carried over when another one is selected.
                        for (final Option option : chosenOptions.getOptions()) {
                            final SimpleListener optionListener = new SimpleListener() {
                                @Override
                                public void objectChanged() {
                                    for (Options options : databaseSelector.getAllDatabaseOptions()) {
                                        options.setStringValue(option.getName(), option.getValueAsString());
                                    }
                                }
                            };
                            option.addChangeListener(optionListener);
                            listenerOptions.put(optionListener, option);
                        }
                        SequenceSearchDatabaseService.TypeOfSearchChangedListener listener = service.getTypeOfSearchChangedListener();
                        if (listener != null) {
                            OptionValue searchType = searchTypeOption.getValue();
                            // Tells the service of the result type only when the service supports
                            // it. For example, a service that cannot return query-centric
                            // alignments is not told when that value is chosen.
                            if (searchType == STANDARD_SEARCH
                                    ||
                                    (searchType == QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH &&
                                            service.canReturnOnlyQueryCentricAlignments())
                                    ||
                                    (searchType == BIN_INTO_HITS_AND_NO_HITS_SEARCH &&
                                            service.canFilterBasedOnHavingAtLeastOneHit())) {
                                listener.resultTypeChanged(searchTypeOption.getValue(), chosenOptions);
                            }
                        }
                    }
                }
            }
        });
        searchTypeOption.setPreferredWidth(PREFERRED_WIDTH);

        helpButton = GuiUtilities.createHelpButton();
        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens the combined help for all three types. It only opens when the current
                // value has a non-empty description, so a value missing from the map shows
                // nothing.
                String description = RESULT_TYPE_DESCRIPTIONS.get(searchTypeOption.getValue());
                if (description != null && description.length() > 0) {
                    Dialogs.showMessageDialog(buildResultTypeHelp());
                }
            }
        });
        addCustomComponent(helpButton);
        endAlignHorizontally();

        beginAlignHorizontally("Retrieve:", false);
        retrieveOption = addComboBoxOption("whatToRetrieve", "", Arrays.asList(MATCHING_REGION,
                MATCHING_REGION_WITH_ANNOTATIONS, EXTENDED_REGION_WITH_ANNOTATIONS, FULL_SEQUENCE), MATCHING_REGION);
        // Context size runs from 1 with no practical upper bound. Only getContextSize reads it,
        // and only for the extended region choice.
        contextSizeOption = addIntegerOption("extendedRegionSize", "Context Size:", 100, 1, Integer.MAX_VALUE);
        contextSizeOption.setPreferredWidth(65);
        contextSizeOption.setDescription("This many residues either side of the matching region are also retrieved");
        final SimpleListener retrieveListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                // The context size field is shown only for the extended region choice, since the
                // other choices take no flanking residues.
                contextSizeOption.setVisible(retrieveOption.getValue().equals(EXTENDED_REGION_WITH_ANNOTATIONS));
            }
        };
        retrieveOption.addChangeListener(retrieveListener);
        retrieveOption.setPreferredWidth(PREFERRED_WIDTH);
        retrieveOption.setDescription("<html>Specifies how much of each matching sequence to retrieve:<br>" +
                "- Just the region of the database sequence that matches the query (with or without annotations)<br>" +
                "- The matching region plus additional flanking regions upstream and downstream from that.<br>" +
                "- The entire database sequence which could be quite large and very slow.</html>");
        // Called once by hand so the field starts with the right visibility for the initial value.
        retrieveListener.objectChanged();
        endAlignHorizontally();

        // The lower bound is 1, so every query may return at least one hit.
        maxHitsOption = addIntegerOption("maxHits", "Maximum Hits:", DEFAULT_MAX_HITS, 1, Integer.MAX_VALUE);
        maxHitsOption.setDescription("<html>The maximum number of hits that will be returned for each query.<br>" +
                "If set to 1, all results will be saved in the same folder.<html>");
        maxHitsOption.setPreferredWidth(65);
        searchNameOption = addStringOption("searchName", "Search Name:", "Sequence Search", null);
        searchNameOption.setVisible(false);
        // Excluded from restore-defaults, so resetting the options leaves any set search name in
        // place.
        searchNameOption.setRestoreDefaultApplies(false);

        // Finished only after all of this panel's own options exist, just before the listeners
        // that read them are added.
        databaseSelector.finishInitialization();

        // Hides the previous database's options and shows the new one's. It returns early when
        // nothing is selected, which leaves the old set hidden. It then re-runs the search type
        // listener so the mirroring listeners and type notification follow the new database.
        final SimpleListener databaseSelectionListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                if (databaseOptions != null) {
                    databaseOptions.setVisible(false);
                }

                DatabaseService selectedDatabase = getDatabaseService();
                if (selectedDatabase == null) {
                    return;
                }
                databaseOptions = databaseSelector.getSelectedDatabaseOptions();
                if (databaseOptions != null) {
                    databaseOptions.setVisible(true);
                }
                searchTypeListener.objectChanged();
            }
        };

        databaseSelector.addDatabaseChangedListener(databaseSelectionListener);

        // Registered on this option set, so it re-runs after option changes. Its body runs on the
        // UI thread and blocks the caller until done.
        final SimpleListener databaseChangeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        DatabaseService selectedDatabase = getDatabaseService();
                        if (selectedDatabase == null) {
                            return;
                        }
                        if (selectedDatabase instanceof SequenceSearchDatabaseService) {
                            SequenceSearchDatabaseService sequenceSearch = (SequenceSearchDatabaseService) selectedDatabase;
                            maxHitsOption.setVisible(true);
                            boolean canFilterBasedOnHavingAtLeastOneHit = sequenceSearch.canFilterBasedOnHavingAtLeastOneHit();
                            boolean canReturnQueryCentricAlignmentOnly = sequenceSearch.canReturnOnlyQueryCentricAlignments();
                            boolean isAnnotatingSlowerThanNotAnnotating = sequenceSearch.isAnnotatingHitsSlowerThanNotAnnotating();
                            // These static values are shared by every instance. They are first all
                            // re-enabled and then narrowed below by the chosen result type.
                            FULL_SEQUENCE.setEnabled(true);
                            EXTENDED_REGION_WITH_ANNOTATIONS.setEnabled(true);
                            VERY_SLOW_FULL_SEQUENCE.setEnabled(true);
                            SLOW_EXTENDED_REGION_WITH_ANNOTATIONS.setEnabled(true);

                            // When annotating costs extra, the list offers the plain matching
                            // region and labels the annotated choices as slow, and a disabled
                            // combo shows the plain region. Otherwise only annotated choices are
                            // offered and no disabled value is set.
                            if (isAnnotatingSlowerThanNotAnnotating) {
                                retrieveOption.setDisabledValue(MATCHING_REGION);
                                retrieveOption.setPossibleValues(Arrays.asList(
                                        MATCHING_REGION, SLOW_MATCHING_REGION_WITH_ANNOTATIONS,
                                        SLOW_EXTENDED_REGION_WITH_ANNOTATIONS, VERY_SLOW_FULL_SEQUENCE));
                            } else {
                                retrieveOption.setDisabledValue(null);
                                retrieveOption.setPossibleValues(Arrays.asList(
                                        MATCHING_REGION_WITH_ANNOTATIONS, EXTENDED_REGION_WITH_ANNOTATIONS, FULL_SEQUENCE));
                            }

                            // STANDARD_SEARCH is always offered; the other two are added only when
                            // the service reports support for them.
                            List<OptionValue> possibleTypes = new ArrayList<OptionValue>();
                            possibleTypes.add(STANDARD_SEARCH);

                            if (canReturnQueryCentricAlignmentOnly) {
                                possibleTypes.add(QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH);
                            }
                            if (canFilterBasedOnHavingAtLeastOneHit) {
                                possibleTypes.add(BIN_INTO_HITS_AND_NO_HITS_SEARCH);
                            }
                            searchTypeOption.setPossibleValues(possibleTypes);
                            searchTypeOption.setEnabled(true);

                            // The combo and its help are shown only if there is more than the
                            // standard type. A service that can only bin gives [standard, bin], so
                            // the combo is visible.
                            boolean visible = !possibleTypes.equals(Collections.singletonList(STANDARD_SEARCH));
                            searchTypeOption.setVisible(visible);
                            helpButton.setVisible(visible);
                            // A disabled hit limit reads as 1. The limit is disabled for the bin
                            // type, since bin only records whether a query has any hit.
                            maxHitsOption.setDisabledValue(1);
                            boolean binIntoTwoListsSearch = BIN_INTO_HITS_AND_NO_HITS_SEARCH.equals(searchTypeOption.getValue());
                            maxHitsOption.setEnabled(!binIntoTwoListsSearch);
                            boolean standardSearch = STANDARD_SEARCH.equals(searchTypeOption.getValue());
                            retrieveOption.setEnabled(!binIntoTwoListsSearch);

                            // Extended region and full sequence retrieval stay enabled only for
                            // the standard type; for the other types they are greyed out in the
                            // list.
                            FULL_SEQUENCE.setEnabled(standardSearch);
                            EXTENDED_REGION_WITH_ANNOTATIONS.setEnabled(standardSearch);
                            VERY_SLOW_FULL_SEQUENCE.setEnabled(standardSearch);
                            SLOW_EXTENDED_REGION_WITH_ANNOTATIONS.setEnabled(standardSearch);

                        } else {
                            // Any non-sequence-search database hides and disables the result type,
                            // hit limit and retrieve controls.
                            searchTypeOption.setDisabledValue(STANDARD_SEARCH);
                            searchTypeOption.setVisible(false);
                            searchTypeOption.setEnabled(false);
                            helpButton.setVisible(false);
                            maxHitsOption.setVisible(false);
                            maxHitsOption.setEnabled(false);
                            retrieveOption.setEnabled(false);
                        }
                    }
                });
            }
        };
        addChangeListener(databaseChangeListener);

        // Both query sources report changes to the selector's listener, so the selector can react
        // to a new query.
        final SimpleListener queryListener = databaseSelector.getQueryChangedListener();
        manualQuery.addQueryChangedListener(queryListener);
        queryInputMethod.addQueryChangedListener(queryListener);
        // Preferences are restored before either listener runs, so the listeners set visibility
        // and allowed values from the stored choices rather than from defaults.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                restorePreferences(null, false);
                searchTypeListener.objectChanged();
                databaseChangeListener.objectChanged();
            }
        });

    }

    /**
     * Joins every description under its bold label with blank lines between them, as one HTML
     * string.
     */
    private static String buildResultTypeHelp() {
        List<String> descriptions = new ArrayList<String>();
        for (Map.Entry<OptionValue, String> entry : RESULT_TYPE_DESCRIPTIONS.entrySet()) {
            descriptions.add("<b>" + entry.getKey().getLabel() + "</b><br/>" + entry.getValue());
        }
        return "<html>" + StringUtilities.join("<br/><br/>", descriptions) + "</html>";
    }


    /**
     * True only when the query-centric type is chosen. The value is boxed.
     */
    public Boolean isQueryCentricAlignmentOnly() {
        return QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH.equals(searchTypeOption.getValue());
    }

    /**
     * True only when the bin into hits and no hits type is chosen.
     */
    public Boolean isBinIntoHitsAndNoHits() {
        return BIN_INTO_HITS_AND_NO_HITS_SEARCH.equals(searchTypeOption.getValue());
    }

    public int getMaxHits() {
        return maxHitsOption.getValue();
    }

    public boolean isDatabaseSelectionPending() {
        return databaseSelector.isSelectionPending();
    }

    /**
     * Returns null when valid. It reports an error when no database is selected; otherwise it
     * delegates to the shown database options, if there are any.
     */
    @Override
    public String verifyOptionsAreValid() {
        if (getDatabaseService() == null) {
            return "Cannot run Sequence Search. No database selected or no databases available for the selected query.";
        } else if (databaseOptions != null) {
            return databaseOptions.verifyOptionsAreValid();
        }
        else {
            return null;
        }
    }

    public DatabaseService.SequenceSearchQueryType getQueryType() {
        return queryInputMethod.getQueryType();
    }

    public SequenceSelectionWithDocuments getQuerySelection(boolean includeModifiers) throws DocumentOperationException {
        return queryInputMethod.getQuerySelection(includeModifiers);
    }

    public boolean isUsingManualQuery() {
        return queryInputMethod.isUsingManualQuery();
    }

    /**
     * Builds a default name from the query selection, followed by the database name and the
     * options summary. For example, three sequences selected in one list document named "Reads"
     * give "Batch search of 3 - Reads - <database> <summary>".
     */
    public String buildSearchName() throws DocumentOperationException {

        // This local query selection hides the field of the same name. Emptiness tests below use
        // this.selection, the caller's original selection.
        SequenceSelectionWithDocuments selection = getQuerySelection(false);
        int numberOfSelectedSequences = selection.getSequences().size();
        int numberOfDocuments = selection.getDocuments().size();
        PluginDocument firstDocument = selection.getContainingDocument(0).getDocumentOrCrash();
        String defaultSearchName;
        // A single sequence document with no selection, or with one selected sequence as long as
        // the whole document, takes the document's name. For example, 500 residues with all 500
        // selected gives the document name. A 120-residue part gives that part's name, and two
        // parts give "Batch search of 2 <doc> extractions".
        if (numberOfDocuments == 1 && firstDocument instanceof SequenceDocument) {
            if (isSelectionEmpty(this.selection) || (numberOfSelectedSequences == 1 && selection.getContainingDocument(0).getDocumentOrCrash() instanceof SequenceDocument && ((SequenceDocument) selection.getContainingDocument(0).getDocumentOrCrash()).getSequenceLength() == ((SequenceDocument) selection.getSequences().get(0)).getSequenceLength())) {
                defaultSearchName = firstDocument.getName();
            } else {
                if (numberOfSelectedSequences == 1) {
                    defaultSearchName = selection.getSequences().get(0).getName();
                } else {
                    defaultSearchName = "Batch search of " + numberOfSelectedSequences + " " + firstDocument.getName() + " extractions";
                }
            }
        } else if (numberOfDocuments == 1 && (firstDocument instanceof SequenceListDocument || firstDocument instanceof SequenceAlignmentDocument)) {
            if (isSelectionEmpty(this.selection)) {
                defaultSearchName = "Batch search - " + firstDocument.getName();
            } else if (numberOfSelectedSequences == 1) {
                defaultSearchName = selection.getSequences().get(0).getName();
            } else {
                defaultSearchName = "Batch search of " + selection.getSequences().size() + " - " + firstDocument.getName();
            }
        } else if (isSelectionEmpty(this.selection)) {
            defaultSearchName = "Batch search of " + selection.getSequences().size();
        } else if (numberOfSelectedSequences == 1) {
            defaultSearchName = selection.getSequences().get(0).getName();
        } else {
            // Gathers the distinct sequences touched by the selection intervals. If all intervals
            // lie in one sequence, the name uses that sequence; otherwise it counts queries.
            HashSet<SequenceSelection.SequenceIndex> index = new HashSet<SequenceSelection.SequenceIndex>();
            for (SequenceSelection.SelectionInterval interval : selection.getSequenceSelection().getIntervals(false)) {
                index.addAll(interval.getSequenceIndices());
            }
            if (index.size() == 1) {
                SequenceSelection.SequenceIndex i = index.iterator().next();
                SequenceDocument seq = i.getSequence(selection.getDocuments());
                defaultSearchName = "Batch search of " + selection.getSequences().size() + " - " + seq.getName();
            } else {
                defaultSearchName = "Batch search of " + selection.getSequences().size() + " queries";
            }
        }
        // Needs a selected database, since its name is read directly.
        String database = getDatabaseService().getName();
        String options = getSearchOptionsSummary();
        return defaultSearchName + " - " + database + " " + options;
    }

    /**
     * Empty means no intervals, or exactly one interval of zero residues. So zero intervals gives
     * true, one interval of length 0 gives true, one of length 5 gives false, and two intervals
     * give false.
     */
    private static boolean isSelectionEmpty(SequenceSelection selection) {
        List<SequenceSelection.SelectionInterval> intervals = selection.getIntervals(false);
        return !(intervals.size() != 0 && (intervals.size() != 1 || intervals.get(0).getResidueInterval().getLength() != 0));
    }

    public InputMethodOptionValue getInputMethod() {
        return queryInputMethod.getInputMethod();
    }

    public DatabaseService getDatabaseService() {
        // Returns null while the final selector field is still unassigned during construction.
        return databaseSelector == null ? null : databaseSelector.getSelectedDatabase();
    }

    public String getSearchOptionsSummary() {
        return databaseSelector.getSearchSummary();
    }

    public Options getDatabaseOptions() {
        return databaseOptions;
    }

    @Override
    protected JPanel createPanel() {
        // The listener on the combo's Swing component is added on the UI thread. It keeps the help
        // button's visibility tied to the combo's through later property changes.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                ((JComboBox)searchTypeOption.getComponent()).addPropertyChangeListener(new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        helpButton.setVisible(searchTypeOption.isVisible());
                    }
                });
            }
        });
        // Sets the starting visibility at once, before the deferred listener is in place.
        helpButton.setVisible(searchTypeOption.isVisible());
        final JComponent component = databaseSelector.getDatabaseComponent();
        component.setPreferredSize(new Dimension(PREFERRED_WIDTH, component.getPreferredSize().height));

        final JComponent dbComponent = databaseSelector.getSecondaryComponent();
        dbComponent.setPreferredSize(new Dimension(PREFERRED_WIDTH, dbComponent.getPreferredSize().height));
        // Focus is requested later so it runs after the panel is built. It goes to the manual
        // query field for typed queries, or to the database component when the query comes from
        // documents.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (!queryInputMethod.isQueryFromDocuments()) {
                    manualQuery.focusQueryField();
                } else {
                    component.requestFocusInWindow();
                }
            }
        });
        // The child options are told the panel exists only after the parent panel has been
        // created.
        JPanel panel = super.createPanel();
        manualQuery.panelCreated();
        queryInputMethod.panelCreated();
        return panel;
    }

    @Override
    public Dialogs.DialogOptions getDialogOptions() {
        if(useDefaultDialog) {
            return super.getDialogOptions();
        }
        // Custom Search action that returns false to hold back the search when the query cannot be
        // built or is empty.
        Dialogs.DialogAction searchAction = new Dialogs.DialogAction("Search") {
            public boolean performed(GDialog dlg) {
                final AtomicReference<List<AnnotatedPluginDocument>> documentRef = new AtomicReference<List<AnnotatedPluginDocument>>(null);
                final AtomicReference<DocumentOperationException> exceptionRef = new AtomicReference<DocumentOperationException>(null);
                // Builds the query under a delay dialog. The Runnable cannot throw the checked
                // exception, so the result and any failure are passed out through atomic
                // references.
                DelayDialog.executeTask(null, new Runnable() {
                    public void run() {
                        try {
                            documentRef.set(getQuerySelection(false).getDocuments());
                        } catch (DocumentOperationException e) {
                            exceptionRef.set(e);
                        }
                    }
                }, "Constructing Query Sequence(s)", true);

                DocumentOperationException exception = exceptionRef.get();
                if (exception != null) {
                    // A cancelled build returns false silently; any other failure shows its
                    // message first.
                    if (!exception.isCanceled()) {
                        Dialogs.showMessageDialog(exception.getMessage(), "Invalid Query", dlg, Dialogs.DialogIcon.INFORMATION);
                    }
                    return false;
                }
                final List<AnnotatedPluginDocument> documents = documentRef.get();
                // A manual query gives one document, and a missing or zero-length sequence there
                // means nothing was entered.
                if (documents.size() == 1 && !queryInputMethod.isQueryFromDocuments()) {
                    PluginDocument doc = documents.get(0).getDocumentOrNull();
                    if (doc == null || doc instanceof SequenceDocument && ((SequenceDocument)doc).getSequenceLength() == 0) {
                        Dialogs.showMessageDialog("You must enter a query sequence or select a sequence document before clicking Search.", "No Query", dlg, Dialogs.DialogIcon.INFORMATION);
                        return false;
                    }
                }
                return true;
            }
        };
        return new Dialogs.DialogOptions(new Dialogs.DialogAction[]{searchAction, Dialogs.CANCEL}, "Sequence Search");
    }

    public boolean areValuesGoodEnoughToContinue() {
        if(useDefaultDialog) {
            return true;
        }
        try {
            List<SequenceDocument> queries = queryInputMethod.getQuerySelection(false).getSequences();
            // Warns only for standard searches with more than 100 queries and a hit limit above 1.
            // For example, 150 queries at the default 100 hits shows the dialog, and choosing
            // Cancel returns false.
            if (queries.size() > 100 && maxHitsOption.getValue() > 1 && !isQueryCentricAlignmentOnly() && !isBinIntoHitsAndNoHits()) {
                String continueAnyway = "Continue Anyway";
                String cancel = "Cancel";
                return !cancel.equals(Dialogs.showDialogWithDontShowAgain(
                        new Dialogs.DialogOptions(new String[]{continueAnyway, cancel}, "Large Number of Queries", null, Dialogs.DialogIcon.WARNING),
                        "<html><b>These settings are not suitable for large batches and may slow down Geneious.</b><br><br>" +
                                "One of the following options are recommended:<ul>" +
                                "<li>Set \"Maxiumum Hits\" to 1</li>" +
                                "<li>Choose \"" + QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH.getLabel() +"\" from the \"Results\" drop-down.</li>" +
                                "<li>Choose \"" + BIN_INTO_HITS_AND_NO_HITS_SEARCH.getLabel() + "\" from the \"Results\" drop-down.</li>" +
                                "</ul></html>", "largeNumberOfQueriesWarning", "Don't show again"));
            }
        } catch (DocumentOperationException e) {
            //ignore
        }
        return true;
    }

    public int getContextSize() {
        // Gives the context size only for the extended region choice, and -1 for any other choice.
        if(retrieveOption.getValue().equals(EXTENDED_REGION_WITH_ANNOTATIONS)) {
            return contextSizeOption.getValue();
        }
        return -1;
    }

    public boolean isFullSequenceRetrieval() {
        return retrieveOption.getValue().equals(FULL_SEQUENCE);
    }

    public boolean isNotMatchingRegionOnly() {
        // True for every retrieval choice except the plain matching region, including annotated
        // matching regions.
        return !retrieveOption.getValue().equals(MATCHING_REGION);
    }
    
}
