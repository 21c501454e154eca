/*
 * Options panel for a sequence search. It combines a query input method, manual query entry,
 * database and program choice, a Results type with a help button, a Retrieve choice with context
 * size, maximum hits and a hidden search name. Listeners keep the panel consistent.
 * SearchTypeListener follows the Results combo. A program-update listener follows database and
 * program selection, and ServiceChangeListener reacts to any change in these options. The
 * constructor ends by restoring preferences on the UI thread and firing those listeners, so the
 * restored values drive visibility. Outside general mode, the Search button goes through
 * SearchDialogAction, and areValuesGoodEnoughToContinue warns about very large batches or hit
 * counts.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

/**
 * These are the options for running a sequence search operation.
 */
public class SequenceSearchOptions extends Options {

    /**
     * Shared preferred width for the Results and Retrieve combos and for the database and program
     * components.
     */
    private static final int DEFAULT_FIELD_WIDTH = 240;

    final DatabaseAndProgramOptions databaseAndProgramOptions;
    private final StringOption searchNameOption;
    /**
     * Remembered so that the program-update listener can hide the previously shown program's
     * options before showing the new ones.
     */
    private Options programOptions; // The options for the currently selected program
    final QueryInputMethodOptions queryInputMethodOptions;
    private final ManualQueryOptions manualQueryOptions;

    Options.IntegerOption maxHitsOption;
    Options.ComboBoxOption<OptionValue> typeOfSearchOption;
    Options.ComboBoxOption<OptionValue> whatToRetrieveOption;
    private final IntegerOption contextSizeOption;

    private static final int DEFAULT_INTEGER_VALUE = 100;
    private static final String TYPE_OF_SEARCH_KEY = "typeOfSearchCombo";
    /**
     * ImmutableMap.of keeps insertion order, so the help text lists standard, query-centric, then
     * bin. The combo itself orders bin before query-centric. The map also gates the help button: a
     * value missing here shows no help.
     */
    private static final Map<OptionValue,String> SEARCH_TYPE_DESCRIPTIONS = ImmutableMap.of(
            SequenceSearchDatabaseService.STANDARD_SEARCH,
            "<html>Returns one alignment for every hit against the database and displays them in a hit table. " +
                    "Each query displays a separate table and is also viewable as a query-centric alignment. " +
                    "This is suitable for less than 100 queries.",
            SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH,
            "<html>Returns a query-centric alignment for each query. This is well suited for large batch searches but it doesn't display a hit table.</html>",
            SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH,
            "<html>Returns two sequence lists: one containing queries which get a hit in the database, the other containing queries which don't. " +
                    "Details about the hits and alignments are discarded. This can be used to filter contamination (eg. human) from sequencing reads.</html>"
    );

    private SequenceSelection selection;
    /**
     * When true, the panel hides the input-method choice and uses the default dialog buttons with
     * no large-batch warnings.
     */
    private boolean generalOptions;
    GButton helpButton;

    /**
     * For the section 'Retrieve:' question: "what", 'matching region'(default), 'matching with annotations', 'extended region', 'full sequence' ?
     */
    static final OptionValue MATCHING_REGION = new OptionValue("matchingRegion", "Matching region");
    static final OptionValue MATCHING_REGION_WITH_ANNOTATIONS = new OptionValue("matchingRegionWithAnnotations", "Matching region with annotations");
    static final OptionValue EXTENDED_REGION_WITH_ANNOTATIONS = new OptionValue("extendedRegionWithAnnotations", "Extended region with annotations");
    static final OptionValue FULL_SEQUENCE = new OptionValue("fullSequence", "Full sequence with annotations");

    /**
     * The slow variants reuse the names of the base values and change only the label;
     * ServiceChangeListener swaps them in when annotating hits is slow.
     */
    static final OptionValue MATCHING_REGION_WITH_ANNOTATIONS_SLOW = new OptionValue(MATCHING_REGION_WITH_ANNOTATIONS.getName(), MATCHING_REGION_WITH_ANNOTATIONS.getLabel() + " (slow)");
    static final OptionValue EXTENDED_REGION_WITH_ANNOTATIONS_SLOW = new OptionValue(EXTENDED_REGION_WITH_ANNOTATIONS.getName(), EXTENDED_REGION_WITH_ANNOTATIONS.getLabel() + " (slow)");
    static final OptionValue FULL_SEQUENCE_VERY_SLOW = new OptionValue(FULL_SEQUENCE.getName(), FULL_SEQUENCE.getLabel() + " (very slow)");

