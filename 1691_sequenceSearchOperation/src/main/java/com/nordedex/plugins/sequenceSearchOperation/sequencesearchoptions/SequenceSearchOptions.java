/*
 * Builds and manages the settings form for a sequence search: which queries to use, which database
 * and program to search, how results come back, how much of each hit to retrieve and how many hits
 * to keep. The constructor creates the query-input, manual-query and database/program child
 * options and lays them out. It then wires listeners so that changing the service reshapes the
 * result-type and retrieval choices, changing the program swaps the visible program options, and
 * changing the query rechecks the database choice and the rate-limit alert. Saved preferences are
 * restored on the event thread before those listeners are run once by hand, so the form starts out
 * consistent. Before a search runs, areValuesGoodEnoughToContinue applies size and validity checks
 * with dialogs, and buildSearchName derives a label from the selection and the chosen service.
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
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SelectionInterval;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SequenceIndex;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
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
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

import static com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH;
import static com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH;
import static com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService.STANDARD_SEARCH;

/**
 * Aggregator class for {@link QueryInputMethodOptions}, {@link ManualQueryOptions} and {@link DatabaseAndProgramOptions}
 * which display and manage settings related to the options that can be selected for running a sequence search.
 */
public class SequenceSearchOptions extends Options {
    /**
     * Longest nucleotide query allowed when an NCBI service is selected; hasOversizedSequences
     * rejects only lengths strictly above it, so a sequence of exactly 1,000,000 bases passes.
     */
    public static final int NUCLEOTIDE_MAX_LENGTH = 1000000;
    /**
     * Longest amino acid query allowed when an NCBI service is selected; as with nucleotides, only
     * lengths above 100,000 are rejected.
     */
    public static final int PROTEIN_MAX_LENGTH = 100000;
    /**
     * Selected-residue count at or above which the rate-limit alert is shown: 499,999 residues
     * keeps it hidden, and 500,000 shows it.
     */
    private static final int NCBI_RATE_LIMIT_RESIDUES = 500_000;

    /**
     * Key handed to b.i().d(...); the result becomes the link target in the detail text of the
     * rate-limit alert.
     */
    public static String NCBI_THROTTLING_KEY = "NCBI_THROTTLING_KB_POST";

    /**
     * Owns the database and program combos and the per-program option sets; most service-dependent
     * decisions in this class read from it.
     */
    final DatabaseAndProgramOptions databaseAndProgramOptions;
    private final StringOption searchNameOption;
    /**
     * Program options currently on show; the program-change listener hides the old set before
     * showing the newly selected one, and verifyOptionsAreValid delegates to it.
     */
    private Options activeProgramOptions;
    private final QueryInputMethodOptions queryInputMethodOptions;
    private final ManualQueryOptions manualQueryOptions;
    /**
     * Package-visible so that code in the same package can reach it; its value is read as an
     * Integer by getMaxHits and the pre-search checks.
     */
    IntegerOption maxHitsOption;
    /**
     * Result-type combo; its possible values are narrowed per service by the database listener,
     * and its value decides query-centric-only or bin-into-hits behaviour.
     */
    ComboBoxOption<OptionValue> typeOfSearchOption;

    ComboBoxOption<OptionValue> whatToRetrieveOption;
    /**
     * Number of flanking residues to fetch; it is only visible, and only returned by
     * getContextSize, when the extended-region retrieval is chosen.
     */
    private final IntegerOption contextSizeOption;
    private static final int DEFAULT_CONTEXT_SIZE = 100;

    private static final String TYPE_OF_SEARCH_KEY = "typeOfSearchCombo";

    /**
     * Help text for each result type, keyed by the same OptionValue constants the combo offers;
     * ImmutableMap keeps insertion order, so the help dialog lists the types in this order.
     */
    private static final Map<OptionValue, String> RESULT_TYPE_DESCRIPTIONS = ImmutableMap.of(
            STANDARD_SEARCH, "<html>Returns one alignment for every hit against the database and displays them in a hit table. " +
                    "Each query displays a separate table and is also viewable as a query-centric alignment. " +
                    "This is suitable for less than 100 queries.",

            QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH, "<html>Returns a query-centric alignment for each query. " +
                    "This is well suited for large batch searches but it doesn't display a hit table.</html>",

            BIN_INTO_HITS_AND_NO_HITS_SEARCH, "<html>Returns two sequence lists: one containing queries which get a " +
                    "hit in the database, the other containing queries which don't. " +
                    "Details about the hits and alignments are discarded. " +
                    "This can be used to filter contamination (eg. human) from sequencing reads.</html>");

    private static final String CUSTOM_BLAST_OWN_SEQUENCES_KEY = "CUSTOM_BLAST_OWN_SEQUENCES_POST";
    private static final String CUSTOM_BLAST_PREFORMATTED_KEY = "CUSTOM_BLAST_PREFORMATTED_NCBI_POST";
    /**
     * Doubled apostrophe in "isn''t" because MessageFormat treats a single quote as an escape;
     * placeholders {0} and {1} take the two looked-up link targets.
     */
    public static final String HELP_TEXT = MessageFormat.format(
            "<html>"
            + "For instructions on how to BLAST against your own sequences or a database that isn''t part of the NCBI, see this " +
                    "<a href=\"{0}\">article</a>." +
                    "<br><br>" +
                    "For instructions on how to BLAST against a local copy of a pre-formatted NCBI database, see this " +
                    "<a href=\"{1}\">article</a> instead.",
            b.i().d(CUSTOM_BLAST_OWN_SEQUENCES_KEY),
            b.i().d(CUSTOM_BLAST_PREFORMATTED_KEY));
    /**
     * Selection passed in at construction; buildSearchName tests it with isSelectionEmpty to
     * choose between whole-document and extraction names.
     */
    private SequenceSelection selection;
    /**
     * True when the form is used as general (non-search) settings; the constructor hides the
     * labels and advanced parts, and areValuesGoodEnoughToContinue skips every check.
     */
    private boolean generalOptions;

