/*
 * Builds the options dialog for exporting the selected documents as CSV, where the user picks the
 * fields to export and, depending on the selection, whether to export whole tables and whether
 * sequence lists or alignments give one row per document or one row per contained sequence. The
 * static factories work out from the documents which controls to show, and the constructor adds
 * them in display order. A change listener rebuilds the field list whenever the list-or-sequences
 * choice changes and restores the field selection last saved for that mode. The selection is
 * written back to the package's user preferences when the dialog's values are accepted, so the
 * next dialog starts from it.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

import com.nordedex.geneious.common.documents.tables.MultipleTableDocument;
import com.nordedex.geneious.common.documents.tables.MultipleTableDocumentViewer;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Label;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.virion.jam.util.SimpleListener;

class CsvOptions extends Options {
    public enum AlignmentOrSequenceListsProportion {none, some, all};
    /**
     * Offers the fields of the documents including their contained sequences, and passes a null
     * suffix when the full-table choice should not be offered.
     */
    static CsvOptions create(final AnnotatedPluginDocument[] documents, boolean showMultiTableOptions, AlignmentOrSequenceListsProportion alignmentOrSequenceListsProportion) {
        return new CsvOptions(documents, CsvField.getFields(documents, true), exportSuffix(documents, showMultiTableOptions), hasMultiTableFieldSet(documents), alignmentOrSequenceListsProportion);
    }

    /**
     * Classifies a selection by how many documents are sequence lists or alignments: for 3
     * documents with 1 list the count is 1, giving some; 0 gives none and 3 gives all. An empty
     * array counts 0 and gives none.
     */
    static AlignmentOrSequenceListsProportion listsProportion(AnnotatedPluginDocument[] documents) {
        int count = 0;
        for(AnnotatedPluginDocument doc : documents) {
            if(DocumentType.isSequenceList(doc) || DocumentType.isAlignment(doc))
                count++;
        }
        if(count == 0)
            return AlignmentOrSequenceListsProportion.none; 
        else if(count < documents.length) 
            return AlignmentOrSequenceListsProportion.some;
        else 
            return AlignmentOrSequenceListsProportion.all;
    }

    /**
     * The suffix here is never null, so the export-type radio is always added, labelled "Export
     * Full Table(s)" or "Export Full Table".
     */
    static CsvOptions createDefault(boolean showMultiTableOptions) {
        return new CsvOptions(new AnnotatedPluginDocument[0], CsvField.getAllFields(), showMultiTableOptions ? "(s)" : "", showMultiTableOptions, AlignmentOrSequenceListsProportion.none);
    }

    static final String expandSequenceListsKey = "expandSequenceLists";
    static final OptionValue individualSequencesOption = new OptionValue("individualSequences", "Sequences (gives multiple rows per sequence list or alignment)", "Only export information from the sequences contained in sequence lists or alignments, not from the documents themselves");
    static final OptionValue sequenceListOption = new OptionValue("sequenceList", "Documents (gives one row per sequence list or alignment)", "Only export the information from the sequence list or alignment documents, not for its sequences");
    private final ListSelectionOption fieldsOption;
    private final RadioOption<OptionValue> exportTypeOption;
    private final OptionValue fieldsTableValue;
    private final OptionValue fullTableValue;
    private final RadioOption<OptionValue> expandSequenceListsOption;
    private final BooleanOption associatedSequencesToggle;
    private final BooleanOption jsonFormatOption;
    private final IntegerOption maxAssociatedSequencesOption;
    private final BooleanOption rowIndexColumnOption;

    /**
     * Shared by every instance; the two field-selection keys below are read in the constructor and
     * written in areValuesGoodEnoughToContinue.
     */
    private final static Preferences preferences = Preferences.userNodeForPackage(CsvOptions.class);

    private static final String fieldsToExportKey = "fieldsToExport";
    private static final String keepListsFieldsKey = "keepListsFields";
    /**
     * Field selections saved for each sequence-list mode; these stay empty unless the selection
     * contains sequence lists or alignments.
     */
    private String savedKeepListsFields = "";
    private static final String expandListsFieldsKey = "expandListsFields";
    private String savedExpandListsFields = "";

    CsvOptions(final AnnotatedPluginDocument[] documents, Collection<CsvField> allFields, String exportFullTableSuffix, boolean includeAssociatedSequencesOption, AlignmentOrSequenceListsProportion alignmentOrSequenceListsProportion) {
        super(CSVExporter.class);
        // A null suffix means the selection is neither a single table nor an all-table selection
        // with multi-table options, so the radio and both of its values stay null and
        // isFullTableSelected returns false.
        if(exportFullTableSuffix != null) {
            fullTableValue = new OptionValue("fullTable", "Export Full Table" + exportFullTableSuffix);
            fieldsTableValue = new OptionValue("fieldsTable", "Export Document Fields Table");
            exportTypeOption = addRadioOption("exportType", "", Arrays.asList(fullTableValue, fieldsTableValue), fullTableValue, Alignment.VERTICAL_ALIGN);
        }
        else {
            exportTypeOption  = null;
            fieldsTableValue = null;
            fullTableValue = null;
        }

        SimpleListener listener = null;
        // The list-or-sequences radio and its help are only added when at least one selected
        // document is a sequence list or alignment.
        if(!alignmentOrSequenceListsProportion.equals(AlignmentOrSequenceListsProportion.none)) {
            savedKeepListsFields = preferences.get(keepListsFieldsKey, "");
            savedExpandListsFields = preferences.get(expandListsFieldsKey, "");

            beginAlignHorizontally();
            addLabel("For sequence lists or alignments, export fields from:", false, false);
            addLabel("", false, true);
            addHelpButton("Export sequence list to CSV", helpText);
            endAlignHorizontally();

            beginAlignHorizontally();
            OptionValue defValue;
            // For a mixed selection the default is one row per document; when every document is a
            // list or alignment the default expands into sequences.
            if(AlignmentOrSequenceListsProportion.some.equals(alignmentOrSequenceListsProportion))
                defValue = sequenceListOption;
            else
                defValue = individualSequencesOption;
            expandSequenceListsOption = addRadioOption(expandSequenceListsKey, "",
                Arrays.asList(sequenceListOption, individualSequencesOption), defValue, Alignment.VERTICAL_ALIGN);
            addLabel("", false, true);
            endAlignHorizontally();

            // Recomputes the available fields for the chosen mode and then applies that mode's
            // saved selection, so switching modes swaps between two separately remembered
            // selections. An empty saved string leaves the selection as it is.
            listener = new SimpleListener() {
                public void objectChanged() {
                    boolean individualSequences = expandSequenceListsOption.getValue().equals(individualSequencesOption);
                    final Set<CsvField> myFields = CsvField.getFields(documents, individualSequences);
                    fieldsOption.b(new ArrayList<CsvField>(myFields));
                    String preferencesFields = individualSequences ? savedExpandListsFields : savedKeepListsFields;
                    if(!preferencesFields.isEmpty()) {
                        fieldsOption.setValueFromString(preferencesFields);
                    }
                }
            };
            expandSequenceListsOption.addChangeListener(listener);
        }
        else {
            expandSequenceListsOption = null;
        }

        ArrayList<CsvField> fieldsNotIncludingSequences;
        // For a mixed selection the initial fields are taken at document level, matching the
        // default radio value; otherwise the passed-in fields are used.
        if (AlignmentOrSequenceListsProportion.some.equals(alignmentOrSequenceListsProportion)) {
            fieldsNotIncludingSequences = new ArrayList<CsvField>(CsvField.getFields(documents, false));
        } else {
            fieldsNotIncludingSequences = new ArrayList<CsvField>(allFields);
        }
        ListSelectionOption fieldOptions = new ListSelectionOption(getFieldsOptionName(), "", fieldsNotIncludingSequences);

        // When the sequence-list radio exists the generic preference restore is turned off,
        // because the listener restores the selection from the mode-specific keys instead.
        if(expandSequenceListsOption != null) {
            fieldOptions.setRestorePreferenceApplies(false);
        }
        fieldsOption = (ListSelectionOption)addCustomOption(fieldOptions);

        // Runs the listener once by hand so the field list matches the radio's default. It must
        // come after fieldsOption is assigned, since the listener reads that field and would fail
        // if it ran earlier.
        if(listener != null) {
            listener.objectChanged();
        }

        // The associated-sequence controls and the two boolean options start hidden; only the
        // associated-sequence controls are made visible below, and only for full-table exports.
        associatedSequencesToggle = MultipleTableDocumentViewer.a(this);
        associatedSequencesToggle.setVisible(false);
        // Defaults to 50, with 1 as the lowest value allowed.
        maxAssociatedSequencesOption = addIntegerOption("maximumAssociatedSequences", "Maximum Associated Sequences", 50, 1, Integer.MAX_VALUE);
        maxAssociatedSequencesOption.setVisible(false);
        maxAssociatedSequencesOption.setDescription("The maximum number of associated sequences that will be included in each table row or cell");
        // Ties the maximum count to the associated-sequences toggle.
        associatedSequencesToggle.addDependent(maxAssociatedSequencesOption, true);
        jsonFormatOption = addBooleanOption("associatedSequencesInJsonFormat", "Associated sequences in json too", false);
        jsonFormatOption.setVisible(false);

        rowIndexColumnOption = addBooleanOption("includeGeneiousRowIndexColumn", "Include geneious_row_index column", false);
        rowIndexColumnOption.setVisible(false);

        // With a full-table choice present, the field list is tied to the fields-table value, and
        // the associated-sequences toggle to the full-table value when a multi-table field is set.
        if(exportTypeOption != null) {
            exportTypeOption.addDependent(fieldsTableValue, fieldsOption, false);
            if(includeAssociatedSequencesOption) {
                associatedSequencesToggle.setVisible(true);
                maxAssociatedSequencesOption.setVisible(true);
                // Makes the toggle report false while it is disabled.
                associatedSequencesToggle.setDisabledValue(false);
                exportTypeOption.addDependent(fullTableValue, associatedSequencesToggle, false);
            }
        }
    }

    static String getFieldsOptionName() {
        return fieldsToExportKey;
    }

    /**
     * False whenever the toggle was never made visible, so selections without an export-type radio
     * or without a multi-table field set never include associated sequences.
     */
    public boolean isIncludeAssociatedSequences() {
        return associatedSequencesToggle.isVisible() && associatedSequencesToggle.getValue();
    }

    public int getMaximumAssociatedSequences() {
        return maxAssociatedSequencesOption.getValue();
    }

    public boolean isAssociatedSequencesInJson(){
        return jsonFormatOption.getValue();
    }

    public boolean isIncludeRowIndexColumn() {
        return rowIndexColumnOption.getValue();
    }

    /**
     * A single table document gives "" so the label reads "Export Full Table"; several table
     * documents with multi-table options shown give "Export Full Tables".
     */
    private static String exportSuffix(AnnotatedPluginDocument[] documents, boolean showMultiTableOptions) {
        if(isSingleTableSelection(documents)) {
            return "";
        }
        else if(showMultiTableOptions && areAllTableDocuments(documents)) {
            return "s";
        }
        return null; //means don't show "export full table" option
    }

    public boolean isFullTableSelected() {
        return exportTypeOption != null && exportTypeOption.getValue().equals(fullTableValue);
    }

    public boolean isIndividualSequencesSelected() {
        return expandSequenceListsOption != null && expandSequenceListsOption.getValue().equals(individualSequencesOption);
    }

    /**
     * True only for exactly one document whose class is a SingleTableDocument or a subclass of it.
     */
    private static boolean isSingleTableSelection(AnnotatedPluginDocument[] documents) {
        if(documents.length != 1) {
            return false;
        }
        return SingleTableDocument.class.isAssignableFrom(documents[0].getDocumentClass());
    }

    /**
     * An empty array returns true because no document fails the check.
     */
    private static boolean areAllTableDocuments(AnnotatedPluginDocument[] documents) {
        for (AnnotatedPluginDocument document : documents) {
            if (!SingleTableDocument.class.isAssignableFrom(document.getDocumentClass()) &&
                    !MultipleTableDocument.class.isAssignableFrom(document.getDocumentClass())) {
                return false;
            }
        }
        return true;
    }

    /**
     * True as soon as any multiple-table document holds Boolean.TRUE in the field
     * MultipleTableDocument.a; a null or non-Boolean value counts as false.
     */
    private static boolean hasMultiTableFieldSet(AnnotatedPluginDocument[] documents) {
        for (AnnotatedPluginDocument document : documents) {
            if (MultipleTableDocument.class.isAssignableFrom(document.getDocumentClass())) {
                Object value = document.getFieldValue(MultipleTableDocument.a);
                boolean multiTable = Boolean.TRUE.equals(value);
                if(multiTable) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Places the base panel at the top, the scrollable field list in the centre and the
     * export-type and associated-sequence controls at the bottom. The field list's component is
     * cast to JList, and its scroll pane keeps the list's preferred width with a fixed height of
     * 400 pixels.
     */
    protected JPanel createPanel() {
        JPanel panel = super.createPanel();
        JPanel wrapper = new JPanel(new BorderLayout(), false);
        wrapper.add(panel, BorderLayout.NORTH);
        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
        Label lblSelectFields = new Label("Select fields to export:");
        lblSelectFields.setAlignment(Label.LEFT);
        centerPanel.add(lblSelectFields);
        JList component = (JList) fieldsOption.getComponent();
        JScrollPane scrollPane = new JScrollPane(component, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setPreferredSize(new Dimension((int) component.getPreferredScrollableViewportSize().getWidth(), 400));
        centerPanel.add(scrollPane);

        wrapper.add(centerPanel, BorderLayout.CENTER);

        JPanel southWrapper = new JPanel();
        southWrapper.setLayout(new BoxLayout(southWrapper, BoxLayout.Y_AXIS));
        if(exportTypeOption != null) {
            southWrapper.add(exportTypeOption.getComponent());
        }
        // The associated-sequence row is shown only when the constructor made the toggle visible.
        if(associatedSequencesToggle.isVisible()) {
            JPanel limitPanel = new JPanel(new FlowLayout());
            limitPanel.add(associatedSequencesToggle.getComponent());
            limitPanel.add(new JLabel("Maximum:"));
            limitPanel.add(maxAssociatedSequencesOption.getComponent());
            southWrapper.add(limitPanel);
        }
        wrapper.add(southWrapper, BorderLayout.SOUTH);

        return wrapper;
    }

    /**
     * When the base checks pass and the sequence-list radio exists, stores the current field
     * selection under the key for the chosen mode, and the next dialog reads it back in its
     * constructor. Without that radio nothing is saved here.
     */
    public boolean areValuesGoodEnoughToContinue() {
        boolean valuesGoodEnoughToContinue = super.areValuesGoodEnoughToContinue();
        if(expandSequenceListsOption == null) {
            return valuesGoodEnoughToContinue;
        }
        if(valuesGoodEnoughToContinue) {
            String fieldsSelected = fieldsOption.getValueAsString();
            if(expandSequenceListsOption.getValue().equals(individualSequencesOption)) {
                preferences.put(expandListsFieldsKey, fieldsSelected);
            }
            else {
                preferences.put(keepListsFieldsKey, fieldsSelected);
            }
        }
        return valuesGoodEnoughToContinue;
    }

    /**
     * HTML shown by the help button beside the list-or-sequences radio.
     */
    static final String helpText = "<p>The option to export either <i>Documents</i> or <i>Sequences</i> is available for sequence list and " +
            "alignment documents. For all other document types data will be exported from whole documents, irrespective of this setting.</p>" +
            "<h3>Exporting fields from the sequence list or alignment <i>Documents</i></h3>" +
            "<p>Each sequence list or alignment will be exported as the whole document, such that each " +
            "document will represent a single row in your table. Columns will contain data from the sequence " +
            "list or alignment document fields.</p>" +
            "<h3>Exporting fields from individual <i>Sequences</i></h3>" +
            "<p>Each of the sequences contained in the selected sequence lists or alignments will be exported " +
            "individually (similar to if you first extracted the sequences from the list and exported these), " +
            "such that each sequence will be a row in your table.</p>" +
            "<p>Columns will only contain data from the sequence fields, and not fields associated with the " +
            "document as a whole.</p>";

    /**
     * Returns the fields currently selected in the list, which the exporter reads after the dialog
     * closes.
     */
    public List<CsvField> getSelectedFields() {
        return fieldsOption.getValue();
    }
}
