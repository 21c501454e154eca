/*
 * Builds the option panel for importing sequences from parsed spreadsheet rows and turns the
 * user's choices into per-row values. The constructor adds an import-type combo, a child block per
 * type, a headings checkbox driving a preview, an import-as radio and column combos built from the
 * first row. It then adds document-field and metadata-note mappings, guesses the import type from
 * the sequence column, and fires its listeners once to sync visibility. Getters map combo
 * selections to 0-based column indices, with -1 for None. getDocumentFieldValues, getDocumentNotes
 * and getSequenceAnnotation apply those selections to one row at a time.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.common.documents.noteexceptions.BadEnumeratedFieldValueException;
import com.nordedex.geneious.privateApi.ListFromCombinationOfLists;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;

import org.virion.jam.util.SimpleListener;

/**
 * Options for importing sequences from spreadsheet rows: chooses the import type and maps columns
 * to sequence properties, document fields and metadata notes.
 */
public class StandardImportOptions extends Options {
    /**
     * Always the first entry of columnChoices; choosing it means the field is not mapped, and
     * getColumnIndex reports it as -1.
     */
    public static final OptionValue NONE_OPTION = new OptionValue("ignoreOption", "<html><font color=\"gray\">None</font></html>");

    public final OptionValue nucleotideSequenceValue;
    public final OptionValue aminoAcidValue;
    public final OptionValue primerValue;
    public final OptionValue probeValue;
    public final OptionValue autoDetectValue;
    public final static String NUCLEOTIDE_OPTION = "nucleotideSequenceImportOptionValue";
    public final static String AMINO_ACID_OPTION = "aminoAcidImportOption";
    public final static String PRIMER_OPTION = "primerImportOption";
    public final static String PROBE_OPTION = "probeImportOption";
    public final static String AUTO_IMPORT_OPTION = "autoImportOption";
    public List<OptionValue> importTypeChoices = new ArrayList<OptionValue>();
    private boolean experimentalFeaturesEnabled;

    {
        // This instance initializer runs before the constructor body, so these OptionValue fields
        // already exist when the constructor builds the combo box and optionsByValue.
        experimentalFeaturesEnabled = UserEditablePreferences.getBooleanSettingIfNotPresent("SpreadsheetImport.enableExperimentalFeatures", false);
        importTypeChoices.add(nucleotideSequenceValue = new OptionValue(NUCLEOTIDE_OPTION, "Nucleotide Sequence"));
        importTypeChoices.add(aminoAcidValue = new OptionValue(AMINO_ACID_OPTION, "Protein Sequence"));
        importTypeChoices.add(primerValue = new OptionValue(PRIMER_OPTION, "Primer"));
        importTypeChoices.add(probeValue = new OptionValue(PROBE_OPTION, "Probe"));
        // Always created, so optionsByValue can key on it, but only offered in the combo when the
        // experimental preference is on.
        autoDetectValue = new OptionValue(AUTO_IMPORT_OPTION, "Auto-detect (experimental)", "Best guess based on sequence residues");
        if(experimentalFeaturesEnabled) {
            importTypeChoices.add(autoDetectValue);
        }
    }


    public static final Options.OptionValue NAME_OPTION = new Options.OptionValue("nameOption", "Name");
    public static final Options.OptionValue SEQUENCE_OPTION = new Options.OptionValue("sequenceOption", "Sequence");
    public static final Options.OptionValue DESCRIPTION_OPTION = new Options.OptionValue("descriptionOption", "Description");
    public static final Options.OptionValue PRIMER_EXTENSION_OPTION = new Options.OptionValue("primerExtensionOption", "Primer Extension");


    /**
     * Each field gets its own column combo under Additional Fields, and fieldImporters keeps this
     * same order.
     */
    public static final List<DocumentField> DOCUMENT_FIELDS = Arrays.asList(DocumentField.ORGANISM_FIELD, DocumentField.COMMON_NAME_FIELD, DocumentField.TAXONOMY_FIELD, DocumentField.TOPOLOGY_FIELD,
            DocumentField.GENETIC_CODE_FIELD, DocumentField.MOLECULE_TYPE_FIELD,
            DocumentField.ACCESSION_FIELD, DocumentField.NOTES, DocumentField.CREATED_FIELD);

