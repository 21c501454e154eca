/*
 * Builds the options dialog for exporting selected documents to CSV: which fields to export,
 * whether a table document is exported whole or as a fields table, and, when sequence lists are
 * selected, whether rows come from the list documents or from the sequences inside them. The
 * static factories inspect the documents to work out the full-table label suffix, the
 * sequence-list mix and the associated-sequences flag, then call the constructor. When sequence
 * lists are present, a listener on the sequence-list radio rebuilds the field list and restores
 * the field choice last saved for that radio value. A separate user preferences node keeps that
 * choice, written only once the dialog's values are accepted.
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

    /**
     * How many of the selected documents are sequence lists; this decides whether the
     * sequence-list radio exists and which value it starts on.
     */
    public enum SequenceListsProportion {none, some, all}

    /**
     * The includeAssociatedSequencesOption argument only shapes the full-table label suffix; the
     * constructor's associated-sequences flag comes from whether any multiple-table document has
     * its flag field set.
     */
    static CsvOptions create(AnnotatedPluginDocument[] documents, boolean includeAssociatedSequencesOption, SequenceListsProportion sequenceListsSelection) {
        Collection<CsvField> allFields = CsvField.collectFields(documents, true);
        String fullTableSuffix = getFullTableSuffix(documents, includeAssociatedSequencesOption);
        boolean hasMultipleTableField = hasMultipleTableFieldSet(documents);
        return new CsvOptions(documents, allFields, fullTableSuffix, hasMultipleTableField, sequenceListsSelection);
    }

    /**
     * Counts sequence lists among the documents. For example, 1 list among 3 documents gives some,
     * 3 of 3 gives all, and an empty array gives none because the count stays 0.
     */
    static SequenceListsProportion sequenceListsProportion(AnnotatedPluginDocument[] documents) {
        int seqListCount = 0;
        for (AnnotatedPluginDocument document : documents) {
            if(DocumentType.isSequenceList(document)) {
                seqListCount++;
            }
        }

        if(seqListCount == 0) {
            return SequenceListsProportion.none;
        }
        if(seqListCount < documents.length) {
            return SequenceListsProportion.some;
        }
        return SequenceListsProportion.all;
    }

    /**
     * Offers every known field with no documents to inspect. A non-null suffix always creates the
     * export type radio, and the sequence-list radio is never created.
     */
    static CsvOptions createWithoutDocuments(boolean includeAssociatedSequences) {
        return new CsvOptions(new AnnotatedPluginDocument[0], CsvField.getAllFields(), includeAssociatedSequences ? "(s)" : "", includeAssociatedSequences, SequenceListsProportion.none);
    }

    private final ListSelectionOption fieldsOption;

    private final Options.RadioOption<Options.OptionValue> exportTypeOption;
    private final Options.OptionValue fieldsTableOption;
    private final Options.OptionValue fullTableOption;

    private final Options.RadioOption<Options.OptionValue> expandSequenceListsOption;
    static final String expandSequenceListsKey = "expandSequenceLists";
    static final Options.OptionValue individualSequencesOption = new Options.OptionValue("individualSequences",
            "Sequences (gives multiple rows per sequence list)",
            "Only export information from the sequences contained in sequence lists, not form the sequence list documents themselves");

    static final Options.OptionValue documentsOption = new OptionValue("sequenceList",
              "Documents (gives one row per sequence list)",
            "Only export the information from the sequence list documents, not for its sequences");

    private final Options.BooleanOption includeAssociatedSequences;
    private final Options.BooleanOption associatedSequencesJsonOption;
    private final Options.IntegerOption maximumAssociatedSequencesOption;
    private final Options.BooleanOption rowIndexColumnOption;

    private static final String fieldsToExportKey = "fieldsToExport";
    /**
     * Separate keys keep the field choice for selections with and without sequence lists apart,
     * for example true gives "fieldsToExport_seqLists".
     */
    static String preferenceKey(boolean expandSequenceLists) {
        return fieldsToExportKey + (expandSequenceLists ? "_seqLists" : "_noSeqLists");
    }

    /**
     * A null exportFullTableSuffix means the export type radio is not created, so
     * isFullTableExport returns false.
     */
    CsvOptions(final AnnotatedPluginDocument[] documents, Collection<CsvField> allFields, String exportFullTableSuffix, boolean includeAssociatedSequencesOption, SequenceListsProportion sequenceListsSelection) {
        super(CSVExporter.class);

        if(exportFullTableSuffix == null) {
            exportTypeOption = null;
            fieldsTableOption = null;
            fullTableOption = null;
        }
        else {
            fullTableOption = new Options.OptionValue("fullTable", "Export Full Table" + exportFullTableSuffix);
            fieldsTableOption = new Options.OptionValue("fieldsTable", "Export Document Fields Table");
            exportTypeOption = addRadioOption("exportType", "", Arrays.asList(fullTableOption, fieldsTableOption), fullTableOption, Alignment.VERTICAL_ALIGN);
        }

        // Stays null when no sequence lists are selected, so no listener is registered or run
        // below.
        SimpleListener onChange;
        final boolean containsSequenceLists = !sequenceListsSelection.equals(SequenceListsProportion.none);
        if(!containsSequenceLists) {
            onChange = null;
            expandSequenceListsOption = null;
        }
        else {
            // Loaded here so the listener below can restore the field choice saved for each radio
            // value.
            savedKeepListsFields = preferences.get(keepListsFieldsKey, "");
            savedExpandListsFields = preferences.get(expandListsFieldsKey, "");

            beginAlignHorizontally();
            addLabel("For sequence lists, export fields from:", false, false);
            addLabel("", false, true);
            addHelpButton(
                 "Export sequence list to CSV",
                  exportHelpText);
            endAlignHorizontally();

            beginAlignHorizontally();
            // With a mix of lists and other documents, one row per document is the default; when
            // every document is a list, the sequences inside are exported by default.
            Options.OptionValue defaultExportSequenceListsOption = (sequenceListsSelection == SequenceListsProportion.some) ? documentsOption : individualSequencesOption;
            expandSequenceListsOption = addRadioOption(expandSequenceListsKey, "", Arrays.asList(documentsOption, individualSequencesOption), defaultExportSequenceListsOption, Alignment.VERTICAL_ALIGN);
            addLabel("", false, true);
            endAlignHorizontally();

            onChange = new SimpleListener() {
                @Override
                public void objectChanged() {
                    // Rebuilds the field list from the documents for the radio value now chosen,
                    // so the list shows either list-document fields or fields of the contained
                    // sequences.
                    boolean expandSequenceLists = expandSequenceListsOption.getValue().equals(individualSequencesOption);
                    Set<CsvField> fields = CsvField.collectFields(documents, expandSequenceLists);
                    fieldsOption.setFieldList(new ArrayList<CsvField>(fields));

                    // Restore the fields previously chosen for this sequence list option
                    String savedChoice = expandSequenceLists ? savedExpandListsFields : savedKeepListsFields;
                    if(!savedChoice.isEmpty()) {
                        fieldsOption.setValueFromString(savedChoice);
                    }
                }
            };
            expandSequenceListsOption.addChangeListener(onChange);
        }

        final ArrayList<CsvField> fieldsArray;
        if(sequenceListsSelection == SequenceListsProportion.some) {
            // Initially offer only the fields of the documents themselves
            fieldsArray = new ArrayList<CsvField>(CsvField.collectFields(documents, false));
        } else {
            // Initially offer all fields
            fieldsArray = new ArrayList<CsvField>(allFields);
        }
        // The key, and so the stored choice, differs by whether sequence lists are present,
        // through preferenceKey.
        ListSelectionOption fieldsOpt = new ListSelectionOption(preferenceKey(containsSequenceLists), "", fieldsArray);
        if(containsSequenceLists) {
            // Field choices for sequence lists are restored from their own preferences instead
            fieldsOpt.setRestorePreferenceApplies(false);
        }
        // This must be assigned before the listener is run, because the listener writes to
        // fieldsOption.
        fieldsOption = (ListSelectionOption)addCustomOption(fieldsOpt);
        if(onChange != null) {
            // Run once now so the initial field list matches the default radio value and picks up
            // any saved choice for it.
            onChange.objectChanged();
        }

        // Hidden by default; it is shown only when the export type radio exists and the
        // associated-sequences flag is true.
        includeAssociatedSequences = MultipleTableDocumentViewer.a(this);
        includeAssociatedSequences.setVisible(false);
        maximumAssociatedSequencesOption = addIntegerOption("maximumAssociatedSequences", "Maximum Associated Sequences", 50, 1, Integer.MAX_VALUE);
        maximumAssociatedSequencesOption.setVisible(false);
        maximumAssociatedSequencesOption.setDescription("The maximum number of associated sequences that will be included in each table row or cell");
        // The maximum is tied to the include-associated-sequences checkbox as its dependent.
        includeAssociatedSequences.addDependent(maximumAssociatedSequencesOption, true);
        associatedSequencesJsonOption = addBooleanOption("associatedSequencesInJsonFormat", "Associated sequences in json too", false);
        associatedSequencesJsonOption.setVisible(false);

        rowIndexColumnOption = addBooleanOption("includeGeneiousRowIndexColumn", "Include geneious_row_index column", false);
        rowIndexColumnOption.setVisible(false);

        if(exportTypeOption != null) {
            // The field list becomes a dependent of the fields-table choice in the export type
            // radio.
            exportTypeOption.addDependent(fieldsTableOption, fieldsOption, false);
            if(includeAssociatedSequencesOption) {
                includeAssociatedSequences.setVisible(true);
                maximumAssociatedSequencesOption.setVisible(true);
                // While the checkbox is disabled it reads as false.
                includeAssociatedSequences.setDisabledValue(false);
                // The associated-sequences checkbox becomes a dependent of the full-table choice.
                exportTypeOption.addDependent(fullTableOption, includeAssociatedSequences, false);
            }
        }


    }

    /**
     * The visibility check means the option reads as false whenever it was never shown, whatever
     * its stored value.
     */
    public boolean isIncludeAssociatedSequences() {
        return includeAssociatedSequences.isVisible() && includeAssociatedSequences.getValue();
    }

    public int getMaximumAssociatedSequences() {
        return maximumAssociatedSequencesOption.getValue();
    }

    public boolean isAssociatedSequencesInJson() {
        return associatedSequencesJsonOption.getValue();
    }
    public boolean isIncludeRowIndexColumn() {
        return rowIndexColumnOption.getValue();
    }

    /**
     * Returns "" for a single table document, "s" when associated sequences are requested and
     * every document is a single- or multiple-table document, and null otherwise. For example, two
     * single-table documents without associated sequences give null, so no export type radio is
     * offered.
     */
    private static String getFullTableSuffix(AnnotatedPluginDocument[] documents, boolean includeAssociatedSequences) {
        final String suffix;
        if(isSingleTableSelection(documents)) {
            suffix = "";
        } else {
            if(includeAssociatedSequences && isAllTableDocuments(documents)) {
                suffix = "s";
            } else {
                suffix = null;
            }
        }
        return suffix;
    }

    /**
     * False when the export type radio was not created.
     */
    public boolean isFullTableExport() {
        return exportTypeOption != null && exportTypeOption.getValue().equals(fullTableOption);
    }

    /**
     * False when there are no sequence lists, because the radio is then null.
     */
    public boolean isExpandingSequenceLists() {
        return expandSequenceListsOption != null && expandSequenceListsOption.getValue().equals(individualSequencesOption);
    }

    /**
     * True only for exactly one document whose class is a single-table document; any other count
     * gives false.
     */
    private static boolean isSingleTableSelection(AnnotatedPluginDocument[] documents) {
        boolean isSingleTable = false;
        if(documents.length == 1) {
            Class<? extends AnnotatedPluginDocument> documentClass = documents[0].getDocumentClass();
            isSingleTable = SingleTableDocument.class.isAssignableFrom(documentClass);
        }
        return isSingleTable;
    }

    /**
     * Stops at the first document that is neither a single- nor a multiple-table document. An
     * empty array gives true.
     */
    private static boolean isAllTableDocuments(AnnotatedPluginDocument[] documents) {
        boolean allTableDocuments = true;
        for (AnnotatedPluginDocument document : documents) {
            Class<? extends AnnotatedPluginDocument> apdClass = document.getDocumentClass();
            if(!SingleTableDocument.class.isAssignableFrom(apdClass) && !MultipleTableDocument.class.isAssignableFrom(apdClass)) {
                allTableDocuments = false;
                break;
            }
        }
        return allTableDocuments;
    }

    /**
     * Only a field value equal to Boolean.TRUE counts; a null or non-Boolean value is skipped.
     * Returns true at the first match.
     */
    private static boolean hasMultipleTableFieldSet(AnnotatedPluginDocument[] documents) {
        for (AnnotatedPluginDocument document : documents) {
            Class<? extends AnnotatedPluginDocument> apdClass = document.getDocumentClass();
            if(MultipleTableDocument.class.isAssignableFrom(apdClass)) {
                Object isMulti = document.getFieldValue(MultipleTableDocument.a);
                if(Boolean.TRUE.equals(isMulti)) return true;
            }
        }
        return false;
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = super.createPanel();
        JPanel superPanel = new JPanel(new BorderLayout(), false);
        superPanel.add(panel, BorderLayout.NORTH);

        JPanel listPanel = new JPanel();
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        Label label = new Label("Select fields to export:");
        label.setAlignment(Label.LEFT);
        listPanel.add(label);

        JList fields = (JList)fieldsOption.getComponent();
        JScrollPane scrollPane = new JScrollPane(fields, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Keeps the list's own preferred width but fixes the height at 400 pixels, so long field
        // lists scroll.
        scrollPane.setPreferredSize(new Dimension((int)fields.getPreferredScrollableViewportSize().getWidth(), 400));
        listPanel.add(scrollPane);
        superPanel.add(listPanel, BorderLayout.CENTER);

        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.Y_AXIS));

        if(exportTypeOption != null) {
            bottomPanel.add(exportTypeOption.getComponent());
        }

        // Shown only when the constructor made the checkbox visible.
        if(includeAssociatedSequences.isVisible()) {
            JPanel tempPanel = new JPanel(new FlowLayout());
            tempPanel.add(includeAssociatedSequences.getComponent());
            tempPanel.add(new JLabel("Maximum:"));
            tempPanel.add(maximumAssociatedSequencesOption.getComponent());
            bottomPanel.add(tempPanel);
        }
        superPanel.add(bottomPanel, BorderLayout.SOUTH);

        return superPanel;
    }

    static final String exportHelpText =
            "<p>" +
                    "The option to export either <i>Documents</i> or <i>Sequences</i> is available for sequence list documents. For all other document types data will be exported from whole documents, irrespective of this setting." +
            "</p>" +
            "<h3>Exporting fields from the sequence list <i>Documents</i></h3>" + "<p>" +
                    "Each sequence list will be exported as the whole document, such that each document will represent a single row in your table. Columns will contain data from the sequence list document fields." +
            "</p>" +

            "<h3>Exporting fields from individual <i>Sequences</i></h3>" +
            "<p>" +
                    "Each of the sequences contained in the selected sequence lists will be exported individually (similar to if you first extracted the sequences from the list and exported these), such that each sequence will be a row in your table." +
            "</p>" +

            "<p>" +
                "Columns will only contain data from the sequence fields, and not fields associated with the sequence list document as a whole." +
            "</p>";

    /**
     * Shared by every instance; holds the last accepted field choice for each sequence-list radio
     * value.
     */
    private static final Preferences preferences= Preferences.userNodeForPackage(CsvOptions.class);
    private static final String keepListsFieldsKey = "keepListsFields";
    private String savedKeepListsFields = "";
    private static final String expandListsFieldsKey = "expandListsFields";
    private String savedExpandListsFields = "";

    @Override
    public boolean areValuesGoodEnoughToContinue() {
        boolean isOk = super.areValuesGoodEnoughToContinue();
        if (expandSequenceListsOption == null) {
            // Nothing to save for restoring if there are no sequence lists
            return isOk;
        }

        if (!isOk) {
            return false;
        }

        String stringValue = fieldsOption.getValueAsString();
        if (expandSequenceListsOption.getValue().equals(individualSequencesOption)) {
            preferences.put(expandListsFieldsKey, stringValue);
        }
        else {
            preferences.put(keepListsFieldsKey, stringValue);
        }
        return true;
    }

    /**
     * The cast is unchecked and relies on fieldsOption holding CsvField values.
     */
    public List<CsvField> getSelectedFields() {
        return (List<CsvField>) fieldsOption.getValue();
    }
}
