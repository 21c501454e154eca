/*
 * Builds the options for importing sequences from a table of spreadsheet rows. The user maps
 * columns to the name, sequence, description and primer extension, to a fixed set of document
 * fields and to any number of meta-data note fields, and picks the import type and whether rows
 * become separate documents or one list. The constructor lays out these options and guesses the
 * import type by sampling the sequence column. It then fires its listeners once, so that panel
 * visibility and the preview match the starting values. getFieldValues and getNotes take one row's
 * cells and parse the mapped cells through per-field parsers, reporting failures as
 * RowImportException with the column. A column choice is a ColumnOptionValue holding a 0-based
 * index, and IGNORE_OPTION heads each list to mean unmapped.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.common.documents.noteexceptions.BadEnumeratedFieldValueException;
import com.nordedex.geneious.privateApi.ListFromCombinationOfLists;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.spreadsheetsequenceimporter.options.DateFormatOptions;
import com.nordedex.plugins.spreadsheetsequenceimporter.options.EvaluableOptions;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class ImportOptions extends Options {

    /**
     * Shown as a gray "None". It is the first entry of every column list and the disabled value of
     * every column combo. Any combo holding it counts as unmapped: getColumnIndex returns -1 for
     * it, and the field and note loops skip it.
     */
    public static final OptionValue IGNORE_OPTION = new OptionValue("ignoreOption", "<html><font color=\"gray\">None</font></html>");

    /**
     * These names back the four import type values below. setImportType checks membership in
     * importTypeValues, so only those instances are accepted, not the strings.
     */
    public static final String NUCLEOTIDE_IMPORT_OPTION_VALUE = "nucleotideSequenceImportOptionValue";
    public static final String AMINO_ACID_IMPORT_OPTION = "aminoAcidImportOption";
    public static final String PRIMER_IMPORT_OPTION = "primerImportOption";
    public static final String PROBE_IMPORT_OPTION = "probeImportOption";

    /**
     * createFieldOption builds one FieldOption per entry, in this order, under "Additional
     * Fields". getFieldValues returns mapped values in the same order.
     */
    public static final List<DocumentField> ADDITIONAL_FIELDS = Arrays.asList(
            DocumentField.ORGANISM_FIELD,
            DocumentField.COMMON_NAME_FIELD,
            DocumentField.TAXONOMY_FIELD,
            DocumentField.TOPOLOGY_FIELD,
            DocumentField.GENETIC_CODE_FIELD,
            DocumentField.MOLECULE_TYPE_FIELD,
            DocumentField.ACCESSION_FIELD,
            DocumentField.CREATED_FIELD
    );

    /**
     * These are used only for their name and label. The constructor adds a column combo under each
     * name, and getColumnIndex later looks that combo up by the same name.
     */
    public static final OptionValue NAME_OPTION = new OptionValue("nameOption", "Name");
    public static final OptionValue SEQUENCE_OPTION = new OptionValue("sequenceOption", "Sequence");
    public static final OptionValue DESCRIPTION_OPTION = new OptionValue("descriptionOption", "Description");
    public static final OptionValue PRIMER_EXTENSION_OPTION = new OptionValue("primerExtensionOption", "Primer Extension");

    /**
     * These are instance fields, and getAlphabet and updateVisibility compare the combo value
     * against them with ==, so only these exact objects select a type.
     */
    public final OptionValue nucleotideOption = new OptionValue(NUCLEOTIDE_IMPORT_OPTION_VALUE, "Nucleotide Sequence");
    public final OptionValue aminoAcidOption = new OptionValue(AMINO_ACID_IMPORT_OPTION, "Amino Acid Sequence");
    public final OptionValue primerOption = new OptionValue(PRIMER_IMPORT_OPTION, "Primer");
    public final OptionValue probeOption = new OptionValue(PROBE_IMPORT_OPTION, "Probe");
    public final List<OptionValue> importTypeValues = Arrays.asList(
            nucleotideOption,
            aminoAcidOption,
            primerOption,
            probeOption
    );
    /**
     * Cap on the total letters of the sequence column that detectImportType passes to the type
     * guess.
     */
    private static final int SAMPLE_LENGTH_LIMIT = 1000;
    /**
     * Average sampled sequence length at or below which nucleotide data is taken to be primers.
     */
    private static final int AVERAGE_LENGTH_LIMIT = 50;
    /**
     * Exclusive bound on the row index sampled by detectImportType. With headings on, that means
     * at most three data rows. The preview also shows this many rows.
     */
    private static final int MAX_SAMPLED_ROWS = 4;

    private ComboBoxOption<OptionValue> importTypeOption;
    /**
     * Paired with asListOption as the two choices of whatToDoOption. isSequenceListMode compares
     * against asListOption, so any other value counts as separate.
     */
    private OptionValue separateOption = new OptionValue("separateOptionValue", "Separate sequences", "Slower, but allows meta-data imports. Suitable for small numbers of sequences");
    private OptionValue asListOption = new OptionValue("asListOptionValue", "Sequence list", "Faster, meta-data disabled. Suitable for large numbers of sequences");
    private BooleanOption topRowIsHeadings;
    private PreviewOptions previewOptions;
    private RadioOption<OptionValue> whatToDoOption;
    /**
     * Row-major cell table. The first row alone sets the column count and the column labels.
     */
    private final List<List<String>> rows;
    /**
     * Nucleotide and amino acid share one SequenceImportOptions, and primer and probe share one
     * PrimerImportOptions. updateVisibility hides every entry and then shows the one for the
     * current type.
     */
    private final Map<OptionValue, Options> optionsByType;
    /**
     * Assigned only when the primer operation's options were obtained, otherwise null. The
     * determine-characteristics accessors and the primer branch of updateVisibility read it.
     */
    private PrimerImportOptions primerImportOptions;
    private Options primerOperationOptions;
    private List<OptionValue> columnOptions;
    private List<FieldOption<?>> fieldOptions = new ArrayList<FieldOption<?>>();
    private final MultipleOptions metaDataOptions;
    private String title;

    /**
     * The order matters. The combos must exist before detectImportType reads the sequence column.
     * previewOptions must exist before topRowListener runs, which is why both listeners are fired
     * by hand only at the very end.
     */
    public ImportOptions(List<List<String>> rows, String title) throws DocumentImportException {
        this.title = title;

        // Nucleotide is the starting type; detectImportType may replace it later in this
        // constructor.
        importTypeOption = addComboBoxOption("importTypeOption", "Import Type:", importTypeValues, nucleotideOption);
        final SimpleListener comboListener;
        importTypeOption.addChangeListener(comboListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                updateVisibility();
            }
        });
        optionsByType = new HashMap<OptionValue, Options>();
        SequenceImportOptions sequenceOptions = new SequenceImportOptions();
        optionsByType.put(nucleotideOption, sequenceOptions);
        optionsByType.put(aminoAcidOption, sequenceOptions);

        boolean primerOperationAvailable = false;
        // Looked up by id. A null result, or a DocumentOperationException from getOptions, leaves
        // primerOperationAvailable false.
        DocumentOperation documentOperation = PluginUtilities.getDocumentOperation("com.nordedex.plugins.primerDesign.NewOligoOperation");
        if(documentOperation != null) {
            try {
                primerOperationOptions = documentOperation.getOptions(new AnnotatedPluginDocument[0]);
                primerOperationAvailable = true;
            } catch (DocumentOperationException e) {
                // Only reports the error. Construction continues, with primer and probe disabled
                // below.
                Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Ok"}, "Error Creating Determine Characteristics Options", null, Dialogs.DialogIcon.ERROR), "There was an error creating the Determine Primer Characteristics options. This function will be disabled; please use the Support button in the Geneious toolbar to contact us as this is a bug. The exception message was:\n\n" + e.getMessage());
            }
        }

        if (primerOperationAvailable) {
            primerImportOptions = new PrimerImportOptions(primerOperationOptions);
            optionsByType.put(primerOption, primerImportOptions);
            optionsByType.put(probeOption, primerImportOptions);
            // Both type panels are added as child options only in this branch; optionsByType still
            // holds the sequence panel either way.
            addChildOptions("sequenceImportOptions", null, "", sequenceOptions);
            addChildOptions("primerImportOptions", null, "", primerImportOptions);
        } else {
            // Disabling the values keeps primer and probe listed in the import type combo while
            // marking them disabled.
            primerOption.setEnabled(false);
            probeOption.setEnabled(false);
        }

        topRowIsHeadings = addBooleanOption("topRowIsHeadingsOption", "Top row values are column headings", true);
        final SimpleListener topRowListener;
        // Pushes the checkbox value into the preview so it can style the first row as headings. It
        // needs previewOptions, which is created further down.
        topRowIsHeadings.addChangeListener(topRowListener = new SimpleListener() {
            public void objectChanged() {
                previewOptions.preview.setFirstRowIsHeadings((Boolean) topRowIsHeadings.getValue());
            }
        });

        this.rows = rows;

        // Checked after the heading checkbox is added but before any per-column work, so an empty
        // table never reaches rows.get(0).
        if(rows.isEmpty()) {
            throw new DocumentImportException("Nothing to import.");
        }

        previewOptions = new PreviewOptions();
        addChildOptions("previewOptions", "", "", previewOptions);

        whatToDoOption = addRadioOption("whatToDoWithSequencesOption", "Import as:", new OptionValue[]{separateOption, asListOption}, separateOption, Alignment.HORIZONTAL_ALIGN);

        // Every row is indexed with the first row's columns, so a shorter later row makes get
        // throw when that column is read.
        int size = rows.get(0).size();

        List<ColumnOptionValue> columnValues = new ArrayList<ColumnOptionValue>();


        for (int i = 0; i < size; i++) {
            // For example, a first-row cell "Sequence" at index 1 gives "Sequence (column 2)".
            // Longer cells are cut to ten characters by trimToLength.
            String columnLabel = StringUtilities.trimToLength(rows.get(0).get(i), 10, true) + " (column " + (i + 1) + ")";
            // The option name comes from ordinalPrefix(i + 1), so it is unique per column.
            columnValues.add(new ColumnOptionValue(ordinalPrefix(i + 1) + "columnOption", columnLabel, i));
        }

        // IGNORE_OPTION sits at list index 0, so list index k holds column index k - 1.
        columnOptions = new ListFromCombinationOfLists<OptionValue>(Collections.singletonList(IGNORE_OPTION), Collections.<OptionValue>unmodifiableList(columnValues));


        for(OptionValue heading : Arrays.asList(NAME_OPTION, SEQUENCE_OPTION, DESCRIPTION_OPTION)) {
            String name = heading.getName();
            String label = heading.getLabel();
            // The defaults map Name to the first column, Sequence to the second and Description to
            // the third, if they exist. With only two columns, Description starts at None.
            OptionValue defaultValue = heading == NAME_OPTION && columnOptions.size() > 1 ? columnOptions.get(1) :
                    heading == SEQUENCE_OPTION && columnOptions.size() > 2 ? columnOptions.get(2) :
                            heading == DESCRIPTION_OPTION && columnOptions.size() > 3 ? columnOptions.get(3) :
                                    IGNORE_OPTION;
            ComboBoxOption<OptionValue> comboBoxOption = addComboBoxOption(name, label + ":", columnOptions, defaultValue);
            comboBoxOption.setDisabledValue(IGNORE_OPTION);
        }

        // It starts at None and is shown only for primer or probe imports, as updateVisibility
        // decides.
        ComboBoxOption<OptionValue> primerExtensionOption = addComboBoxOption(PRIMER_EXTENSION_OPTION.getName(), PRIMER_EXTENSION_OPTION.getLabel() + ":", columnOptions, IGNORE_OPTION);
        primerExtensionOption.setDisabledValue(IGNORE_OPTION);

        Options additionalFieldsOptions = addChildOptions("documentFieldSubOptions", "Additional Fields", "");
        for (DocumentField field : ADDITIONAL_FIELDS) {
            fieldOptions.add(createFieldOption(field, additionalFieldsOptions, columnOptions));
        }
        Options childOptions = addChildOptions("noteFieldSubOptions", "Meta-Data", "");
        // Each entry the user adds is an AdditionalNoteFieldAndColumnOptions that shares
        // columnValues. getNotes reads the entries back in order.
        metaDataOptions = childOptions.addMultipleOptions("extraNotesOptions", new AdditionalNoteFieldAndColumnOptions(columnValues), false);
        // List mode disables the meta-data group, and getNotes then returns no notes.
        whatToDoOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                //disable meta data panel when importing sequence as a list.
                metaDataOptions.setEnabled(!isSequenceListMode());
            }
        });
        // Runs once the Sequence combo exists, because it reads the sequence column. It sees the
        // heading checkbox's default of true.
        detectImportType();
        // Fired here to apply the visibility for the starting or detected type, and to push the
        // heading flag into the now-built preview.
        comboListener.objectChanged();
        topRowListener.objectChanged();
    }

    /**
     * Adds one column combo for field to options and pairs it with a parser. Fields whose parser
     * has options get a horizontal row holding the combo, those options as children, and a button
     * that opens them. The returned FieldOption is what getFieldValue reads per row.
     */
    private static FieldOption<?> createFieldOption(DocumentField field, Options options, List<OptionValue> columnOptions) {
        String name = field.getName();
        if(field.equals(DocumentField.TOPOLOGY_FIELD)) {
            name = "<html>" + name + " <font color=\"gray\" size=-1>(\"linear\" or \"circular\")</font>:</html>";
        } else if (field.equals(DocumentField.GENETIC_CODE_FIELD)) {
            // The hint shows only the first enumeration value, followed by an ellipsis.
            name = "<html>" + name + " <font color=\"gray\" size=-1>(\"" + field.getEnumerationValues()[0] + "\", ...)</font></html>";
        }


        FieldParser<?,?> parser;
        // Fields with a Date value type get a date parser with format options. All other fields
        // use DocumentFieldParser, which has no options and so gets a plain labelled combo.
        if(field.getValueType() == Date.class) {
            parser = new DateFieldParser();
        } else {
            parser = new DocumentFieldParser(field);
        }
        EvaluableOptions parserOptions = parser.getOptions();
        ComboBoxOption<OptionValue> comboBox;
        if(parserOptions == null) {
            comboBox = options.addComboBoxOption(field.getCode() + "ComboBoxOption", name, columnOptions, IGNORE_OPTION);
        } else {
            // The field name labels the row, so the combo inside it gets an empty label.
            options.beginAlignHorizontally(name, false);
            comboBox = options.addComboBoxOption(field.getCode() + "ComboBoxOption", "", columnOptions, IGNORE_OPTION);
            String optionsName = "childOptions" + field.getCode();
            options.addChildOptions(optionsName, "", "", parserOptions);

            String dateButtonLabel = parserOptions.getLabel();
            ButtonOption dateButton = options.addButtonOption("buttonOptionFor" + optionsName, "", dateButtonLabel + "...");
            dateButton.addDependentChildOptions(parserOptions, dateButtonLabel);
            options.endAlignHorizontally();
        }
        comboBox.setDisabledValue(IGNORE_OPTION);
        String tooltip = field.getDescription();
        if(field.equals(DocumentField.GENETIC_CODE_FIELD)) {
            int numExamples = 4;
            String[] examples = new String[numExamples];
            // Copies the first four enumeration values; System.arraycopy throws if the field has
            // fewer than four.
            System.arraycopy(field.getEnumerationValues(), 0, examples, 0, numExamples);
            tooltip = "<html>" + tooltip + ". Some values that this can take:<br><br>" + StringUtilities.join("<br>", Arrays.asList(examples)) + "<br> ... <br></html>";
        }
        comboBox.setDescription(tooltip);
        // A raw FieldOption, because the parser's output type is a wildcard here.
        return new FieldOption(comboBox, field, parser);
    }

    /**
     * Guesses the type by counting rows whose sampled sequence looks nucleotide or amino acid. A
     * nucleotide majority, or a tie, picks primer when the average sampled length is short,
     * otherwise nucleotide; an amino acid majority picks amino acid. If no row is recognised, or
     * Sequence is None, the combo is left unchanged.
     */
    private void detectImportType() {
        int sequenceColumn = getSequenceColumn();
        if (sequenceColumn == -1) {
            return;
        }

        int totalSampledLetters = 0;
        int nucleotideCounts = 0;
        int aminoAcidCounts = 0;
        int i;
        // The loop stops at the end of the rows, at row index MAX_SAMPLED_ROWS, or once the total
        // reaches SAMPLE_LENGTH_LIMIT.
        for (i = isTopRowIsHeadings() ? 1 : 0; i < rows.size() && i < MAX_SAMPLED_ROWS && totalSampledLetters < SAMPLE_LENGTH_LIMIT; ++i) {
            String nextSequence = rows.get(i).get(sequenceColumn);
            // A row that would take the total past the cap is cut to the remaining budget. It is
            // still classified, but the break below skips both adding its length and the ++i.
            boolean reachedMaxLength = totalSampledLetters + nextSequence.length() > SAMPLE_LENGTH_LIMIT;
            if (reachedMaxLength) {
                nextSequence = (String)nextSequence.subSequence(0, SAMPLE_LENGTH_LIMIT - totalSampledLetters);
            }
            SequenceType sequenceType = Utils.guessSequenceType(nextSequence);
            if (sequenceType == SequenceType.NUCLEOTIDE) {
                ++nucleotideCounts;
            } else if (sequenceType == SequenceType.AMINO_ACID) {
                ++aminoAcidCounts;
            }
            if (reachedMaxLength) {
                break;
            }
            totalSampledLetters += nextSequence.length();
        }
        // Because the break skips ++i, a cut row is excluded both here and from
        // totalSampledLetters, so the average covers only whole rows.
        int sampledRows = i - (isTopRowIsHeadings() ? 1 : 0);

        if(nucleotideCounts != 0 || aminoAcidCounts != 0) {
            // Example with headings on and rows of 20, 30 and 25 nucleotide letters: the total is
            // 75 over 3 rows, and the average of 25 is at most 50, so primer is chosen. Rows of
            // 300 letters average 300, giving nucleotide.
            if(nucleotideCounts >= aminoAcidCounts) {
                // short sequences on average are taken to be primers
                if (sampledRows > 0 && ((double) totalSampledLetters / (double) sampledRows) <= AVERAGE_LENGTH_LIMIT) {
                    importTypeOption.setValue(primerOption);
                } else {
                    importTypeOption.setValue(nucleotideOption);
                }
            } else {
                importTypeOption.setValue(aminoAcidOption);
            }
        }
    }

    /**
     * Primer and probe are both nucleotide imports. Any other value throws.
     */
    public SequenceDocument.Alphabet getAlphabet() {
        if(importTypeOption.getValue() == nucleotideOption || importTypeOption.getValue() == primerOption || importTypeOption.getValue() == probeOption ) {
            return SequenceDocument.Alphabet.NUCLEOTIDE;
        } else if(importTypeOption.getValue() == aminoAcidOption) {
            return SequenceDocument.Alphabet.PROTEIN;
        } else {
            throw new RuntimeException("Unknown sequence import type!" + importTypeOption.getValue());
        }
    }

    /**
     * Only the exact instances in importTypeValues pass, which are also the values getAlphabet and
     * updateVisibility compare by identity.
     */
    public void setImportType(OptionValue option) {
        if(!importTypeValues.contains(option)) {
            throw new IllegalArgumentException("option " + option + " wasn't in list " + importTypeValues + "; it must be one of those.");
        }
        importTypeOption.setValue(option);
    }

    public OptionValue getImportType() {
        return importTypeOption.getValue();   
    }

    public void setSequenceListMode(boolean isListMode) {
        // While updateVisibility has the radio disabled for primer or probe, this still sets the
        // value.
        whatToDoOption.setValue(isListMode ? asListOption : separateOption);

    }

    public boolean isSequenceListMode() {
        return asListOption.equals(whatToDoOption.getValue());
    }

    public void setTopRowIsHeadings(boolean isHeadings) {
        topRowIsHeadings.setValue(isHeadings);
    }

    public boolean isTopRowIsHeadings() {
        return topRowIsHeadings.getValue();
    }
    
    /**
     * A copy, so callers cannot alter the list the combos share.
     */
    public List<OptionValue> getColumnOptions() {
        return new ArrayList<OptionValue>(columnOptions);
    }

    /**
     * Needs primerImportOptions, which is set only when the primer operation was available.
     */
    public boolean shouldDetermineCharacteristics() {
        return primerImportOptions.determineCharacteristics.getValue();
    }

    public void setDetermineCharacteristics(boolean determineCharacteristics) {
        primerImportOptions.determineCharacteristics.setValue(determineCharacteristics);
    }

    @SuppressWarnings({"unchecked"})
    static <T> T getFieldValue(FieldOption<T> fieldOption, List<String> values) throws RowImportException {
        ComboBoxOption<OptionValue> comboBox = fieldOption.comboBox;
        if (!IGNORE_OPTION.equals(comboBox.getValue())) {
            int column = ((ColumnOptionValue) comboBox.getValue()).getValue();
            T value;
            try {
                value = fieldOption.parser.parse(values.get(column));
            } catch (ImportParseException e) {
                throw new RowImportException(e, e.valueNotParsed, column);
            }
            return value;
        } else {
            throw new IllegalStateException("Shouldn't be requesting a field value from a combo box whose value is set to None!");
        }
    }

    @SuppressWarnings({"unchecked"})
    public List<Map.Entry<DocumentField, Object>> getFieldValues(List<String> values) throws RowImportException {
        List<Map.Entry<DocumentField, Object>> fields = new ArrayList<Map.Entry<DocumentField, Object>>();

        for(FieldOption<?> option : fieldOptions) {
            ComboBoxOption<OptionValue> comboBox = option.comboBox;
            OptionValue selection = comboBox.getValue();
            if(!IGNORE_OPTION.equals(selection)) {
                fields.add(new Pair(option.field, getFieldValue(option, values)));
            }
        }
        return fields;
    }

    public boolean isMetaDataEnabled() {
        return metaDataOptions.isEnabled();
    }

    /**
     * Builds one note per meta-data entry whose type isn't None. Each of the note's mapped fields
     * is set from the row. A rejected enumeration value or a false return from setFieldValue
     * aborts the row, with the column given 1-based to match the "(column n)" labels.
     */
    public List<DocumentNote> getNotes(List<String> values) throws RowImportException {
        List<DocumentNote> notes = new ArrayList<DocumentNote>();

        // Returns early when list mode has disabled the group, so no note is built.
        if(!isMetaDataEnabled()) {
            return Collections.emptyList();
        }
        for (Options options : metaDataOptions.getValues()) {
            // This local shadows the field of the same name and refers to one entry of the group.
            AdditionalNoteFieldAndColumnOptions metaDataOptions = (AdditionalNoteFieldAndColumnOptions) options;
            DocumentNoteType noteType = metaDataOptions.getNoteType();
            if (noteType != null) {
                DocumentNote note = noteType.createDocumentNote();
                AdditionalNoteFieldAndColumnOptions.NoteInformationOptions fieldOptions = metaDataOptions.getNoteInformationOptions();
                for (FieldOption<?> fieldOption : fieldOptions.getFieldOptions()) {
                    ComboBoxOption<OptionValue> comboBox = fieldOption.comboBox;
                    if (!IGNORE_OPTION.equals(comboBox.getValue())) {
                        int column = ((ColumnOptionValue) comboBox.getValue()).getValue();
                        // Parsing happens before setting, so a parse failure throws from
                        // getFieldValue before the note is touched.
                        Object fieldValue = getFieldValue(fieldOption, values);
                        boolean successfullySet;
                        try {
                            successfullySet = note.setFieldValue(fieldOption.field.getCode(), fieldValue);
                        } catch (BadEnumeratedFieldValueException e) {
                            throw new RowImportException(e.getMessage(), fieldValue + "", column + 1);
                        }
                        if (!successfullySet) {
                            throw new ConstraintException(noteType, fieldValue, column + 1);
                        }
                    }
                }
                // A note is added even if none of its fields are mapped.
                notes.add(note);
            }
        }

        return notes;
    }

    @Override
    public String verifyOptionsAreValid() {
        boolean sequenceColumnIsValid = getSequenceColumn() != -1;
        if (!sequenceColumnIsValid) {
            return "You must choose which column contains the sequences you wish to import";
        }

        boolean containsRowsToImport = rows.size() > (isTopRowIsHeadings() ? 1 : 0);
        if (!containsRowsToImport) {
            return "<html>No rows to import!" + (isTopRowIsHeadings() ? " <br/><br/><b>(This may be because '" + topRowIsHeadings.getLabel() + "' is on</b>)" : "") + "</html>";
        }
        return super.verifyOptionsAreValid();
    }

    public Options getPrimerOperationOptions() {
        return primerOperationOptions;
    }

    public int getSequenceColumn() {
        return getColumnIndex(SEQUENCE_OPTION.getName());
    }

    public int getNameColumn() {
        return getColumnIndex(NAME_OPTION.getName());
    }

    public int getPrimerExtensionColumn() {
        return getColumnIndex(PRIMER_EXTENSION_OPTION.getName());
    }

    public int getDescriptionColumn() {
        return getColumnIndex(DESCRIPTION_OPTION.getName());
    }

    /**
     * Returns the 0-based column chosen in the named combo, or -1 for None. The value is otherwise
     * a ColumnOptionValue, because only those follow IGNORE_OPTION in columnOptions.
     */
    private int getColumnIndex(String optionName) {
        Object v = getOption(optionName).getValue();
        if (v.equals(IGNORE_OPTION)) {
            return -1;
        }
        return ((ColumnOptionValue)v).getValue();
    }

    List<FieldOption<?>> getFieldOptions() {
        return fieldOptions;
    }

    /**
     * Called on each import type change. It shows and enables the primer extension combo only for
     * primer or probe, and fixes the import mode there. It shows only the type's own panel, and
     * for primer or probe it forces the primer operation's own type choice.
     */
    private void updateVisibility() {
        boolean primerOrProbe = importTypeOption.getValue() == primerOption || importTypeOption.getValue() == probeOption;
        getOption(PRIMER_EXTENSION_OPTION.getName()).setVisible(primerOrProbe);
        getOption(PRIMER_EXTENSION_OPTION.getName()).setEnabled(primerOrProbe);
        // The disabled value is set before disabling the radio, so the list mode choice cannot
        // apply to primer or probe.
        whatToDoOption.setDisabledValue(separateOption);
        whatToDoOption.setEnabled(!primerOrProbe);

        // The panels are shared between types, so hiding them all before showing the current one
        // leaves exactly that panel visible.
        for(Map.Entry<OptionValue, Options> entry : optionsByType.entrySet()) {
            if(entry.getValue() != null) {
                entry.getValue().setVisible(false);
            }
        }
        Options currentOptions = optionsByType.get(importTypeOption.getValue());
        if(currentOptions != null) {
            currentOptions.setVisible(true);
        }
        if(primerOrProbe) {
            // Primer maps to "leftOptionValue" and probe to "probeOptionValue". The combo is
            // hidden because the import type already decides it.
            primerImportOptions.typeOptions.setValue("typeComboBoxOption", importTypeOption.getValue() == primerOption ? "leftOptionValue" : "probeOptionValue");
            primerImportOptions.typeOptions.getOption("typeComboBoxOption").setVisible(false);
        }
    }

    /**
     * Keeps a DocumentField as its payload. writeValue renames the field's own XML element, and
     * readValue reads it back as a child under that name.
     */
    static class DocumentFieldOptionValue extends ObjectOptionValue<DocumentField> {

        /**
         * The element name that both readValue and writeValue use for the stored field.
         */
        public static final String DOCUMENT_FIELD_ELEMENT = "documentField";

        protected DocumentFieldOptionValue(Element element) throws XMLSerializationException {
            super(element);
        }

        public DocumentFieldOptionValue(String name, String label, String description, DocumentField value) {
            super(name, label, description, value);
        }

        @Override
        protected DocumentField readValue(Element valueElement) throws XMLSerializationException {
            DocumentField documentField = new DocumentField();
            documentField.fromXML(valueElement.getChild(DOCUMENT_FIELD_ELEMENT));
            return documentField;
        }

        @Override
        protected Element writeValue(DocumentField value) {
            // toXML returns the field's own element; renaming it lets readValue find it by a fixed
            // name.
            Element documentField = value.toXML();
            documentField.setName(DOCUMENT_FIELD_ELEMENT);
            return documentField;
        }
    }

    /**
     * Keeps a note type code as its payload. populateNoteTypes uses the same code as the option
     * name, which getNoteType matches on.
     */
    static class StringOptionValue extends ObjectOptionValue<String> {

        public static final String STRING_ELEMENT = "String";

        protected StringOptionValue(Element element) throws XMLSerializationException {
            super(element);
        }

        public StringOptionValue(String name, String label, String value) {
            super(name, label, value);
        }

        @Override
        protected String readValue(Element valueElement) throws XMLSerializationException {
            //noinspection ConstantConditions - there needs to be a child value for the option value to be usable, so it's not null
            return valueElement.getChildText(STRING_ELEMENT);
        }

        @Override
        protected Element writeValue(String value) {
            return new Element(STRING_ELEMENT).setText(value);
        }
    }

    /**
     * Keeps the 0-based column index. The constructor passes i for column i, while the label shows
     * i + 1.
     */
    static class ColumnOptionValue extends ObjectOptionValue<Integer> {

        public static final String COLUMN_INDEX_ELEMENT = "columnIndex";

        protected ColumnOptionValue(Element element) throws XMLSerializationException {
            super(element);
        }

        public ColumnOptionValue(String name, String label, Integer value) {
            super(name, label, value);
        }

        @Override
        protected Integer readValue(Element valueElement) throws XMLSerializationException {
            //noinspection ConstantConditions - there needs to be a child value for the option value to be usable, so it's not null
            return Integer.valueOf(valueElement.getChildText(COLUMN_INDEX_ELEMENT));
        }

        @Override
        protected Element writeValue(Integer value) {
            return new Element(COLUMN_INDEX_ELEMENT).setText(value.toString());
        }
    }

    /**
     * An OptionValue carrying a typed payload that survives XML round trips. toXML appends
     * writeValue's element under the base element, and the Element constructor hands that whole
     * element to readValue to recover the payload.
     */
    abstract static class ObjectOptionValue<E> extends OptionValue {

        E value;

        ObjectOptionValue(Element element) throws XMLSerializationException {
            super(element);
            // readValue runs inside construction, before a subclass's instance fields are set. The
            // implementations here rely only on static names.
            value = readValue(element);
        }

        public ObjectOptionValue(String name, String label, E value) {
            this(name, label, "", value);
        }

        public ObjectOptionValue(String name, String label, String description, E value) {
            this(name, label, description, value, true);
        }

        public ObjectOptionValue(String name, String label, String description, E value, boolean enabled) {
            super(name, label, description, enabled);
            this.value = value;
        }

        public E getValue() {
            return value;
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            element.addContent(writeValue(value));
            return element;
        }

        /**
         * Reads the value of this option value from the element written by {@link #toXML()}.
         *
         * @param valueElement The element that stores the option value element written by {@link #writeValue(Object)}
         * @return The deserialized value of this option from XML.
         * @throws com.nordedex.geneious.publicapi.documents.XMLSerializationException if anything goes wrong
         */
        protected abstract E readValue(Element valueElement) throws XMLSerializationException;

        /**
         * Writes the values specific to this class to the element.
         *
         * must do the part of {@link #toXML()} that handles storing the object value as an XML element or similar.
         * @param value The value of this option value
         * @return An element that stores of the information specific to this type.
         */
        protected abstract Element writeValue(E value);
    }

    /**
     * One row of the meta-data group: a note type combo, with a button that opens that type's
     * per-field column mapping. Every type's NoteInformationOptions is built up front over the
     * shared columns. Only the columns list is added to the XML here; the combo and button come
     * back through the Options base.
     */
    static class AdditionalNoteFieldAndColumnOptions extends Options {
        /**
         * LinkedHashMap keeps the order of DocumentNoteUtilities.getAllNoteTypes(). Lookups use
         * the combo's value, so None maps to nothing.
         */
        Map<OptionValue, NoteInformationOptions> noteOptionsByType = new LinkedHashMap<OptionValue, NoteInformationOptions>();


        private static final String NOTE_TYPE_OPTION = "noteTypeComboBoxOption";
        private ComboBoxOption<OptionValue> noteTypeOption;

        private static final String BUTTON_OPTION = "buttonOption";
        private ButtonOption fieldsButton;

        private static final String COLUMNS_ELEMENT = "columnsElement";
        /**
         * Stored so the Element constructor can rebuild the field mappings with the same column
         * choices.
         */
        private List<ColumnOptionValue> columns = new ArrayList<ColumnOptionValue>();


        /**
         * The combo and button come back from the base deserialization. Columns must be read
         * before setUp, because populateNoteTypes builds the field mappings from them.
         */
        public AdditionalNoteFieldAndColumnOptions(Element element) throws XMLSerializationException {
            super(element);
            //noinspection unchecked
            noteTypeOption = (ComboBoxOption<OptionValue>)getOption(NOTE_TYPE_OPTION);
            fieldsButton = (ButtonOption)getOption(BUTTON_OPTION);
            for(Element e : (List<Element>)element.getChild(COLUMNS_ELEMENT).getChildren()) {
                columns.add((ColumnOptionValue)XMLSerializer.classFromXML(e));
            }
            setUp();
        }

        /**
         * The combo starts with only None; populateNoteTypes replaces its values in setUp.
         */
        public AdditionalNoteFieldAndColumnOptions(List<ColumnOptionValue> columnOptions) {
            columns.addAll(columnOptions);

            beginAlignHorizontally(null, false);
            noteTypeOption = addComboBoxOption(NOTE_TYPE_OPTION, "Meta-Data:", Collections.<OptionValue>singletonList(IGNORE_OPTION), IGNORE_OPTION);
            fieldsButton = addButtonOption(BUTTON_OPTION, "", "Fields...");
            endAlignHorizontally();
            setUp();
        }

        /**
         * The order matters: populateNoteTypes fills the combo before addNoteTypeListener fires
         * once to set the button's state.
         */
        private void setUp() {
            addFieldsButtonListener();
            populateNoteTypes();
            addNoteTypeListener();
        }

        private void addFieldsButtonListener() {
            fieldsButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // A None selection finds no entry, so the click does nothing.
                    NoteInformationOptions currentOptions = noteOptionsByType.get(noteTypeOption.getValue());
                    if(currentOptions != null) {
                        Dialogs.showOptionsDialog(currentOptions, "Meta-Data", true);
                    }
                }
            });
        }

        private void populateNoteTypes() {
            List<OptionValue> noteTypeValues = new ArrayList<OptionValue>();
            for (DocumentNoteType type : DocumentNoteUtilities.getAllNoteTypes()) {
                StringOptionValue optionValue = new StringOptionValue(type.getCode(), type.getName(), type.getCode());
                noteTypeValues.add(optionValue);
                // Every note type's mapping is built here, not just the selected one, so switching
                // types keeps each type's choices.
                NoteInformationOptions noteOptions = new NoteInformationOptions(type.getFields(), columns);
                // Restore the previously saved field selections for this note type.
                noteOptions.restorePreferences();
                noteOptionsByType.put(optionValue, noteOptions);
            }
            // None stays first, followed by one value per note type.
            noteTypeOption.setPossibleValues(new ListFromCombinationOfLists<OptionValue>(Collections.<OptionValue>singletonList(IGNORE_OPTION), noteTypeValues));
        }

        private void addNoteTypeListener() {
            final SimpleListener listener;
            noteTypeOption.addChangeListener(listener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    fieldsButton.setEnabled(!noteTypeOption.getValue().equals(IGNORE_OPTION));
                }
            });
            // Fired once, so the button starts disabled while the type is None.
            listener.objectChanged();
        }

        /**
         * Null when the type is None, and getNotes only calls this after getNoteType returned
         * non-null.
         */
        public NoteInformationOptions getNoteInformationOptions() {
            return noteOptionsByType.get(noteTypeOption.getValue());
        }

        /**
         * Holds the column-to-field mapping for one note type's fields. Each field gets its own
         * combo, and date-valued fields also get a format button.
         */
        static class NoteInformationOptions extends Options {
            private List<FieldOption<?>> fieldOptions = new ArrayList<FieldOption<?>>();

            private NoteInformationOptions(List<DocumentNoteField> fields, List<ColumnOptionValue> columnValues) {
                // A fresh list with None first, so list index k again holds column index k - 1.
                List<OptionValue> columnOptions = new ArrayList<OptionValue>();
                columnOptions.add(IGNORE_OPTION);
                columnOptions.addAll(columnValues);

                for(DocumentNoteField noteField : fields) {
                    DocumentField documentField = noteField.getDocumentFieldCopy();
                    FieldOption<?> fieldOption = createFieldOption(documentField, this, columnOptions);
                    fieldOptions.add(fieldOption);
                }
            }

            /**
             * Lists.transform returns a live view, so later changes to fieldOptions show through
             * it.
             */
            public List<String> getCodes() {
                return Lists.transform(fieldOptions, new Function<FieldOption<?>, String>() {
                    public String apply(FieldOption<?> from) {
                        return from.field.getCode();
                    }
                });
            }

            public List<ComboBoxOption<OptionValue>> getComboBoxes() {
                return Lists.transform(fieldOptions, new Function<FieldOption<?>, ComboBoxOption<OptionValue>>() {
                    public ComboBoxOption<OptionValue> apply(FieldOption<?> from) {
                        return from.comboBox;
                    }
                });
            }

            public List<FieldOption<?>> getFieldOptions() {
                return fieldOptions;
            }
        }

        @SuppressWarnings({"unchecked"})
        public DocumentNoteType getNoteType() {
            OptionValue noteTypeValue = noteTypeOption.getValue();
            if(noteTypeValue.equals(IGNORE_OPTION)) {
                return null;
            } else {
                List<DocumentNoteType> noteTypes = DocumentNoteUtilities.getAllNoteTypes();
                for(DocumentNoteType type : noteTypes) {
                    if(type.getCode().equals(noteTypeValue.getName())) {
                        return type;
                    }
                }
                throw new IllegalStateException("The meta-data (name: " + noteTypeValue.getLabel() + ", code: " + noteTypeValue.getName()
                        + ") was deserialized but no note of that type was found!");
            }
        }

        @Override
        public Element toXML() {
            // Adds the columns after the base content, under COLUMNS_ELEMENT, where the Element
            // constructor reads them.
            Element root = super.toXML();
            Element columnsElement = new Element(COLUMNS_ELEMENT);
            for(ColumnOptionValue column : columns) {
                columnsElement.addContent(XMLSerializer.classToXML("column", column));
            }
            root.addContent(columnsElement);
            return root;
        }
    }


    /**
     * Adds a "Determine Characteristics" checkbox that enables a button opening the primer
     * operation's options. typeOptions is also kept so updateVisibility can set its type combo.
     */
    private static class PrimerImportOptions extends Options {
        BooleanOption determineCharacteristics;
        ButtonOption characteristicsButton;
        Options typeOptions;

        public PrimerImportOptions(Options typeOptions) {
            beginAlignHorizontally(null, false);
            determineCharacteristics = addBooleanOption("shouldDetermineCharacteristicsBooleanOption", "Determine Characteristics", false);
            this.typeOptions = typeOptions;
            final SimpleListener listener;
            determineCharacteristics.addChangeListener(listener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    // characteristicsButton is assigned below, before the listener is first fired
                    // by hand.
                    characteristicsButton.setEnabled(determineCharacteristics.getValue());
                }
            });
            if (this.typeOptions != null) {
                addChildOptions("determineCharacteristisOptions", "Characteristics", "", this.typeOptions);
                characteristicsButton = addButtonOption("showDetermineCharacteristicsButtonOption", "", "Options...");
                characteristicsButton.addDependentChildOptions(typeOptions, "Determine Characteristics");
            }
            endAlignHorizontally();
            // Fired once so the button starts disabled, matching the unchecked box.
            listener.objectChanged();


        }
    }
    private static class SequenceImportOptions extends Options {
    }

    /**
     * Non-static so it can read the outer rows and title.
     */
    private class PreviewOptions extends Options {
        private JPanel panel;
        private SequencePreview preview;

        @SuppressWarnings("unchecked")
        public PreviewOptions() {
            // The preview gets up to MAX_SAMPLED_ROWS rows, including the heading row.
            preview = new SequencePreview(rows.subList(0, Math.min(rows.size(), MAX_SAMPLED_ROWS)));
        }

        @Override
        protected JPanel createPanel() {
            panel = new GPanel(new BorderLayout());
            // The panel takes the preview's preferred size.
            panel.setPreferredSize(preview.getComponent().getPreferredSize());
            JComponent previewComponent = preview.getComponent();

            panel.add(previewComponent, BorderLayout.CENTER);
            // The title goes above the preview in gray, indented 10 pixels.
            JLabel title = new JLabel(ImportOptions.this.title);
            title.setForeground(Color.GRAY);
            title.setBorder(new EmptyBorder(0, 10, 0, 0));
            panel.add(title, BorderLayout.NORTH);
            return panel;
        }

    }

    /**
     * Parses a cell for an ordinary document field. Enumerated fields are matched against their
     * allowed values, and other fields by value type. Passing null options makes createFieldOption
     * give it a plain combo with no button.
     */
    static class DocumentFieldParser<OutputType> extends FieldParser<EvaluableOptions<?>, OutputType> {

        private final DocumentField field;

        public DocumentFieldParser(DocumentField field) {
            super(null);
            this.field = field;
        }

        @Override
        @SuppressWarnings({"unchecked"})
        public OutputType parse(String s) throws ImportParseException {
            try {
                if(field.isEnumeratedField()) {
                    return (OutputType)FieldValueParser.parse(s, field.getEnumerationValues());
                } else {
                    return (OutputType)FieldValueParser.parse(s, field.getValueType());
                }
            } catch (ParseException e1) {
                // The message names the field as "a <name> field" and keeps the cell text for the
                // row error.
                throw new ImportParseException("a " + field.getName() + " field", s, e1);
            }
        }
    }

    /**
     * Parses date cells with the user's format from DateFormatOptions, which createFieldOption
     * adds behind the field's button.
     */
    static class DateFieldParser extends FieldParser<DateFormatOptions, Date> {
        public DateFieldParser() {
            super(new DateFormatOptions());
        }

        @Override
        public Date parse(String s) throws ImportParseException {
            // The format is read on each parse, so a format change applies to every later row.
            String format = options.getFormatString();
            try {
                return new SimpleDateFormat(format).parse(s);
            } catch (ParseException e) {
                // Carries the cell, the format and an example value so the error can show the
                // expected form.
                throw new DateImportParseException(s, format, options.getExample(), e);
            }
        }
    }

    /**
     * Links a field's column combo to its parser. getFieldValue uses the combo to choose the cell
     * and the parser to convert it.
     */
    static class FieldOption<OutputType> {
        public final ComboBoxOption<OptionValue> comboBox;
        public final DocumentField field;
        public final FieldParser<? extends Options, ? extends OutputType> parser;

        private FieldOption(ComboBoxOption<OptionValue> comboBox,
                            DocumentField field, FieldParser<? extends Options,
                ? extends OutputType> parser) {
            this.comboBox = comboBox;
            this.field = field;
            this.parser = parser;
        }
    }

    /**
     * Options may be null. createFieldOption takes null to mean the field needs no settings
     * button.
     */
    abstract static class FieldParser<OptionsType extends EvaluableOptions<?>, OutputType> {
        protected OptionsType options;

        public FieldParser(OptionsType options) {
            this.options = options;
        }

        public OptionsType getOptions() {
            return options;
        }

        public abstract OutputType parse(String value) throws ImportParseException;
    }

    /**
     * Builds an ordinal from n + 1 followed by a space. For example, n = 1 gives "2nd " and n = 10
     * gives "11th ".
     */
    private static String ordinalPrefix(int n) {
        String nPlusOne = "" + (n + 1);
        String suffix;
        // Two-digit numbers starting with 1 (10 to 19) take "th" before the last-digit checks, so
        // 11 becomes "11th", not "11st".
        if (nPlusOne.length() == 2 && nPlusOne.startsWith("1")) {
            suffix = nPlusOne + "th";
        } else if(nPlusOne.endsWith("1")) {
            suffix = nPlusOne + "st";
        } else if(nPlusOne.endsWith("2")) {
            suffix = nPlusOne + "nd";
        } else if(nPlusOne.endsWith("3")) {
            suffix = nPlusOne + "rd";
        } else {
            suffix = nPlusOne + "th";   
        }
        return suffix + " ";
    }
}