    private Options.ComboBoxOption<OptionValue> importTypeComboBox;
    private Options.BooleanOption topRowHeadingsOption;
    private PreviewOptions previewOptions;
    private Options.RadioOption<OptionValue> importAsRadio;
    private Options.OptionValue separateSequencesValue = new Options.OptionValue("separateOptionValue", "Separate sequences", "Slower, but allows Metadata imports. Suitable for small numbers of sequences");
    private Options.OptionValue asSequenceListValue = new Options.OptionValue("asListOptionValue", "Sequence list", "Faster, Metadata disabled. Suitable for large numbers of sequences");
    /**
     * The first row supplies the column labels and the annotation headings whether or not the
     * top-row-headings option is ticked.
     */
    private final List<List<String>> rows;
    /**
     * True when the parsed table was truncated; it lets verifyOptionsAreValid accept a table with
     * no data rows.
     */
    private final boolean allowEmptyImport;
    /**
     * Maps each import type to the child block shown while it is selected. Nucleotide, protein and
     * auto-detect share one empty block; primer and probe share primerOptions, but only when the
     * primer operation is available.
     */
    private final Map<Options.OptionValue, Options> optionsByValue;
    private PrimerImportOptions primerOptions;
    private Options primerOperationOptions;
    private Options.BooleanOption annotationsOption;

    private class PreviewOptions extends Options {
        private JPanel panel;
        private SequencePreviewTable previewTable;

        public PreviewOptions() {
            // At most the first MAX_GUESS_ROWS (4) rows are previewed, taken as a subList view of
            // rows.
            previewTable = new SequencePreviewTable(rows.subList(0, Math.min(rows.size(), MAX_GUESS_ROWS)));
        }

        @Override
        protected JPanel createPanel() {
            panel = new GPanel(new BorderLayout());
            JComponent previewComponent = previewTable.getComponent();
            panel.add(previewComponent,  BorderLayout.CENTER);
            // fileName is assigned at the start of the outer constructor, before this
            // PreviewOptions is created, so it is set by the time the panel is built.
            JLabel fileNameLabel = new JLabel(fileName);
            fileNameLabel.setForeground(Color.GRAY);
            fileNameLabel.setBorder(new EmptyBorder(0,10,0,0));
            panel.add(fileNameLabel, BorderLayout.NORTH);
            return panel;
        }
    }

    /**
     * Has no options of its own; it exists so sequence types have a block whose visibility
     * updateOptionVisibility can switch like the primer block.
     */
    private static class SequenceImportOptions extends Options {
    }

    private static class PrimerImportOptions extends Options {

        Options.BooleanOption determineCharacteristicsOption;
        Options.ButtonOption determineButtonOption;
        Options determineOptions;

        /**
         * Lays out a checkbox and an Options... button that opens the given oligo options. The
         * button is enabled only while the checkbox is ticked.
         */
        public PrimerImportOptions(Options newOligoOptions) {
            beginAlignHorizontally(null, false);
            determineCharacteristicsOption = addBooleanOption("shouldDetermineCharacteristicsBooleanOption", "Determine Characteristics", false);
            determineOptions = newOligoOptions;
            SimpleListener listener;
            determineCharacteristicsOption.addChangeListener(listener = new SimpleListener() {
                public void objectChanged() {
                    determineButtonOption.setEnabled((Boolean)determineCharacteristicsOption.getValue());
                }
            });

            if(determineOptions != null) {
                addChildOptions("determineCharacteristisOptions", "Characteristics", "", determineOptions);
                determineButtonOption = addButtonOption("showDetermineCharacteristicsButtonOption", "", "Options...");
                determineButtonOption.addDependentChildOptions(newOligoOptions, "Determine Characteristics");
            }
            endAlignHorizontally();
            // Runs the listener once so the button's initial enabled state matches the checkbox
            // default of false.
            listener.objectChanged();
        }
    }



