/*
 * Base for the options panel where the user picks how the search query is supplied: from the
 * current selection in one of several forms, or by manual entry. The static create picks a
 * subclass from the selected documents, and subclasses provide the choices through buildValueList
 * and getAvailableValues. initialize must run before the other instance methods, since it creates
 * the radio option, the preference store and the listeners that enable each choice's extra
 * component. createPanel restores the remembered choice and lays out the buttons;
 * getSelectedDocuments and countSelectedResidues then extract the query from whichever value is
 * chosen.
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
import com.nordedex.plugins.sequenceSearchOperation.SearchQueryUtils;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.ManualQueryOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.ConcatenateSelectedRegionsOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.ConsensusOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.InputMethodOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.SequencesSelectionOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.SpecifyQueryOptionValue;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.virion.jam.util.SimpleListener;

public abstract class QueryInputMethodOptions extends Options {

    /**
     * Holds the current choice; it stays null until initialize runs.
     */
    protected RadioOption<InputMethodOptionValue> inputMethodRadio;
    protected final SpecifyQueryOptionValue specifyQueryValue;

    /**
     * Only the most recent listener is kept for notifySelectionListener, though every listener
     * added stays attached to the radio.
     */
    private SimpleListener selectionListener;

    private final String oneDocumentSuffix;
    private final String multipleDocumentsSuffix;
    private List<InputMethodOptionValue> valueOptions;
    protected SelectionPreferences preferenceStore;


    /**
     * Package-private, so only this package can construct it; the two suffixes are used by
     * describeDocuments when select is true.
     */
    QueryInputMethodOptions(ManualQueryOptions specifyQueryOptions, String oneDocumentSuffix, String multipleDocumentsSuffix) {
        this.specifyQueryValue = new SpecifyQueryOptionValue(specifyQueryOptions);
        this.oneDocumentSuffix = oneDocumentSuffix;
        this.multipleDocumentsSuffix = multipleDocumentsSuffix;
    }

    abstract List<InputMethodOptionValue> getAvailableValues();

    public void reset() {
        initialize(null);
    }

    public void initialize(InputMethodOptionValue selectedInputMethodOption) {
        valueOptions = buildValueList();
        // The value list must be non-empty; its first entry is the radio default.
        inputMethodRadio = addRadioOption("queryInputMethod", "Query:", valueOptions, valueOptions.get(0), Alignment.VERTICAL_ALIGN);
        // Preferences are built over getAvailableValues, which may differ from the displayed list;
        // only those values are saved or restored.
        preferenceStore = new SelectionPreferences(getAvailableValues());
        for (final InputMethodOptionValue option : valueOptions) {
            final JComponent component = option.getExtraComponent();
            if(component != null) {
                // Each extra component is enabled only while its own value is chosen.
                inputMethodRadio.addChangeListener(new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        component.setEnabled(inputMethodRadio.getValue() == option);
                    }
                });
            }
        }
        inputMethodRadio.setRestoreDefaultApplies(false);
        if(selectedInputMethodOption == null) {
            inputMethodRadio.setValue(valueOptions.get(0));
        } else {
            inputMethodRadio.setValue(selectedInputMethodOption);
        }
    }

    public SequenceSelectionWithDocuments getSelectedDocuments(boolean includeSequences, boolean isDatabaseSearch) throws DocumentOperationException {
        // includeSequences chooses the trimming strategy, otherwise the default one.
        SequenceSelectionWithDocuments.ExtractionStrategy strategy = includeSequences ? SequenceSelectionWithDocuments.TRIMMING_EXTRACTION_STRATEGY : SequenceSelectionWithDocuments.DEFAULT_EXTRACTION_STRATEGY;
        InputMethodOptionValue value = inputMethodRadio.getValue();
        // Manual entry goes through extractQuery so isDatabaseSearch can act as removeDocuments;
        // all other values use extract.
        if(value instanceof SpecifyQueryOptionValue) {
            return ((SpecifyQueryOptionValue)value).extractQuery(strategy, isDatabaseSearch);
        } else {
            return value.extract(strategy);
        }
    }

    /**
     * Sums the clipped length of each non-zero interval for each of its sequences; an interval of
     * 100 residues over 3 sequences adds 300 if none is clipped. It passes true for
     * isDatabaseSearch, so a manual query is taken with removeDocuments set.
     */
    public int countSelectedResidues(boolean includeSequencesOtherThanSelection) throws DocumentOperationException {
        SequenceSelectionWithDocuments docs = getSelectedDocuments(includeSequencesOtherThanSelection, true);
        int total = 0;
        for(SequenceSelection.SelectionInterval interval : docs.getSequenceSelection().getNonZeroLengthIntervals()) {
            for(SequenceSelection.SequenceIndex index : interval.getSequenceIndices()) {
                total += interval.clipToSequenceAppropriateRange(docs.getDocuments(), index.getSequence(docs.getDocuments())).getLength();
            }
        }
        return total;
    }

    public boolean usesManualEntry() {
        return inputMethodRadio.getValue().isManualEntry();
    }

    /**
     * Null options make this a no-op; the listener runs once at once so visibility matches the
     * current choice before any change.
     */
    protected void bindVisibility(final Options options, final InputMethodOptionValue value) {
        if(options == null) {
            return;
        }
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                options.setVisible(inputMethodRadio.getValue() == value);
            }
        };
        inputMethodRadio.addChangeListener(listener);
        listener.objectChanged();
    }

    /**
     * Shows the manual options only while manual entry is chosen; options must be non-null here,
     * as it has no null check.
     */
    public void bindManualVisibility(final ManualQueryOptions options) {
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                options.setVisible(inputMethodRadio.getValue() == specifyQueryValue);
            }
        };
        inputMethodRadio.addChangeListener(listener);
        listener.objectChanged();
    }

    public void addSelectionListener(SimpleListener selectionResetListener) {
        inputMethodRadio.addChangeListener(selectionResetListener);
        this.selectionListener = selectionResetListener;
    }

    public boolean usesSequenceSelection() {
        return inputMethodRadio.getValue() != specifyQueryValue;
    }

    public void notifySelectionListener() {
        // addSelectionListener must have been called first, or selectionListener is null.
        selectionListener.objectChanged();
    }

    abstract List<InputMethodOptionValue> buildValueList();

    /**
     * allowSelection wins over everything; an empty list gives InvalidOptions; a null type with a
     * contig selection gives the contig variant; either alignment type gives the alignment
     * variant; anything else gives the sequence list variant. isDatabaseSearch reaches only the
     * alignment variant.
     */
    public static QueryInputMethodOptions create(SequenceSelection selection, List<AnnotatedPluginDocument> docs, ManualQueryOptions specifyQueryOptions, boolean allowSelection, boolean isDatabaseSearch) throws DocumentOperationException {
        if(allowSelection) {
            return new AlwaysUseSelectedDocumentsMethodOptions(specifyQueryOptions);
        }
        if(docs.size() == 0) {
            return new InvalidOptions("Selected sequences (select several to batch search)", specifyQueryOptions);
        } else {
            DatabaseService.SequenceSearchQueryType type = SearchQueryUtils.queryTypeForDocuments(docs);
            if(type == null && SearchQueryUtils.isContigSelection(docs)) {
                return new ContigQueryInputMethodOptions(docs, specifyQueryOptions);
            } else if(type == DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT || type == DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT) {
                return new AlignmentQueryInputMethodOptions(selection, docs, specifyQueryOptions, isDatabaseSearch);
            }
            return new SequenceListQueryInputMethodOptions(docs, selection, specifyQueryOptions);
        }
    }


    protected InputMethodOptionValue createSelectionValue(List<AnnotatedPluginDocument> documents, SequenceSelection selection)
            throws DocumentOperationException {
        // Zero-length intervals are dropped first, so a selection with no extent does not count as
        // a region.
        SequenceSelection sequenceSelection = selection.withoutZeroLengthIntervals();
        return new SequencesSelectionOptionValue(documents, "useSelectedRegion", sequenceSelection);
    }

    /**
     * Returns null unless exactly one sequence is selected and it has at least two non-zero
     * intervals; two regions on one sequence yield a concatenation choice.
     */
    protected ConcatenateSelectedRegionsOptionValue createConcatenatedValue(List<AnnotatedPluginDocument> selectedDocuments,
                                                                            SequenceSelection selection) throws DocumentOperationException {
        SequenceSelection sequenceSelection = selection.withoutZeroLengthIntervals();
        if(sequenceSelection.getSelectedSequenceCount() != 1) {
            return null;
        }
        List<SequenceSelection.SelectionInterval> intervals = sequenceSelection.getNonZeroLengthIntervals();
        if(intervals.size() < 2) {
            return null;
        }
        return new ConcatenateSelectedRegionsOptionValue(intervals.get(0).getSequenceIndex().getSequence(selectedDocuments), intervals);
    }

    /**
     * One document "seqA" with select true gives "seqA " plus oneDocumentSuffix; three give "3
     * documents " plus multipleDocumentsSuffix; an empty list takes the plural branch as "0
     * documents".
     */
    protected String describeDocuments(List<AnnotatedPluginDocument> documents, boolean select) throws DocumentOperationException {
        if(documents.size() == 1) {
            return documents.get(0).getName() + (select ? " " + oneDocumentSuffix : "");
        } else {
            return documents.size() + " documents" + (select ? " " + multipleDocumentsSuffix : "");
        }
    }

    public DatabaseService.SequenceSearchQueryType getQueryType() {
        return inputMethodRadio.getValue().getQueryType();
    }

    /**
     * Null when no operation is registered under that id; otherwise the options are cast to
     * ConsensusOptions before ConsensusOptionValue.configure adjusts them.
     */
    public static Options createConsensusOptions(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        DocumentOperation consensusOperation = PluginUtilities.getDocumentOperation("Generate_Consensus");
        if(consensusOperation == null) {
            return null;
        }
        Options options = consensusOperation.getOptions(documents);
        ConsensusOptionValue.configure((ConsensusOptions)options);
        return options;
    }

    @Override
    public JPanel createPanel() {
        // loadPreferred returns null only when no values are available; only then is the sync
        // listener left out, so later choices are saved in every other case.
        InputMethodOptionValue option = preferenceStore.loadPreferred();
        if (option != null) {
            inputMethodRadio.setValue(option);
            inputMethodRadio.addChangeListener(preferenceStore.createSyncListener(inputMethodRadio));
        }
        OptionsPanel options = new OptionsPanel(true, false);
        // One grid row per value; buttons are paired with valueOptions by index, which relies on
        // getRadioButtons keeping the same order.
        JPanel inner = new JPanel(new GridLayout(valueOptions.size(), 1));
        List<JRadioButton> radioButtons = inputMethodRadio.getRadioButtons();
        for(int i = 0; i < valueOptions.size(); i++) {
            Box box = new Box(BoxLayout.LINE_AXIS);
            box.add(radioButtons.get(i));
            JComponent subComp = valueOptions.get(i).getExtraComponent();
            if(subComp != null) {
                box.add(subComp);
            }
            inner.add(box);
        }
        String labelText = "                                                     Query:";
        options.addComponentWithLabel(labelText, inner, false);
        JPanel panel = new JPanel(new BorderLayout());
        // Placing the options at WEST in a BorderLayout keeps them at their preferred width.
        panel.add(options, BorderLayout.WEST);
        return panel;
    }

    @Override
    protected JPanel createAdvancedPanel() {
        return new JPanel();
    }

    public InputMethodOptionValue getSelectedValue() {
        return inputMethodRadio.getValue();
    }


    /**
     * Remembers the last chosen input method between sessions.
     */
    protected static class SelectionPreferences {
        private final Preferences preferences;
        private static final String PREFERENCE_KEY = "selectionPreference";

        private final List<InputMethodOptionValue> values;

        SelectionPreferences(List<InputMethodOptionValue> values) {
            // The node is keyed by this class's package, so every subclass reads and writes the
            // same single key.
            this.preferences = Preferences.userNodeForPackage(QueryInputMethodOptions.class);
            this.values = values;
        }


        /**
         * Each change saves the chosen value's name, but only for values in the available list.
         */
        SimpleListener createSyncListener(final RadioOption<InputMethodOptionValue> option) {
            return new SimpleListener() {
                @Override
                public void objectChanged() {
                    InputMethodOptionValue value = option.getValue();
                    if (values.contains(value)) {
                        preferences.put(PREFERENCE_KEY, value.getName());
                    }
                }
            };
        }

        /**
         * Returns null on an empty list; otherwise the value whose name matches the stored one, or
         * the first value when none matches.
         */
        InputMethodOptionValue loadPreferred() {
            if (values.isEmpty()) {
                return null;
            }
            final String preference = preferences.get(PREFERENCE_KEY, "");
            for (InputMethodOptionValue value : values) {
                if (value.getName().equals(preference)) {
                    return value;
                }
            }
            return values.get(0);
        }
    }
}