    /**
     * Written only by SearchTypeListener, which uses it to detach the syncing listeners it added
     * on its previous run.
     */
    Map<SimpleListener, Option> optionListeners = new LinkedHashMap<SimpleListener, Option>();

    public SequenceSearchOptions(List<AnnotatedPluginDocument> documents, SequenceSelection selection, String superServiceUniqueIdToLimitTo, boolean generalOptions) throws DocumentOperationException {
        this(documents, selection, superServiceUniqueIdToLimitTo, generalOptions, null);
    }

    public SequenceSearchOptions(List<AnnotatedPluginDocument> documents, SequenceSelection selection, String superServiceUniqueIdToLimitTo, boolean generalOptions, InputMethodOptionValue initialInputMethod) throws DocumentOperationException {
        super(SequenceSearchOptions.class);

        // Validation runs first, so invalid documents throw before any child options are built.
        SequenceSearchOperation.validateDocuments(documents);
        this.selection = selection;
        this.generalOptions = generalOptions;

        manualQueryOptions = new ManualQueryOptions();
        databaseAndProgramOptions = new DatabaseAndProgramOptions(documents, superServiceUniqueIdToLimitTo);
        // The manual query options must exist before this, because the factory takes them as an
        // argument.
        queryInputMethodOptions = QueryInputMethodOptions.create(this, selection, documents, manualQueryOptions, generalOptions);

        // General options take the caller's initial input method, which may be null, and hide the
        // method chooser below; a search dialog picks the default method.
        if(generalOptions) {
            queryInputMethodOptions.setInputMethod(initialInputMethod);
        }
        else {
            queryInputMethodOptions.setDefaultInputMethod();
        }

        queryInputMethodOptions.setVisible(!generalOptions);

        addChildOptions("queryInputMethod", null, null, queryInputMethodOptions);
        addChildOptions("manualQuery", null, null, manualQueryOptions);

        addLabel(" ");
        queryInputMethodOptions.setManualQueryOptions(manualQueryOptions);

        databaseAndProgramOptions.addDatabaseOptions(this);

        beginAlignHorizontally("Results:", false);
        typeOfSearchOption = this.addComboBoxOption(TYPE_OF_SEARCH_KEY, "", Arrays.asList(
                SequenceSearchDatabaseService.STANDARD_SEARCH,
                SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH,
                SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH), SequenceSearchDatabaseService.STANDARD_SEARCH);
        typeOfSearchOption.setDescription("How to display the results of your search");
        // The Results combo falls back to a standard search whenever it is disabled.
        typeOfSearchOption.setDisabledValue(SequenceSearchDatabaseService.STANDARD_SEARCH);
        typeOfSearchOption.setProOnly(true);
        // Kept in a final local so that the program-update listener and the final UI-thread
        // runnable can call it directly.
        final SearchTypeListener searchTypeListener;
        typeOfSearchOption.addChangeListener(searchTypeListener = new SearchTypeListener(this));
        typeOfSearchOption.setPreferredWidth(DEFAULT_FIELD_WIDTH);

        helpButton = GuiUtilities.createHelpButton();
        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Help appears only when the current value has a description, but the dialog then
                // lists every search type.
                String helpText = SEARCH_TYPE_DESCRIPTIONS.get(typeOfSearchOption.getValue());
                if(helpText != null && helpText.length() > 0) {
                    Dialogs.showMessageDialog(getSearchTypeHelp());
                }
            }
        });
        addCustomComponent(helpButton);

        endAlignHorizontally();


        beginAlignHorizontally("Retrieve:", false);


        whatToRetrieveOption = this.addComboBoxOption("whatToRetrieve", "",
                Arrays.asList(MATCHING_REGION, MATCHING_REGION_WITH_ANNOTATIONS, EXTENDED_REGION_WITH_ANNOTATIONS, FULL_SEQUENCE), MATCHING_REGION);
        // Context size allows 1 to Integer.MAX_VALUE residues, defaulting to 100.
        contextSizeOption = this.addIntegerOption("extendedRegionSize", "Context Size:", DEFAULT_INTEGER_VALUE, 1, Integer.MAX_VALUE);
        contextSizeOption.setPreferredWidth(65);
        contextSizeOption.setDescription("This many residues either side of the matching region are also retrieved");

        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                contextSizeOption.setVisible(whatToRetrieveOption.getValue().equals(EXTENDED_REGION_WITH_ANNOTATIONS));
            }
        };

        whatToRetrieveOption.addChangeListener(listener);
        whatToRetrieveOption.setPreferredWidth(DEFAULT_FIELD_WIDTH);
        whatToRetrieveOption.setDescription("<html>Specifies how much of each matching sequence to retrieve:<br>" +
                                  "- Just the region of the database sequence that matches the query (with or without annotations)<br>" +
                                  "- The matching region plus additional flanking regions upstream and downstream from that.<br>" +
                                  "- The entire database sequence which could be quite large and very slow.</html>");
        // Called once by hand so that the context size field starts with the correct visibility
        // for the initial Retrieve value.
        listener.objectChanged();

        endAlignHorizontally();

        maxHitsOption = this.addIntegerOption("maxHits", "Maximum Hits:", DEFAULT_INTEGER_VALUE, 1, Integer.MAX_VALUE);
        maxHitsOption.setDescription("<html>The maximum number of hits that will be returned for each query.<br>If set to 1, all results will be saved in the same folder.<html>");
        maxHitsOption.setPreferredWidth(65);
        // The search name is hidden and excluded from restore-defaults.
        searchNameOption = addStringOption("searchName", "Search Name:", "BLAST", null);
        searchNameOption.setVisible(false);
        searchNameOption.setRestoreDefaultApplies(false);

        // Program child options are added last, so they appear below the common settings.
        databaseAndProgramOptions.addProgramChildOptions();

        // Hides the old program's options first. With no database service it stops, leaving
        // programOptions pointing at the hidden old set. Otherwise it shows the new set and reruns
        // SearchTypeListener so option syncing follows the new program.
        SimpleListener updateProgram = new SimpleListener(){
            public void objectChanged() {
                if(programOptions != null){
                    programOptions.setVisible(false);
                }
                if(getDatabaseService() == null) {
                   return;
                }
                programOptions = databaseAndProgramOptions.getSelectedProgramOptions();
                if(programOptions != null){
                    programOptions.setVisible(true);
                }
                searchTypeListener.objectChanged();
            }
        };

        databaseAndProgramOptions.addSelectionListener(updateProgram);

        ServiceChangeListener databaseListener = new ServiceChangeListener(this);

        // Registered on the whole options object, so any option change refreshes the
        // service-dependent controls.
        addChangeListener(databaseListener);

        // One database change listener is reused for both alphabet and query changes.
        final SimpleListener enableReplaceWithResultsOption = databaseAndProgramOptions.createDatabaseChangeListener();
        manualQueryOptions.addAlphabetChangeListener(enableReplaceWithResultsOption);
        queryInputMethodOptions.addQueryChangeListener(enableReplaceWithResultsOption);

        final SimpleListener finalDatabaseListener = databaseListener;
        // Preferences are restored on the UI thread, and both listeners are then fired so the
        // restored database and Results values are applied to visibility, possible values and
        // option syncing.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                restorePreferences(null, false);
                searchTypeListener.objectChanged();
                finalDatabaseListener.objectChanged();
            }
        });
    }

    /**
     * Builds one HTML block per search type, a bold label followed by its description, with
     * entries separated by a blank line.
     */
    private static String getSearchTypeHelp() {
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<OptionValue, String> optionValueStringEntry : SEARCH_TYPE_DESCRIPTIONS.entrySet()) {
            lines.add("<b>" + optionValueStringEntry.getKey().getLabel() + "</b><br/>" + optionValueStringEntry.getValue());
        }
        return "<html>" + StringUtilities.join("<br/><br/>", lines) + "</html>";
    }

    public Boolean isQueryCentricSearch(){
        return SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH.equals(typeOfSearchOption.getValue());
    }

    public Boolean isBinSearch(){
        return SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH.equals(typeOfSearchOption.getValue());
    }

    public int getMaxHits(){
        // Unboxes the integer option's value, which is kept in the 1 to Integer.MAX_VALUE range.
        return (Integer)maxHitsOption.getValue();
    }

    public boolean isDatabaseFiltered() {
        return databaseAndProgramOptions.isAlignmentSearchAvailable();
    }

    @Override
    public String verifyOptionsAreValid() {
        // A missing service is reported first; otherwise validation is delegated to the current
        // program options, and null means valid.
        if(getDatabaseService() == null) {
            return "Cannot run BLAST. No database selected or no databases available for the selected query.";
        }
        if(programOptions != null) {
            return programOptions.verifyOptionsAreValid();
        }
        else {
            return null;
        }
    }

    public DatabaseService.SequenceSearchQueryType getSearchQueryType() {
        return queryInputMethodOptions.getSearchQueryType();
    }

    public SequenceSelectionWithDocuments getQuerySelection(boolean includeUnalignedPartsOfConsensus) throws DocumentOperationException {
        return queryInputMethodOptions.getQuerySelection(includeUnalignedPartsOfConsensus);
    }

    public boolean isQueryValid() {
        return queryInputMethodOptions.isQueryValid();
    }

    /**
     * Derives a readable name from the query selection and appends the service name and program
     * name. Examples: one sequence document with an empty selection gives its document name. The
     * same document with three selected regions gives "Batch search of 3 <doc> extractions". A
     * sequence list with an empty selection gives "Batch search - <list>".
     */
    public String getSearchName() throws DocumentOperationException {
        SequenceSelectionWithDocuments querySelection = getQuerySelection(false);
        String searchName;

        int numSequences = querySelection.getSequences().size();
        int numDocuments = querySelection.getDocuments().size();
        // Reads the first containing document, so the query selection must hold at least one
        // sequence.
        PluginDocument document1 = querySelection.getContainingDocument(0).getDocumentOrCrash();
        
        if(numDocuments == 1 && document1 instanceof SequenceDocument) {

            // A single query as long as its containing document counts as the whole document, so
            // the document name is used rather than the extracted sequence's name.
            if(isEmptySelection(selection) ||
                    numSequences == 1 && querySelection.getContainingDocument(0).getDocumentOrCrash() instanceof SequenceDocument && ((SequenceDocument)querySelection.getContainingDocument(0).getDocumentOrCrash()).getSequenceLength() == ((SequenceDocument)querySelection.getSequences().get(0)).getSequenceLength()) {
                searchName = document1.getName();
            }
            else if(numSequences == 1) {
                searchName = ((SequenceDocument)querySelection.getSequences().get(0)).getName();
            }
            else {
                searchName = "Batch search of " + numSequences + " "+document1.getName()+" extractions";
            }
        }
        else if (numDocuments == 1 && (document1 instanceof SequenceListDocument
                || document1 instanceof SequenceAlignmentDocument) ) {
            if(isEmptySelection(selection)) {
                searchName = "Batch search - "+ document1.getName();
            }
            else if(numSequences == 1) {
                searchName = ((SequenceDocument)querySelection.getSequences().get(0)).getName();
            }
            else {
                searchName = "Batch search of " + querySelection.getSequences().size() + " - "+document1.getName();
            }
        }
        else if (isEmptySelection(selection)) {
            searchName = "Batch search of " + querySelection.getSequences().size();
        }
        else if (numSequences == 1) {
            searchName = ((SequenceDocument)querySelection.getSequences().get(0)).getName();
        }
        else {
            // When several documents are involved, the sequence indices covered by all intervals
            // are gathered. If every interval points at one sequence, its name is used, as in
            // "Batch search of 4 - seqA"; otherwise the name is "Batch search of 4 queries".
            Set<SequenceSelection.SequenceIndex> selectedSequenceIndices = new HashSet<SequenceSelection.SequenceIndex>();
            for (SequenceSelection.SelectionInterval interval : querySelection.getSequenceSelection().getIntervals(false)) {
                selectedSequenceIndices.addAll(interval.getSequenceIndices());
            }
            if (selectedSequenceIndices.size() == 1) {
                SequenceDocument sequenceDocument = selectedSequenceIndices.iterator().next().getSequence(querySelection.getDocuments());
                searchName = "Batch search of " + querySelection.getSequences().size() + " - " + sequenceDocument.getName();
            } else {
                searchName = "Batch search of " + querySelection.getSequences().size() + " queries";
            }
        }

        String serviceName = getDatabaseService().getName();
        // getDatabaseName returns the selected program name, so the suffix reads "<service>
        // <program>".
        String programName = getDatabaseName();

        return (searchName + " - " + serviceName + " " + programName);
    }

    /**
     * A selection is treated as empty when it has no intervals, or exactly one interval whose
     * residue range has length 0.
     */
    private static boolean isEmptySelection(SequenceSelection sequenceSelection) {
        List<SequenceSelection.SelectionInterval> intervals = sequenceSelection.getIntervals(false);
        return intervals.size() == 0 || (intervals.size() == 1 && intervals.get(0).getResidueInterval().getLength() == 0);
    }

    public InputMethodOptionValue getInputMethodValue() {
        return queryInputMethodOptions.getInputMethodValue();
    }

    public DatabaseService getDatabaseService() {
        // Returns null if called before databaseAndProgramOptions is assigned in the constructor.
        return databaseAndProgramOptions == null ? null : databaseAndProgramOptions.getSelectedDatabaseService();
    }

    public String getDatabaseName() {
        return databaseAndProgramOptions.getSelectedProgramName();
    }
    
    public Options getProgramOptions(){
        return programOptions;
    }

    @Override
    protected JPanel createPanel() {
        // The Results combo's component is set up through ComboBoxPropertyRunnable, which runs now
        // if on the UI thread and later otherwise.
        ThreadUtilities.invokeNowOrLater(new ComboBoxPropertyRunnable(this));
        
        // The help button follows the Results combo's visibility, which ServiceChangeListener may
        // already have changed.
        helpButton.setVisible(typeOfSearchOption.isVisible());
        final JComponent databaseComponent = databaseAndProgramOptions.getDatabaseComponent();
        databaseComponent.setPreferredSize(new Dimension(DEFAULT_FIELD_WIDTH, databaseComponent.getPreferredSize().height));
        JComponent programComponent = databaseAndProgramOptions.getProgramComponent();
        programComponent.setPreferredSize(new Dimension(DEFAULT_FIELD_WIDTH, programComponent.getPreferredSize().height));

        // Focus is requested after the panel is laid out: the query field for manual entry,
        // otherwise the database chooser.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (!queryInputMethodOptions.isUsingSelectedDocuments()) {
                    manualQueryOptions.focusQueryField();
                } else {
                    databaseComponent.requestFocusInWindow();
                }
            }
        });

        JPanel panel = super.createPanel();
        // These steps run after super.createPanel because they act on the components it has just
        // created.
        manualQueryOptions.updateAlphabetWidth();
        queryInputMethodOptions.panelCreated();
        return panel;
    }

    @Override
    public Dialogs.DialogOptions getDialogOptions() {
        if(generalOptions) {
            return super.getDialogOptions();
        }
        else {
            Dialogs.DialogAction searchAction = new SearchDialogAction(this, "Search");
            // Outside general mode, the dialog titled "BLAST" has a Search button that validates
            // the query through SearchDialogAction, plus Cancel.
            return new Dialogs.DialogOptions(new Dialogs.DialogAction[] { searchAction, Dialogs.CANCEL }, "BLAST");
        }
    }

    public boolean areValuesGoodEnoughToContinue() {
        if(generalOptions) return true;
        final int maxHits = (Integer)maxHitsOption.getValue();
        try {
            int numQueries = queryInputMethodOptions.getQuerySelection(false).getSequences().size();
            // The batch warning applies only to standard searches with more than 100 queries and
            // more than 1 hit each. Above 1000 queries, the "very" wording and a separate
            // don't-show-again key are used.
            if(numQueries > 100 && maxHits > 1
                    && !isQueryCentricSearch() && !isBinSearch()) {
                String continueAction = "Continue Anyway";
                String cancelAction = "Cancel";
                String[] actions = new String[] {continueAction, cancelAction};
                boolean insane = numQueries > 1000;
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(actions,
                        (insane ? "Very " : "")+
                        "Large Number of Queries", null, Dialogs.DialogIcon.WARNING);
                // the 4th param gives the dialog a unique name, the 5th param is the don't show again label
                String response = Dialogs.showDialogWithDontShowAgain(
                        options,
                        "<html><b>These settings are not suitable for large batches and may "+
                                (insane ? "hang or significantly " :"")+
                                "slow down Geneious because it will create one folder per query sequence.</b><br><br>" +
                        "One of the following options are recommended:<ul>" +
                        "<li>Set \"Maximum Hits\" to 1</li>" +
                        "<li>Choose \""+SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH.getLabel()+"\" from the \"Results\" drop-down.</li>" +
                        "<li>Choose \""+SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH.getLabel()+"\" from the \"Results\" drop-down.</li>" +
                        "</ul>" +
                        (insane ? "<b>We strongly recommend that you do not continue using the currently selected options.</b>" : "")+
                        "</html>",
                        (insane ? "very": "")+"largeNumberOfQueriesWarning", "Don't show again"
                );
                // Returns right away, so an accepted batch warning skips the maximum-hits check
                // below.
                return !cancelAction.equals(response);
            }
        } catch (DocumentOperationException e) {
            // Do nothing
        }

        final boolean isQueryCentricSearch = isQueryCentricSearch();
        // Query-centric results tolerate ten times more hits before warning.
        int threshold = isQueryCentricSearch ? 10000 : 1000;

        if(maxHits > threshold) {
            String consequences = isQueryCentricSearch ? "This may produce an alignment of up to " + StringUtilities.commaFormat(maxHits) + " sequences. Tens of thousands of annotated sequences in an alignment"
                    : "This may produce up to " + StringUtilities.commaFormat(maxHits) + " separate Geneious documents. Thousands of documents";

            String message = "<html>"+consequences+" may impact performance and use excessive memory." +
                    "<br><br>Maybe the <i>Map to Reference</i> tool would be better suited to this?"+
                    "<br><br>Are you sure you want to continue?";

            String optionName = "blastLargeMaximumHits";
            if(isQueryCentricSearch) {
                optionName += "QueryCentric";
            }
            // Beyond ten times the threshold the message is stronger and the key gets "2". For
            // example, a standard search with 20000 hits uses "blastLargeMaximumHits2", while a
            // query-centric search with 20000 hits uses "blastLargeMaximumHitsQueryCentric".
            if(maxHits > (threshold * 10)) {
                message += "<b> (We strongly recommend you do not continue)</b>";
                optionName += "2";
            }
            if(!Dialogs.showContinueCancelDialogWithDontShowAgain(message, "Large number of maximum hits", null, Dialogs.DialogIcon.WARNING, optionName)) {
                return false;
            }
        }
            
        return true;
    }

    public int getExtendedRegionSize() {
        // Returns -1 as the marker for anything other than the extended-region choice.
        if(whatToRetrieveOption.getValue().equals(EXTENDED_REGION_WITH_ANNOTATIONS)) {
            return ((Integer)contextSizeOption.getValue()).intValue();
        }
        return -1;
    }

    public boolean isFullSequence() {
        return whatToRetrieveOption.getValue().equals(FULL_SEQUENCE);
    }

    public boolean isRetrievingBeyondMatch() {
        // True for every Retrieve choice except the plain matching region, including the matching
        // region with annotations.
        return !whatToRetrieveOption.getValue().equals(MATCHING_REGION);
    }
}