    private List<OptionValue> columnChoices;
    private List<ImportOptions.FieldComboMapping<?>> fieldImporters = new ArrayList<ImportOptions.FieldComboMapping<?>>();
    private final MultipleOptions noteFieldsOptions;

    /**
     * Cap on the total sequence characters fed to the type guess across all sampled rows.
     */
    private static final int GUESS_LENGTH_LIMIT = 1000;
    /**
     * Upper bound on the average sequence length at which nucleotide data is guessed to be
     * primers.
     */
    private static final int MAX_AVERAGE_INDEX = 50;
    /**
     * Bound on the row index in the guess loop, so with headings on only rows 1 to 3 are sampled.
     */
    private static final int MAX_GUESS_ROWS = 4;
    private String fileName;
    private final AnnotationParser annotationParser;

    public StandardImportOptions(SpreadsheetSequenceImporter.ParsedTable csvInformation, File file) throws DocumentImportException {

        this.fileName = file.getName();

        // Built from the first row, which the parser receives as the column headings.
        annotationParser = new AnnotationParser(csvInformation.rows.get(0));

        importTypeComboBox = addComboBoxOption("importTypeOption", "Import Type:", importTypeChoices, nucleotideSequenceValue);
        SimpleListener listener;
        // Kept in a variable and fired at the end of the constructor; firing it now would look up
        // the primer-extension option before it has been added.
        importTypeComboBox.addChangeListener(listener = new SimpleListener() {
            public void objectChanged() {
                updateOptionVisibility();
            }
        });

        optionsByValue = new HashMap<OptionValue, Options>();
        SequenceImportOptions sequenceImportOptions = new SequenceImportOptions();


        optionsByValue.put(nucleotideSequenceValue, sequenceImportOptions);
        optionsByValue.put(aminoAcidValue, sequenceImportOptions);
        optionsByValue.put(autoDetectValue, sequenceImportOptions);
        boolean primerV2Available = false;


        // Looked up by id. If it is absent or its options fail to build, primer and probe stay in
        // the combo but are disabled.
        DocumentOperation primerOperation = PluginUtilities.getDocumentOperation("com.nordedex.plugins.primerDesign.NewOligoOperation");
        if(primerOperation != null) {
            try {
                primerOperationOptions = primerOperation.getOptions();
                primerV2Available = true;
            } catch (DocumentOperationException e) {
                Dialogs.showDialog(new Dialogs.DialogOptions(new String[] { "Ok"}, "Error Creating Determine Characteristics Options", null,
                        Dialogs.DialogIcon.ERROR),
                        "There was an error creating the Determine Primer Characteristics options. This function will be disabled; " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + " as this is a bug. " +
                                "The exception message was:\n\n" + e.getMessage());
            }
        }

        if(primerV2Available) {
            primerOptions = new PrimerImportOptions(primerOperationOptions);
            optionsByValue.put(primerValue, primerOptions);
            optionsByValue.put(probeValue, primerOptions);

            // Neither child block is attached when the primer operation is unavailable, not even
            // the sequence block.
            addChildOptions("sequenceImportOptions", null, "", sequenceImportOptions);
            addChildOptions("primerImportOptions", null, "", primerOptions);
        } else {
            primerValue.setEnabled(false);
            probeValue.setEnabled(false);
        }


        topRowHeadingsOption = addBooleanOption("topRowIsHeadingsOption", "Top row values are column headings", true);
        SimpleListener topRowHeadingsOptionListener;
        topRowHeadingsOption.addChangeListener(topRowHeadingsOptionListener = new SimpleListener() {
            public void objectChanged() {
                // The listener can fire before previewOptions is created below, hence the null
                // check.
                if(previewOptions != null) {
                    previewOptions.previewTable.setTopRowIsHeadings(topRowHeadingsOption.getValue());
                }
            }
        });


        this.rows = csvInformation.rows;

        if(rows.isEmpty()) {
            throw new DocumentImportException("Nothing to import.");
        }

        allowEmptyImport = csvInformation.truncated;

        previewOptions = new PreviewOptions();
        addChildOptions("previewOptions", "", "", previewOptions);

        importAsRadio = addRadioOption("whatToDoWithSequencesOption", "Import as:", new OptionValue[]{separateSequencesValue, asSequenceListValue}, separateSequencesValue, Alignment.HORIZONTAL_ALIGN);

        // Column count comes from the first row; shorter later rows are handled by getFieldValue
        // returning null.
        final int colCount = rows.get(0).size();
        List<OptionValue> columnValues = new ArrayList<OptionValue>();
        for (int i = 0; i < colCount; i++) {
            // For example, heading "Species" in the first column gives the label "Species (column
            // 1)"; headings are trimmed to 30 characters.
            String columnLabel = StringUtilities.trimToLength(rows.get(0).get(i), 30, true) + " (column " + (i + 1) + ")";
            columnValues.add(new ImportOptions.ColumnOptionValue(ordinalSuffix(i + 1) + "columnOption", columnLabel, i));
        }
        // None comes first, then one value per column, so choice k+1 stands for column k.
        columnChoices = new ListFromCombinationOfLists<OptionValue>(Collections.singletonList(NONE_OPTION), columnValues);

        for(OptionValue standardField : Arrays.asList(NAME_OPTION, SEQUENCE_OPTION, DESCRIPTION_OPTION)) {
            String code = standardField.getName();
            String label = standardField.getLabel();
            // Defaults map Name to column 1, Sequence to column 2 and Description to column 3
            // where those columns exist. A two-column sheet therefore leaves Description at None.
            OptionValue defaultValue = standardField == NAME_OPTION && columnChoices.size() > 1 ? columnChoices.get(1) : standardField == SEQUENCE_OPTION && columnChoices.size() > 2 ? columnChoices.get(2) : standardField == DESCRIPTION_OPTION && columnChoices.size() > 3 ? columnChoices.get(3) : NONE_OPTION;

            ComboBoxOption<OptionValue> comboBox = addComboBoxOption(code, label + ":", columnChoices, defaultValue);
            comboBox.setDisabledValue(NONE_OPTION);
        }

        annotationsOption = addBooleanOption("importAnnotations", "Import annotations using 'anno:' prefix (experimental)", false);
        String description = "<html>Create a full length annotation on each sequence if there are values in columns with<br>" +
                "headings `anno:name` and `anno:type`. Any other columns with a heading<br>" +
                "starting with `anno:` will be converted to qualifiers.</html>";
        annotationsOption.setDescription(description);
        // Only shown when the experimental preference is on; while hidden it keeps its default of
        // false.
        annotationsOption.setVisible(experimentalFeaturesEnabled);

        ComboBoxOption<OptionValue> primerExtensionComboBoxOption = addComboBoxOption(PRIMER_EXTENSION_OPTION.getName(), PRIMER_EXTENSION_OPTION.getLabel() + ":", columnChoices, NONE_OPTION);
        primerExtensionComboBoxOption.setDisabledValue(NONE_OPTION);

        Options documentFieldSubOptions = addChildOptions("documentFieldSubOptions", "Additional Fields", "");
        for(DocumentField field : DOCUMENT_FIELDS) {
            ImportOptions.FieldComboMapping<?> mapping = ImportOptions.addFieldOption(MetadataField.forDocumentField(field), documentFieldSubOptions, columnChoices);
            fieldImporters.add(mapping);
        }

        Options noteFieldSubOptions = addChildOptions("noteFieldSubOptions", "Metadata", "");
        // A repeatable group where each entry picks a note type and columns for its fields. It
        // receives the column values without the leading None.
        noteFieldsOptions = noteFieldSubOptions.addMultipleOptions("extraNotesOptions", new ImportOptions.AdditionalNoteFieldAndColumnOptions(columnValues, false), false);

        // Importing as a list disables the metadata block, and getDocumentNotes checks that
        // through isMetadataEnabled.
        importAsRadio.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                noteFieldsOptions.setEnabled(!isImportAsList());
            }
        });

        // Must run after all combos exist, since it reads the Sequence column combo and the
        // headings checkbox.
        autoSelectImportType();

        // Fires both listeners once so option visibility and the preview's heading row match the
        // initial values.
        listener.objectChanged();
        topRowHeadingsOptionListener.objectChanged();
    }


    /**
     * Sets the import type from the residues in the sequence column. The loop stops at row index
     * MAX_GUESS_ROWS or once 1000 characters are used; a row that would pass the cap is cut to the
     * remaining length and ends the loop. The primer test divides by i, which includes a heading
     * row. With headings on and three 20-nt rows, length = 60, i = 4 and 60/4 = 15 ≤ 50, giving
     * Primer; three 200-nt rows give 600/4 = 150, giving Nucleotide.
     */
    private void autoSelectImportType() {
        final int sequenceColumnIndex = getSequenceColumn();
        if(sequenceColumnIndex == -1) {
            return;
        }

        int length = 0;
        int start = isTopRowIsHeadings() ? 1 : 0;
        int i = start;
        int nucleotides = 0;
        int aminos = 0;
        for (; i < rows.size() && i < MAX_GUESS_ROWS && length < GUESS_LENGTH_LIMIT; i++) {
            boolean truncated = false;
            String sequenceString = rows.get(i).get(sequenceColumnIndex);
            if(length + sequenceString.length() > GUESS_LENGTH_LIMIT) {
                truncated = true;
            }
            SequenceType type = Utils.guessSequenceType(truncated ? sequenceString.subSequence(0, GUESS_LENGTH_LIMIT - length) : sequenceString);
            if(type == SequenceType.NUCLEOTIDE) {
                nucleotides++;
            } else if(type == SequenceType.AMINO_ACID) {
                aminos++;
            }
            if(truncated) {
                break;
            }
            // Only runs for rows that were not cut, so a truncated row is never added to length.
            length += sequenceString.length();
        }

        int rowCount = i - start;

        if(nucleotides == 0 && aminos == 0) {
            return;
        }

        // Ties go to the nucleotide side; rows whose type matched neither alphabet count toward
        // neither total.
        if(nucleotides >= aminos) {
            if(rowCount > 0 && (double) length / i <= MAX_AVERAGE_INDEX) {
                importTypeComboBox.setValue(primerValue);
            } else {
                importTypeComboBox.setValue(nucleotideSequenceValue);
            }
        } else {
            importTypeComboBox.setValue(aminoAcidValue);
        }
    }

    /**
     * Primer and probe are nucleotide imports. Any other selected value falls through to the
     * RuntimeException.
     */
    public SequenceDocument.Alphabet getAlphabet() {
        if(importTypeComboBox.getValue() == nucleotideSequenceValue || importTypeComboBox.getValue() == primerValue || importTypeComboBox.getValue() == probeValue) {
            return SequenceDocument.Alphabet.NUCLEOTIDE;
        }

        if(importTypeComboBox.getValue() == aminoAcidValue) {
            return SequenceDocument.Alphabet.PROTEIN;
        }

        throw new RuntimeException("Unknown sequence import type!" + importTypeComboBox.getValue());
    }

    public void setImportType(OptionValue option) {
        // Only values in importTypeChoices are accepted, so auto-detect is refused unless the
        // experimental preference is on.
        if(!importTypeChoices.contains(option)) {
            throw new IllegalArgumentException("option " + option + " wasn't in list " + importTypeChoices + "; it must be one of those.");
        }
        importTypeComboBox.setValue(option);
    }

    public OptionValue getImportType() {
        return importTypeComboBox.getValue();
    }

    public void selectSequenceList(boolean selected) {
        importAsRadio.setValue(asSequenceListValue);
    }

    public boolean isImportAsList() {
        return asSequenceListValue.equals(importAsRadio.getValue());
    }

    public void setTopRowIsHeadings(boolean selected) {
        topRowHeadingsOption.setValue(selected);
    }

    public boolean isTopRowIsHeadings() {
        return topRowHeadingsOption.getValue();
    }

    /**
     * Returns a copy, so changes by the caller do not touch the list shared by the combo boxes.
     */
    public List<OptionValue> getColumnOptions() {
        return new ArrayList<OptionValue>(columnChoices);
    }


    /**
     * Reads the checkbox in the primer block; primerOptions is only assigned when the primer
     * operation's options were built.
     */
    public boolean isDetermineCharacteristics() {
        return primerOptions.determineCharacteristicsOption.getValue();
    }

    public void setDetermineCharacteristics(boolean value) {
        primerOptions.determineCharacteristicsOption.setValue(value);
    }

    /**
     * Parses the value of the column selected for the given field from the row, or returns null if the row has no such column.
     */
    static <T> T getFieldValue(ImportOptions.FieldComboMapping<T> fieldOption, List<String> row) throws RowImportException {
        // Precondition: the field's combo is not None. A row shorter than the selected column
        // yields null, and a parse failure becomes a RowImportException carrying the 0-based
        // column index.
        ComboBoxOption comboBox = fieldOption.comboBox;
        if (NONE_OPTION.equals(comboBox.getValue())) {
            throw new IllegalStateException("Shouldn't be requesting a field value from a combo box whose value is set to None!");
        }
        int columnIndex = (Integer) ((ImportOptions.ColumnOptionValue) comboBox.getValue()).getObject();
        if (columnIndex >= row.size()) {
            return null;
        }
        try {
            return fieldOption.parser.parse(row.get(columnIndex));
        } catch (ImportParseException e) {
            throw new RowImportException(e, e.valueNotParsed, columnIndex);
        }
    }

    /**
     * Returns field/value pairs in DOCUMENT_FIELDS order, skipping unmapped fields and cells that
     * are missing or parse to null.
     */
    public List<Map.Entry<DocumentField, Object>> getDocumentFieldValues(List<String> row) throws RowImportException {
        List<Map.Entry<DocumentField, Object>> values = new ArrayList<Map.Entry<DocumentField, Object>>();
        for (ImportOptions.FieldComboMapping<?> fieldImporter : fieldImporters) {
            Object selected = fieldImporter.comboBox.getValue();
            if (!NONE_OPTION.equals(selected)) {
                Object value = getFieldValue(fieldImporter, row);
                if (value != null) {
                    values.add(new Pair(fieldImporter.field.getDocumentField(), value));
                }
            }
        }
        return values;
    }

    public boolean isMetadataEnabled() {
        return noteFieldsOptions.isEnabled();
    }

    public List<DocumentNote> getDocumentNotes(List<String> row) throws RowImportException {
        List<DocumentNote> notes = new ArrayList<DocumentNote>();
        // List imports disable metadata, so rows then get no notes at all.
        if(!isMetadataEnabled()) return Collections.emptyList();
        for (Options additionalNoteFieldOptions : noteFieldsOptions.getValues()) {
            ImportOptions.AdditionalNoteFieldAndColumnOptions noteOptions = (ImportOptions.AdditionalNoteFieldAndColumnOptions) additionalNoteFieldOptions;
            DocumentNoteType noteType = noteOptions.getSelectedNoteType();
            // A group with no note type selected adds no note.
            if (noteType == null) {
                continue;
            }
            DocumentNote note = noteType.createDocumentNote();

            List<ImportOptions.FieldComboMapping<?>> fieldOptions = noteOptions.getSelectedFieldOptions().getFieldMappings();
            for (ImportOptions.FieldComboMapping fieldOption : fieldOptions) {
                ComboBoxOption<OptionValue> comboBox = fieldOption.comboBox;
                if (NONE_OPTION.equals(comboBox.getValue())) {
                    continue;
                }
                // Read only to report failures below, where it is passed 1-based.
                int columnIndex = (Integer)((ImportOptions.ColumnOptionValue)comboBox.getValue()).getObject();
                Object value = getFieldValue(fieldOption, row);
                if (value == null) {
                    continue; // Can't set an empty value
                }
                boolean success;
                try {
                    // A rejected enumerated value becomes a RowImportException, and a false return
                    // becomes a ConstraintException. Either one aborts the whole row rather than
                    // just this note.
                    success = note.setFieldValue(fieldOption.field.getCode(), value);
                } catch (BadEnumeratedFieldValueException e) {
                    throw new RowImportException(e.getMessage(), value + "", columnIndex + 1);
                }
                if (!success) {
                    throw new ConstraintException(noteType, value, columnIndex + 1);
                }
            }
            notes.add(note);
        }
        return notes;
    }

    public SequenceAnnotation getSequenceAnnotation(List<String> row) {
        // Returns null whenever the annotation checkbox is off, whatever the row contains.
        return annotationsOption.getValue() ?  annotationParser.parse(row) : null;
    }

    @Override
    public String verifyOptionsAreValid() {
        // A sequence column is required. With headings on, a single-row table has no data rows,
        // which is only allowed when the parse was truncated.
        if(getSequenceColumn() == -1) {
            return "You must choose which column contains the sequences you wish to import";
        }

        if(rows.size() <= (isTopRowIsHeadings() ? 1 : 0) && !allowEmptyImport) {
            return "<html>No rows to import!" + (isTopRowIsHeadings() ? " <br/><br/><b>(This may be because '" + topRowHeadingsOption.getLabel() + "' is on</b>)" : "") + "</html>";
        }

        return super.verifyOptionsAreValid();
    }

    public Options getPrimerOperationOptions() {
        return primerOperationOptions;
    }

    public int getSequenceColumn() {
        return this.getColumnIndex(SEQUENCE_OPTION.getName());
    }

    public int getNameColumn() {
        return this.getColumnIndex(NAME_OPTION.getName());
    }

    public int getPrimerExtensionColumn() {
        return getColumnIndex(PRIMER_EXTENSION_OPTION.getName());
    }

    public int getDescriptionColumn() {
        return this.getColumnIndex(DESCRIPTION_OPTION.getName());
    }

    private int getColumnIndex(String code) {
        Object value = getOption(code).getValue();
        // Returns -1 for None, otherwise the 0-based index stored in the ColumnOptionValue.
        return value.equals(NONE_OPTION) ? -1 : (Integer) ((ImportOptions.ColumnOptionValue) value).getObject();
    }

    List<ImportOptions.FieldComboMapping<?>> getFieldImporters() {
        return this.fieldImporters;
    }


    /**
     * Shows the primer-extension combo only for primer and probe. In that mode it disables the
     * import-as radio, with separate sequences registered as its disabled value. It hides every
     * child block, then shows the one mapped to the current type.
     */
    private void updateOptionVisibility() {
        boolean primerMode = importTypeComboBox.getValue() == primerValue || importTypeComboBox.getValue() == probeValue;
        this.getOption(PRIMER_EXTENSION_OPTION.getName()).setVisible(primerMode);
        this.getOption(PRIMER_EXTENSION_OPTION.getName()).setEnabled(primerMode);

        importAsRadio.setDisabledValue(separateSequencesValue);
        importAsRadio.setEnabled(!primerMode);

        for(Map.Entry<OptionValue, Options> entry : optionsByValue.entrySet()) {
            if(entry.getValue() != null) {
                entry.getValue().setVisible(false);
            }
        }

        Options options = optionsByValue.get(importTypeComboBox.getValue());
        if(options != null) {
            options.setVisible(true);
        }

        // In primer mode, sets the oligo options' type to match the import type and hides that
        // combo so the two choices cannot disagree.
        if(primerMode) {
            primerOptions.determineOptions.setValue("typeComboBoxOption", importTypeComboBox.getValue() == primerValue ? "leftOptionValue" : "probeOptionValue");
            primerOptions.determineOptions.getOption("typeComboBoxOption").setVisible(false);
        }
    }



    /**
     * Adds one to its argument before choosing the suffix, and 10 to 19 always take "th". So 0
     * gives "1st ", 1 gives "2nd " and 11 gives "12th ", each with a trailing space.
     */
    private static String ordinalSuffix(int i) {
        String number = (i + 1) + "";
        String ret;
        if(number.length() == 2 && number.startsWith("1")) {
            ret = number + "th";
        } else if(number.endsWith("1")) {
            ret = number + "st";
        } else if(number.endsWith("2")) {
            ret = number + "nd";
        } else if(number.endsWith("3")) {
            ret = number + "rd";
        } else {
            ret = number + "th";
        }
        return ret + " ";
    }

}
