/*
 * Builds the dialog options for importing spreadsheet metadata onto documents in the selected
 * database folder: one dropdown pairs a document field with a spreadsheet column to match rows,
 * tabbed previews show the raw sheet or the result, and a mapping section assigns columns to
 * metadata fields. The constructor reads the first row and lays out placeholder controls;
 * refreshFromFile must then read the whole file, fill the dropdowns and enable preview updates.
 * After that, each change to the criteria, tab or mappings schedules a preview rebuild on a
 * SwingWorker, which stores its model and data in shared atomic references.
 * areValuesGoodEnoughToContinue reads that stored model to block or confirm the import, then saves
 * recent match fields and mapping categories to user preferences.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.google.gag.annotation.remark.Hack;
import com.sorting.text.StringComparator;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.SwingWorker;

import jebl.util.ProgressListener;

import org.jdom.Verifier;
import org.virion.jam.util.SimpleListener;

public final class MetadataImportOptions extends Options{
    
    /**
     * getSortedFields drops fields whose value type is in this list. It uses List.contains on
     * Class objects, so only these exact classes are excluded, not their subclasses.
     */
    private static final Class<?>[] EXCLUDED_FIELD_TYPES = {Date.class, List.class, Boolean.class, Percentage.class};
    private static final String MATCH_DOCUMENT_FIELD_KEY = "matchCriteriaDocumentField";
    private static final String MATCH_SPREADSHEET_COLUMN_KEY = "matchCriteriaSpreadsheetColumn";
    private static final String COLUMN_OPTION_PREFIX = "columnOption";
    private static final String PREVIEW_SPREADSHEET_KEY = "previewSpreadsheet";
    private static final String PREVIEW_RESULT_KEY = "previewResult";
    /**
     * Applied to both match dropdowns so the two controls share one preferred width.
     */
    private static final int DROPDOWN_WIDTH = 175;
    private final ComboBoxOption<OptionValue> documentFieldOption;
    /**
     * Null until populateFieldOptions first runs, and after that never rebuilt. selectMatchField
     * and hasMatchField iterate it, so they need refreshFromFile to have run first.
     */
    private List<OptionValue> documentFieldValues;
    private static final String MATCH_FIELD_CODE_PREFIX = "matchCriteriaFieldCode_";
    private final ComboBoxOption<OptionValue> spreadsheetColumnOption;
    /**
     * Null until ensureColumnOptions or setShowColumnNumbers fills it. Each entry's name is
     * MATCH_COLUMN_INDEX_PREFIX plus the zero-based column index, and entries follow header order.
     */
    private List<OptionValue> spreadsheetColumnValues;
    private static final String MATCH_COLUMN_INDEX_PREFIX = "matchCriteriaColumnIndex_";
    private final PreviewOptions spreadsheetPreview;
    private final PreviewOptions resultPreview;
    private final Option previewPageChooser;
    private final MetadataColumnMappingOptions columnMappingOptions;
    /**
     * Written together with previewData by storePreviewResult from worker threads and read on the
     * UI thread. Null means no preview has finished yet, which the accessors below and
     * areValuesGoodEnoughToContinue treat as not ready.
     */
    private final AtomicReference<MetadataPreviewPanel.PreviewModel> previewModel = new AtomicReference<>(null);
    private final AtomicReference<MetadataPreviewData> previewData = new AtomicReference<>();
    private final SpreadsheetImporter metadataParser;
    /**
     * Chooses the column title style in populateColumnOptions and is passed to the preview
     * builders.
     */
    private boolean showColumnNumbers = true;
    /**
     * Set only when refreshFromFile succeeds. Until then onOptionsChanged ignores change events,
     * so listeners that fire while the placeholder dropdowns are built start no preview workers.
     */
    private boolean previewGenerated = false;

    /**
     * Caps how many recent match fields are read back and how many mapping categories are saved.
     */
    static final int MAX_LAST_USED_ENTRIES = 5;
    private static final String LAST_USED_MATCH_CRITERIA_KEY = "lastUsedMatchCriteria";
    static final String LAST_USED_MAPPING_CATEGORY_KEY = "lastUsedMappingCategory";
    /**
     * Recently used match fields in preference order. They head the dropdown, and
     * saveLastUsedFields reorders and persists them on a successful continue.
     */
    private List<FieldWrapperValue> matchableFields;

    /**
     * Throws DocumentImportException when the file is missing or cannot be parsed, and puts the
     * file path in the message.
     */
    public MetadataImportOptions(Format format, File file) throws DocumentImportException {
        try {
            metadataParser = new SpreadsheetImporter(file, format);
            // The parser reports whether it is waiting for database indexing, and the active
            // preview panel shows the matching placeholder text. invokeNowOrWait runs the update
            // on the event thread. The active tab is looked up when the event fires, not when the
            // listener is registered.
            metadataParser.addListener(awaitingDatabase -> ThreadUtilities.invokeNowOrWait(() -> {
                MetadataPreviewPanel previewPanel = (MetadataPreviewPanel)getActivePreviewOptions().previewComponent.getComponent();
                if (awaitingDatabase) {
                    previewPanel.showPlaceholderComponent("Waiting for indexing to complete...");
                } else {
                    previewPanel.showPlaceholderComponent("Generating preview...");
                }
            }));
            // Only the first row is read here, which gives the header used to build the mapping
            // section at the end of the constructor. The full file is read later, in
            // refreshFromFile.
            metadataParser.readRows(1);
        } catch(FileNotFoundException fnfe) {
            throw new DocumentImportException("Cannot find file to parse metadata: " + file.getAbsolutePath());
        } catch (ParsingFailedException e) {
            throw new DocumentImportException("Failed to parse metadata for file: " + file.getAbsolutePath() + "\n" + e.getMessage());
        }

        Options criteriaTabOptions = addChildOptions("keyMatchingCriteriaSelectorComponent", "", "");
        criteriaTabOptions.beginAlignHorizontally();
        // Both dropdowns start with one placeholder value, the name field and an "undefined"
        // column, because the real lists need the database and the whole file. refreshFromFile
        // replaces them.
        FieldWrapperValue placeholderValue = new FieldWrapperValue(MetadataField.forField(DocumentField.NAME_FIELD));
        documentFieldOption = criteriaTabOptions.addComboBoxOption(MATCH_DOCUMENT_FIELD_KEY, "Match document",
                Collections.singletonList(placeholderValue), placeholderValue);
        documentFieldOption.setPreferredWidth(DROPDOWN_WIDTH);
        // A change of match field, like a change of match column below, triggers a debounced
        // preview rebuild through onOptionsChanged.
        documentFieldOption.addChangeListener(this::onOptionsChanged);
        OptionValue placeholderColumn = new OptionValue("undefined", "undefined");
        spreadsheetColumnOption = criteriaTabOptions.addComboBoxOption(MATCH_SPREADSHEET_COLUMN_KEY, "with spreadsheet column",
                Collections.singletonList(placeholderColumn), placeholderColumn);
        spreadsheetColumnOption.setPreferredWidth(DROPDOWN_WIDTH);
        spreadsheetColumnOption.addChangeListener(this::onOptionsChanged);
        criteriaTabOptions.addHelpButton("Document Match Criteria",
                "<html>To import metadata onto documents in Geneious, your file of metadata needs to have one field in " +
                        "common with the documents you want to import the data onto.  Geneious will use the values in this " +
                        "common field to match documents in the current folder with rows from the spreadsheet." +
                        "<br /><br />To match successfully, values must:" +
                        "<br />- be identical in the document and spreadsheet, including matched case (leading and trailing white space is trimmed)" +
                        "<br />- have a single match between the document and spreadsheet." +
                        "<br /><br /><b>Match Document Field with Spreadsheet Column</b>" +
                        "<br />In the first dropdown menu, select the Geneious document field that should be used to match the spreadsheet data. " +
                        "In the second dropdown menu, select the spreadsheet column that contains the matching data." +
                        "<br /><br />For example, if you have an \u2018ID\u2019 column in the first column of your spreadsheet that " +
                        "corresponds to the appropriate document names in Geneious, you should select to <b>Match document</b> [ Name ] " +
                        "<b>with spreadsheet column</b> [ID (column 1)]." +
                        "<br /><br />Note: Some Geneious document fields cannot be used as match criteria, such as dates, percentages and" +
                        " true-or-false values. These will be excluded from the dropdown menu.</html>");
        criteriaTabOptions.endAlignHorizontally();

        Options previewCategoryOptions = addChildOptions("previewCategoryComponent", "", "");
        spreadsheetPreview = new PreviewOptions(MetadataPreviewPanel.PreviewMode.SPREADSHEET_DATA, this);
        previewCategoryOptions.addChildOptions(PREVIEW_SPREADSHEET_KEY, "Spreadsheet", "", spreadsheetPreview);
        resultPreview = new PreviewOptions(MetadataPreviewPanel.PreviewMode.RESULT, this);
        previewCategoryOptions.addChildOptions(PREVIEW_RESULT_KEY, "Result Preview", "", resultPreview);
        // Shows the two previews as tabs. The chooser's value is the selected child key, which
        // getActivePreviewOptions compares against PREVIEW_RESULT_KEY, and switching tabs rebuilds
        // the preview for the tab now shown.
        previewPageChooser = previewCategoryOptions.addChildOptionsPageChooser("previewCategoryChooser", "", Collections.emptyList(),
            PageChooserType.TABBED_PANE, false);
        previewPageChooser.addChangeListener(this::onOptionsChanged);
        // The mapping section reads column choices from the parser, so it has to be built after
        // the first row has been read.
        columnMappingOptions = new MetadataColumnMappingOptions(this);
        addChildOptions("additionalMatchingCriteriaSelectorsComponent", "Metadata Mapping", "", columnMappingOptions);
    }


    /**
     * Reads every row, then fills both dropdowns and makes the first entry of each the default.
     * That entry is the most recent match field if any exist, otherwise the alphabetically first
     * field, and for columns it is column 1. Returns false and leaves the dropdowns unchanged when
     * no field is available; under tests that case throws instead. Parser failures are rethrown as
     * DocumentOperationException carrying only the cause.
     */
    public boolean refreshFromFile() throws DocumentOperationException {
        try {
            metadataParser.readAllRows();

            populateFieldOptions();
            // The list is empty when the selected service is not writable, retrieval failed, the
            // folder holds no documents, or every field has an excluded type.
            if (documentFieldValues.size() == 0) {
                // Empty folder
                if (TestGeneious.isRunningTest()) {
                    throw new IllegalStateException("Empty folder, no documents to apply changes!");
                }
                return false;
            }
            FieldWrapperValue value = (FieldWrapperValue) documentFieldValues.get(0);
            documentFieldOption.setPossibleValues(documentFieldValues);
            documentFieldOption.setDefaultValue(value);

            // Any column list already built, for example by setShowColumnNumbers, is kept rather
            // than rebuilt.
            ensureColumnOptions();
            if (spreadsheetColumnValues.size() == 0) {
                throw new IllegalStateException("Empty spreadsheet is not permitted. This should have been prevented upstream.");
            }
            OptionValue defaultValue = spreadsheetColumnValues.get(0);
            spreadsheetColumnOption.setPossibleValues(spreadsheetColumnValues);
            spreadsheetColumnOption.setDefaultValue(defaultValue);

            // Set last, so change events start previews only once both dropdowns hold real values.
            previewGenerated = true;
            return true;
        } catch(FileNotFoundException fe) {
            throw new DocumentOperationException("The input file cannot be found.", fe.getCause());
        } catch (ParsingFailedException e) {
            throw new DocumentOperationException("Error while parsing input file.", e.getCause());
        }
    }

    /**
     * Builds the column list only on first use.
     */
    private void ensureColumnOptions() {
        if(spreadsheetColumnValues == null) {
            populateColumnOptions();
        }
    }

    /**
     * Adds one entry per header cell. With column numbers shown, header "ID" at index 0 becomes
     * "ID (column 1)"; without them it becomes "Column 1". An empty sheet gives an empty list,
     * which refreshFromFile rejects.
     */
    private void populateColumnOptions() {
        spreadsheetColumnValues = new ArrayList<>();
        List<List<String>> spreadsheet = metadataParser.getRows();
        if(spreadsheet.size() > 0) {
            List<String> header = spreadsheet.get(0);
            for(int i = 0; i < header.size(); i++) {
                String title = showColumnNumbers ? String.format("%s (column %d)", header.get(i), i + 1) : "Column " + (i + 1);
                spreadsheetColumnValues.add(new OptionValue(MATCH_COLUMN_INDEX_PREFIX + i, title));
            }
        }
    }

    /**
     * Runs once, and later calls keep the cached list. Recent fields come first, then a divider,
     * then the remaining fields in name order. Example: fields Name, Organism and Sequence with
     * Organism stored as recent give Organism, divider, Name, Sequence.
     */
    private void populateFieldOptions() {
        if(documentFieldValues != null) {
            return;
        }
        List<FieldWrapperValue> unmatchableOptions = getSortedFields().stream().map(FieldWrapperValue::new).collect(Collectors.toList());
        matchableFields = getRecentlyUsedFields(unmatchableOptions);
        // The recent entries are the same objects taken from this list, so removing them leaves
        // each field listed exactly once.
        unmatchableOptions.removeAll(matchableFields);
        documentFieldValues = new ArrayList<>();
        if(matchableFields.size() > 0) {
            documentFieldValues.addAll(matchableFields);
            // The divider is a plain OptionValue, not a FieldWrapperValue, so
            // getSelectedFieldWrapper throws if it is ever the selected value.
            documentFieldValues.add(new OptionValue("divider", "", null));
        }
        documentFieldValues.addAll(unmatchableOptions);
    }

    /**
     * Reads keys lastUsedMatchCriteria0 to lastUsedMatchCriteria4. Each stored value is an option
     * name, which is the prefix plus a field code. Missing keys come back as "" and are skipped,
     * as are repeats and names that no current field has. The result keeps key order, with key 0
     * first.
     */
    private List<FieldWrapperValue> getRecentlyUsedFields(List<FieldWrapperValue> allFields) {
        Preferences preferences = Preferences.userNodeForPackage(getClass());
        List<FieldWrapperValue> recentlyUsed = new ArrayList<>();
        List<String> recentlyUsedNames = new ArrayList<>();
        for(int i = 0; i < MAX_LAST_USED_ENTRIES; i++) {
            String last = preferences.get(LAST_USED_MATCH_CRITERIA_KEY + i, "");
            if(!recentlyUsedNames.contains(last) && !last.isEmpty()) {
                allFields.stream().filter(p -> p.getName().equals(last)).findAny().ifPresent(f -> {
                    recentlyUsed.add(f);
                    recentlyUsedNames.add(f.getName());
                });
            }
        }
        return recentlyUsed;
    }

    /**
     * Removes excluded value types, then sorts by display name with StringComparator.
     */
    private List<MetadataField> getSortedFields() {
        List<Class<?>> excludedFieldTypeList = new ArrayList<>(Arrays.asList(EXCLUDED_FIELD_TYPES));
        return getAvailableFields().stream()
            .filter(f -> !excludedFieldTypeList.contains(f.getValueType()))
            .sorted((field1, field2) -> StringComparator.compare(field1.getName(), field2.getName()))
            .collect(Collectors.toList());
    }

    /**
     * Browses every document of the selected service and gathers the displayable fields found
     * across all of them. A service that is not writable, or a DatabaseServiceException (whose
     * stack trace is printed), gives an empty list, which refreshFromFile treats as nothing to
     * import onto.
     */
    Collection<MetadataField> getAvailableFields() {
        GeneiousService service = ServiceUtilities.getSelectedService();
        if(!(service instanceof WritableDatabaseService)) {
            return Collections.emptyList();
        }
        WritableDatabaseService database = (WritableDatabaseService) service;
        BasicSearchQuery query = Query.Factory.createBrowseQuery();
        try {
            List<AnnotatedPluginDocument> documents = database.retrieve(query, ProgressListener.EMPTY);
            final List<MetadataField> fieldList = new ArrayList<>();
            documents.forEach(d -> collectDocumentFields(d, fieldList));
            return fieldList;
        } catch (DatabaseServiceException e) {
            e.printStackTrace();  // todo: Handle exception?
            return Collections.emptyList();
        }
    }

    /**
     * Iterates the fields in a document and adds them to the supplied {@link List}, converting them into
     * wrapped values to be dealt with more easily in this class.
     *
     * @param document The {@link AnnotatedPluginDocument} to extract fields from.
     * @param fields   The {@link List} of known metadata fields in selected documents.
     */
    private void collectDocumentFields(AnnotatedPluginDocument document, List<MetadataField> fields) {
        List<DocumentField> recordFields = document.getExtendedDisplayableFields();
        for (DocumentField f : recordFields) {
            DocumentFieldAdapter field = MetadataField.forField(f);
            // The contains check keeps one entry per field, as judged by the adapter's equality,
            // in the order the fields are first seen.
            if (!fields.contains(field)) {
                fields.add(field);
            }
        }
    }

    /**
     * Selects the match field from code, such as a test. It throws IllegalArgumentException if
     * that field is not among the dropdown values.
     */
    void selectDocumentField(@Nonnull DocumentField documentField) {
        selectMatchField(MetadataField.forField(documentField));
    }

    /**
     * Skips columns that are blank in every loaded row, but keeps the original index in both the
     * key and the value so each choice still points at its file column. Example: header [ID, "",
     * Species] with column 1 blank gives keys columnOption0 and columnOption2.
     */
    private List<ImportOptions.ColumnOptionValue> getColumnOptionValues() {
        List<ImportOptions.ColumnOptionValue> columnOptionValues = new ArrayList<>();
        List<List<String>> spreadsheet = metadataParser.getRows();
        if(spreadsheet.size() > 0) {
            List<String> header = spreadsheet.get(0);
            for (int i = 0; i < header.size(); i++) {
                final int columnIndex = i;
                // exclude empty columns
                if (!spreadsheet.stream().allMatch(row -> row.get(columnIndex).isEmpty())) {
                    String headerCell = header.get(i);
                    // Drops each character that the XML Verifier rejects, such as most control
                    // characters below 0x20. Tab, newline and carriage return are kept.
                    headerCell = stripInvalidXmlChars(headerCell);
                    columnOptionValues.add(new ImportOptions.ColumnOptionValue(columnOptionKey(i), headerCell, i));
                }
            }
        }
        return columnOptionValues;
    }

    private static String stripInvalidXmlChars(String string) {
        StringBuilder cleanedString = new StringBuilder();
        for (int i = 0; i < string.length(); i++) {
            char charAt = string.charAt(i);
            if (Verifier.isXMLCharacter(charAt)) {
                cleanedString.append(charAt);
            }
        }
        return cleanedString.toString();
    }



    // Selects the match criteria option whose key is built from the given field's code.
    private void selectMatchField(@Nonnull MetadataField field) {
        OptionValue targetOption = null;
        String fieldCode = MATCH_FIELD_CODE_PREFIX + field.getCode();
        for (OptionValue value : documentFieldValues) {
            if (value.getName().equals(fieldCode)) {
                targetOption = value;
                break;
            }
        }
        // No match happens when the field is missing from the folder's documents or has an
        // excluded type.
        if(targetOption == null) {
            throw new IllegalArgumentException("Invalid match criteria field " + field.getCode());
        }
        documentFieldOption.setValue(targetOption);
    }


    /**
     * Takes a zero-based index that matches the option names built in populateColumnOptions. An
     * index at or past the header width throws IllegalArgumentException.
     */
    void selectSpreadsheetColumn(int index) {
        String optionKey = MATCH_COLUMN_INDEX_PREFIX + index;
        OptionValue targetValue = null;
        for(OptionValue value : spreadsheetColumnValues) {
            if(value.getName().equals(optionKey)) {
                targetValue = value;
                break;
            }
        }
        if(targetValue == null) {
            throw new IllegalArgumentException("Invalid input column index: " + index);
        }
        spreadsheetColumnOption.setValue(targetValue);
    }

    /**
     * Runs its checks in this order: base validation, a finished preview, at least one matched
     * document, at least one mapping, no errors, then confirmation of any overwrites. Under tests
     * no dialogs are shown, a missing preview throws, and pending overwrites simply return false.
     * Preferences are saved only when every check passes outside tests.
     */
    @Override
    public boolean areValuesGoodEnoughToContinue() {
        if(!super.areValuesGoodEnoughToContinue()) {
            return false;
        }

        MetadataPreviewPanel.PreviewModel model = previewModel.get();
        if(model == null) {
            if(TestGeneious.isRunningTest()) {
                throw new PreviewModelNotGeneratedException();
            }
            Dialogs.showMessageDialog("<html><b>Import data is still being generated.</b>" +
                    "<br /><br />Metadata can only be imported after the preview has been fully generated." +
                    "<br /><br /></html>", "Metadata Importer", getPanel(),
                    Dialogs.DialogIcon.INFORMATION
            );
            return false;
        }

        // This check and those after it read the model from the most recent finished preview.
        if (model.getMatchedDocumentCount() == 0) {
            if (!TestGeneious.isRunningTest()) {
                Dialogs.showMessageDialog(
                        "<html><b>Cannot import metadata as there are no matching documents.</b>" +
                                "<br /><br />To import metadata onto documents in Geneious, your file of metadata needs" +
                                " to have one field in common with the documents you want to import the data onto. " +
                                "Values must be identical in the document and spreadsheet, including matched case " +
                                "(leading and trailing white space is trimmed)." +
                                "<br /><br /></html>", "Metadata Importer", getPanel(),
                        Dialogs.DialogIcon.INFORMATION);
            }
            return false;
        }

        if(!hasMappedColumns()) {
            if(!TestGeneious.isRunningTest()) {
                Dialogs.showMessageDialog("<html><b>There is no metadata to import</b>" +
                        "<br /><br />Using the <b>Metadata Mapping</b> section, select at least one column in the " +
                        "spreadsheet" +
                        " to be applied onto the matching documents.</html>",
                        "Metadata Importer", getPanel(), Dialogs.DialogIcon.INFORMATION);
            }
            return false;
        }

        int errorCount = model.getErrorCount();
        if(errorCount > 0) {
            if(!TestGeneious.isRunningTest()) {
                Dialogs.showMessageDialog("<html><b>Cannot import metadata with the selected options.</b>" +
                        "<br /><br />There " + ((errorCount > 1) ? "are " : "is ") + errorCount + (" error" + ((errorCount == 1) ? "" : "s")) +
                        " to resolve before import can proceed - details of an error can be seen by hovering your mouse over the cell.</html>",
                        "Metadata Importer", getPanel(), Dialogs.DialogIcon.INFORMATION);
            }
            return false;
        }

        int overwriteCount = model.getOverwrittenDocumentCount();
        if(overwriteCount > 0) {
            if(TestGeneious.isRunningTest()) {
                return false;
            }
            // Choosing Cancel returns false. The string argument is the preference key behind the
            // don't-show-again checkbox.
            if(!Dialogs.showContinueCancelDialogWithDontShowAgain("<html><b>Some existing metadata will be overwritten by imported values.</b>" +
                    "<br /><br />If you choose to <b>Continue</b>, existing metadata will be overwritten with different values on " +
                    overwriteCount + " documents. The import cannot be undone, so you should only continue if this is" +
                    " expected. To check the data that will be overwritten,choose <b>Cancel</b> and look for the yellow highlighted cells in the <b>Results Preview</b> tab.",
                    "Metadata Importer", getPanel(), Dialogs.DialogIcon.WARNING, "ignoreOverwriteWarningAndWriteAnyway")) {
                return false;
            }
        }
        if(!TestGeneious.isRunningTest()) {
            savePreferences();
        }
        return true;
    }

    private void savePreferences() {
        saveLastUsedFields(Preferences.userNodeForPackage(getClass()));
        columnMappingOptions.saveLastUsedMappingCategories();
    }

    /**
     * Moves the chosen match field to the front of matchableFields, or inserts a new wrapper there
     * if it was not recent. Each entry is then written under lastUsedMatchCriteria plus its
     * position, using its option name. Example: recent [Name, Organism] with Organism chosen
     * becomes [Organism, Name], stored under keys 0 and 1.
     */
    private void saveLastUsedFields(Preferences preferences) {
        String matchCode = getSelectedFieldWrapper().field.getCode();
        Optional<FieldWrapperValue> selectMatch = matchableFields.stream().filter(v -> v.field.getCode().equals(matchCode)).findFirst();
        if (selectMatch.isPresent()) {
            FieldWrapperValue lastMatch = selectMatch.get();
            matchableFields.remove(lastMatch);
            matchableFields.add(0, lastMatch);
        } else {
            MetadataField fieldAdapter = Objects.requireNonNull(getSelectedField());
            matchableFields.add(0, new FieldWrapperValue(fieldAdapter));
        }
        matchableFields.subList(0, Math.min(MAX_LAST_USED_ENTRIES - 1, matchableFields.size()));
        for(int i = 0; i < matchableFields.size(); i++) {
            preferences.put(LAST_USED_MATCH_CRITERIA_KEY + i, matchableFields.get(i).getName());
        }
    }

    /**
     * Throws IllegalStateException when the selected value is not a field wrapper, such as the
     * divider.
     */
    private FieldWrapperValue getSelectedFieldWrapper() {
        OptionValue selected = documentFieldOption.getValue();
        if(!(selected instanceof FieldWrapperValue)) {
            throw new IllegalStateException("Cannot select a non-FieldValueWrapper value as match criteria!");
        }
        return (FieldWrapperValue) selected;
    }

    /**
     * Builds the full criteria only to count the mappings from every mapping row.
     */
    private boolean hasMappedColumns() {
        return buildImportCriteria().getMappings().size() > 0;
    }

    /**
     * The preview tab is resolved when the runnable runs, not when it is scheduled, so a tab
     * switch during the delay rebuilds the tab now showing.
     */
    private final Runnable refreshRunnable = () -> getActivePreviewOptions().generatePreview(this);

    /**
     * Does nothing until refreshFromFile has succeeded. After that it hands refreshRunnable to
     * CallSoon with a delay argument of 100 rather than rebuilding at once.
     */
    void onOptionsChanged()  {
        if(!previewGenerated) {
            return;
        }
        CallSoon.add(refreshRunnable, 100, true);
    }

    SpreadsheetImporter getParser() {
        return metadataParser;
    }

    /**
     * Rebuilds the column titles in the new style and reselects the entry at the same position.
     * Option names depend only on the index, so the chosen column is kept: with column 1 selected,
     * "ID (column 1)" becomes "Column 1".
     */
    void setShowColumnNumbers(boolean showColumnNumbers) {
        this.showColumnNumbers = showColumnNumbers;
        int optionIndex = spreadsheetColumnOption.getPossibleOptionValues().indexOf(spreadsheetColumnOption.getValue());
        populateColumnOptions();
        spreadsheetColumnOption.setPossibleValues(spreadsheetColumnValues);
        spreadsheetColumnOption.setValue(spreadsheetColumnValues.get(optionIndex));
    }

    /**
     * Delegates to getSelectedFieldWrapper, so when the divider is selected it throws rather than
     * returning null.
     */
    @Nullable
    private MetadataField getSelectedField() {
        return getSelectedFieldWrapper().field;
    }

    /**
     * The dropdown position equals the zero-based file column, because populateColumnOptions adds
     * one entry per header cell in order. The third entry gives index 2.
     */
    private int getSelectedColumnIndex() {
        return spreadsheetColumnOption.getPossibleOptionValues().indexOf(spreadsheetColumnOption.getValue());
    }

    /**
     * Builds a new ColumnMapping each call from the selected match field and column plus the
     * mappings of every row in the mapping section. Preview workers call it from their background
     * threads, and validation and the table builder call it on the UI thread.
     */
    ColumnMapping buildImportCriteria() {
        ColumnMapping importCriteria = new ColumnMapping();
        importCriteria.setMatchCriteria(getSelectedField(), getSelectedColumnIndex());

        for(Options noteOptions : columnMappingOptions.getValues()) {
            ImportOptions.AdditionalNoteFieldAndColumnOptions options = (ImportOptions.AdditionalNoteFieldAndColumnOptions)noteOptions;
            importCriteria.addMappings(options.getColumnMappings());
        }

        return importCriteria;
    }

    /**
     * Any chooser value other than the result key, including no value, selects the spreadsheet
     * preview.
     */
    private PreviewOptions getActivePreviewOptions() {
        return PREVIEW_RESULT_KEY.equals(previewPageChooser.getValueAsString()) ? resultPreview : spreadsheetPreview;
    }

    /**
     * Worker threads call this. The lock stops two workers from interleaving their writes, so the
     * stored model and data always come from the same worker.
     */
    private synchronized void storePreviewResult(MetadataPreviewPanel.PreviewModel previewModel, MetadataPreviewData previewData) {
        this.previewModel.set(previewModel);
        this.previewData.set(previewData);
    }

    /**
     * Like the two accessors below, throws PreviewModelNotGeneratedException until some worker has
     * stored a model. It returns the model's overwritten-document count.
     */
    protected int getPreviewMatchCount() {
        if(previewModel.get() == null) {
            throw new PreviewModelNotGeneratedException();
        }
        return previewModel.get().getOverwrittenDocumentCount();
    }

    public int getPreviewErrorCount() {
        if(previewModel.get() == null) {
            throw new PreviewModelNotGeneratedException();
        }
        return previewModel.get().getErrorCount();
    }

    public int getPreviewOverwriteCount() {
        if(previewModel.get() == null) {
            throw new PreviewModelNotGeneratedException();
        }
        return previewModel.get().getOverwriteCount();
    }

    /**
     * Returns null until a preview has finished.
     */
    public MetadataPreviewData getPreviewData() {
        return previewData.get();
    }

    /**
     * True once a worker has stored a model. isPreviewReady below instead reports whether
     * refreshFromFile has filled the dropdowns.
     */
    public boolean isPreviewGenerated() {
        return this.previewModel.get() != null;
    }

    public boolean isPreviewReady() {
        return this.previewGenerated;
    }

    /**
     * The option name is MATCH_FIELD_CODE_PREFIX plus the field code, and the lookups and stored
     * preferences use it. The label is the field's display name, and the wrapped field feeds the
     * match criteria.
     */
    private static final class FieldWrapperValue extends OptionValue {

        private final MetadataField field;

        private FieldWrapperValue(@Nonnull MetadataField field) {
            super(MATCH_FIELD_CODE_PREFIX + field.getCode(), field.getName(), "");
            this.field = field;
        }
    }

    /**
     * One instance per tab, each with its own panel and its own record of its latest worker.
     */
    static final class PreviewOptions extends Options {
        private final Option previewComponent;
        /**
         * Holds the worker that most recently began computing. done() redraws only for that
         * worker, so results from runs that were overtaken are not drawn.
         */
        private final AtomicReference<SwingWorker<Boolean, Void>> activeWorker = new AtomicReference<SwingWorker<Boolean, Void>>() ;

        PreviewOptions(@Nonnull final MetadataPreviewPanel.PreviewMode previewMode, final MetadataImportOptions importOptions) {
            previewComponent = addCustomComponent(() -> new MetadataPreviewPanel(previewMode, importOptions));
        }

        private void generatePreview(final MetadataImportOptions importOptions) {

            // The panel is fetched and its placeholder set on the event thread, and this call
            // waits for that, so the panel reference is ready before the worker starts.
            final MetadataPreviewPanel panel = (MetadataPreviewPanel) ThreadUtilities.invokeNowOrWait(() -> {
                MetadataPreviewPanel previewPanel = (MetadataPreviewPanel)previewComponent.getComponent();
                previewPanel.showPlaceholderComponent("Generating Preview...");
                return previewPanel;
            });

            SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {

                MetadataPreviewPanel.PreviewModel previewModel;

                // Runs in the background. It marks this worker as active, builds the lookup from
                // the parser with the current criteria, turns it into a model through the panel,
                // and stores both on the import options. The store happens even if a newer worker
                // has started, so validation always sees the last finished result.
                protected Boolean computePreview() throws Exception {
                    // populate preview
                    activeWorker.set(this);
                    MetadataPreviewData previewData = importOptions.getParser().buildLookup(
                            importOptions.buildImportCriteria(),
                            importOptions.showColumnNumbers
                    );
                    previewModel = panel.generatePreviewEntryData(previewData, importOptions.showColumnNumbers);
                    importOptions.storePreviewResult(previewModel, previewData);
                    return true;
                }

                @Override
                protected void done() {
                    // Runs on the event thread. If computePreview threw, previewModel is still
                    // null and the error component is shown instead of the table.
                    if (this.equals(activeWorker.get())) {
                        if (importOptions.previewData == null || previewModel == null) {
                            panel.showErrorComponent();
                        } else {
                            // Draws the stored model together with criteria rebuilt from the
                            // current option values.
                            panel.generatePreviewTableContent(previewModel, importOptions.buildImportCriteria(), importOptions.showColumnNumbers);
                        }
                    }
                }

                @Override
                protected Boolean doInBackground() throws Exception {
                    return computePreview();
                }
            };
            worker.execute();
        }
    }

    /**
     * Holds the list of mapping rows. Every row is built from the column choices taken from the
     * header row.
     */
    private static class MetadataColumnMappingOptions extends Options {

        private final MultipleOptions mappingOptions;

        private MetadataColumnMappingOptions(final MetadataImportOptions importOptions) {
            List<ImportOptions.ColumnOptionValue> columnOptions = importOptions.getColumnOptionValues();
            this.mappingOptions = addMultipleOptions("extraNotesOptions", new ImportOptions.AdditionalNoteFieldAndColumnOptions(columnOptions, true), false);
            // Runs when rows are added or removed. It attaches a mapping-change listener to every
            // current row, so edits inside a row also reach onOptionsChanged, and then asks for a
            // preview rebuild.
            mappingOptions.addChangeListener(() -> {
                for(Options extraNoteOption : mappingOptions.getValues()) {
                    ImportOptions.AdditionalNoteFieldAndColumnOptions options = (ImportOptions.AdditionalNoteFieldAndColumnOptions)extraNoteOption;
                    SimpleListener listener = importOptions::onOptionsChanged;
                    options.addMappingChangeListener(listener);
                }
                importOptions.onOptionsChanged();
            });
        }

        public List<Options> getValues() {
            return mappingOptions.getValues();
        }

        public ImportOptions.AdditionalNoteFieldAndColumnOptions addMappingValue() {
            // Adds a new mapping row and returns it cast to the row type. createNoteOptions calls
            // it.
            return (ImportOptions.AdditionalNoteFieldAndColumnOptions) mappingOptions.addValue(false);
        }

        public ImportOptions.AdditionalNoteFieldAndColumnOptions getMasterMappingOptions() {
            return (ImportOptions.AdditionalNoteFieldAndColumnOptions) mappingOptions.getMasterOptions();
        }

        /**
         * Starts from the category order of the first row's category list. For up to five rows in
         * row order, it moves each row's selected category to the front, keeps the first five, and
         * writes them under lastUsedMappingCategory keys. Example: categories [A,B,C,D,E,F] with
         * rows choosing C then E give [E,C,A,B,D,F], which saves E,C,A,B,D.
         */
        @Hack
        public void saveLastUsedMappingCategories() {
            Preferences preferences = Preferences.userNodeForPackage(ImportOptions.AdditionalNoteFieldAndColumnOptions.class);

            List<Options> cachedOptions = mappingOptions.getValues();
            List<String> orderedCategories;
            if(cachedOptions.size() > 0) {
                orderedCategories = ((ImportOptions.AdditionalNoteFieldAndColumnOptions)cachedOptions.get(0)).getCategoryValues()
                        .stream().map(OptionValue::getName).collect(Collectors.toList());
            } else {
                orderedCategories = new ArrayList<>();
            }

            for (int i = 0; i < Math.min(MAX_LAST_USED_ENTRIES, cachedOptions.size()); i++) {
                ImportOptions.AdditionalNoteFieldAndColumnOptions options = (ImportOptions.AdditionalNoteFieldAndColumnOptions)cachedOptions.get(i);

                ImportOptions.AdditionalNoteFieldAndColumnOptions.NoteFieldOptions noteOptions = options.getNoteFieldOptions();
                // A row with no category chosen has no note field options and adds nothing to the
                // order.
                if(noteOptions == null) {
                    // Don't store unselected categories
                    continue;
                }
                String lastUsed = noteOptions.getCategoryName();
                orderedCategories.remove(lastUsed);
                orderedCategories.add(0, lastUsed);
            }

            orderedCategories = orderedCategories.subList(0, Math.min(orderedCategories.size(), MAX_LAST_USED_ENTRIES));
            for (int i = 0; i < orderedCategories.size(); i++) {
                preferences.put(LAST_USED_MAPPING_CATEGORY_KEY + i, orderedCategories.get(i));
            }
        }

        /**
         * Help text for the mapping section.
         */
        public String getOptionsHelp() {
            return "<html><b>Mapping Spreadsheet Columns to Metadata Fields</b>" +
                    "<br /><br />Specify which columns in your spreadsheet should be imported, by assigning" +
                    " spreadsheet columns to Geneious metadata fields in the " +
                    "Metadata Mapping section.<br /><br />Select the <b>Metadata</b> type that you wish to" +
                    " import onto in the dropdown. For Geneious metadata fields such as Name, Description, " +
                    "Accession, Organism, Notes, etc., select <b>Standard Fields</b>. To import data onto a " +
                    "custom field, the <b>Metadata</b> type needs to be created in Geneious before you import. " +
                    "This can be done via <b>Info</b> -> <b>Edit Metadata Types</b> on any document.<br /><br />" +
                    "Assign the columns you wish to import from your spreadsheet via the <b>Fields</b> button. " +
                    "For each mapped metadata field, the import operation will apply the value in the matching row " +
                    "of the selected spreadsheet column to the corresponding metadata field. The <b>Result Preview" +
                    "</b> table will be updated automatically when spreadsheet columns are assigned to Metadata fields. " +
                    "<br /><br />The preview table will be updated automatically to reflect the results of your mappings here.</html>";
        }
    }


    /**
     * Maps an input column to a document field within the given mapping category. The column referred to is the
     * index of the column in the input file.
     *
     * @param _field  the mapping category to import data into.
     * @param target the document field the data should be imported into.
     * @param columnIndex the index of the column to import data from.
     */
    void setColumnMappingForField(String _field, DocumentField target, int columnIndex) {
        // Delegates using the target field's code.
        setColumnMappingForCode(_field, target.getCode(), columnIndex);
    }


    /**
     * Reuses the first row whose selected category matches, or adds a row and selects that
     * category. It then maps the target code to the zero-based column, and it relies on the new
     * row having note field options once the category is set.
     */
    void setColumnMappingForCode(String field, String target, int columnIndex) {
        ImportOptions.AdditionalNoteFieldAndColumnOptions optionsForField = findNoteOptions(field);
        if(optionsForField == null) {
            optionsForField = createNoteOptions(field);
        }
        optionsForField.getNoteFieldOptions().mapFieldToColumn(target, columnIndex);
    }

    private ImportOptions.AdditionalNoteFieldAndColumnOptions createNoteOptions(String field) {
        ImportOptions.AdditionalNoteFieldAndColumnOptions additionalOptions = columnMappingOptions.addMappingValue();
        additionalOptions.selectCategory(field);
        return additionalOptions;
    }

    /**
     * Returns the first row whose selected category equals the given name, or null if there is
     * none. Rows without a category are skipped.
     */
    private ImportOptions.AdditionalNoteFieldAndColumnOptions findNoteOptions(String _field) {
        List<Options> existingOptions = columnMappingOptions.getValues();
        ImportOptions.AdditionalNoteFieldAndColumnOptions  optionsForField = null;
        for (Options existingOption : existingOptions) {
            ImportOptions.AdditionalNoteFieldAndColumnOptions options = (ImportOptions.AdditionalNoteFieldAndColumnOptions) existingOption;
            ImportOptions.AdditionalNoteFieldAndColumnOptions.NoteFieldOptions noteOptions = options.getNoteFieldOptions();
            if (noteOptions != null && _field.equals(noteOptions.getCategoryName())) {
                optionsForField = options;
                break;
            }
        }
        return optionsForField;
    }

    /**
     * Example: index 3 gives "columnOption3". getColumnOptionValues uses these keys for the
     * mapping column choices.
     */
    static String columnOptionKey(int columnIndex) {
        return COLUMN_OPTION_PREFIX + columnIndex;
    }

    /**
     * Compares against option names, which are the prefix plus the field code, so
     * documentFieldValues must already be filled by refreshFromFile.
     */
    boolean hasMatchField(String fieldCode) {
        return documentFieldValues.stream().anyMatch(f -> f.getName().equals(MATCH_FIELD_CODE_PREFIX + fieldCode));
    }

    /**
     * Returns a new list, so changes to it leave the dropdown's list untouched.
     */
    List<OptionValue> getSpreadsheetColumnValues() {
        return new ArrayList<>(spreadsheetColumnValues);
    }

    /**
     * Delegates to the master row of the mapping list.
     */
    boolean isMappedField(String fieldCode) {
        return columnMappingOptions.getMasterMappingOptions().isFieldMapped(fieldCode);
    }

    /**
     * Thrown by the preview-count accessors and, under tests, by areValuesGoodEnoughToContinue
     * when no preview model has been stored.
     */
    public static class PreviewModelNotGeneratedException extends RuntimeException {
        public PreviewModelNotGeneratedException() {
            super("Preview panel has not generated a result before accessing result data!");
        }
    }
}
