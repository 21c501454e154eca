/*
 * Builds the option panel for a BLAST-style sequence search, and decides whether a search may
 * start. The panel covers the query input, the database and program, the result type, how much of
 * each hit to retrieve, and the hit limit. The constructor adds child options in display order: an
 * optional slow-query warning, the query section, a divider, the settings section, the Results and
 * Retrieve rows, then maximum hits and the hidden options. It also wires listeners so that a
 * database change swaps in that database's own options, and a query change is passed on to the
 * database and program options. Callers read the chosen settings through getters once
 * verifyOptionsAreValid and areValuesGoodEnoughToContinue have passed. getSearchName derives a
 * default result name from the query selection and the selected database.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.geneious.common.e.b;
import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceSearchOperation.SequenceSearchOperation;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.InputMethodOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.queryinputmethodoptions.QueryInputMethodOptions;
import com.google.common.collect.ImmutableMap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

/**
 * Each instance owns live Option objects, so the getters below always return the values currently
 * shown in the panel.
 */
public class SequenceSearchOptions extends Options {
    /**
     * Per-sequence limit checked by isTooLargeForBlast, only when the selected service's unique ID
     * starts with "NCBI_". A 1,000,000-base sequence passes; 1,000,001 is rejected.
     */
    public static final int NUCLEOTIDE_SIZE_LIMIT = 1000000;
    /**
     * Protein counterpart of the nucleotide limit, also checked per sequence: 100,000 residues
     * passes, 100,001 is rejected.
     */
    public static final int PROTEIN_SIZE_LIMIT = 100 * 1000;
    /**
     * Compared with the total length of all queries together, not with each sequence.
     */
    private static final int SLOW_QUERY_THRESHOLD = 500 * 1000; // Query sizes at or above this show the NCBI rate limiting warning
    /**
     * Passed to b.i().d to build the link target in the detail text of the slow-query warning.
     */
    public static String THROTTLING_ARTICLE_KEY = "NCBI_THROTTLING_KB_POST";

    /**
     * Shared by the result combo, the retrieve combo and the database and program components, so
     * that those controls line up in one column.
     */
    private static final int PREFERRED_WIDTH = 240;

    /**
     * Package-visible holder of the database and program combos. Its selected service drives
     * validation, the search name and which database-specific options are shown.
     */
    final DatabaseAndProgramOptions databaseAndProgramOptions;

    private final StringOption searchNameOption;

    /**
     * Options of the currently selected database, swapped by the database-change listener. Null
     * until a service has been selected.
     */
    private Options databaseOptions;

    private final QueryInputMethodOptions queryInputMethodOptions;

    private final ManualQueryOptions manualQueryOptions;

    /**
     * Package-visible option fields; their values are read through the getters further down.
     */
    IntegerOption maxHitsOption;

    ComboBoxOption<OptionValue> typeOfSearchOption;

    ComboBoxOption<OptionValue> whatToRetrieveOption;

    /**
     * Shown only while the extended-region retrieval is chosen; read through getContextSize.
     */
    private final IntegerOption contextSizeOption;
    private static final int DEFAULT_CONTEXT_SIZE = 100;
    private static final String TYPE_OF_SEARCH_KEY = "typeOfSearchCombo";
    /**
     * ImmutableMap keeps insertion order, so the help dialog lists standard, then query-centric,
     * then binning, which differs from the combo's order. A result type missing from this map
     * gives a null description.
     */
    private static final Map<OptionValue, String> RESULT_DESCRIPTIONS = ImmutableMap.of(
            SequenceSearchDatabaseService.STANDARD_SEARCH,
            "<html>Returns one alignment for every hit against the database and displays them in a hit table. Each query displays a separate table and is also viewable as a query-centric alignment. This is suitable for less than 100 queries.",
            SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH,
            "<html>Returns a query-centric alignment for each query. This is well suited for large batch searches but it doesn't display a hit table.</html>",
            SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH,
            "<html>Returns two sequence lists: one containing queries which get a hit in the database, the other containing queries which don't. Details about the hits and alignments are discarded. This can be used to filter contamination (eg. human) from sequencing reads.</html>"
    );


    /**
     * Both keys are passed to b.i().d while the class initializes, to fill the two links in
     * BLAST_SETUP_HTML, which is the detail text of the set-up alert.
     */
    private static final String CUSTOM_BLAST_OWN_SEQUENCES_KEY = "CUSTOM_BLAST_OWN_SEQUENCES_POST";
    private static final String CUSTOM_BLAST_PREFORMATTED_KEY = "CUSTOM_BLAST_PREFORMATTED_NCBI_POST";
    public static final String BLAST_SETUP_HTML = "<html>For instructions on how to BLAST against your own sequences or a database that isn't part of the NCBI, see this <a href=\"" + b.i().d(CUSTOM_BLAST_OWN_SEQUENCES_KEY) + "\">article</a>." +
            "<br><br>For instructions on how to BLAST against a local copy of a pre-formatted NCBI database, see this <a href=\"" + b.i().d(CUSTOM_BLAST_PREFORMATTED_KEY) + "\">article</a> instead.";