    /**
     * Help button beside the result-type combo; its visibility is kept in step with the combo's
     * visibility both in the database listener and in createPanel.
     */
    Option typeOfSearchHelpButton;

    static final OptionValue MATCHING_REGION = new OptionValue("matchingRegion", "Matching region");
    public static final OptionValue MATCHING_REGION_WITH_ANNOTATIONS = new OptionValue("matchingRegionWithAnnotations", "Matching region with annotations");

    static final OptionValue EXTENDED_REGION_WITH_ANNOTATIONS = new OptionValue("extendedRegionWithAnnotations", "Extended region with annotations");
    static final OptionValue FULL_SEQUENCE = new OptionValue("fullSequence", "Full sequence with annotations");
    /**
     * Slow variants reuse the names of the plain values and only change the label, so a stored
     * choice keeps the same name whichever list the service offers.
     */
    static final OptionValue SLOW_MATCHING_REGION_WITH_ANNOTATIONS = new OptionValue(MATCHING_REGION_WITH_ANNOTATIONS.getName(), MATCHING_REGION_WITH_ANNOTATIONS.getLabel() + " (slow)");
    static final OptionValue SLOW_EXTENDED_REGION_WITH_ANNOTATIONS = new OptionValue(EXTENDED_REGION_WITH_ANNOTATIONS.getName(), EXTENDED_REGION_WITH_ANNOTATIONS.getLabel() + " (slow)");
    static final OptionValue VERY_SLOW_FULL_SEQUENCE = new OptionValue(FULL_SEQUENCE.getName(), FULL_SEQUENCE.getLabel() + " (very slow)");

    /**
     * Listeners that mirror program option values, keyed by listener so that they can be detached
     * from their options when the program options change.
     */
    Map<SimpleListener, Option> listenersByOption = new LinkedHashMap<>();
    private BooleanOption showMessageOnNoResultsOption;

    /**
     * When non-null, getOptionsHelp returns this instead of the inherited help text.
     */
    private String optionsHelpOverride;
    /**
     * Blank label placed after the query section; setSpacerHidden toggles it.
     */
    private Option<String, ? extends JComponent> spacerLabel;
    private BooleanOption truncateAnnotationsOption;
    private Option advancedDivider;
    private final Option<String,? extends JComponent> queryLabel;
    private final Option<String,? extends JComponent> settingsLabel;

    /**
     * Convenience form with no preset input method and without the annotate-by-BLAST mode.
     */
    public SequenceSearchOptions(List<AnnotatedPluginDocument> selectedDocuments, SequenceSelection selection, String superServiceUniqueIdToLimitTo, boolean isGeneralOptions, boolean isCustomBlast) throws DocumentOperationException {
        this(selectedDocuments, selection, superServiceUniqueIdToLimitTo, isGeneralOptions, null, isCustomBlast, false);
    }

