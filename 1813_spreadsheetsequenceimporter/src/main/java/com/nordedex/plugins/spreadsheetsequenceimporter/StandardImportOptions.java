/*
 * Builds the import settings for spreadsheet rows that hold sequences: the kind of sequence to
 * create, which columns give the name, sequence, description, document fields and metadata notes,
 * and primer-specific extras. The constructor builds the column choices from the first row and
 * adds the option panels in display order. It wires listeners that show only the panels for the
 * chosen import type, guesses that type from the sequence column's contents, then runs the
 * listeners once to sync the panels. After the dialog, the importer reads each row back through
 * the column getters, getFieldValues, getNoteValues and getAnnotation.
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
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.spreadsheetsequenceimporter.ImportOptions.AdditionalNoteFieldAndColumnOptions;
import com.nordedex.plugins.spreadsheetsequenceimporter.ImportOptions.ColumnOptionValue;
import com.nordedex.plugins.spreadsheetsequenceimporter.ImportOptions.FieldImportOption;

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

public class StandardImportOptions extends Options {

    /**
     * Stands for "no column" in the column combos. isIgnoredOption treats it and
     * DETECT_EXTENSION_OPTION alike, so columnIndex returns -1 for either, and getFieldValues and
     * getNoteValues skip any field set to either.
     */
    public static final OptionValue IGNORE_OPTION = new OptionValue("ignoreOption", "<html><font color=\"gray\">None</font></html>");
    /**
     * Heads the primer extension column list while delimiter detection is on, so no real column is
     * read for the extension.
     */
    private static final OptionValue DETECT_EXTENSION_OPTION = new OptionValue("detectExtension", "<html><font color=\"gray\">Detect Extension</font></html>");

    public static final String NUCLEOTIDE_IMPORT_OPTION = "nucleotideSequenceImportOptionValue";
    public static final String AMINO_ACID_IMPORT_OPTION = "aminoAcidImportOption";
    public static final String PRIMER_IMPORT_OPTION = "primerImportOption";
    public static final String PROBE_IMPORT_OPTION = "probeImportOption";
    public static final String AUTO_IMPORT_OPTION = "autoImportOption";

    /**
     * One column combo is created for each of these fields under "Additional Fields", and
     * getFieldValues returns their values in this order.
     */
    public static final List<DocumentField> DOCUMENT_FIELDS = Arrays.asList(
            DocumentField.ORGANISM_FIELD,
            DocumentField.COMMON_NAME_FIELD,
            DocumentField.TAXONOMY_FIELD,
            DocumentField.TOPOLOGY_FIELD,
            DocumentField.GENETIC_CODE_FIELD,
            DocumentField.MOLECULE_TYPE_FIELD,
            DocumentField.ACCESSION_FIELD,
            DocumentField.NOTES,
            DocumentField.CREATED_FIELD
    );
    /**
     * The names of these values are also the keys of the matching combo options, which is how
     * getSequenceColumn and the other column getters find them through getOption.
     */
    public static final OptionValue NAME_OPTION = new OptionValue("nameOption", "Name");
    public static final OptionValue SEQUENCE_OPTION = new OptionValue("sequenceOption", "Sequence");
    public static final OptionValue DESCRIPTION_OPTION = new OptionValue("descriptionOption", "Description");
    public static final OptionValue PRIMER_EXTENSION_OPTION = new OptionValue("primerExtensionOption", "Primer Extension");

    /**
     * Caps the total characters passed to sequence type guessing across all sampled rows.
     */
    private static final int MAX_GUESS_LENGTH = 1000;
    /**
     * Average cell length at or below which a nucleotide guess becomes a primer guess.
     */
    private static final int MAX_AVERAGE_LENGTH = 50;
    /**
     * Caps the row index that guessing may reach, heading row included, and also how many rows the
     * preview table shows.
     */
    private static final int MAX_GUESS_ROWS = 4;

    public final OptionValue nucleotideOption;
    public final OptionValue proteinOption;
    public final OptionValue primerOption;
    public final OptionValue probeOption;
    public final OptionValue autoOption;

    public List<OptionValue> importTypes = new ArrayList<OptionValue>();
    /**
     * Read once when the options are built; it decides whether the auto-detect type is offered and
     * whether the annotation checkbox is shown.
     */
    private final boolean experimentalEnabled = UserEditablePreferences.getBooleanSettingIfNotPresent("SpreadsheetImport.enableExperimentalFeatures", false);
    private final ComboBoxOption<OptionValue> importTypeOption;
    private final BooleanOption topRowIsHeadingsOption;
    private final PreviewOptions previewOptions;
    private final RadioOption<OptionValue> importAsOption;
    private final OptionValue separateOption;
    private final OptionValue asListOption;
    private final AnnotationBuilder annotationBuilder;

    private final List<FieldImportOption<?>> fieldImportOptions = new ArrayList<FieldImportOption<?>>();
    private final MultipleOptions noteOptions;

    /**
     * Parsed rows as received; the first row is used for column labels and annotation headings
     * whether or not it is treated as headings.
     */
    private final List<List<String>> rows;
    private final boolean truncated;

    /**
     * Maps each import type to the sub-panel that updateVisibility shows for it; nucleotide,
     * protein and auto-detect share one panel, and primer and probe are added only when the
     * characteristics operation could be loaded.
     */
    private final Map<OptionValue, Options> optionsByType;
    /**
     * Stays null when the characteristics operation is missing or its options failed to build.
     */
    private PrimerImportOptions primerImportOptions;
    private final PrimerExtensionImportOptions primerExtensionOptions;

    private final String fileName;
    private final BooleanOption annotationsOption;

    private Options determineCharacteristicsOptions;
    private final List<OptionValue> sequenceColumnOptions;
    private final List<OptionValue> extensionColumnOptions;

    public StandardImportOptions(SpreadsheetSequenceImporter.FormatParseResult csvInformation, File file, ImportUtilities.ImportSource importSource) throws DocumentImportException {
        importTypes.add(nucleotideOption = new OptionValue(NUCLEOTIDE_IMPORT_OPTION, "Nucleotide Sequence"));
        importTypes.add(proteinOption = new OptionValue(AMINO_ACID_IMPORT_OPTION, "Protein Sequence"));
        importTypes.add(primerOption = new OptionValue(PRIMER_IMPORT_OPTION, "Primer"));
        importTypes.add(probeOption = new OptionValue(PROBE_IMPORT_OPTION, "Probe"));
        // Created even when experimental features are off, so it can still serve as a key in
        // optionsByType.
        autoOption = new OptionValue(AUTO_IMPORT_OPTION, "Auto-detect (experimental)", "Best guess based on sequence residues");
        if (experimentalEnabled) {
            importTypes.add(autoOption);
        }
        separateOption = new OptionValue("separateOptionValue", "Separate sequences", "Slower, but allows Metadata imports. Suitable for small numbers of sequences");
        asListOption = new OptionValue("asListOptionValue", "Sequence list", "Faster, Metadata disabled. Suitable for large numbers of sequences");

        fileName = file.getName();
        // Annotation columns are found from the first row's headings.
        annotationBuilder = new AnnotationBuilder(csvInformation.rows.get(0));
        importTypeOption = addComboBoxOption("importTypeOption", "Import Type:", importTypes, nucleotideOption);
        SimpleListener listener;
        // The listener is kept so it can be run by hand at the end of the constructor, once every
        // option it touches exists.
        importTypeOption.addChangeListener(listener = this::updateVisibility);
        optionsByType = new HashMap<OptionValue, Options>();

        SequenceImportOptions sequenceOptions = new SequenceImportOptions();
        optionsByType.put(nucleotideOption, sequenceOptions);
        optionsByType.put(proteinOption, sequenceOptions);
        optionsByType.put(autoOption, sequenceOptions);

        boolean determineAvailable = false;
        // The primer characteristics operation comes from another plugin; when it is absent or its
        // options fail, primer and probe imports are disabled instead of failing the import.
        DocumentOperation documentOperation = PluginUtilities.getDocumentOperation("com.nordedex.plugins.primerDesign.NewOligoOperation");
        if (documentOperation != null) {
            try {
                determineCharacteristicsOptions = documentOperation.getOptions();
                determineAvailable = true;
            } catch (DocumentOperationException e) {
                // Construction goes on after the error dialog with determineAvailable still false.
                Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Ok"}, "Error Creating Determine Characteristics Options", null, Dialogs.DialogIcon.ERROR),
                        "There was an error creating the Determine Primer Characteristics options. This function will be disabled; " +
                                PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + " as this is a bug. The exception message was:\n\n" + e.getMessage());
            }
        }
        if (determineAvailable) {
            primerImportOptions = new PrimerImportOptions(determineCharacteristicsOptions);
            optionsByType.put(primerOption, primerImportOptions);
            optionsByType.put(probeOption, primerImportOptions);

            addChildOptions("sequenceImportOptions", null, "", sequenceOptions); // Make sure all sequence import options are at the top of the panel
            addChildOptions("primerImportOptions", null, "", primerImportOptions); // then the primer ones
        } else {
            primerOption.setEnabled(false);
            probeOption.setEnabled(false);
        }

        topRowIsHeadingsOption = addBooleanOption("topRowIsHeadingsOption", "Top row values are column headings", true);
        SimpleListener topRowListener;
        topRowIsHeadingsOption.addChangeListener(topRowListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                // The listener can fire before the preview panel has been assigned; the check
                // skips the table update until then.
                if (previewOptions != null) {
                    boolean topRowHeadings = isTopRowHeadings();
                    previewOptions.table.setTopRowIsHeadings(topRowHeadings);
                }
            }
        });

        this.rows = csvInformation.rows;
        if (rows.isEmpty()) {
            throw new DocumentImportException("Nothing to import.");
        }
        this.truncated = csvInformation.truncated;

        // Columns are counted from the first row only; shorter later rows are handled in
        // getFieldValue by returning null.
        int columnCount = rows.get(0).size();

        List<OptionValue> fileColumnOptions = new ArrayList<OptionValue>();
        for (int i = 0; i < columnCount; i++) {
            // The label pairs the trimmed first-row text with a one-based column number, for
            // example heading "Species" at index 0 becomes "Species (column 1)".
            String columnLabel = StringUtilities.trimToLength(rows.get(0).get(i), 30, true) + " (column " + (i + 1) + ")";
            // ordinalLabel adds one more to its argument, so index 0 gets the name "2nd
            // columnOption"; the name is only a key, and the zero-based index is stored separately
            // for lookup.
            fileColumnOptions.add(new ColumnOptionValue(ordinalLabel(i + 1) + "columnOption", columnLabel, i));
        }

        // Position k of this list is file column k-1, because position 0 is the None entry.
        sequenceColumnOptions = new ListFromCombinationOfLists(Collections.singletonList(IGNORE_OPTION), fileColumnOptions);
        // Same column entries, but headed by Detect Extension; this list is used while delimiter
        // detection is on.
        extensionColumnOptions = new ListFromCombinationOfLists(Collections.singletonList(DETECT_EXTENSION_OPTION), fileColumnOptions);

        primerExtensionOptions = new PrimerExtensionImportOptions(sequenceColumnOptions, extensionColumnOptions);
        primerExtensionOptions.setEnabled(determineAvailable);
        primerExtensionOptions.setVisible(determineAvailable);
        addChildOptions("primerExtensionImportOptions", null, "" ,primerExtensionOptions);

        previewOptions = new PreviewOptions();
        addChildOptions("previewOptions", "", "", previewOptions);

        importAsOption = addRadioOption("whatToDoWithSequencesOption", "Import as:", new OptionValue[]{separateOption, asListOption}, separateOption, Alignment.HORIZONTAL_ALIGN);

        for (OptionValue option : Arrays.asList(NAME_OPTION, SEQUENCE_OPTION, DESCRIPTION_OPTION)) {
            String name = option.getName();
            String label = option.getLabel();
            // The casts to Object force reference comparison against the constant values.
            OptionValue defaultValue = (Object)option == (Object)NAME_OPTION && sequenceColumnOptions.size() > 1  ?
                    sequenceColumnOptions.get(1) :
                    (Object)option == (Object)SEQUENCE_OPTION && sequenceColumnOptions.size() > 2 ?
                            sequenceColumnOptions.get(2) :
                            (Object)option == (Object)DESCRIPTION_OPTION && sequenceColumnOptions.size() > 3 ?
                                    sequenceColumnOptions.get(3) :
                                    IGNORE_OPTION;
            // While a combo is disabled it reports None, so a disabled column is never read.
            addComboBoxOption(name, label + ":", sequenceColumnOptions, defaultValue).setDisabledValue(IGNORE_OPTION);
        }

        annotationsOption = addBooleanOption("importAnnotations", "Import annotations using 'anno:' prefix (experimental)", false);
        annotationsOption.setDescription("<html>Create a full length annotation on each sequence if there are values in columns with<br>" +
                "headings `anno:name` and `anno:type`. Any other columns with a heading<br>" +
                "starting with `anno:` will be converted to qualifiers.</html>");
        annotationsOption.setVisible(experimentalEnabled);

        // The extension combo starts with Detect Extension, then None and the file columns; the
        // delimiter checkbox later swaps this list.
        ListFromCombinationOfLists lists = new ListFromCombinationOfLists(Collections.singletonList(DETECT_EXTENSION_OPTION), sequenceColumnOptions);
        ComboBoxOption<OptionValue> extensionOption = addComboBoxOption(PRIMER_EXTENSION_OPTION.getName(), PRIMER_EXTENSION_OPTION.getLabel() + ":", lists, IGNORE_OPTION);
        extensionOption.setDisabledValue(IGNORE_OPTION);
        // Initial state only; the updateVisibility run at the end of the constructor resets it
        // from the import type.
        extensionOption.setEnabled(!primerExtensionOptions.isEnabled());

        Options documentFieldOptions = addChildOptions("documentFieldSubOptions", "Additional Fields", "");
        for (DocumentField documentField : DOCUMENT_FIELDS) {
            // Each field's column is chosen from the same None-plus-columns list as the sequence
            // column.
            FieldImportOption fieldOption = ImportOptions.createFieldOption(MetadataField.forDocumentField(documentField), documentFieldOptions, sequenceColumnOptions);
            fieldImportOptions.add(fieldOption);
        }

        Options noteFieldOptions = addChildOptions("noteFieldSubOptions", "Metadata", "");
        noteOptions = noteFieldOptions.addMultipleOptions("extraNotesOptions", new AdditionalNoteFieldAndColumnOptions(fileColumnOptions, false), false);
        // List imports do not take metadata, so the notes panel is disabled and getNoteValues
        // returns an empty list.
        importAsOption.addChangeListener(() -> {
            noteOptions.setEnabled(!isImportAsList());
        });

        // Must come after the sequence column and the top-row option exist, because the guess
        // reads both.
        guessImportType();
        // Imports started from primers override the guess and hide the type choice.
        if (importSource == ImportUtilities.ImportSource.PRIMERS) {
            importTypeOption.setValue(primerOption);
            importTypeOption.setDefaultValue(primerOption);
            importTypeOption.setHidden();
        }

        // Runs both listeners once so visibility and preview headings match the starting values.
        listener.objectChanged();
        topRowListener.objectChanged();
    }

    /**
     * Samples the sequence column from the first data row, counts rows guessed as nucleotide or
     * protein, and sets the import type from the counts; with no sequence column or no recognised
     * row the default stays.
     */
    private void guessImportType() {
        int sequenceColumn = getSequenceColumn();
        if (sequenceColumn == -1) {
            return;
        }
        int offset = 0;
        int rowNumber = isTopRowHeadings() ? 1 : 0;
        int nucleotideMatches = 0;
        int proteinMatches = 0;
        // Stops when rows run out, when the row index reaches MAX_GUESS_ROWS, or when the
        // character budget is used up.
        while (rowNumber < rows.size() && rowNumber < MAX_GUESS_ROWS && offset < MAX_GUESS_LENGTH) {
            String potentialSequence = rows.get(rowNumber).get(sequenceColumn);
            // A cell that would take the total past the budget is cut to the remaining characters
            // and ends the loop without counting its length.
            boolean isLast = offset + potentialSequence.length() > MAX_GUESS_LENGTH;
            SequenceType sequenceType = Utils.guessSequenceType(isLast ? potentialSequence.subSequence(0, MAX_GUESS_LENGTH - offset) : potentialSequence);
            if (sequenceType == SequenceType.NUCLEOTIDE) {
                nucleotideMatches++;
            } else if (sequenceType == SequenceType.AMINO_ACID) {
                proteinMatches++;
            }
            if (isLast) {
                break;
            }
            rowNumber++;
            offset += potentialSequence.length();
        }
        // Rows fully checked; a row cut off by the budget does not count.
        int checkedRows = rowNumber - (isTopRowHeadings() ? 1 : 0);
        if (nucleotideMatches == 0 && proteinMatches == 0) {  // If we didn't guess anything at all yet
            return;
        }
        // Ties go to nucleotide. Short cells suggest primers. With headings on and three 20-base
        // rows, offset is 60 and rowNumber 4, so 60/4 = 15 is not above 50 and primer is chosen.
        if (nucleotideMatches >= proteinMatches) {
            // If the first data row alone exceeds the budget, checkedRows is 0 and nucleotide is
            // chosen without the division, where rowNumber could be 0.
            if (checkedRows <= 0 || (double) offset/rowNumber > MAX_AVERAGE_LENGTH) {
                importTypeOption.setValue(nucleotideOption);
            } else {
                importTypeOption.setValue(primerOption);
            }
        } else {
            importTypeOption.setValue(proteinOption);
        }
    }

    /**
     * Primer and probe sequences are nucleotide; a value outside the four fixed types throws.
     */
    public SequenceDocument.Alphabet getAlphabet() {
        if (importTypeOption.getValue() == nucleotideOption || importTypeOption.getValue() == primerOption || importTypeOption.getValue() == probeOption) {
            return SequenceDocument.Alphabet.NUCLEOTIDE;
        } else if(importTypeOption.getValue() == proteinOption) {
            return SequenceDocument.Alphabet.PROTEIN;
        } else {
            throw new RuntimeException("Unknown sequence import type!" + importTypeOption.getValue());
        }
    }

    /**
     * The value must be one of importTypes, so auto-detect is accepted only when experimental
     * features are on.
     */
    public void setImportType(OptionValue option) {
        if (!importTypes.contains(option)) {
            throw new IllegalArgumentException("option " + option + " wasn't in list " + importTypes + "; it must be one of those.");
        }
        importTypeOption.setValue(option);
    }

    public OptionValue getImportType() {
        return importTypeOption.getValue();
    }

    public void setAsSequenceList(boolean asList) {
        importAsOption.setValue(asListOption);
    }

    public boolean isImportAsList() {
        return asListOption.equals(importAsOption.getValue());
    }

    public void setTopRowIsHeadings(boolean topRowIsHeadings) {
        topRowIsHeadingsOption.setValue(topRowIsHeadings);
    }

    public boolean isTopRowHeadings() {
        return topRowIsHeadingsOption.getValue();
    }

    /**
     * Returns a new list, so a caller's changes do not reach the lists behind the combos.
     */
    public List<OptionValue> getSequenceColumnOptions() {
        return new ArrayList<OptionValue>(sequenceColumnOptions);
    }

    public boolean isDetermineCharacteristics() {
        return primerImportOptions.determineCharacteristicsOption.getValue();
    }

    public void setDetermineCharacteristics(boolean detect) {
        primerImportOptions.determineCharacteristicsOption.setValue(detect);
    }

    /**
     * Reads the chosen column from a row and parses it with the field's parser. The caller must
     * have skipped None and Detect Extension fields. A row shorter than the column yields null,
     * and parse failures are rethrown with the zero-based column index.
     */
    static <T> T getFieldValue(FieldImportOption<T> fieldOption, List<String> values) throws RowImportException {
        ComboBoxOption<OptionValue> comboBox = fieldOption.columnOption;
        if (isIgnoredOption(comboBox.getValue())) {
            throw new IllegalStateException("Shouldn't be requesting a field value from a combo box whose value is set to None!");
        }
        ColumnOptionValue selectedItem = (ColumnOptionValue) comboBox.getValue();
        int columnIndex = (Integer) selectedItem.getColumn();

        //this will only happen if there is a ragged array
        if(columnIndex >= values.size()) {
            return null;
        }

        String value = values.get(columnIndex);

        try {
            return fieldOption.parser.parse(value);
        } catch (ImportParseException e) {
            throw new RowImportException(e, e.valueNotParsed, columnIndex);
        }
    }

    /**
     * Builds (document field, value) pairs for one row, skipping fields with no column and cells
     * missing from short rows.
     */
    public List<Map.Entry<DocumentField, Object>> getFieldValues(List<String> values) throws RowImportException {
        List<Map.Entry<DocumentField, Object>> fieldValues = new ArrayList<Map.Entry<DocumentField, Object>>();
        for (FieldImportOption fieldOption : fieldImportOptions) {
            ComboBoxOption<OptionValue> comboBox = fieldOption.columnOption;
            if (isIgnoredOption(comboBox.getValue())) {
                continue;
            }

            Object value = getFieldValue(fieldOption, values);
            if (value == null) {
                continue;
            }

            fieldValues.add(new Pair<DocumentField, Object>(fieldOption.documentField.getDocumentField(), value));
        }
        return fieldValues;
    }

    public boolean isNoteFieldsEnabled() {
        return noteOptions.isEnabled();
    }

    /**
     * Creates one note per metadata panel that has a note type and fills each field that has a
     * column. A note is still added when none of its fields got a value.
     */
    public List<DocumentNote> getNoteValues(List<String> values) throws RowImportException {
        List<DocumentNote> notes = new ArrayList<DocumentNote>();
        if (!isNoteFieldsEnabled()) {
            return Collections.emptyList();
        }
        for (Options options : noteOptions.getValues()) {
            AdditionalNoteFieldAndColumnOptions noteOptions = (AdditionalNoteFieldAndColumnOptions) options;
            DocumentNoteType noteType = noteOptions.getNoteType();
            if (noteType == null) {
                continue;
            }
            DocumentNote note = noteType.createDocumentNote();
            for (FieldImportOption fieldOption : noteOptions.getFieldOptions().getFieldOptions()) {
                ComboBoxOption<OptionValue> comboBox = fieldOption.columnOption;
                if (isIgnoredOption(comboBox.getValue())) {
                    continue;
                }
                // The index is read here so errors can report it one-based: index 2 is reported as
                // column 3.
                int columnIndex = (Integer) ((ColumnOptionValue) comboBox.getValue()).getColumn();
                Object value = getFieldValue(fieldOption, values);
                if (value == null) {
                    continue;
                }
                boolean success;
                try {
                    success = note.setFieldValue(fieldOption.documentField.getCode(), value);
                } catch (BadEnumeratedFieldValueException e) {
                    // An enumerated value not in the allowed set becomes a row error.
                    throw new RowImportException(e.getMessage(), value + "", (columnIndex + 1));
                }
                // setFieldValue returning false is reported as a constraint failure for the note
                // type.
                if (!success) {
                    throw new ConstraintException(noteType, value, columnIndex + 1);
                }
            }
            notes.add(note);
        }
        return notes;
    }

    public SequenceAnnotation getAnnotation(List<String> row) {
        // Returns null while the annotation checkbox is off.
        return annotationsOption.getValue() ? annotationBuilder.build(row) : null;
    }

    @Override
    public String verifyOptionsAreValid() {
        // Rejects a missing sequence column first, then checks for data rows.
        boolean columnSelected = getSequenceColumn() != -1;
        if (!columnSelected) {
            return "You must choose which column contains the sequences you wish to import";
        }
        int dataRows = rows.size() - (isTopRowHeadings() ? 1 : 0);
        // Data rows exclude the heading row; for example, a single row with headings on gives 0. A
        // truncated parse still counts as having data.
        boolean hasData = dataRows > 0 || truncated;
        if (!hasData) {
            return "<html>No rows to import!" + (isTopRowHeadings() ? " <br/><br/><b>(This may be because '" + topRowIsHeadingsOption.getLabel() + "' is on</b>)" : "") + "</html>";
        }
        return super.verifyOptionsAreValid();
    }

    public Options getPrimerOptions() {
        // Null when the characteristics operation was not available.
        return determineCharacteristicsOptions;
    }

    public PrimerExtensionImportOptions getPrimerExtensionOptions() {
        return primerExtensionOptions;
    }

    public int getSequenceColumn() {
        return columnIndex(StandardImportOptions.SEQUENCE_OPTION.getName());
    }

    public int getNameColumn() {
        return columnIndex(StandardImportOptions.NAME_OPTION.getName());
    }

    public int getPrimerExtensionColumn() {
        return columnIndex(StandardImportOptions.PRIMER_EXTENSION_OPTION.getName());
    }

    public int getDescriptionColumn() {
        return columnIndex(StandardImportOptions.DESCRIPTION_OPTION.getName());
    }

    /**
     * Looks up the combo by option name and turns its value into a zero-based column index, or -1
     * for None or Detect Extension.
     */
    private int columnIndex(String option) {
        Object columnOption = getOption(option).getValue();
        return isIgnoredOption((OptionValue) columnOption) ? -1 : (Integer)(((ColumnOptionValue) columnOption).getColumn());
    }

    List<FieldImportOption<?>> getFieldImportOptions() {
        return fieldImportOptions;
    }

    /**
     * Shows the extension controls only for primer and probe. For those types it fixes import-as
     * to separate sequences, and it shows only the sub-panel for the current type.
     */
    private void updateVisibility() {
        OptionValue type = importTypeOption.getValue();
        boolean primerOrProbe = type == primerOption || type == probeOption;
        getOption(PRIMER_EXTENSION_OPTION.getName()).setVisible(primerOrProbe);
        getOption(PRIMER_EXTENSION_OPTION.getName()).setEnabled(primerOrProbe);
        primerExtensionOptions.setEnabled(primerOrProbe);
        primerExtensionOptions.setVisible(primerOrProbe);
        // While the radio is disabled for primer and probe it reports separate sequences.
        importAsOption.setDisabledValue(separateOption);
        importAsOption.setEnabled(!primerOrProbe);
        
        // All panels are hidden before the current one is shown, because several types share one
        // panel object and hiding after showing could hide the shared panel again.
        for (Map.Entry<OptionValue, Options> typeOptions : optionsByType.entrySet()) {
            if (typeOptions.getValue() != null) {
                typeOptions.getValue().setVisible(false);
            }
        }
        Options options = optionsByType.get(importTypeOption.getValue());
        if (options != null) {
            options.setVisible(true);
        }

        // Keeps the characteristics operation's own type in step with primer or probe and hides
        // that choice so it cannot disagree with the import type.
        if (primerOrProbe) {
            primerImportOptions.characteristicsOptions.setValue("typeComboBoxOption",
                    importTypeOption.getValue() == primerOption ? "leftOptionValue" : "probeOptionValue");
            primerImportOptions.characteristicsOptions.getOption("typeComboBoxOption").setVisible(false);
        }
    }

    private static boolean isIgnoredOption(OptionValue option) {
        return option.equals(IGNORE_OPTION) || option.equals(DETECT_EXTENSION_OPTION);
    }

    /**
     * Preview of the first rows, at most MAX_GUESS_ROWS, with the file name above the table; the
     * top-row listener switches its heading display.
     */
    private class PreviewOptions extends Options {
        private final PreviewTable table;

        public PreviewOptions() {
            table = new PreviewTable(rows.subList(0, Math.min(rows.size(), MAX_GUESS_ROWS)));
        }

        @Override
        protected JPanel createPanel() {
            JPanel previewPanel = new GPanel(new BorderLayout());
            JComponent table1 = table.getComponent();

            previewPanel.add(table1, BorderLayout.CENTER);

            JLabel fileNameLabel = new JLabel(fileName);
            fileNameLabel.setForeground(Color.GRAY);
            fileNameLabel.setBorder(new EmptyBorder(0, 10, 0, 0));
            previewPanel.add(fileNameLabel, BorderLayout.NORTH);
            return previewPanel;
        }
    }

    /**
     * Holds no options of its own; it is the panel shown for nucleotide, protein and auto-detect
     * types.
     */
    private static class SequenceImportOptions extends Options {
    }

    /**
     * Checkbox row with an Options button that opens the characteristics operation's settings; the
     * button is enabled only while the checkbox is ticked.
     */
    private static class PrimerImportOptions extends Options {
        BooleanOption determineCharacteristicsOption;
        ButtonOption showButton;
        Options characteristicsOptions;

        public PrimerImportOptions(Options newOligoOptions) {
            beginAlignHorizontally(null, false);
            determineCharacteristicsOption = addBooleanOption("shouldDetermineCharacteristicsBooleanOption", "Determine Characteristics", false);
            this.characteristicsOptions = newOligoOptions;
            SimpleListener determineCharacteristicsListener;
            // The lambda reads showButton when it runs, so the button must be created before the
            // listener is first called.
            determineCharacteristicsOption.addChangeListener(determineCharacteristicsListener = () -> showButton.setEnabled(determineCharacteristicsOption.getValue()));
            if (characteristicsOptions != null) {
                addChildOptions("determineCharacteristicsOptions", "Characteristics", "", characteristicsOptions);
                showButton = addButtonOption("showDetermineCharacteristicsButtonOption", "", "Options...");
                showButton.addDependentChildOptions(newOligoOptions, "Determine Characteristics");
            }
            endAlignHorizontally();
            // Sets the button's starting state now that it exists.
            determineCharacteristicsListener.objectChanged();
        }
    }

    /**
     * Checkbox and delimiter combo that split each primer sequence into extension and binding
     * region. While detection is on, the parent's extension column combo is locked to Detect
     * Extension; turning detection off restores the earlier choice.
     */
    public static class PrimerExtensionImportOptions extends Options {
        private final static String DELIMITER_HELP_TEXT = "<html>Splits the 'Sequence' into a primer extension and primer binding region according to the selected delimiter.<br>" +
                "Bases to the right (3' end) of the delimiter will be set as binding region, and bases to the left (5' end) will be set as extension.<br>" +
                "If no delimiter is detected, or only one side of the delimiter has bases, the full sequence will be set as binding region.</html>";

        BooleanOption detectExtension;
        ComboBoxOption<OptionValue> delimiterOption;
        LabelOption label;
        List<OptionValue> offValues;
        List<OptionValue> onValues;
        OptionValue previousValue;

        public PrimerExtensionImportOptions(List<OptionValue> offValues, List<OptionValue> onValues) {
            beginAlignHorizontally();
            this.offValues = offValues;
            this.onValues = onValues;
            previousValue = IGNORE_OPTION;
            label = (LabelOption) addLabel("", true, false);
            detectExtension = addBooleanOption("detectExtension", "Detect Extension", false);
            detectExtension.setDescription(DELIMITER_HELP_TEXT);
            detectExtension.addChangeListener(() -> {
                // The parent is looked up when the listener runs, because these options are
                // attached to their parent only after construction.
                ComboBoxOption<OptionValue> extensionOptions = (ComboBoxOption<OptionValue>) getParentOptions().getOption(PRIMER_EXTENSION_OPTION.getName());
                if (null != extensionOptions) {
                    if (detectExtension.getValue()) {
                        // Enabled briefly so getValue returns the selected entry rather than the
                        // disabled value before it is saved.
                        extensionOptions.setEnabled(true);
                        previousValue = extensionOptions.getValue();
                        extensionOptions.setEnabled(false);
                        extensionOptions.setPossibleValues(onValues);
                        extensionOptions.setValue(DETECT_EXTENSION_OPTION);
                        extensionOptions.setDisabledValue(StandardImportOptions.DETECT_EXTENSION_OPTION);
                    } else {
                        extensionOptions.setEnabled(true);
                        extensionOptions.setPossibleValues(offValues);
                        extensionOptions.setValue(previousValue);
                        // Restores the column chosen before detection was turned on, which starts
                        // as None.
                        extensionOptions.setDisabledValue(previousValue);
                    }
                }
            });
            label.setFillHorizontalSpace(true);
            // AUTO is the default delimiter; the list is fixed.
            List<OptionValue> optionValues = List.of(new OptionValue("auto", "AUTO"),
                    new OptionValue("whitespace", "whitespace"),
                    new OptionValue("dash", "-"),
                    new OptionValue("underscore", "_"),
                    new OptionValue("pipe", "|"),
                    new OptionValue("colon", ":"),
                    new OptionValue("semicolon", ";"),
                    new OptionValue("case_change", "CASEchange"));
            delimiterOption = addComboBoxOption("delimiters", "", optionValues, optionValues.get(0));
            delimiterOption.setDescription(DELIMITER_HELP_TEXT);
            delimiterOption.setEnabled(detectExtension.getValue());
            // The delimiter combo is usable only while detection is ticked.
            detectExtension.addChangeListener(() -> delimiterOption.setEnabled(detectExtension.getValue()));
            endAlignHorizontally();
        }

        public boolean isDetectExtension() {
            // A disabled panel, as for non-primer types, reports false even if the box stays
            // ticked.
            return detectExtension.isEnabled() && detectExtension.getValue();
        }

        public String getDelimiter() {
            return (String)delimiterOption.getValueAsString();
        }
    }

    /**
     * Returns the ordinal of number+1 with a trailing space: 1 gives "2nd ", 10 gives "11th "
     * through the two-digit teen case, and 20 gives "21st ".
     */
    private static String ordinalLabel(int number) {
        String s = "" + (number + 1);
        String ordinal;
        if (s.length() == 2 && s.startsWith("1")) {
            ordinal = s + "th";
        } else if (s.endsWith("1")) {
            ordinal = s + "st";
        } else if (s.endsWith("2")) {
            ordinal = s + "nd";
        } else if (s.endsWith("3")) {
            ordinal = s + "rd";
        } else {
            ordinal = s + "th";
        }
        return ordinal + " ";
    }
}