    /**
     * Selection given at construction. isSelectionEmpty reads it in getSearchName, so it must be
     * non-null before a search name is built.
     */
    private SequenceSelection selection;
    /**
     * When true, the query section is hidden and areValuesGoodEnoughToContinue accepts without any
     * checks.
     */
    private boolean generalOptions;
    /**
     * Help button beside the result combo. createPanel copies the combo's visibility onto it, and
     * setSearchOptionsHidden hides both together.
     */
    Option helpButton;
    static final OptionValue MATCHING_REGION = new OptionValue("matchingRegion", "Matching region");
    public static final OptionValue MATCHING_REGION_WITH_ANNOTATIONS = new OptionValue("matchingRegionWithAnnotations", "Matching region with annotations");
    static final OptionValue EXTENDED_REGION_WITH_ANNOTATIONS = new OptionValue("extendedRegionWithAnnotations", "Extended region with annotations");

    static final OptionValue FULL_SEQUENCE = new OptionValue("fullSequence", "Full sequence with annotations");
    /**
     * These variants reuse the names of their base values but carry labels with a speed note.
     */
    static final OptionValue MATCHING_REGION_WITH_ANNOTATIONS_SLOW = new OptionValue(MATCHING_REGION_WITH_ANNOTATIONS.getName(), MATCHING_REGION_WITH_ANNOTATIONS.getLabel() + " (slow)");
    static final OptionValue EXTENDED_REGION_SLOW = new OptionValue(EXTENDED_REGION_WITH_ANNOTATIONS.getName(), EXTENDED_REGION_WITH_ANNOTATIONS.getLabel() + " (slow)");
    static final OptionValue FULL_SEQUENCE_VERY_SLOW = new OptionValue(FULL_SEQUENCE.getName(), FULL_SEQUENCE.getLabel() + " (very slow)");
    Map<SimpleListener, Option> optionsByListener = new LinkedHashMap<SimpleListener, Option>();

    /**
     * Hidden option, true by default, exposed through a getter and a setter for the code that runs
     * the search.
     */
    private BooleanOption showMessageOnNoResults;

    /**
     * When non-null, replaces the inherited help text in getOptionsHelp.
     */
    private String optionsHelpOverride;

    /**
     * Blank label placed after the manual query options; toggled by setDescriptionHidden.
     */
    private Option<String, ? extends JComponent> spacerLabel;

    private BooleanOption truncateAnnotationsOption;
    
    /**
     * The divider and both section labels are hidden in general mode and by hideSettingsControls.
     */
    private Option divider;
    private final Option<String, ? extends JComponent> queryLabel;
    private final Option<String, ? extends JComponent> settingsLabel;

    /**
     * Convenience form with no preset input method and annotate-by-BLAST off.
     */
    public SequenceSearchOptions(List<AnnotatedPluginDocument> selectedDocuments, SequenceSelection selection,
                                 String superServiceUniqueIdToLimitTo, boolean isGeneralOptions, boolean isCustomBlast) throws DocumentOperationException {
        this(selectedDocuments, selection, superServiceUniqueIdToLimitTo, isGeneralOptions, null, isCustomBlast, false);
    }