    /**
     * Requires the selected documents to be sequences (checked first, before any option is built);
     * throws DocumentOperationException from that check or from building the child options.
     */
    public SequenceSearchOptions(List<AnnotatedPluginDocument> selectedDocuments, SequenceSelection selection, String superServiceUniqueIdToLimitTo, boolean isGeneralOptions, InputMethodOptionValue inputMethod, boolean isCustomBlast, boolean isAnnotateByBlast) throws DocumentOperationException {
        super(SequenceSearchOptions.class);
        SequenceSearchOperation.checkSelectionIsSequences(selectedDocuments);
        this.selection = selection;
        this.generalOptions = isGeneralOptions;

        manualQueryOptions = new ManualQueryOptions();
        databaseAndProgramOptions = new DatabaseAndProgramOptions(selectedDocuments, superServiceUniqueIdToLimitTo, isCustomBlast, isGeneralOptions, isAnnotateByBlast);
        // Created after databaseAndProgramOptions because hasAlignmentPrograms() reads that field;
        // swapping the two lines would dereference a null field.
        queryInputMethodOptions = QueryInputMethodOptions.create(selection, selectedDocuments, manualQueryOptions, isGeneralOptions, hasAlignmentPrograms());

        // General settings start from the given input method and keep the query-input section
        // hidden; a search dialog instead resets it to its defaults.
        if (isGeneralOptions) {
            queryInputMethodOptions.initialize(inputMethod);
            queryInputMethodOptions.setVisible(false);
        } else {
            queryInputMethodOptions.reset();
        }

        // Rate-limit alert is added only for a non-custom, non-general search when p.m() is false;
        // its visibility then follows the selected residue count.
        if(!(isCustomBlast || isGeneralOptions || p.m())) {
            String s = "ncbiAlertPanel";
            addChildOptions(s, "", null, new Options() {
                @Override
                protected JPanel createPanel() {
                    return createNcbiAlertPanel();
                }
            });
            Option option = addDivider("");
            // Each change of query selection recounts residues and shows or hides the alert
            // together with its divider; the direct call sets the initial state.
            queryInputMethodOptions.addSelectionListener(() -> updateNcbiAlertVisibility(s, option));
            updateNcbiAlertVisibility(s, option);
        }

        queryLabel = addLabel("<html><b>Query Sequences:</b></html>", false, true);
        addChildOptions("queryInputMethod", "", null, queryInputMethodOptions);
        addChildOptions("manualQuery", "", null, manualQueryOptions);
        spacerLabel = addLabel(" ");
        // Lets the query-input choice show or hide the manual entry panel.
        queryInputMethodOptions.bindManualVisibility(manualQueryOptions);

        advancedDivider = addDivider("");
        settingsLabel = addLabel("<html><b>Settings:</b></html>", false, true);
        // Database, program and their related rows are added to this form here, so they appear
        // under the "Settings" label.
        databaseAndProgramOptions.addOptions(this, isCustomBlast, isGeneralOptions);

        beginAlignHorizontally("Results:", false);

        // Offers all three result types at first, defaulting to standard; the database listener
        // later trims the list to what the selected service supports.
        typeOfSearchOption = addComboBoxOption(TYPE_OF_SEARCH_KEY, "", Arrays.asList(new OptionValue[]{STANDARD_SEARCH, BIN_INTO_HITS_AND_NO_HITS_SEARCH, QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH}), STANDARD_SEARCH);
        typeOfSearchOption.setDescription("How to display the results of your search");
        typeOfSearchOption.setDisabledValue(STANDARD_SEARCH);
        typeOfSearchOption.setProOnly(true);
        final SimpleListener typeOfSearchListener;
        // Runs on result-type changes and also by hand after the program changes, so that program
        // option mirroring and the service's result-type callback follow the current program.
        typeOfSearchOption.addChangeListener(typeOfSearchListener = new SimpleListener() {
            public void objectChanged() {
                final DatabaseService service = databaseAndProgramOptions.getSelectedService();
                if(!(service instanceof SequenceSearchDatabaseService)) {
                    return;
                }

                SequenceSearchDatabaseService searchService = ((SequenceSearchDatabaseService)service);
                final Options options = databaseAndProgramOptions.getSelectedProgramOptions();

                // Detaches mirrors registered for the previous program options before clearing the
                // map; without this, old options would keep pushing values into the other program
                // sets.
                for (Entry<SimpleListener, Option> entry : listenersByOption.entrySet()) {
                    entry.getValue().removeChangeListener(entry.getKey());
                }
                listenersByOption.clear();
                if(options != null) {
                    // Each option of the selected program copies its value, by option name, into
                    // every other program option set, so switching programs keeps shared settings.
                    for (final Option option : options.getOptions()) {
                        SimpleListener optionListener = new SimpleListener() {
                            @Override
                            public void objectChanged() {
                                for (Options otherOptions : databaseAndProgramOptions.getOtherProgramOptions()) {
                                    otherOptions.setStringValue(option.getName(), option.getValueAsString());
                                }
                            }
                        };
                        option.addChangeListener(optionListener);
                        listenersByOption.put(optionListener, option);
                    }

                    // The service callback is told about the chosen result type only for standard
                    // search, or for the other two types when
                    // canReturnOnlyQueryCentricAlignments() is true.
                    SequenceSearchDatabaseService.TypeOfSearchChangedListener typeOfSearchChangedListener = searchService.getTypeOfSearchChangedListener();
                    if(typeOfSearchChangedListener != null){
                        OptionValue value = typeOfSearchOption.getValue();
                        if(value == STANDARD_SEARCH
                                || (value == QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH && searchService.canReturnOnlyQueryCentricAlignments())
                                || (value == BIN_INTO_HITS_AND_NO_HITS_SEARCH && searchService.canReturnOnlyQueryCentricAlignments())){
                            typeOfSearchChangedListener.resultTypeChanged(typeOfSearchOption.getValue(), options);
                        }
                    }
                }
            }
        });
        typeOfSearchOption.setPreferredWidth(PREFERRED_WIDTH);
        // The help dialog shows the descriptions of all result types, but only when the current
        // value has a non-empty entry in the description map.
        typeOfSearchHelpButton = addCustomComponent(() -> {
            GButton helpBtn = GuiUtilities.createHelpButton();
            helpBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String descriptions = RESULT_TYPE_DESCRIPTIONS.get(typeOfSearchOption.getValue());
                    if(descriptions != null && descriptions.length() > 0) {
                        Dialogs.showMessageDialog(getResultTypeDescriptions());
                    }
                }
            });
            return helpBtn;
        });

        endAlignHorizontally();


        beginAlignHorizontally("Retrieve:", false);

        // Initial list and default; the database listener replaces the possible values once a
        // search service is selected.
        whatToRetrieveOption = addComboBoxOption("whatToRetrieve", "", Arrays.asList(MATCHING_REGION, MATCHING_REGION_WITH_ANNOTATIONS, EXTENDED_REGION_WITH_ANNOTATIONS, FULL_SEQUENCE), MATCHING_REGION);

        // Default of 100 residues either side; the range starts at 1, so a zero-width context is
        // not allowed.
        contextSizeOption = addIntegerOption("extendedRegionSize", "Context Size:", DEFAULT_CONTEXT_SIZE, 1, Integer.MAX_VALUE);
        contextSizeOption.setPreferredWidth(65);
        contextSizeOption.setDescription("This many residues either side of the matching region are also retrieved");
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                contextSizeOption.setVisible(whatToRetrieveOption.getValue().equals(EXTENDED_REGION_WITH_ANNOTATIONS));
            }
        };

        whatToRetrieveOption.addChangeListener(listener);
        whatToRetrieveOption.setPreferredWidth(PREFERRED_WIDTH);
        whatToRetrieveOption.setDescription("<html>Specifies how much of each matching sequence to retrieve:" +
                "<br>- Just the region of the database sequence that matches the query (with or without annotations)" +
                "<br>- The matching region plus additional flanking regions upstream and downstream from that." +
                "<br>- The entire database sequence which could be quite large and very slow.</html>");
        // Runs once so the context field starts hidden or shown to match the default retrieval
        // choice.
        listener.objectChanged();

        endAlignHorizontally();

        // Default of 10 hits per query, with a minimum of 1.
        maxHitsOption = addIntegerOption("maxHits", "Maximum Hits:", 10, 1, Integer.MAX_VALUE);
        maxHitsOption.setDescription("<html>The maximum number of hits that will be returned for each query.<br>If set to 1, all results will be saved in the same folder.<html>");
        maxHitsOption.setPreferredWidth(65);

        // Hidden field kept out of restore-defaults, so a value set for it survives that action.
        searchNameOption = addStringOption("searchName", "Search Name:", "BLAST", null);
        searchNameOption.setVisible(false);
        searchNameOption.setRestoreDefaultApplies(false);

        // Advanced settings are appended after the max-hits row so they sit below it in the
        // layout.
        databaseAndProgramOptions.addAdvancedSettings();

        // Fired on database or program changes: hides the previous program options, shows the
        // newly selected ones and re-runs the result-type listener to rebind the mirrors.
        final SimpleListener o1 = new SimpleListener() {

            @Override
            public void objectChanged() {
                if (activeProgramOptions != null) {
                    activeProgramOptions.setVisible(false);
                }

                // With no service there are no program options to show, and the result-type
                // listener is not re-run either.
                if (getSelectedService() == null) {
                    return;
                }

                activeProgramOptions = databaseAndProgramOptions.getSelectedProgramOptions();
                if (activeProgramOptions != null) {
                    activeProgramOptions.setVisible(true);
                }

                typeOfSearchListener.objectChanged();
            }
        };
        databaseAndProgramOptions.addListeners(o1);

        // Attached to this whole form, so any option change re-derives the result-type list,
        // retrieval list and enabled states from the selected service; the work runs on the event
        // thread.
        final SimpleListener databaseListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    @Override
                    public void run() {
                        DatabaseService service = getSelectedService();
                        if(service == null) {
                            return;
                        }

                        if(service instanceof SequenceSearchDatabaseService) {
                            maxHitsOption.setVisible(true);
                            boolean canFilterBasedOnHavingAtLeastOneHit = ((SequenceSearchDatabaseService)service).canFilterBasedOnHavingAtLeastOneHit();
                            boolean canReturnOnlyQueryCentricAlignments = ((SequenceSearchDatabaseService)service).canReturnOnlyQueryCentricAlignments();
                            // Services that annotate hits more slowly offer the unannotated
                            // matching region plus slow-labelled annotated variants; the others
                            // offer only annotated choices.
                            if(((SequenceSearchDatabaseService)service).isAnnotatingHitsSlowerThanNotAnnotating()) {
                                whatToRetrieveOption.setDisabledValue(MATCHING_REGION);
                                whatToRetrieveOption.setPossibleValues(Arrays.asList(MATCHING_REGION, SLOW_MATCHING_REGION_WITH_ANNOTATIONS, SLOW_EXTENDED_REGION_WITH_ANNOTATIONS, VERY_SLOW_FULL_SEQUENCE));
                            } else {
                                whatToRetrieveOption.setDisabledValue(null);
                                whatToRetrieveOption.setPossibleValues(Arrays.asList(MATCHING_REGION_WITH_ANNOTATIONS, EXTENDED_REGION_WITH_ANNOTATIONS, FULL_SEQUENCE));
                            }
                            // Standard search is always offered; for example a service that can
                            // only return query-centric alignments gets [standard, query-centric].
                            List<OptionValue> resultTypes = new ArrayList<OptionValue>();
                            resultTypes.add(STANDARD_SEARCH);
                            if(canReturnOnlyQueryCentricAlignments) {
                                resultTypes.add(QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH);
                            }
                            if(canFilterBasedOnHavingAtLeastOneHit) {
                                resultTypes.add(BIN_INTO_HITS_AND_NO_HITS_SEARCH);
                            }
                            typeOfSearchOption.setPossibleValues(resultTypes);
                            typeOfSearchOption.setEnabled(true);
                            // The combo and its help button are shown only when the list holds
                            // more than standard search.
                            boolean hasExtraTypes = !resultTypes.equals(Collections.singletonList(STANDARD_SEARCH));
                            typeOfSearchOption.setVisible(hasExtraTypes);
                            typeOfSearchHelpButton.setVisible(hasExtraTypes);
                            maxHitsOption.setDisabledValue(1);
                            // In bin-into-hits mode hit details are discarded, so hit count and
                            // retrieval extent are disabled; max hits then falls back to its
                            // disabled value of 1.
                            boolean equals = BIN_INTO_HITS_AND_NO_HITS_SEARCH.equals(typeOfSearchOption.getValue());
                            
                            maxHitsOption.setEnabled(!equals);
                            whatToRetrieveOption.setEnabled(!equals);
                        } else {
                            typeOfSearchOption.setDisabledValue(STANDARD_SEARCH);
                            typeOfSearchOption.setVisible(false);
                            typeOfSearchOption.setEnabled(false);
                            typeOfSearchHelpButton.setVisible(false);
                            maxHitsOption.setVisible(false);
                            maxHitsOption.setEnabled(false);
                            whatToRetrieveOption.setEnabled(false);
                        }
                    }
                });
            }
        };
        addChangeListener(databaseListener);

        // Changing the manual query alphabet or the query selection lets the database options
        // re-evaluate the database choice for the new query.
        SimpleListener listener1 = (databaseAndProgramOptions.createDatabaseChangeListener());
        manualQueryOptions.addAlphabetChangeListener(listener1);
        queryInputMethodOptions.addSelectionListener(listener1);

        // Restores saved values first, then runs both listeners by hand, because restoring alone
        // may not fire them and the form must match the restored service and result type.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                SequenceSearchOptions.this.restorePreferences(null, false);

                typeOfSearchListener.objectChanged();
                databaseListener.objectChanged();
            }
        });

        // Hidden flags with default true; they are read through isTruncateAnnotations and the
        // show-message accessors rather than by the user.
        truncateAnnotationsOption = addBooleanOption("truncateAnnotationsInQueryCentricView", "", true);
        truncateAnnotationsOption.setHidden(true);

        showMessageOnNoResultsOption = addBooleanOption("showMessageOnNoResults", "", true);
        showMessageOnNoResultsOption.setHidden(true);
        // A setup panel replaces the settings when custom BLAST has no database yet, or when
        // isServiceSetUp reports the limiting service as not ready.
        if((isCustomBlast && !databaseAndProgramOptions.isCustomBlastSetUp()) || !isServiceSetUp(superServiceUniqueIdToLimitTo)) {
            // No databases are set up yet, so offer a button to set them up instead of the settings.
            addChildOptions("addDatabaseBtn", "", null, new Options() {
                @Override
                protected JPanel createPanel() {
                    GPanel gPanel = new GPanel();
                    gPanel.setLayout(new BorderLayout(10, 20));
                    AlertPanel alertPanel = new AlertPanel();

                    alertPanel.showAlert(isCustomBlast ?
                        "<html><b>Set up BLAST services</b> and add a new database to use Custom BLAST." :
                        "<html><b>Set up " +
                                PluginUtilities.getGeneiousService(superServiceUniqueIdToLimitTo).getName() +
                                " services</b> and add a new database.</html>",
                            HELP_TEXT,
                            AlertPanel.AlertLevel.WARNING);

                    gPanel.add(alertPanel, BorderLayout.NORTH);
                    GButton addDatabaseButton = new GButton();
                    addDatabaseButton.setAction(databaseAndProgramOptions.getServicesSetupAction());
                    // Button text names either custom BLAST or the limiting service;
                    // getGeneiousService is only reached here with a non-null id, since
                    // isServiceSetUp returns true for null.
                    addDatabaseButton.setText(isCustomBlast ? "Set up Custom BLAST" : "Set up " + PluginUtilities.getGeneiousService(superServiceUniqueIdToLimitTo).getName());
                    gPanel.add(addDatabaseButton);
                    return gPanel;
                }
            });
            // Hides the query sections and the remaining options so only the setup panel is left
            // to act on.
            hideAllSettings();
        }

        // General settings show no section labels, divider or advanced settings.
        if (generalOptions) {
            queryLabel.setVisible(false);
            advancedDivider.setHidden();
            settingsLabel.setVisible(false);
            databaseAndProgramOptions.hideAdvancedSettings();
        }

    }

    /**
     * Hides the query-input, search-name and manual-query sections and marks every option returned
     * by getOptions() as hidden.
     */
    private void hideAllSettings() {
        queryInputMethodOptions.setVisible(false);
        searchNameOption.setVisible(false);
        manualQueryOptions.setVisible(false);
        getOptions().forEach(Options.Option::setHidden);
    }

    /**
     * Simplifies to: true for a null id or for a service that is not a sequence database super
     * service; otherwise true when it has no setup options or reports isSetUp(). It is false only
     * when setup options exist and the service is not set up.
     */
    private boolean isServiceSetUp(String serviceUniqueId) {
        return serviceUniqueId == null || !(PluginUtilities.getGeneiousService(serviceUniqueId) instanceof SequenceDatabaseSuperService)
               || !(((SequenceDatabaseSuperService) PluginUtilities.getGeneiousService(serviceUniqueId))
                .getSetupOptions() != null & !(((SequenceDatabaseSuperService) PluginUtilities.getGeneiousService(serviceUniqueId)).isSetUp()))
               || ((SequenceDatabaseSuperService) PluginUtilities.getGeneiousService(serviceUniqueId)).isSetUp();
    }

    /**
     * Counts residues on a new thread, because the count may be slow, then applies the result on
     * the event thread; under tests the alert visibility is left unchanged.
     */
    private void updateNcbiAlertVisibility(String s, Option option) {
        if (!TestGeneious.isRunningTest()) {
            new Thread(() -> {
                boolean exceeds = exceedsRateLimit();
                ThreadUtilities.invokeNowOrLater(() -> {
                    getChildOptions().get(s).setVisible(exceeds);
                    option.setVisible(exceeds);
                });
            }).start();
        }
    }

    /**
     * Wraps a counting failure in an unchecked exception, since this runs inside a Runnable that
     * cannot throw checked exceptions.
     */
    private boolean exceedsRateLimit() {
        try {
            return queryInputMethodOptions.countSelectedResidues(false) >= NCBI_RATE_LIMIT_RESIDUES;
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Builds the warning shown when the query size reaches the rate-limit threshold.
     */
    private JPanel createNcbiAlertPanel() {
        AlertPanel alertPanel = new AlertPanel();
        alertPanel.showAlert("<html><b>Your BLAST search may be slow</b> as large queries may be subject to rate limiting by the NCBI.<br>" +
                "* BLAST via the NCBI Website is best for smaller queries<br>" +
                "* Set up Custom BLAST for high usage</html>",
                "For more information about how NCBI rate limiting affects running BLAST from Geneious Prime, " +
                        "please refer to this <a href=\"" + b.i().d(NCBI_THROTTLING_KEY) + "\">knowledge base article.</a>",
                AlertPanel.AlertLevel.WARNING);
        return alertPanel;
    }

    /**
     * Same hiding as the general-options branch of the constructor, for callers that decide this
     * after construction.
     */
    public void hideAdvancedSection(){
        advancedDivider.setHidden();
        queryLabel.setVisible(false);
        settingsLabel.setVisible(false);
        databaseAndProgramOptions.hideAdvancedSettings();
    }

    /**
     * Joins each result type's bold label and description with blank lines, in map order; for
     * example, the first block is the standard search label followed by its text.
     */
    private static String getResultTypeDescriptions() {
        List<String> descriptions = new ArrayList<String>();
        for (Entry<OptionValue, String> optionValueStringEntry : RESULT_TYPE_DESCRIPTIONS.entrySet()) {
            descriptions.add("<b>" + optionValueStringEntry.getKey().getLabel() + "</b>" + "<br/>" + optionValueStringEntry.getValue());
        }
        return "<html>" + StringUtilities.join("<br/><br/>", descriptions) + "</html>";
    }

    /**
     * True only when the query-centric-only result type is selected.
     */
    public Boolean isQueryCentricOnly() {
        return QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH.equals(typeOfSearchOption.getValue());
    }

    /**
     * True only when the bin-into-hits result type is selected.
     */
    public Boolean isBinIntoHitsOnly() {
        return BIN_INTO_HITS_AND_NO_HITS_SEARCH.equals(typeOfSearchOption.getValue());
    }

    public int getMaxHits() {
        return (Integer)maxHitsOption.getValue();
    }

    public void setMaxHits(int maxHits) {
        maxHitsOption.setValue(maxHits);
    }

    public void setTypeOfSearchValue(OptionValue typeOfSearchValue) {
        typeOfSearchOption.setValue(typeOfSearchValue);
    }

    /**
     * Hides or shows the result-type combo together with its help button.
     */
    public void setAdvancedHidden(boolean hidden) {
        typeOfSearchHelpButton.setHidden(hidden);
        typeOfSearchOption.setHidden(hidden);
    }

    public boolean hasAlignmentPrograms() {
        return databaseAndProgramOptions.hasAlignmentPrograms();
    }

    /**
     * Returns null when valid: it fails first when no service is selected, otherwise it defers to
     * the active program options if any.
     */
    @Override
    public String verifyOptionsAreValid() {
        if(getSelectedService() == null) {
            return "Cannot run BLAST. No database selected or no databases available for the selected query.";
        }
        if(activeProgramOptions != null) {
            //noinspection deprecation
            return activeProgramOptions.verifyOptionsAreValid();
        }
        return null;
    }

    public DatabaseService.SequenceSearchQueryType getQueryType() {
        return queryInputMethodOptions.getQueryType();
    }

    public SequenceSelectionWithDocuments getSelectedDocuments(boolean cacheSequences) throws DocumentOperationException {
        return queryInputMethodOptions.getSelectedDocuments(cacheSequences, false);
    }

    public boolean usesManualEntry() {
        return queryInputMethodOptions.usesManualEntry();
    }

    /**
     * Needs at least one selected document, since it reads containing document 0. Example: one
     * sequence document "Seq1" with no selection gives "Seq1 - " followed by the service name and
     * the program name.
     */
    public String buildSearchName() throws DocumentOperationException {
        String name;
        SequenceSelectionWithDocuments selectedDocuments = getSelectedDocuments(false);
        int numSequences = selectedDocuments.getSequences().size();
        int numDocs = selectedDocuments.getDocuments().size();
        PluginDocument firstDocument = selectedDocuments.getContainingDocument(0).getDocumentOrCrash();
        // A single sequence document uses its own name when nothing is selected or when the one
        // selected sequence spans its full length; otherwise it uses the extraction name, or
        // "Batch search of N <doc> extractions".
        if (numDocs == 1 && firstDocument instanceof SequenceDocument) {
            if (isSelectionEmpty(selection) || (numSequences == 1 && selectedDocuments.getContainingDocument(0).getDocumentOrCrash() instanceof SequenceDocument
                    && ((SequenceDocument)selectedDocuments.getContainingDocument(0).getDocumentOrCrash()).getSequenceLength() == ((SequenceDocument)selectedDocuments.getSequences().get(0)).getSequenceLength())) {
                // No actual selection or The selected sub-sequence is of the same length as a whole sequence
                name = firstDocument.getName();
            }
            else {
                if (numSequences == 1) {
                    name = selectedDocuments.getSequences().get(0).getName();
                }
                else {
                    name = "Batch search of " + numSequences + " " + firstDocument.getName() + " extractions";
                }
            }
        }
        else if (numDocs == 1 && (firstDocument instanceof SequenceListDocument || firstDocument instanceof SequenceAlignmentDocument)) {
            if (isSelectionEmpty(selection)) {
                name = "Batch search - " + firstDocument.getName();
            }
            else {
                if (numSequences == 1) {
                    name = selectedDocuments.getSequences().get(0).getName();
                }
                else {
                    name = "Batch search of " + selectedDocuments.getSequences().size() + " - " + firstDocument.getName();
                }
            }
        } else if (isSelectionEmpty(selection)){
            name = "Batch search of " + selectedDocuments.getSequences().size();
        } else {
            if (numSequences == 1) {
                name = selectedDocuments.getSequences().get(0).getName();
            }
            else {
                // Collects the distinct sequences the selection touches; if they all come from one
                // sequence, that sequence's document name is used, otherwise the name falls back
                // to "queries".
                Set<SequenceIndex> indices = new HashSet<SequenceIndex>();
                for(SelectionInterval interval : selectedDocuments.getSequenceSelection().getIntervals(false)) {
                    indices.addAll(interval.getSequenceIndices());
                }
                if(indices.size() == 1) {
                    SequenceDocument document = indices.iterator().next().getSequence(selectedDocuments.getDocuments());
                    name = "Batch search of " + selectedDocuments.getSequences().size() + " - " + document.getName();
                }
                else {
                    name = "Batch search of " + selectedDocuments.getSequences().size() + " queries";
                }
            }
        }
        // Every branch gets the service and program suffix; this dereferences the selected
        // service, so a service must be selected.
        name +=" - " + getSelectedService().getName() + " " + getSelectedProgramName();
        return name;
    }

    /**
     * Empty means no intervals, or a single interval of zero residues; for example, a caret placed
     * in a sequence with nothing highlighted counts as empty.
     */
    private static boolean isSelectionEmpty(SequenceSelection selection) {
        List intervals = selection.getIntervals(false);
        return intervals.size() == 0 || intervals.size() == 1 && ((SequenceSelection.SelectionInterval)intervals.get(0)).getResidueInterval().getLength() == 0;
    }

    public InputMethodOptionValue getSelectedInputMethod() {
        return queryInputMethodOptions.getSelectedValue();
    }


    private static final int PREFERRED_WIDTH = 240;

    /**
     * Returns null while the database/program options are unset, or when they report no selected
     * service.
     */
    public DatabaseService getSelectedService() {
        return databaseAndProgramOptions == null ? null : databaseAndProgramOptions.getSelectedService();
    }

    public String getSelectedProgramName() {
        return databaseAndProgramOptions.getSelectedProgramName();
    }

    public Option<String, JButton> getAddRemoveButton() {
        return databaseAndProgramOptions.getAddRemoveButton();
    }

    public Options getActiveProgramOptions() {
        return activeProgramOptions;
    }

    /**
     * Before building the panel: ties the help button's visibility to the combo's, and fixes the
     * database and program combos at the 240-pixel width while keeping their natural height.
     */
    @Override
    protected JPanel createPanel() {
        // A property change on the combo component, such as a visibility change, re-syncs the help
        // button; the listener is added on the event thread.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                //noinspection unchecked
                ((JComboBox)typeOfSearchOption.getComponent()).addPropertyChangeListener(new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        typeOfSearchHelpButton.setVisible(typeOfSearchOption.isVisible());
                    }
                });
            }
        });
        typeOfSearchHelpButton.setVisible(typeOfSearchOption.isVisible());
        JComponent databaseComponent = databaseAndProgramOptions.getDatabaseComponent();
        databaseComponent.setPreferredSize(new Dimension(PREFERRED_WIDTH, databaseComponent.getPreferredSize().height));
        
        JComponent programComponent = databaseAndProgramOptions.getProgramComponent();
        programComponent.setPreferredSize(new Dimension(PREFERRED_WIDTH, programComponent.getPreferredSize().height));

        // Focus is requested after the panel is realised: the database combo when queries come
        // from the selection, otherwise the manual query field for typing.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if(queryInputMethodOptions.usesSequenceSelection()) {
                    databaseComponent.requestFocusInWindow();
                }
                else {
                    manualQueryOptions.focusQueryField();
                }
            }
        });

        // The alphabet combo is resized and selection listeners are notified only after the
        // inherited panel exists, so dependent parts such as the rate-limit alert update against
        // the built components.
        JPanel jComponents = super.createPanel();
        manualQueryOptions.resizeAlphabetCombo();
        queryInputMethodOptions.notifySelectionListener();
        return jComponents;
    }


    /**
     * Returns false to stop the search. It runs, in order: the NCBI size check, the large-batch
     * warning, the large max-hits warning, document retrieval on the event thread, and the
     * empty-manual-query check.
     */
    public boolean areValuesGoodEnoughToContinue() {
        // General options skip these checks
        if(generalOptions) {
            return true;
        }
        int maxHits = (Integer)maxHitsOption.getValue();
        try {
            // If the documents cannot be fetched here, the size and batch checks are skipped; the
            // later fetch on the event thread reports the error instead.
            List<SequenceDocument> docs = queryInputMethodOptions.getSelectedDocuments(false, false).getSequences();
            boolean ncbiSelected = false;
            if(databaseAndProgramOptions.getSelectedService() != null) {
                // NCBI services are recognised by an id prefix; only they get the per-sequence
                // length limit.
                ncbiSelected = databaseAndProgramOptions.getSelectedService().getUniqueID().startsWith("NCBI_");
            }
            if (ncbiSelected && hasOversizedSequences(docs)) {
                return false;
            }
            // Warns only for more than 100 queries with more than one hit each in standard mode;
            // for example, 150 queries with max hits 10 warns, while the same batch with max hits
            // 1 does not.
            if (docs.size() > 100 && maxHits > 1 && !isQueryCentricOnly() && !isBinIntoHitsOnly()) {
                String first = "Continue Anyway";
                String second = "Cancel";
                String[] options = new String[]{first, second};
                // More than 1000 queries changes the title, adds a strong warning and uses a
                // separate don't-show-again key, so dismissing the milder warning does not
                // suppress this one.
                boolean veryLarge = (docs.size() > 1000);
                return !(second.equals(Dialogs.showDialogWithDontShowAgain(
                        new Dialogs.DialogOptions(options, (veryLarge ? "Very " : "") + "Large Number of Queries", null, Dialogs.DialogIcon.WARNING),
                        "<html><b>These settings are not suitable for large batches and may " + (veryLarge ? "hang or significantly " : "") + "slow down Geneious because it will create one folder per query sequence.</b>" +
                                "<br><br>One of the following options are recommended:<ul>" +
                                        "<li>Set \"Maximum Hits\" to 1</li>" +
                                        "<li>Choose \"" + QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH.getLabel() + "\" from the \"Results\" drop-down.</li>" +
                                        "<li>Choose \"" + BIN_INTO_HITS_AND_NO_HITS_SEARCH.getLabel() + "\" from the \"Results\" drop-down.</li>" +
                                        "</ul>" + (veryLarge ? "<b>We strongly recommend that you do not continue using the currently selected options.</b>" : "")
                                        + "</html>",
                        (veryLarge ? "very" : "") + "largeNumberOfQueriesWarning",
                        "Don't show again"
                )));
            }
        } catch (DocumentOperationException ignored) {
        }

        boolean queryCentricOnly = isQueryCentricOnly();
        // Thresholds are 10,000 hits for query-centric output and 1,000 otherwise; above ten times
        // the threshold the message adds a strong warning and the key gains "2". For example,
        // 15,000 standard hits gives key "blastLargeMaximumHits2".
        int blastMaxHitsWarningValue = queryCentricOnly ? 10000 : 1000;
        if (maxHits > blastMaxHitsWarningValue) {
            String blastWarningMessage = "<html>" +(queryCentricOnly ? "This may produce an alignment of up to " + StringUtilities.commaFormat(maxHits) + " sequences. Tens of thousands of annotated sequences in an alignment" :
                            "This may produce up to " + StringUtilities.commaFormat(maxHits) + " separate Geneious documents. Thousands of documents") +
                    " may impact performance and use excessive memory." +
                    "<br><br>Maybe the <i>Map to Reference</i> tool would be better suited to this?<br><br>Are you sure you want to continue?";
            String appendum = "blastLargeMaximumHits";
            if (queryCentricOnly) {
                appendum += "QueryCentric";
            }
            if (maxHits > blastMaxHitsWarningValue*10) {
                blastWarningMessage += "<b> (We strongly recommend you do not continue)</b>";  //Use a big warning
                appendum += "2";
            }

            if (!Dialogs.showContinueCancelDialogWithDontShowAgain(
                    blastWarningMessage,
                    "Large number of maximum hits", null,
                    Dialogs.DialogIcon.WARNING,
                    appendum)) return false;
        }

        // Holders carry the documents, the error and the dialog title out of the event-thread
        // lambda, which cannot assign local variables.
        final AtomicReference<List<AnnotatedPluginDocument>> validDocumentsHolder = new AtomicReference<List<AnnotatedPluginDocument>>(null);
        final AtomicReference<DocumentOperationException> exceptionHolder = new AtomicReference<DocumentOperationException>(null);
        final AtomicReference<String> errorTitle = new AtomicReference<String>("Invalid Query");
        ThreadUtilities.invokeNowOrWait(()->{
            try {
                final List<AnnotatedPluginDocument> docs = getSelectedDocuments(false).getDocuments();
                validDocumentsHolder.set(docs);
            } catch (DocumentOperationException ex) {
                exceptionHolder.set(ex);
            } catch (SequenceSelectionWithDocuments.SelectedDocumentsModifiedException ex) {
                errorTitle.set("Document in use");
                exceptionHolder.set(new DocumentOperationException("Something else in Geneious is using this document. Please try again shortly."));
            }
        });

        DocumentOperationException documentOperationException = exceptionHolder.get();
        if (documentOperationException != null) {
            // A cancelled operation returns false without showing a dialog.
            if (!documentOperationException.isCanceled()) {
                Dialogs.showMessageDialog(documentOperationException.getMessage(), errorTitle.get(), null, Dialogs.DialogIcon.INFORMATION);
            }
            return false;
        }
        List<AnnotatedPluginDocument> validDocuments = validDocumentsHolder.get();
        // With manual entry, one document that cannot be loaded or has zero length means nothing
        // was typed, so the search is blocked.
        if (validDocuments.size() == 1 && !queryInputMethodOptions.usesSequenceSelection()) {
            PluginDocument pluginDocument = validDocuments.get(0).getDocumentOrNull();
            if (pluginDocument == null || (pluginDocument instanceof SequenceDocument && ((SequenceDocument)pluginDocument).getSequenceLength() == 0)) {
                Dialogs.showMessageDialog("You must enter a query sequence or select a sequence document before clicking Search.", "No Query", null, Dialogs.DialogIcon.INFORMATION);
                return false;
            }
        }

        return true;
    }

    /**
     * Shows a dialog and returns true if any nucleotide sequence exceeds 1,000,000 or any amino
     * acid sequence exceeds 100,000 residues; other sequence types are never counted.
     */
    private boolean hasOversizedSequences(List<SequenceDocument> sequences) {
        List<SequenceDocument> oversized = sequences.stream().filter(s -> {
            if ((s instanceof NucleotideSequenceDocument && s.getSequenceLength() > NUCLEOTIDE_MAX_LENGTH) ||
                    (s instanceof AminoAcidSequenceDocument && s.getSequenceLength() > PROTEIN_MAX_LENGTH)) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        if (oversized.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder("<html><p><strong>The following sequences are too large for BLAST: </strong></p><ul>");
            // Lists at most five names; for example, 8 oversized sequences list five names
            // followed by "... and 3 more sequences".
            int maxListLength = 5;
            stringBuilder.append(oversized.stream().limit(maxListLength).map(PluginDocument::getName).collect(Collectors.joining("</li><li>", "<li>", "</li>")));
            stringBuilder.append("</ul>");
            if (oversized.size() > maxListLength) {
                stringBuilder.append("... and ").append(oversized.size() - maxListLength).append(" more sequences");
            }
            stringBuilder.append("<p>NCBI BLAST only accepts nucleotide sequences less than ");
            stringBuilder.append(NumberFormat.getIntegerInstance().format(NUCLEOTIDE_MAX_LENGTH)).append(" bases and protein sequences less than ");
            stringBuilder.append(NumberFormat.getIntegerInstance().format(PROTEIN_MAX_LENGTH)).append(" bases</p>");
            Dialogs.showMessageDialog(stringBuilder.toString(), "Oversized Sequences");
            return true;
        }
        return false;
    }

    public BooleanOption getShowMessageOnNoResultsOption() {
        return showMessageOnNoResultsOption;
    }
    public void setShowMessageOnNoResults(boolean show) {
        showMessageOnNoResultsOption.setValue(show);
    }

    /**
     * Returns -1 unless the extended region is chosen; for example, extended retrieval with the
     * default context gives 100.
     */
    public int getContextSize() {
        return whatToRetrieveOption.getValue().equals(EXTENDED_REGION_WITH_ANNOTATIONS) ? (Integer)contextSizeOption.getValue() : -1;
    }

    /**
     * @param help The new help text
     * @return The old help text
     */
    public String setOptionsHelp(String help) {
        // Returns the previous override, so a caller can restore it afterwards; passing null falls
        // back to the inherited help.
        String oldHelp = optionsHelpOverride;
        this.optionsHelpOverride = help;
        return oldHelp;
    }

    @Override
    public String getOptionsHelp() {
        return optionsHelpOverride == null ? super.getOptionsHelp() : optionsHelpOverride;
    }

    public void setSpacerHidden(boolean hidden) {
        spacerLabel.setHidden(hidden);
    }

    public boolean isFullSequenceRetrieval() {
        return whatToRetrieveOption.getValue().equals(FULL_SEQUENCE);
    }

    /**
     * True for every retrieval choice except the unannotated matching region.
     */
    public boolean isNotMatchingRegion() {
        return !whatToRetrieveOption.getValue().equals(MATCHING_REGION);
    }

    /**
     * Held only for callers; nothing in this class reads it.
     */
    SequenceDocument.Alphabet alphabet = null;

    public SequenceDocument.Alphabet getAlphabet() {
        return alphabet;
    }

    public void setAlphabet(SequenceDocument.Alphabet alphabet) {
        this.alphabet = alphabet;
    }

    public ComboBoxOption<OptionValue> getDatabaseOption() {
        return databaseAndProgramOptions.getDatabaseOption();
    }

    public ComboBoxOption<OptionValue> getProgramOption() {
        return databaseAndProgramOptions.getProgramOption();
    }
    
    /**
     * Reads the hidden truncate flag, which defaults to true.
     */
    public boolean isTruncateAnnotations() {
        return ((Boolean)truncateAnnotationsOption.getValue());
    }

}
