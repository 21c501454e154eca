/*
 * Base for the query-input radio group of the sequence search options. create picks a subclass
 * from the selected documents. Each subclass lists its choices in getInputMethodValues and names
 * the subset worth remembering in getSelectionValues. initOptions or initRadioOptions must run
 * before any method that reads inputMethodRadio, because that field is assigned only there. After
 * that, extractSelection, isBatchable and getQueryType all delegate to the selected value,
 * createPanel lays each radio button beside its value's config component, and SelectionMemory
 * keeps the last remembered choice in user preferences.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.queryinputmethodoptions;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.sequenceSearchOperation.SequenceSearchUtilities;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.ManualQueryOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceSearchOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.ConcatenateSelectedRegionsOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.ConsensusOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.InputMethodOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.SequencesSelectionOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.SpecifyQueryOptionValue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

/**
 * Contains a list of several possible query input methods as radio options and the user can choose which type they want to run.
 */
public abstract class QueryInputMethodOptions extends Options {
    /**
     * Null until initRadioOptions runs; every selection-dependent method below reads it.
     */
    protected RadioOption<InputMethodOptionValue> inputMethodRadio;
    /**
     * Built for every instance, but shown only by subclasses that list it in getInputMethodValues.
     */
    protected final SpecifyQueryOptionValue specifyQueryValue;
    /**
     * Only the latest listener passed to addSelectionListener is kept. Earlier ones stay
     * registered on the radio but are not called by notifySelectionChanged.
     */
    private SimpleListener selectionListener;
    private final String singleDocumentSuffix;
    private final String multipleDocumentsSuffix;
    /**
     * Set once in initRadioOptions. createPanel pairs its entries with the radio buttons by index,
     * so both must keep the same order.
     */
    private List<InputMethodOptionValue> valueList;
    protected SelectionMemory selectionMemory;

    /**
     * @param oneDocumentLabelSuffix Text to add to the end of the single document file name
     * @param multipleDocumentsLabelSuffix Text to add to the end of the "x number of documents" text
     */
    QueryInputMethodOptions(ManualQueryOptions manualQueryOptions, String oneDocumentLabelSuffix, String multipleDocumentsLabelSuffix) {
        // getInputMethodValues is not called here: subclass fields are still unassigned while this
        // constructor runs, so the call is left to initRadioOptions.
        this.specifyQueryValue = new SpecifyQueryOptionValue(manualQueryOptions);
        this.singleDocumentSuffix = oneDocumentLabelSuffix;
        this.multipleDocumentsSuffix = multipleDocumentsLabelSuffix;
    }

    /**
     * The subset of choices whose selection SelectionMemory saves and restores; an empty list
     * turns that off.
     */
    abstract List<InputMethodOptionValue> getSelectionValues();

    public void initOptions() {
        initRadioOptions(null);
    }