    public SequenceSearchOptions(List<AnnotatedPluginDocument> selectedDocuments, SequenceSelection selection,
                                 String superServiceUniqueIdToLimitTo, boolean isGeneralOptions, final InputMethodOptionValue inputMethodValue,
                                 boolean isCustomBlast, boolean isAnnotateByBlast) throws DocumentOperationException {
        super(SequenceSearchOptions.class);
        // Validation runs before any option is built, so invalid documents throw before the panel
        // exists.
        SequenceSearchOperation.validateDocuments(selectedDocuments);

        this.selection = selection;
        generalOptions = isGeneralOptions;

        manualQueryOptions = new ManualQueryOptions();

        databaseAndProgramOptions = new DatabaseAndProgramOptions(selectedDocuments, superServiceUniqueIdToLimitTo, isCustomBlast, isGeneralOptions, isAnnotateByBlast);

        queryInputMethodOptions = QueryInputMethodOptions.create(selection, selectedDocuments, manualQueryOptions, isGeneralOptions, isAnnotateByBlast());
        // In general mode the caller fixes the input method and the query chooser is hidden;
        // otherwise the default method is selected.
        if (isGeneralOptions) {
            queryInputMethodOptions.setInputMethodValue(inputMethodValue);
            queryInputMethodOptions.setVisible(false);
        } else {
            queryInputMethodOptions.selectDefaultInputMethod();
        }

        // The slow-query warning is added only for non-custom, non-general searches, and only when
        // p.m() is false.
        if (!isCustomBlast && !isGeneralOptions && !p.m()) {
            final String ncbiPanelKey = "ncbiAlertPanel";
            // The key is kept so that refreshNcbiWarning can look this child up again and toggle
            // it.
            addChildOptions(ncbiPanelKey, "", null, new Options() {

                @Override
                protected JPanel createPanel() {
                    return createNcbiWarningPanel();
                }
            });
            // The divider is captured so that it appears and disappears together with the warning.
            final Option option = addDivider("");
            queryInputMethodOptions.addQueryChangedRunnable(new Runnable() {
                @Override
                public void run() {
                    refreshNcbiWarning(ncbiPanelKey, option);
                }
            });
            refreshNcbiWarning(ncbiPanelKey, option);
        }

        queryLabel = addLabel("<html><b>Query Sequences:</b></html>", false, true);
        addChildOptions("queryInputMethod", "", null, queryInputMethodOptions);
        addChildOptions("manualQuery", "", null, manualQueryOptions);
        spacerLabel = addLabel(" ");
        // Linked only after both options have been added to this panel.
        queryInputMethodOptions.setManualQueryOptions(manualQueryOptions);

        //signals the end of the query section
        divider = addDivider("");

        settingsLabel = addLabel("<html><b>Settings:</b></html>", false, true);
        // Database and program rows go between the Settings label and the Results row.
        databaseAndProgramOptions.addOptionsTo(this, isCustomBlast, isGeneralOptions);

        // The result combo and its help button share one horizontal row labelled "Results:".
        beginAlignHorizontally("Results:", false);

        typeOfSearchOption = addComboBoxOption(TYPE_OF_SEARCH_KEY, "", Arrays.asList(
                SequenceSearchDatabaseService.STANDARD_SEARCH,
                SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH,
                SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH

        ), SequenceSearchDatabaseService.STANDARD_SEARCH);
        typeOfSearchOption.setDescription("How to display the results of your search");
        typeOfSearchOption.setDisabledValue(SequenceSearchDatabaseService.STANDARD_SEARCH);
        typeOfSearchOption.setProOnly(true);
        // Swaps the combo's tooltip to the description of the chosen result type. It also runs
        // after a database change and after preferences are restored, so that the tooltip matches
        // a value set without user action.
        final SimpleListener typeOfSearchListener = new SimpleListener() {
            public void objectChanged() {
                typeOfSearchOption.setDescription(RESULT_DESCRIPTIONS.get(typeOfSearchOption.getValue()));
            }
        };
        typeOfSearchOption.addChangeListener(typeOfSearchListener);
        typeOfSearchOption.setPreferredWidth(PREFERRED_WIDTH);
        helpButton = addCustomComponent(() -> {
            GButton button = GuiUtilities.createHelpButton();
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {

                    // Returns early when the current value has no description. Otherwise the
                    // dialog lists every result type, not only the current one.
                    String helpText = RESULT_DESCRIPTIONS.get(typeOfSearchOption.getValue());
                    if (helpText == null || helpText.length() <= 0) {
                        return;
                    }
                    Dialogs.showMessageDialog(buildSearchTypeHelp());
                }
            });
            return button;
        });
        endAlignHorizontally();

        beginAlignHorizontally("Retrieve:", false);
        // Defaults to the matching region only, which keeps the context-size field hidden.
        whatToRetrieveOption = addComboBoxOption("whatToRetrieve", "", Arrays.asList(MATCHING_REGION, MATCHING_REGION_WITH_ANNOTATIONS, EXTENDED_REGION_WITH_ANNOTATIONS, FULL_SEQUENCE), MATCHING_REGION);
        contextSizeOption = addIntegerOption("extendedRegionSize", "Context Size:", DEFAULT_CONTEXT_SIZE, 1, Integer.MAX_VALUE);
        contextSizeOption.setPreferredWidth(65);
        contextSizeOption.setDescription("This many residues either side of the matching region are also retrieved");

        // Shows the context-size field only for the extended-region choice.
        SimpleListener retrieveListener = new SimpleListener() {
            public void objectChanged() {
                contextSizeOption.setVisible(whatToRetrieveOption.getValue().equals(EXTENDED_REGION_WITH_ANNOTATIONS));
            }
        };
        whatToRetrieveOption.addChangeListener(retrieveListener);
        whatToRetrieveOption.setPreferredWidth(PREFERRED_WIDTH);
        whatToRetrieveOption.setDescription("<html>Specifies how much of each matching sequence to retrieve:<br>" +
                "- Just the region of the database sequence that matches the query (with or without annotations)<br>" +
                "- The matching region plus additional flanking regions upstream and downstream from that.<br>" +
                "- The entire database sequence which could be quite large and very slow.</html>");

        // Called once by hand because the listener fires only on later changes, so the initial
        // visibility would otherwise be wrong.
        retrieveListener.objectChanged();
        endAlignHorizontally();

        // Defaults to 10 hits per query, with a minimum of 1.
        maxHitsOption = addIntegerOption("maxHits", "Maximum Hits:", 10, 1, Integer.MAX_VALUE);
        maxHitsOption.setDescription("<html>The maximum number of hits that will be returned for each query.<br>If set to 1, all results will be saved in the same folder.<html>");
        maxHitsOption.setPreferredWidth(65);

        // Hidden and excluded from restore-defaults; createPanel fills it from getSearchName.
        searchNameOption = addStringOption("searchName", "Search Name:", "BLAST", null);
        searchNameOption.setVisible(false);
        searchNameOption.setRestoreDefaultApplies(false);
        databaseAndProgramOptions.finishInitialization();
        // Hides the previous database's options first. If no service is now selected, it stops
        // there, leaving none shown. Otherwise it shows the new service's options and refreshes
        // the result-type description.
        final SimpleListener selectionListener = new SimpleListener() {
            public void objectChanged() {
                if (databaseOptions != null) {
                    databaseOptions.setVisible(false);
                }
                if (getDatabaseService() == null) {
                    return;
                }
                databaseOptions = databaseAndProgramOptions.getSelectedDatabaseOptions();
                if (databaseOptions != null) {
                    databaseOptions.setVisible(true);
                }
                typeOfSearchListener.objectChanged();
            }
        };
        databaseAndProgramOptions.addDatabaseChangeListener(selectionListener);
        final SimpleListener optionsListener = new SimpleListener() {
            public void objectChanged() {
            }
        };
        addChangeListener(optionsListener);

        // Registered on both the manual query and the input-method chooser, so that a change from
        // either source reaches the database and program options.
        SimpleListener l = databaseAndProgramOptions.getQueryChangeListener();

        manualQueryOptions.addSequenceChangeListener(l);
        queryInputMethodOptions.addQueryListener(l);

        // Preferences are restored on the UI thread and waited for. The listeners are then
        // replayed so that derived descriptions match the restored values.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                restorePreferences(null, false);
                typeOfSearchListener.objectChanged();
                optionsListener.objectChanged();
            }
        });
        // Hidden flags, true by default, added after the preference restore above.
        truncateAnnotationsOption = addBooleanOption("truncateAnnotationsInQueryCentricView", "", true);
        truncateAnnotationsOption.setHidden(true);
        showMessageOnNoResults = addBooleanOption("showMessageOnNoResults", "", true);
        showMessageOnNoResults.setHidden(true);

        // Shown either for custom BLAST with no databases, or when the service this panel is
        // limited to still needs setting up. The alert and button then stand in for the normal
        // options, which hideAllOptions hides.
        if ((isCustomBlast && !databaseAndProgramOptions.hasDatabases()) || !isDatabaseReady(superServiceUniqueIdToLimitTo)) {
            final boolean isCustomBlastFinal = isCustomBlast;
            this.addChildOptions("addDatabaseBtn", "", null, new Options() {
                @Override
                protected JPanel createPanel() {
                    GPanel retPanel = new GPanel();
                    retPanel.setLayout(new BorderLayout(10, 20));
                    AlertPanel alertPanel = new AlertPanel();
                    alertPanel.showAlert(isCustomBlastFinal ? "<html><b>Set up BLAST services</b> and add a new database to use Custom BLAST." : "<html><b>Set up " + (PluginUtilities.getGeneiousService(superServiceUniqueIdToLimitTo)).getName() + " services</b> and add a new database.</html>", BLAST_SETUP_HTML, AlertPanel.AlertLevel.WARNING);
                    retPanel.add(alertPanel, BorderLayout.NORTH);

                    GButton button = new GButton();
                    button.setAction(databaseAndProgramOptions.getSetUpAction());
                    button.setText(isCustomBlastFinal ? "Set up Custom BLAST" : "Set up " + (PluginUtilities.getGeneiousService(superServiceUniqueIdToLimitTo)).getName());
                    retPanel.add(button);
                    return retPanel;
                }
            });
            hideAllOptions();
        }

        // General mode removes the section headings and the divider, like hideSettingsControls
        // does.
        if (generalOptions) {
            queryLabel.setVisible(false);
            divider.setHidden();
            settingsLabel.setVisible(false);

            databaseAndProgramOptions.hideSectionLabels();
        }
    }

    /**
     * Hides the three child panels explicitly, then hides each option returned by getOptions.
     */
    private void hideAllOptions() {
        queryInputMethodOptions.setVisible(false);
        searchNameOption.setVisible(false);
        manualQueryOptions.setVisible(false);
        for (Option option : getOptions()) {
            option.setHidden();
        }
    }

    /**
     * Returns true when there is no service limit, or when the service is not a
     * SequenceDatabaseSuperService. For a service with setup options that is not set up,
     * needsSetup is true and isSetUp is false, so it returns false. A service that is already set
     * up, or has no setup options, returns true.
     */
    private boolean isDatabaseReady(String superServiceUniqueIdToLimitTo) {
        if (superServiceUniqueIdToLimitTo == null || !(PluginUtilities.getGeneiousService(superServiceUniqueIdToLimitTo) instanceof SequenceDatabaseSuperService)) {
            return true;
        }
        SequenceDatabaseSuperService blastService = (SequenceDatabaseSuperService)PluginUtilities.getGeneiousService(superServiceUniqueIdToLimitTo);
        boolean needsSetup = blastService.getSetupOptions() != null & !blastService.isSetUp();
        return !needsSetup || blastService.isSetUp();
    }

    /**
     * The total query length is computed on a new thread, off the UI thread. The visibility of the
     * warning and its divider is then applied on the UI thread.
     */
    private void refreshNcbiWarning(final String key, final Option option) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean slow = isSlowQuery();
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    @Override
                    public void run() {
                        getChildOptions().get(key).setVisible(slow);
                        option.setVisible(slow);
                    }
                });
            }
        }).start();
    }

    /**
     * A total of 500,000 residues or more counts as slow; 499,999 does not. A failure to read the
     * query is rethrown unchecked, which ends the worker thread before the visibility is changed.
     */
    private boolean isSlowQuery() {
        try {
            return queryInputMethodOptions.getTotalQueryLength(false) >= SLOW_QUERY_THRESHOLD;
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A bold headline with advice, plus a detail line whose link comes from
     * THROTTLING_ARTICLE_KEY.
     */
    private JPanel createNcbiWarningPanel() {
        AlertPanel alertPanel = new AlertPanel();
        String text = "<html><b>Your BLAST search may be slow</b> as large queries may be subject to rate limiting by the NCBI.<br>" +
                "* BLAST via the NCBI Website is best for smaller queries<br>* Set up Custom BLAST for high usage</html>";
        alertPanel.showAlert(text,
                "For more information about how NCBI rate limiting affects running BLAST from Geneious Prime, please refer to this <a href=\"" + b.i().d(THROTTLING_ARTICLE_KEY) + "\">knowledge base article.</a>",
                AlertPanel.AlertLevel.WARNING);
        return alertPanel;
    }

    /**
     * Same hiding as general mode, but the query input section is left as it is.
     */
    public void hideSettingsControls() {
        divider.setHidden();
        queryLabel.setVisible(false);
        settingsLabel.setVisible(false);

        this.databaseAndProgramOptions.hideSectionLabels();
    }

    /**
     * Builds one bold label followed by its description for each map entry, in map order, with a
     * blank line between entries.
     */
    private static String buildSearchTypeHelp() {
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<OptionValue, String> entry : RESULT_DESCRIPTIONS.entrySet()) {
            lines.add("<b>" + entry.getKey().getLabel() + "</b><br/>" + entry.getValue());
        }
        return "<html>" + StringUtilities.join("<br/><br/>", lines) + "</html>";
    }

    /**
     * The constant is the receiver of equals, so a null combo value gives false rather than an
     * exception.
     */
    public Boolean isQueryCentricAlignmentOnly() {
        return SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH.equals(typeOfSearchOption.getValue());
    }

    public Boolean isBinIntoHitsSearch() {
        return SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH.equals(typeOfSearchOption.getValue());
    }

    public int getMaxHits() {
        return maxHitsOption.getValue();
    }

    public void setMaxHits(int maxHits) {
        maxHitsOption.setValue(maxHits);
    }

    public void setTypeOfSearch(OptionValue value) {
        typeOfSearchOption.setValue(value);
    }

    /**
     * The help button and the result combo are hidden or shown together.
     */
    public void setSearchOptionsHidden(boolean isHidden) {
        helpButton.setHidden(isHidden);
        typeOfSearchOption.setHidden(isHidden);
    }

    public boolean isAnnotateByBlast() {
        return databaseAndProgramOptions.isAnnotateByBlast();
    }

    /**
     * Null means valid. A missing service is reported first; otherwise the selected database's own
     * options decide.
     */
    @Override
    public String verifyOptionsAreValid() {
        if (getDatabaseService() == null) {
            return "Cannot run BLAST. No database selected or no databases available for the selected query.";
        }
        if (databaseOptions != null) {
            return databaseOptions.verifyOptionsAreValid();
        }
        return null;
    }

    public DatabaseService.SequenceSearchQueryType getSequenceSearchQueryType() {
        return queryInputMethodOptions.getSequenceSearchQueryType();
    }

    /**
     * The second argument passed on is always false.
     */
    public SequenceSelectionWithDocuments getQuerySelection(boolean allowNoSelectionForExtractionsQuery) throws DocumentOperationException {
        return queryInputMethodOptions.getQuerySelection(allowNoSelectionForExtractionsQuery, false);
    }

    public boolean isQueryFromDocuments() {
        return queryInputMethodOptions.isQueryFromDocuments();
    }

    /**
     * Picks a base name from the kind and number of query documents and whether a residue
     * selection exists, then appends the service and database names. The first containing document
     * must exist, because getDocumentOrCrash is called on it.
     */
    public String getSearchName() throws DocumentOperationException {
        String searchName = null;
        SequenceSelectionWithDocuments querySelection = getQuerySelection(false);
        List<SequenceDocument> selectedSequences = querySelection.getSequences();
        int numSequences = selectedSequences.size();
        List<AnnotatedPluginDocument> documents = querySelection.getDocuments();
        int numDocuments = documents.size();
        PluginDocument firstDocument = querySelection.getContainingDocument(0).getDocumentOrCrash();
        // With a single sequence document, the extraction's name is used only when the selection
        // is a real sub-part of the document. For example, 200 selected residues of a
        // 1,000-residue document differ in length, so the selected sequence's name is used.
        // Selecting all 1,000 residues falls back to the document name.
        if (numDocuments == 1 && firstDocument instanceof SequenceDocument) {
            // Sequences from a single sequence document
            if (!isSelectionEmpty(selection) &&
                    (numSequences != 1
                            || !(querySelection.getContainingDocument(0).getDocumentOrCrash() instanceof SequenceDocument)
                            || (((SequenceDocument) querySelection.getContainingDocument(0).getDocumentOrCrash()).getSequenceLength() != ((SequenceDocument) selectedSequences.get(0)).getSequenceLength()))) {
                if (numSequences == 1) {
                    searchName = selectedSequences.get(0).getName();
                } else {
                    searchName = "Batch search of " + numSequences + " " + firstDocument.getName() + " extractions";
                }
            } else {
                searchName = firstDocument.getName();
            }
        } else if (numDocuments == 1 && (firstDocument instanceof SequenceListDocument || firstDocument instanceof SequenceAlignmentDocument)) {
            // A single sequence list or alignment document
            if (isSelectionEmpty(selection)) {
                searchName = "Batch search - " + firstDocument.getName();
            } else {
                if (numSequences == 1) {
                    searchName = selectedSequences.get(0).getName();
                } else {
                    searchName = "Batch search of " + querySelection.getSequences().size() + " - " + firstDocument.getName();
                }
            }
        } else { //multiple documents or other document types
            if (isSelectionEmpty(selection)) {
                searchName = "Batch search of " + querySelection.getSequences().size();
            } else {
                if (numSequences == 1) {
                    searchName = querySelection.getSequences().get(0).getName();
                } else {
                    // Collects the distinct sequence indices across all selected intervals. If
                    // every query comes from one sequence, that sequence's name is used; otherwise
                    // only the count appears.
                    Set<SequenceSelection.SequenceIndex> sequenceIndices = new HashSet<SequenceSelection.SequenceIndex>();
                    for (SequenceSelection.SelectionInterval interval : querySelection.getSequenceSelection().getIntervals(false)) {
                        sequenceIndices.addAll(interval.getSequenceIndices());
                    }
                    if (sequenceIndices.size() == 1) {
                        SequenceDocument sequenceDocument = sequenceIndices.iterator().next().getSequence(querySelection.getDocuments());
                        searchName = "Batch search of " + querySelection.getSequences().size() + " - " + sequenceDocument.getName();
                    } else {
                        searchName = "Batch search of " + querySelection.getSequences().size() + " queries";
                    }
                }
            }

        }
        // Requires a selected service, because getName is called on it; createPanel checks this
        // before calling.
        return searchName + " - " + getDatabaseService().getName() + " " + getDatabaseName();
    }

    /**
     * A selection counts as empty when it has no intervals, or a single interval of zero residues.
     */
    private static boolean isSelectionEmpty(SequenceSelection selection) {
        List<SequenceSelection.SelectionInterval> intervals = selection.getIntervals(false);
        if (intervals.size() == 0 || (intervals.size() == 1 && intervals.get(0).getResidueInterval().getLength() == 0)) {
            return true;
        } else {
            return false;
        }
    }

    public InputMethodOptionValue getInputMethodValue() {
        return queryInputMethodOptions.getInputMethodValue();
    }

    /**
     * Null-safe, so listeners and validation can call it before a service exists.
     */
    public DatabaseService getDatabaseService() {
        return databaseAndProgramOptions == null ? null : databaseAndProgramOptions.getSelectedDatabaseService();
    }

    public String getDatabaseName() {
        return databaseAndProgramOptions.getDatabaseName();
    }

    public Option<String, JButton> getAddDatabaseOption() {
        return databaseAndProgramOptions.getAddDatabaseButtonOption();
    }

    public Options getDatabaseOptions() {
        return databaseOptions;
    }

    /**
     * The search name is set on the UI thread only when a service is selected; if reading the
     * query fails, the previous name stays.
     */
    @Override
    protected JPanel createPanel() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                if (getDatabaseService() == null) {
                    return;
                }
                try {
                    searchNameOption.setValue(getSearchName());
                } catch (DocumentOperationException e) {
                    // the search name keeps its previous value
                }
            }
        });

        helpButton.setVisible(typeOfSearchOption.isVisible());
        // Widths are set before super.createPanel lays out the components, so that they use
        // PREFERRED_WIDTH.
        final JComponent databaseField = databaseAndProgramOptions.getDatabaseComponent();
        databaseField.setPreferredSize(new Dimension(PREFERRED_WIDTH, databaseField.getPreferredSize().height));

        final JComponent programComponent = databaseAndProgramOptions.getProgramComponent();
        programComponent.setPreferredSize(new Dimension(PREFERRED_WIDTH, programComponent.getPreferredSize().height));

        // Focus is requested later, after the panel exists. Manual entry focuses the sequence
        // field; otherwise the database field gets focus.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (!queryInputMethodOptions.usesSelectedDocuments()) {
                    manualQueryOptions.focusSequenceField();
                } else {
                    databaseField.requestFocusInWindow();
                }
            }
        });

        JPanel panel = super.createPanel();
        // Both child options are told only after the parent panel has been built.
        manualQueryOptions.panelCreated();
        queryInputMethodOptions.panelCreated();

        return panel;
    }

    /**
     * Checks run in this order: general-mode bypass, NCBI size limits, many queries, many hits,
     * reading the query on the UI thread, and an empty manual query. Any failing check returns
     * false.
     */
    public boolean areValuesGoodEnoughToContinue() {
        if (generalOptions) {
            return true;
        }

        int hits = maxHitsOption.getValue();

        try {
            List<SequenceDocument> sequences = queryInputMethodOptions.getQuerySelection(false, false).getSequences();

            // A service counts as NCBI only by the "NCBI_" prefix of its unique ID.
            boolean isNcbi = false;
            if (this.databaseAndProgramOptions.getSelectedDatabaseService() != null) {
                isNcbi = this.databaseAndProgramOptions.getSelectedDatabaseService().getUniqueID().startsWith("NCBI_");
            }
            if (isNcbi) {
                if (isTooLargeForBlast(sequences)) {
                    return false;
                }
            }

            int queryCount = sequences.size();
            
            // For example, 150 queries with 10 maximum hits and the standard result type show the
            // warning. 1,500 queries add the "Very" wording and use a separate don't-show-again
            // key. Once shown, its answer is returned immediately, so the later hit and
            // empty-query checks are skipped.
            if (queryCount > 100 && hits > 1 && !isQueryCentricAlignmentOnly() && !isBinIntoHitsSearch()) {
                String continueAnyway = "Continue Anyway";
                String cancel = "Cancel";
                String[] buttons = new String[]{continueAnyway, cancel};
                boolean veryLargeQuery = queryCount > 1000;

                Object result = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(buttons, (veryLargeQuery ? "Very " : "") + "Large Number of Queries", null, Dialogs.DialogIcon.WARNING), "<html><b>These settings are not suitable for large batches and may " + (veryLargeQuery ? "hang or significantly " : "") + "slow down Geneious because it will create one folder per query sequence.</b><br><br>" +
                        "One of the following options are recommended:<ul>" +
                        "<li>Set \"Maximum Hits\" to 1</li>" +
                        "<li>Choose \"" + SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH.getLabel() + "\" from the \"Results\" drop-down.</li>" +
                        "<li>Choose \"" + SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH.getLabel() + "\" from the \"Results\" drop-down.</li>" +
                        "</ul>" + (veryLargeQuery ? "<b>We strongly recommend that you do not continue using the currently selected options.</b>" : "") +
                        "</html>", (veryLargeQuery ? "very" : "") + "largeNumberOfQueriesWarning", "Don't show again");
                return !cancel.equals(result);
            }

        } catch (DocumentOperationException e) {
            //can't find the query documents...tell the user somewhere else
        }

        boolean isQueryCentricOnly = isQueryCentricAlignmentOnly();
        // The threshold is 10,000 hits for query-centric results and 1,000 otherwise. For example,
        // 15,000 standard hits exceed 10 times 1,000, so the strong wording and the key
        // "blastLargeMaximumHits2" are used. Each level has its own key, so suppressing the milder
        // warning leaves the stronger one active.
        int hitsWarningThreshold = isQueryCentricOnly ? 10 * 1000 : 1000;

        if (hits > hitsWarningThreshold) {
            String message = "<html>" +
                    (isQueryCentricOnly ? "This may produce an alignment of up to " + StringUtilities.commaFormat(hits) + " sequences. Tens of thousands of annotated sequences in an alignment" :
                            ("This may produce up to " + StringUtilities.commaFormat(hits) + " separate Geneious documents. Thousands of documents"))
                    + " may impact performance and use excessive memory.<br><br>Maybe the <i>Map to Reference</i> tool would be better suited to this?<br><br>Are you sure you want to continue?";
            String dontShowAgainKey = "blastLargeMaximumHits";

            if (isQueryCentricOnly) {
                dontShowAgainKey += "QueryCentric";
            }
            if (hits > hitsWarningThreshold * 10) {
                message += "<b> (We strongly recommend you do not continue)</b>";
                dontShowAgainKey += "2";
            }
            if (!Dialogs.showContinueCancelDialogWithDontShowAgain(message, "Large number of maximum hits", null, Dialogs.DialogIcon.WARNING, dontShowAgainKey)) {
                return false;
            }
        }

        // AtomicReferences carry the result, the error and its title out of the runnable, which
        // runs on the UI thread. The title changes from "Invalid Query" only when the selected
        // documents were modified.
        final AtomicReference<List<AnnotatedPluginDocument>> documents = new AtomicReference<List<AnnotatedPluginDocument>>(null);
        final AtomicReference<DocumentOperationException> error = new AtomicReference<DocumentOperationException>(null);
        final AtomicReference<String> errorTitle = new AtomicReference<String>("Invalid Query");

        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                try {
                    documents.set(getQuerySelection(false).getDocuments());
                } catch (DocumentOperationException e1) {
                    error.set(e1);
                } catch (SequenceSelectionWithDocuments.SelectedDocumentsModifiedException e2) {
                    errorTitle.set("Document in use");
                    error.set(new DocumentOperationException("Something else in Geneious is using this document. Please try again shortly."));
                }
            }
        });
        DocumentOperationException exception = error.get();
        if (exception != null) {
            // Canceled exceptions return false without showing a dialog.
            if (!exception.isCanceled()) {
                Dialogs.showMessageDialog(exception.getMessage(), errorTitle.get(), null, Dialogs.DialogIcon.INFORMATION);
            }
            return false;
        }
        List<AnnotatedPluginDocument> selection = documents.get();
        // Applies only to manual input: a missing document, or a sequence of length 0, means
        // nothing was entered.
        if (selection.size() == 1 && !queryInputMethodOptions.usesSelectedDocuments()) {
            PluginDocument doc = selection.get(0).getDocumentOrNull();
            if (doc == null || ((doc instanceof SequenceDocument) && ((SequenceDocument)doc).getSequenceLength() == 0)) {
                Dialogs.showMessageDialog("You must enter a query sequence or select a sequence document before clicking Search.", "No Query", null, Dialogs.DialogIcon.INFORMATION);
                return false;
            }
        }

        return true;
    }

    /**
     * Collects every sequence over its alphabet's limit. The dialog lists at most five names; for
     * example, 8 oversized sequences show five names and "... and 3 more sequences". It returns
     * true so that the caller aborts the search.
     */
    private boolean isTooLargeForBlast(List<SequenceDocument> sequences) {
        //NCBI BLAST size limits are checked for each sequence separately
        List<SequenceDocument> limitBreakingSequences = sequences.stream().filter(sequence ->
                ((sequence instanceof NucleotideSequenceDocument && sequence.getSequenceLength() > NUCLEOTIDE_SIZE_LIMIT) ||
                        (sequence instanceof AminoAcidSequenceDocument) && sequence.getSequenceLength() > PROTEIN_SIZE_LIMIT)
        ).collect(Collectors.toList());

        if(limitBreakingSequences.size() > 0) {
            StringBuilder msgBuilder = new StringBuilder();
            msgBuilder.append("<html><p><strong>The following sequences are too large for BLAST: </strong></p><ul>");
            final int maxLimitBreakingSeqNames = 5;
            msgBuilder.append(limitBreakingSequences.stream().limit(maxLimitBreakingSeqNames).map(PluginDocument::getName).collect(Collectors.joining("</li><li>", "<li>", "</li>")));
            msgBuilder.append("</ul>");
            if(limitBreakingSequences.size() > maxLimitBreakingSeqNames) {
                msgBuilder.append("... and ").append(limitBreakingSequences.size()-maxLimitBreakingSeqNames).append(" more sequences");
            }

            // The limits are formatted with the default locale's integer format, for example
            // "1,000,000" in an English locale.
            msgBuilder.append("<p>NCBI BLAST only accepts nucleotide sequences less than ")
                    .append(NumberFormat.getIntegerInstance().format(NUCLEOTIDE_SIZE_LIMIT));
            msgBuilder.append(" bases and protein sequences less than ")
                    .append(NumberFormat.getIntegerInstance().format(PROTEIN_SIZE_LIMIT)).append(" bases</p>");

            Dialogs.showMessageDialog(msgBuilder.toString(), "Oversized Sequences");
            return true;
        }
        return false;
    }

    public BooleanOption getShowMessageOnNoResultsOption() {
        return showMessageOnNoResults;
    }

    public void setShowMessageOnNoResults(boolean showMessageOnNoResults) {
        this.showMessageOnNoResults.setValue(showMessageOnNoResults);
    }

    /**
     * Returns -1 when the extended region is not chosen, so callers can tell that no context
     * applies.
     */
    public int getContextSize() {
        OptionValue selected = whatToRetrieveOption.getValue();
        return selected.equals(EXTENDED_REGION_WITH_ANNOTATIONS) ? contextSizeOption.getValue() : -1;
    }

    /**
     * Returns the previous override so that a caller can restore it later; null brings back the
     * inherited help.
     */
    public String setOptionsHelp(String optionsHelpOverride) {
        String s = this.optionsHelpOverride;
        this.optionsHelpOverride = optionsHelpOverride;
        return s;
    }

    @Override
    public String getOptionsHelp() {
        return this.optionsHelpOverride == null ? super.getOptionsHelp() : this.optionsHelpOverride;
    }

    public void setDescriptionHidden(boolean isHidden) {
        spacerLabel.setHidden(isHidden);
    }

    public boolean isFullSequenceRetrieval() {
        return whatToRetrieveOption.getValue().equals(FULL_SEQUENCE);
    }

    /**
     * True for each of the three annotated choices, including the extended region and the full
     * sequence.
     */
    public boolean isNotMatchingRegionRetrieval() {
        return !whatToRetrieveOption.getValue().equals(MATCHING_REGION);
    }

    /**
     * Plain holder, null until setAlphabet is called; nothing in this class sets or reads it
     * otherwise.
     */
    SequenceDocument.Alphabet alphabet = null;
    public SequenceDocument.Alphabet getAlphabet() {
        return alphabet;
    }

    public void setAlphabet(SequenceDocument.Alphabet alphabet) {
        this.alphabet = alphabet;
    }

    public ComboBoxOption<OptionValue> getProgramComboBox() {
        return databaseAndProgramOptions.getProgramComboBox();
    }

    public ComboBoxOption<OptionValue> getDatabaseComboBox() {
        return databaseAndProgramOptions.getDatabaseComboBox();
    }

    public boolean isTruncateAnnotations() {
        return truncateAnnotationsOption.getValue();
    }
}