    public void initRadioOptions(final InputMethodOptionValue defaultValue) {
        // Called once per init. The list must not be empty, because its first element becomes the
        // radio default.
        this.valueList = getInputMethodValues();
        // creates the radio button choices
        inputMethodRadio = addRadioOption("queryInputMethod", "Query:", valueList, valueList.get(0), Alignment.VERTICAL_ALIGN);
        // Built after the radio so that createPanel can later restore a remembered value onto it.
        selectionMemory = new SelectionMemory(getSelectionValues());

        //for each radio button option, if that option is being viewed then the component that the option describes is enabled otherwise it is disabled
        for (final InputMethodOptionValue option : valueList) {
            final JComponent component = option.createConfigComponent();
            // Values without a config component get no listener, so nothing is toggled for them.
            if (component != null) {
                inputMethodRadio.addChangeListener(new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        component.setEnabled(inputMethodRadio.getValue() == option);
                    }
                });
            }
        }
        inputMethodRadio.setRestoreDefaultApplies(false);
        // With no default requested, the first value is chosen, for example consensus for contigs.
        if(defaultValue == null) {
            inputMethodRadio.setValue(valueList.get(0));
        }else {
            inputMethodRadio.setValue(defaultValue);
        }
    }

    /**
     * Return document + selection combination based on what was selected in inputMethodOption
     * @param trimming if true, the trimming extraction strategy is used.
     * @return documents and selection
     */
    public SequenceSelectionWithDocuments extractSelection(boolean trimming) throws DocumentOperationException {
        // The flag only picks the extraction strategy; which documents and regions are used is
        // decided by the selected value.
        SequenceSelectionWithDocuments.ExtractionStrategy strategy = trimming ? SequenceSelectionWithDocuments.TRIMMING_EXTRACTION_STRATEGY : SequenceSelectionWithDocuments.DEFAULT_EXTRACTION_STRATEGY;
        return inputMethodRadio.getValue().extractSelection(strategy);
    }

    public boolean isBatchable() {
        // Batchable exactly when the chosen value reports that it uses the document selection;
        // manual entry reports true.
        return inputMethodRadio.getValue().usesDocumentSelection();
    }

    protected void bindVisibility(final Options options, final InputMethodOptionValue option) {
        // Null options, as createConsensusOptions returns when the consensus operation is missing,
        // leave nothing to bind.
        if(options == null) {
            return;
        }
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                options.setVisible(inputMethodRadio.getValue() == option);
            }
        };

        inputMethodRadio.addChangeListener(listener);
        // Runs once straight away so visibility matches the current choice before any change
        // event. Subclasses call this after super.initOptions, so the radio already exists.
        listener.objectChanged();
    }

    public void bindManualVisibility(final ManualQueryOptions queryOptions) {
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                // The manual query fields are shown only while the manual entry value is selected.
                queryOptions.setVisible(inputMethodRadio.getValue() == specifyQueryValue);
            }
        };

        inputMethodRadio.addChangeListener(listener);
        // Same immediate first run as in bindVisibility, so the initial visibility is correct.
        listener.objectChanged();
    }

    public void addSelectionListener(SimpleListener listener) {
        inputMethodRadio.addChangeListener(listener);
        selectionListener = listener;
    }

    public boolean isManualQuery() {
        return inputMethodRadio.getValue() != specifyQueryValue;
    }

    /**
     * If components change, force them to recalculate
     */
    public void notifySelectionChanged() {
        // addSelectionListener must have been called first, because this calls the stored listener
        // directly rather than firing a radio change.
        selectionListener.objectChanged();

    }

    abstract List<InputMethodOptionValue> getInputMethodValues();

    /**
     * The checks run in order. alwaysUseSelectedDocuments overrides everything. An empty selection
     * gives InvalidOptions. A null query type with all contigs gives contig options. An alignment
     * query type gives alignment options, with profile search tied to the database being filtered.
     * Anything else, including a null type for documents that are not all contigs, gives sequence
     * list options. The result still needs initOptions before use.
     */
    public static QueryInputMethodOptions create(SequenceSearchOptions searchOptions, SequenceSelection sequenceSelection, List<AnnotatedPluginDocument> selectedDocuments, ManualQueryOptions manualQueryOptions, boolean alwaysUseSelectedDocuments) throws DocumentOperationException {
        if(alwaysUseSelectedDocuments) {
            return new AlwaysUseSelectedDocumentsMethodOptions(manualQueryOptions);
        }
        if(selectedDocuments.size() == 0) {
            return new InvalidOptions("Selected sequences (select several to batch search)", manualQueryOptions);
        }
        DatabaseService.SequenceSearchQueryType queryType = SequenceSearchUtilities.queryTypeForDocuments(selectedDocuments);
        if(queryType == null && SequenceSearchUtilities.allContigs(selectedDocuments)) {
            return new ContigQueryInputMethodOptions(selectedDocuments, manualQueryOptions);
        }
        if(queryType == DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT || queryType == DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT) {
            return new AlignmentQueryInputMethodOptions(sequenceSelection, selectedDocuments, manualQueryOptions, searchOptions.isDatabaseFiltered());
        }else {
            return new SequenceListQueryInputMethodOptions(selectedDocuments, sequenceSelection, manualQueryOptions);
        }
    }

    protected InputMethodOptionValue createSequencesOption(List<AnnotatedPluginDocument> selectedDocuments, SequenceSelection sequenceSelection) throws DocumentOperationException {
        // Zero-length intervals are removed before the value is built.
        SequenceSelection selected = sequenceSelection.withoutZeroLengthIntervals();
        return new SequencesSelectionOptionValue(selectedDocuments, "useSelectedRegion", selected);
    }

    protected ConcatenateSelectedRegionsOptionValue createConcatenatedOption(List<AnnotatedPluginDocument> document, SequenceSelection sequenceSelection) throws DocumentOperationException {
        SequenceSelection selection = sequenceSelection.withoutZeroLengthIntervals();
        // Concatenation needs exactly one selected sequence and at least two non-empty regions.
        // For example, regions 10-20 and 40-50 on one sequence give a value, while one region on
        // each of two sequences gives null.
        if (selection.getSelectedSequenceCount() != 1)
            return null;
        List<SequenceSelection.SelectionInterval> intervals = selection.getNonZeroLengthIntervals();
        if (intervals.size() < 2)
            return null;

        // All intervals lie on that single sequence, so the first interval's index resolves the
        // sequence for all of them.
        return new ConcatenateSelectedRegionsOptionValue(intervals.get(0).getSequenceIndex().getSequence(document), intervals);
    }


    protected String describeDocuments(List<AnnotatedPluginDocument> documents, boolean isProfileSearch) throws DocumentOperationException {
        // Exactly one document gives its name; any other count, zero included, gives the count, so
        // two documents without profile search give "2 documents". The suffix is appended only for
        // profile search.
        if(documents.size() == 1) {
            return documents.get(0).getName() + (isProfileSearch ? " " + singleDocumentSuffix : "");
        } else {
            return documents.size() + " documents" + (isProfileSearch ? " " + multipleDocumentsSuffix : "");
        }
    }

    /**
     * @return Which sequence search database filter should be used
     */
    public DatabaseService.SequenceSearchQueryType getQueryType() {
        // The database filter depends on the selected value, so it can change whenever the user
        // switches choice.
        return inputMethodRadio.getValue().getQueryType();
    }

    public static Options createConsensusOptions(List<AnnotatedPluginDocument> selectedDocuments) throws DocumentOperationException {
        // The consensus operation is looked up by its id. When it is not registered, callers get
        // null and must cope with it, as bindVisibility does.
        DocumentOperation consensusOperation = PluginUtilities.getDocumentOperation("Generate_Consensus");
        if(consensusOperation == null) {
            return null;
        }
        Options consensusOptions = consensusOperation.getOptions(selectedDocuments);
        // The cast requires the operation's options to be ConsensusOptions; configureConsensus is
        // applied to them before they are returned.
        ConsensusOptionValue.configureConsensus((ConsensusOptions)consensusOptions);
        return consensusOptions;
    }

    @Override
    public JPanel createPanel() {
        // This is null only when the subclass remembers nothing. Otherwise it is the stored choice
        // or the first remembered value, and it replaces whatever initRadioOptions set.
        InputMethodOptionValue preferedNewValue = selectionMemory.getPreferredValue();
        if(preferedNewValue != null) {
            inputMethodRadio.setValue(preferedNewValue);
            // Added only when there is memory to keep; it saves later remembered choices.
            inputMethodRadio.addChangeListener(selectionMemory.createListener(inputMethodRadio));
        }

        OptionsPanel optionsPanel = new OptionsPanel(true, false);
        // One grid row per value. Row i holds radio button i and the config component of valueList
        // entry i, which relies on the radio keeping the same value order.
        JPanel queryPanel = new JPanel(new GridLayout(valueList.size(), 1));
        List<? extends Component> radioButtons = inputMethodRadio.getRadioButtons();
        for (int i = 0; i < valueList.size(); i++) {
            Box optionPanel = new Box(BoxLayout.LINE_AXIS);
            optionPanel.add(radioButtons.get(i));
            // createConfigComponent is called again here, separately from the call in
            // initRadioOptions.
            JComponent componentForThisValue = valueList.get(i).createConfigComponent();
            if (componentForThisValue != null) {
                optionPanel.add(componentForThisValue);
            }
            queryPanel.add(optionPanel);
        }
        optionsPanel.addComponentWithLabel("        Query:", queryPanel, false);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(optionsPanel, BorderLayout.WEST);

        return mainPanel;
    }

    protected JPanel createAdvancedPanel() {
        // There are no advanced settings, so an empty panel is returned.
        return new JPanel();
    }

    public InputMethodOptionValue getSelectedValue() {
        return inputMethodRadio.getValue();
    }

    protected static class SelectionMemory {
        /**
         * One user preferences node for the package, so all subclasses and dialogs share the
         * single stored choice.
         */
        private final Preferences preferences = Preferences.userNodeForPackage(QueryInputMethodOptions.class);
        private static final String PREFERENCE_KEY = "selectionPreference";

        private final List<InputMethodOptionValue> values;

        SelectionMemory(List<InputMethodOptionValue> values) {
            this.values = values;
        }

        SimpleListener createListener(final RadioOption<InputMethodOptionValue> radio) {
            return new SimpleListener() {
                @Override
                public void objectChanged() {
                    InputMethodOptionValue choice = radio.getValue();
                    // Choices outside the remembered subset are ignored; switching to manual
                    // entry, for instance, leaves the stored name unchanged.
                    if(!values.contains(choice)) {
                        return;
                    }
                    // Stored by name, so a restore can match a value of a new instance that has
                    // the same name.
                    preferences.put(PREFERENCE_KEY, choice.getName());
                }
            };
        }

        InputMethodOptionValue getPreferredValue() {
            // No remembered values means no preference, and createPanel then keeps the initial
            // choice.
            if(values.isEmpty()) {
                return null;
            }
            String name = preferences.get(PREFERENCE_KEY, "");
            for (InputMethodOptionValue value : values) {
                if(value.getName().equals(name)) {
                    return value;
                }
            }

            // Reached when nothing stored matches any remembered value, so the first remembered
            // value is used.
            return values.get(0);
        }
    }
}
