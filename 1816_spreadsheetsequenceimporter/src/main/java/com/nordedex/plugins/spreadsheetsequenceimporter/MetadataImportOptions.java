/*
 * Builds the options dialog that applies metadata from a delimited spreadsheet onto documents in
 * the selected writable database service. The constructor parses the spreadsheet first. It then
 * lays out three parts: a selector that pairs a document field with a spreadsheet column, two
 * preview tabs, and a section that maps columns to metadata fields. prepareOptions must run next;
 * it fills both combo boxes and sets initialised, and schedulePreview ignores every change until
 * then. After that, each change in the selectors, the tab chooser or the mappings queues a refresh
 * that runs a SwingWorker. The worker asks the reader to prepare data from buildColumnMapping and
 * stores the preview result. areValuesGoodEnoughToContinue reads that stored result to allow or
 * block the import, and on success outside tests it saves recently used choices to user
 * Preferences.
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
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.google.gag.annotation.remark.Hack;
import com.strings.compare.StringOrder;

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

/**
 * This class aims to facilitate the input parameters for importing Metadata onto existing Geneious documents,
 * using a Tabular spreadsheet for providing the Metadata values
 */
public class MetadataImportOptions extends Options {
    
    /**
     * These are the Geneious document field types that can't be used as basis for matching documents.
     */
    private static final Class<?>[] SUPPORTED_TYPES_NOT_MATCHABLE = new Class<?>[] {
            Date.class, List.class, Boolean.class, Percentage.class
    };

    /**
     * Option names of the two match selector combo boxes inside the horizontally aligned child
     * options.
     */
    private static final String DOCUMENT_FIELD_OPTION = "matchCriteriaDocumentField";
    private static final String SPREADSHEET_COLUMN_OPTION = "matchCriteriaSpreadsheetColumn";

    /**
     * Prefix for the names of the mapping column options; columnOptionName appends the zero-based
     * index, so index 3 gives "columnOption3".
     */
    private static final String COLUMN_OPTION = "columnOption";
    
    /**
     * Page names of the two preview tabs; activePreviewOptions compares the chooser's value string
     * with PREVIEW_RESULT_OPTION to pick the tab to refresh.
     */
    private static final String PREVIEW_SPREADSHEET_OPTION = "previewSpreadsheet";
    private static final String PREVIEW_RESULT_OPTION = "previewResult";
    
    /**
     * Preferred width applied to both the document field combo and the spreadsheet column combo.
     */
    private static final int PREFERRED_WIDTH = 175;

    /** Selector of the document field used to match the documents in the workspace */
    private final ComboBoxOption<Options.OptionValue> documentFieldCombo;
    /** List of match field options */
    private List<OptionValue> documentFieldValues;

    /** Prefix for the option names of match criteria fields */
    private static final String MATCH_FIELD_CODE_PREFIX = "matchCriteriaFieldCode_";

    /** Selector option containing the list of column names in the spreadsheet */
    private final ComboBoxOption<Options.OptionValue> columnCombo;
    /** List of spreadsheet columns that can be match fields */
    private List<Options.OptionValue> columnValues;

    /** Option value for column indexes options */
    private static final String MATCH_COLUMN_INDEX_PREFIX = "matchCriteriaColumnIndex_";

    /** Contains a preview view of the spreadsheet */
    private final PreviewOptions spreadsheetPreview;
    /** Contains a preview view of the results */
    private final PreviewOptions resultPreview;
    /** The Options.Option that allows user to swap between Spreadsheet and Result preview */
    private final Option previewChooser;

    /**
     * Column-to-metadata mapping section; its rows feed buildColumnMapping and its savePreferences
     * runs after a successful validation.
     */
    private MetadataColumnMappingOptions metadataMappingOptions;

    /**
     * Number of preference slots read for recent match fields, and the cap on mapping categories
     * saved; the slots are the key prefix plus 0 to 4.
     */
    static final int MAX_LAST_USED = 5;

    /** Preference Key for storing last used match criteria fields */
    private static final String LAST_USED_MATCH_CRITERIA = "lastUsedMatchCriteria";
    /**
     * Package-visible key prefix for the recently used mapping categories, written as
     * lastUsedMappingCategory0, lastUsedMappingCategory1 and so on.
     */
    static final String LAST_USED_MAPPING_CATEGORY = "lastUsedMappingCategory";


    /**
     * Recent match fields as read from preferences by ensureDocumentFieldValues;
     * storeRecentMatchFields reorders it so the selected field comes first before writing it back.
     */
    private List<FieldWrapperValue> recentMatchFields;
    /**
     * Spreadsheet source for the column labels, the mapping columns and the background preview
     * preparation.
     */
    private SpreadsheetReader reader;

    /**
     * Written by the preview worker through storePreviewResult and read by the validation getters;
     * while it is still null those getters throw PreviewModelNotGeneratedException.
     */
    private AtomicReference<MetadataPreviewPanel.PreviewResult> previewResultRef = new AtomicReference<>(null);
    /**
     * Latest PreprocessResult set by whichever preview worker last finished doInBackground; it
     * stays null until the first refresh.
     */
    private volatile AtomicReference<PreprocessResult> preprocessResult = new AtomicReference<>();
    /**
     * Chooses the column label style: "Header (column N)" when true, "Column N" when false; it is
     * also passed to the reader and the preview panel.
     */
    private boolean showColumnNumbers = true;
    /**
     * Set only at the end of a successful prepareOptions; until then schedulePreview returns
     * without queuing a refresh.
     */
    private boolean initialised = false;

    public MetadataImportOptions(Format delimitedFormat, File spreadsheet) throws DocumentImportException {

        // Both parse failures become DocumentImportException with the file's absolute path, so the
        // importer fails before any options are shown.
        try {
            reader = new SpreadsheetReader(spreadsheet, delimitedFormat);
            reader.loadRows(1);  // make sure parse is possible, catch failure here and not in "prepareOptions"
        } catch (FileNotFoundException e) {
            throw new DocumentImportException("Cannot find file to parse metadata: " + spreadsheet.getAbsolutePath());
        } catch (ParsingFailedException e) {
            throw new DocumentImportException("Failed to parse metadata for file: "
                    + spreadsheet.getAbsolutePath() + "\n" +  e.getMessage());
        }

        // The two combos and the help button share one child options block, laid out in a row
        // between beginAlignHorizontally and endAlignHorizontally.
        Options matchSelectors = addChildOptions("keyMatchingCriteriaSelectorComponent",
                "",
                "");
        matchSelectors.beginAlignHorizontally();

        // The combo starts with only the Name field as a placeholder; prepareOptions later
        // replaces the possible values with the matchable fields found in the selected service.
        FieldWrapperValue firstValue = new FieldWrapperValue(MetadataField.forDocumentField(DocumentField.NAME_FIELD));
        documentFieldCombo = matchSelectors.addComboBoxOption(DOCUMENT_FIELD_OPTION,
                "Match document",
                Collections.singletonList(firstValue),
                firstValue);
        documentFieldCombo.setPreferredWidth(PREFERRED_WIDTH);
        // Selection changes ask for a preview refresh, which has no effect before prepareOptions
        // sets initialised.
        documentFieldCombo.addChangeListener(this::schedulePreview);
        // Placeholder column value; prepareOptions swaps in the real column list, so
        // selectedColumnIndex reports 0 until then.
        Options.OptionValue firstColumn = new OptionValue("undefined", "undefined");
        columnCombo = matchSelectors.addComboBoxOption(SPREADSHEET_COLUMN_OPTION,
                "with spreadsheet column",
                Collections.singletonList(firstColumn),
                firstColumn);
        columnCombo.setPreferredWidth(PREFERRED_WIDTH);
        columnCombo.addChangeListener(this::schedulePreview);

        matchSelectors.addHelpButton("Document Match Criteria",
                "<html>To import metadata onto documents in Geneious, your file of metadata needs to have one field in " +
                        "common with the documents you want to import the data onto.  Geneious will use the values in " +
                        "this common field to match documents in the current folder with rows from the spreadsheet.<br />" +
                        "<br />To match successfully, values must:<br />- be identical in the document and spreadsheet, " +
                        "including matched case (leading and trailing white space is trimmed)<br />- have a single match " +
                        "between the document and spreadsheet.<br /><br /><b>Match Document Field with Spreadsheet Column</b><br />" +
                        "In the first dropdown menu, select the Geneious document field that should be used to " +
                        "match the spreadsheet data. In the second dropdown menu, select the spreadsheet column that " +
                        "contains the matching data.<br /><br />For example, if you have an \u2018ID\u2019 column in the " +
                        "first column of your spreadsheet that corresponds to the appropriate document names in Geneious, " +
                        "you should select to <b>Match document</b> [ Name ] <b>with spreadsheet column</b> [ID (column 1)].<br /><br />" +
                        "Note: Some Geneious document fields cannot be used as match criteria, such as dates, percentages and " +
                        "true-or-false values. These will be excluded from the dropdown menu.</html>");

        matchSelectors.endAlignHorizontally();

        // Each PreviewOptions receives this instance so its worker can call buildColumnMapping and
        // getReader when it refreshes.
        Options previewOptions = addChildOptions("previewCategoryComponent", "", "");
        spreadsheetPreview = new PreviewOptions(MetadataPreviewPanel.PreviewMode.SPREADSHEET_DATA, this);
        previewOptions.addChildOptions(PREVIEW_SPREADSHEET_OPTION, "Spreadsheet", "", spreadsheetPreview);
        resultPreview = new PreviewOptions(MetadataPreviewPanel.PreviewMode.RESULT, this);
        previewOptions.addChildOptions(PREVIEW_RESULT_OPTION, "Result Preview", "", resultPreview);
        // Tabbed page chooser whose value string names the selected page, which
        // activePreviewOptions uses to decide which preview to refresh.
        previewChooser = previewOptions.addChildOptionsPageChooser("previewCategoryChooser",
                "",
                Collections.emptyList(),
                PageChooserType.TABBED_PANE,
                false);
        // Switching tabs refreshes the preview that has just become visible.
        previewChooser.addChangeListener(this::schedulePreview);
        
        // Built after the reader exists, because the mapping section's constructor calls
        // buildColumnOptionValues, which reads the reader's rows.
        metadataMappingOptions = new MetadataColumnMappingOptions(this);
        addChildOptions("additionalMatchingCriteriaSelectorsComponent", "Metadata Mapping", "",
                metadataMappingOptions);
    }



    /**
     * Returns false outside tests when no matchable document fields exist, so the caller can stop
     * the operation; in tests that case throws instead. An empty spreadsheet always throws.
     */
    public boolean prepareOptions() throws DocumentOperationException {
        // check spreadsheet file
        try {
            // Loads the whole file; the constructor only checked that the first row parses.
            reader.load();
            ensureDocumentFieldValues();
            // An empty list means no recent fields and no matchable fields, because the divider is
            // only added when recent fields exist.
            if (documentFieldValues.size() == 0) {
                if (TestGeneious.isRunningTest()) {
                    throw new IllegalStateException("Empty folder, no documents to apply changes!");
                } else {
                    // In production, we stop the progress of the current operation if there are no documents in the workspace
                    return false;
                }
            }
            // If recent fields exist, the first entry is the most recently used field; otherwise
            // it is the first matchable field in StringOrder order. Either way it is a
            // FieldWrapperValue, so the cast holds.
            FieldWrapperValue firstValue = (FieldWrapperValue) documentFieldValues.get(0);
            documentFieldCombo.setPossibleValues(documentFieldValues);
            documentFieldCombo.setDefaultValue(firstValue);

            // Now let's process the list of column from the spreadsheet file
            ensureColumnValues();
            if (columnValues.size() == 0) {
                throw new IllegalStateException("Empty spreadsheet is not permitted. This should have been prevented upstream.");
            }
            // The first column, index 0, becomes the default match column.
            Options.OptionValue firstValue1 = columnValues.get(0);
            columnCombo.setPossibleValues(columnValues);
            columnCombo.setDefaultValue(firstValue1);

        } catch (FileNotFoundException e) {
            // The rethrown exception carries the cause of the original exception, not the original
            // exception itself.
            throw new DocumentOperationException("The input file cannot be found.", e.getCause());
        } catch (ParsingFailedException e) {
            throw new DocumentOperationException("Error while parsing input file.", e.getCause());
        }
        // Only now may schedulePreview queue refreshes, since both combos hold real values at this
        // point.
        initialised = true;
        return true;
    }

    /**
     * Builds the column list only once; setShowColumnNumbers calls populateColumnValues directly
     * to rebuild the labels.
     */
    private void ensureColumnValues() {
        if(columnValues == null) {
            populateColumnValues();
        }
    }

    /**
     * Uses only the header row. Each entry's name is the prefix plus the zero-based index and its
     * label is one-based; for example, header "ID" at index 0 gives the name
     * matchCriteriaColumnIndex_0 and the label "ID (column 1)", or "Column 1".
     */
    private void populateColumnValues() {
        columnValues = new ArrayList<>();
        List<List<String>> rows = reader.getRows();
        // An empty sheet leaves the list empty, which prepareOptions rejects with
        // IllegalStateException.
        if (rows.size() > 0) {
            List<String> headers = rows.get(0);
            for (int i = 0; i < headers.size(); i++) {
                String name = showColumnNumbers ? String.format("%s (column %d)", headers.get(i), i + 1) : "Column " + (i + 1);
                columnValues.add(new OptionValue(MATCH_COLUMN_INDEX_PREFIX + i, name));
            }
        }
    }

    /**
     * Computed once per options instance, so documents added to the folder later do not change the
     * choices.
     */
    private void ensureDocumentFieldValues() {
        if (documentFieldValues != null) {
            return;
        }

        List<FieldWrapperValue> allMatchableValues = collectMatchableFields().stream()
                .map(FieldWrapperValue::new)
                .collect(Collectors.toList());
        // Recent fields are removed from the main list so each field appears only once, either
        // above the divider or below it.
        recentMatchFields = recentlyUsedMatchFields(allMatchableValues);
        allMatchableValues.removeAll(recentMatchFields);

        // First, build a list of possible matching criteria - document fields are baked-in, and the recently used options are pre-pended
        documentFieldValues = new ArrayList<>();
        // The divider is a plain OptionValue, not a FieldWrapperValue; selecting it makes
        // selectedFieldWrapper throw IllegalStateException.
        if (recentMatchFields.size() > 0) {
            documentFieldValues.addAll(recentMatchFields);
            // add a "divider" between recent and normal fields
            documentFieldValues.add(new OptionValue("divider", "", null));
        }

        documentFieldValues.addAll(allMatchableValues);
    }

    /**
     * Reads preference slots lastUsedMatchCriteria0 to lastUsedMatchCriteria4 in order. Empty and
     * repeated keys are skipped, and so are keys with no matching field in the current folder. The
     * stored values are option names, meaning the prefix plus the field code.
     */
    private List<FieldWrapperValue> recentlyUsedMatchFields(List<FieldWrapperValue> allMatchFields) {
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        List<FieldWrapperValue> recentFields = new ArrayList<>();
        List<String> recentKeys = new ArrayList<>();
        for(int i = 0; i < MAX_LAST_USED; i++) {
            String key = prefs.get(LAST_USED_MATCH_CRITERIA + i, "");
            if(recentKeys.contains(key)) {
                continue;
            }
            if(key.isEmpty()) {
                continue;
            }
            // Matches on the option name, which is the same string storeRecentMatchFields writes.
            Optional<FieldWrapperValue> foundValue = allMatchFields.stream().filter(v -> v.getName().equals(key)).findAny();
            foundValue.ifPresent(v -> {
                recentFields.add(v);
                recentKeys.add(v.getName());
            });
        }
        return recentFields;
    }

    /**
     * Drops fields whose value type equals one of SUPPORTED_TYPES_NOT_MATCHABLE, then sorts by
     * display name with StringOrder.
     */
    private List<MetadataField> collectMatchableFields() {
        // The array is copied into a list so the filter can use contains, which tests each value
        // type with equals.
        final List<Class<?>> excludedTypes = new ArrayList<>(Arrays.asList(SUPPORTED_TYPES_NOT_MATCHABLE));
        return collectDocumentFields().stream()
                .filter(f -> !excludedTypes.contains(f.getValueType()))
                .sorted((f1, f2) -> StringOrder.compare(f1.getName(), f2.getName()))
                .collect(Collectors.toList());
    }

    /**
     * Returns the fields from every document that a browse query finds in the selected service.
     * The result is empty when that service is not a WritableDatabaseService or when retrieval
     * fails, and prepareOptions then returns false.
     */
    Collection<MetadataField> collectDocumentFields() {
        GeneiousService activeService = ServiceUtilities.getSelectedService();
        if(!(activeService instanceof WritableDatabaseService)) {
            return Collections.emptyList();
        }
        WritableDatabaseService databaseService = (WritableDatabaseService)activeService;
        BasicSearchQuery query = Query.Factory.createBrowseQuery();
        try {
            // ProgressListener.EMPTY is passed, so no progress is reported during retrieval.
            List<AnnotatedPluginDocument> documents = databaseService.retrieve(query, ProgressListener.EMPTY);
            List<MetadataField> fields = new ArrayList<>();
            documents.forEach(doc -> addDocumentFields(doc, fields));
            return fields;
        } catch (DatabaseServiceException e) {
            // The failure is only printed; the caller sees it as an empty folder.
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Adds each extended displayable field once, keeping first-seen order; whether two fields
     * count as the same depends on MetadataField equality.
     */
    private void addDocumentFields(AnnotatedPluginDocument document, List<MetadataField> fields) {
        for(DocumentField field : document.getExtendedDisplayableFields()) {
            MetadataField metadataField = MetadataField.forDocumentField(field);
            if(!fields.contains(metadataField)) {
                fields.add(metadataField);
            }
        }
    }

    /**
     * Allows other sources to select the document field match column.
     *
     * @param docField The DocumentField matching field in the documents in Geneious.
     * @throws IllegalArgumentException if the field is not one of the match options
     */
    void selectMatchField(@Nonnull DocumentField docField) {
        // Converts the field and delegates, so an unknown field surfaces as
        // IllegalArgumentException from selectMatchFieldOption.
        selectMatchFieldOption(MetadataField.forDocumentField(docField));
    }

    /**
     * Lists the mapping columns, skipping any column that is empty in every row including the
     * header. Each kept column keeps its spreadsheet index; for example, if column 1 of headers
     * "ID", "", "Date" is always empty, the values are columnOption0 and columnOption2.
     */
    private List<ImportOptions.ColumnOptionValue> buildColumnOptionValues() {
        List<ImportOptions.ColumnOptionValue> values = new ArrayList<>();
        List<List<String>> rows = reader.getRows();
        if (rows.size() > 0) {
            List<String> headers = rows.get(0);
            for (int i = 0; i < headers.size(); i++) {
                final int index = i;
                boolean emptyColumn = rows.stream().allMatch(r -> r.get(index).isEmpty());
                if (!emptyColumn) {
                    // Headers are cleaned of characters that are not valid XML before they become
                    // option labels.
                    String columnHeader = stripInvalidXmlChars(headers.get(i));
                    values.add(new ImportOptions.ColumnOptionValue(columnOptionName(i), columnHeader, i));
                }
            }
        }
        return values;
    }

    private static String stripInvalidXmlChars(String header) {
        StringBuilder headerBuilder = new StringBuilder();
        for (int i = 0; i < header.length(); i++) {
            char c = header.charAt(i);
            if (Verifier.isXMLCharacter(c)) {
                headerBuilder.append(c);
            }
        }
        return headerBuilder.toString();
    }

    /**
     * Allows other sources to select a particular match field.
     *
     * @param field The field to select in {@link #documentFieldValues}.
     * @throws IllegalArgumentException if the field is not one of the match options
     */
    private void selectMatchFieldOption(@Nonnull MetadataField field) {
        // Linear search by option name, which is the prefix plus the field code, across both the
        // recent and the normal entries.
        OptionValue option = null;
        String optionName = MATCH_FIELD_CODE_PREFIX + field.getCode();
        for(Options.OptionValue value : documentFieldValues) {
            if(value.getName().equals(optionName)) {
                option = value;
                break;
            }
        }
        if(option == null) {
            throw new IllegalArgumentException("Invalid match criteria field " + field.getCode());
        }
        documentFieldCombo.setValue(option);
    }

    /**
     * Allows other sources to select a particular column.
     *
     * @param columnIndex The actual column index in the spreadsheet
     * @throws IllegalArgumentException if the column index does not exist
     */
    void selectColumnIndex(int columnIndex) {
        // The zero-based spreadsheet index is matched against option names from
        // populateColumnValues, so columnValues must already have been filled by prepareOptions.
        String compareString = MATCH_COLUMN_INDEX_PREFIX + columnIndex;
        OptionValue option = null;
        for(OptionValue value : columnValues) {
            if(value.getName().equals(compareString)) {
                option = value;
                break;
            }
        }
        if(option == null) {
            throw new IllegalArgumentException("Invalid input column index: " + columnIndex);
        }
        columnCombo.setValue(option);
    }

    /**
     * Checks run in order: base validation, preview present, at least one matched document, at
     * least one mapped field, no errors, then confirmation of any overwrites. The first failing
     * check stops the import.
     */
    @Override
    public boolean areValuesGoodEnoughToContinue() {
        if(!super.areValuesGoodEnoughToContinue()) {
            return false;
        }
        
        // A preview that is still being built blocks the import; tests get an exception instead of
        // a dialog.
        if(previewResultRef.get() == null) {
            if (TestGeneious.isRunningTest()) {
                throw new PreviewModelNotGeneratedException();
            } else {
                Dialogs.showMessageDialog("<html><b>Import data is still being generated.</b><br /><br />" +
                                "Metadata can only be imported after the preview has been fully generated.<br /><br /></html>",
                        "Metadata Importer", getPanel(), Dialogs.DialogIcon.INFORMATION);
                return false;
            }
        }

        // In tests this and the later failures return false silently, without dialogs.
        if (previewResultRef.get().getMatchedCount() == 0) {
            if(!TestGeneious.isRunningTest()){
                Dialogs.showMessageDialog("<html><b>Cannot import metadata as there are no matching documents.</b><br /><br />" +
                        "To import metadata onto documents in Geneious, your file of metadata needs to have one field in " +
                        "common with the documents you want to import the data onto. " +
                        "Values must be identical in the document and spreadsheet, including matched case (leading and trailing " +
                        "white space is trimmed).<br /><br /></html>", "Metadata Importer", getPanel(), Dialogs.DialogIcon.INFORMATION);
            }
            return false;
        }

        // Builds a fresh mapping from the current options rather than using the preview, so a
        // just-removed mapping row counts immediately.
        if (!hasMetadataToImport()) {
            if (!TestGeneious.isRunningTest()) {
                Dialogs.showMessageDialog("<html><b>There is no metadata to import</b><br /><br />" +
                        "Using the <b>Metadata Mapping</b> section, select at least one column in the spreadsheet to be applied onto the matching documents." +
                        "</html>", "Metadata Importer", getPanel(), Dialogs.DialogIcon.INFORMATION);
            }
            return false;
        }

        if (getErrorCount() > 0) {
            if (!TestGeneious.isRunningTest()) {
                // Builds the wording from the count; 1 gives "There is 1 error" and 3 gives "There
                // are 3 errors".
                int numberOfErrors = previewResultRef.get().getErrorCount();
                Dialogs.showMessageDialog("<html><b>Cannot import metadata with the selected options.</b><br /><br />" +
                                "There " + (numberOfErrors > 1 ? "are " : "is ") + numberOfErrors + " error" + (numberOfErrors != 1 ? "s" : "") + " to resolve before import can proceed - details " +
                                "of an error can be seen by hovering your mouse over the cell.</html>",
                        "Metadata Importer", getPanel(), Dialogs.DialogIcon.INFORMATION);
            }
            return false;
        } else {
            // Outside tests the user can confirm overwriting; the dialog's don't-show-again key
            // lets a stored choice skip the question. In tests any overwrite blocks the import.
            if (getOverwriteCount() > 0) {
                if (!TestGeneious.isRunningTest()) {
                    int overwriteCount = previewResultRef.get().getOverwriteCount();
                    if (!Dialogs.showContinueCancelDialogWithDontShowAgain("<html><b>Some existing metadata will be overwritten by imported values.</b><br /><br />"
                            + "If you choose to <b>Continue</b>, existing metadata will be overwritten with different "
                            + "values on " + overwriteCount + " documents. The import cannot be undone, so you should only continue "
                            + "if this is expected. To check the data that will be overwritten,"
                            + "choose <b>Cancel</b> and look for the yellow highlighted cells in the <b>Results Preview</b> tab.", "Metadata Importer",
                            getPanel(),
                            Dialogs.DialogIcon.WARNING,
                            "ignoreOverwriteWarningAndWriteAnyway")) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }

        // Recent choices are saved only after every check passes and never during tests.
        if(!TestGeneious.isRunningTest()) {
            savePreferences();
        }
        return true;
    }

    private void savePreferences()
    {
        // Match fields go to this class's package node; the mapping section writes its own keys
        // through its own savePreferences.
        storeRecentMatchFields(Preferences.userNodeForPackage(getClass()));
        this.metadataMappingOptions.savePreferences();
    }

    /**
     * Moves the selected field to the front of recentMatchFields, or inserts a new wrapper there
     * if it was not recent, then writes each entry to its slot.
     */
    private void storeRecentMatchFields(Preferences prefs) {
        // Throws IllegalStateException if the divider entry is selected.
        String fieldCode = selectedFieldWrapper().field.getCode();
        Optional<FieldWrapperValue> existing = recentMatchFields.stream()
                .filter(v -> v.getName().equals(MATCH_FIELD_CODE_PREFIX + fieldCode))
                .findFirst();
        if(existing.isPresent()) {
            FieldWrapperValue recentValue = existing.get();
            recentMatchFields.remove(recentValue);
            recentMatchFields.add(0, recentValue);
        } else {
            MetadataField field = Objects.requireNonNull(selectedMetadataField());
            recentMatchFields.add(0, new FieldWrapperValue(field));
        }
        recentMatchFields.subList(0, Math.min(MAX_LAST_USED - 1, recentMatchFields.size()));

        // Writes entries in list order to lastUsedMatchCriteria0, 1 and so on, so
        // recentlyUsedMatchFields reads the newest first next time.
        for(int i = 0; i < recentMatchFields.size(); i++) {
            prefs.put(LAST_USED_MATCH_CRITERIA + i, recentMatchFields.get(i).getName());
        }
    }

    /**
     * Only FieldWrapperValue entries carry a MetadataField; any other selected value, namely the
     * divider, is rejected.
     */
    private FieldWrapperValue selectedFieldWrapper()
    {
        Options.OptionValue selected = documentFieldCombo.getValue();
        if(!(selected instanceof FieldWrapperValue)) {
            throw new IllegalStateException("Cannot select a non-FieldValueWrapper value as match criteria!");
        }
        return (FieldWrapperValue)selected;
    }

    private boolean hasMetadataToImport()
    {
        ColumnMapping columnMapping = buildColumnMapping();
        return columnMapping.getMappedFields().size() > 0;
    }

    /** 
     * Refreshes whichever preview tab is currently selected; scheduled through CallSoon.
     */
    private Runnable refreshTask = () -> activePreviewOptions().refreshPreview(this);

    /**
     * Queues the same refreshTask instance each time, with 100 as the delay argument, so bursts of
     * changes all hand CallSoon one task.
     */
    void schedulePreview() {
        if(!initialised) {  // we won't have useful data until prepareOptions() is run
            return;
        }
        CallSoon.add(refreshTask, 100, true);
    }

    SpreadsheetReader getReader() {
        return reader;
    }

    /**
     * Keeps the selection by position: the index of the current value is read, the labels are
     * rebuilt and the same index is reselected. Names depend only on the index, so the mapping is
     * unchanged; for example, "ID (column 1)" becomes "Column 1".
     */
    void setShowColumnNumbers(boolean showColumnNumbers) {
        this.showColumnNumbers = showColumnNumbers;
        int selectedIndex = columnCombo.getPossibleOptionValues().indexOf(columnCombo.getValue());
        populateColumnValues();
        columnCombo.setPossibleValues(columnValues);
        columnCombo.setValue(columnValues.get(selectedIndex));
    }

    @Nullable
    private MetadataField selectedMetadataField() {
        return selectedFieldWrapper().field;
    }

    /**
     * The position in the possible values equals the spreadsheet index, because
     * populateColumnValues adds one entry per header in order.
     */
    private int selectedColumnIndex() {
        return columnCombo.getPossibleOptionValues().indexOf(columnCombo.getValue());
    }

    /**
     * The primary entry pairs the match field with its column, and every mapping row then adds its
     * field-to-column indexes.
     */
    ColumnMapping buildColumnMapping() {
        ColumnMapping mapping = new ColumnMapping();
        mapping.setPrimaryField(selectedMetadataField(), selectedColumnIndex());
        for (Options options : metadataMappingOptions.getOptionValues()) {
            // Every row of the multiple options is created from an
            // AdditionalNoteFieldAndColumnOptions template, so the cast holds.
            ImportOptions.AdditionalNoteFieldAndColumnOptions columnOptions = (ImportOptions.AdditionalNoteFieldAndColumnOptions) options;
            mapping.putOptions(columnOptions.getFieldColumnIndexes());
        }
        return mapping;
    }

    /**
     * Any chooser value other than the result page name falls back to the spreadsheet preview.
     */
    private PreviewOptions activePreviewOptions() {
        return PREVIEW_RESULT_OPTION.equals(previewChooser.getValueAsString()) ?
                resultPreview : spreadsheetPreview;
    }

    /**
     * Called from the background worker thread; the AtomicReference makes the new result visible
     * to the dialog's validation calls.
     */
    private synchronized void storePreviewResult(MetadataPreviewPanel.PreviewResult result) {
        previewResultRef.set(result);
    }

    /**
     * This getter and the two below throw rather than return a default when no preview has
     * completed yet.
     */
    protected int getOverwriteCount() {
        if(previewResultRef.get() == null) {
            throw new PreviewModelNotGeneratedException();
        }
        return previewResultRef.get().getOverwriteCount();
    }

    public int getErrorCount() {
        if(previewResultRef.get() == null) {
            throw new PreviewModelNotGeneratedException();
        }
        return previewResultRef.get().getErrorCount();
    }

    public int getPreviewCount() {
        if(previewResultRef.get() == null) {
            throw new PreviewModelNotGeneratedException();
        }
        return previewResultRef.get().getPreviewCount();
    }

    /**
     * May be null before the first preview worker has run.
     */
    public PreprocessResult getPreprocessResult() {
        return preprocessResult.get();
    }

    public boolean hasPreviewResult() {
        return previewResultRef.get() != null;
    }

    public boolean isInitialised() {
        return initialised;
    }

    /**
     * Unchecked, so validation paths and tests can fail when preview data is read too early.
     */
    public static class PreviewModelNotGeneratedException extends RuntimeException {
        public PreviewModelNotGeneratedException() {
            super("Preview panel has not generated a result before accessing result data!");
        }
    }

    /**
     * Wrapper for an option value based on the list of document fields
     */
    private static class FieldWrapperValue extends Options.OptionValue {
        /**
         * The field that the selected match entry stands for; it is read by buildColumnMapping and
         * storeRecentMatchFields.
         */
        private MetadataField field;

        /**
         * The option name is the prefix plus the field code, which is the string the search
         * methods and the preferences compare against; the label is the field's display name.
         */
        private FieldWrapperValue(@Nonnull MetadataField field) {
            super(MATCH_FIELD_CODE_PREFIX + field.getCode(), field.getName(), "");
            this.field = field;
        }
    }

    /**
     * Holds one preview panel for a mode; workerRef remembers the most recently started worker, so
     * only that worker updates the panel when it finishes.
     */
    static class PreviewOptions extends Options {

        private MetadataPreviewPanel previewPanel;
        private AtomicReference<SwingWorker<Boolean, Void>> workerRef = new AtomicReference<>();

        PreviewOptions(@Nonnull MetadataPreviewPanel.PreviewMode previewMode,
                       MetadataImportOptions importOptions) {
            previewPanel = new MetadataPreviewPanel(previewMode, importOptions);
            addCustomComponent(previewPanel);
        }

        /**
         * Shows the placeholder, then prepares data and builds the preview off the event thread; a
         * new worker starts on every refresh.
         */
        private void refreshPreview(MetadataImportOptions importOptions) {
            // switch to the placeholder until construction is complete
            previewPanel.showPlaceholderComponent();

            new SwingWorker<Boolean, Void>() {
                MetadataPreviewPanel.PreviewResult previewResult;

                @Override
                protected Boolean doInBackground() throws Exception {
                    // The worker registers itself as the latest at the start, so an older worker
                    // that finishes later fails the check in done.
                    workerRef.set(this);
                    // Reads the current mapping at the moment the worker runs, so changes made
                    // after scheduling but before this point are included.
                    PreprocessResult previewResult = importOptions.getReader().prepare(importOptions.buildColumnMapping(),
                            importOptions.showColumnNumbers);
                    // Shared on the parent so getPreprocessResult exposes the latest prepared
                    // data.
                    importOptions.preprocessResult.set(previewResult);
                    this.previewResult = PreviewOptions.this.previewPanel.generatePreviewEntryData(previewResult,
                            importOptions.showColumnNumbers);
                    // Makes the counts available to areValuesGoodEnoughToContinue even before done
                    // updates the table.
                    importOptions.storePreviewResult(this.previewResult);
                    return true;
                }

                @Override
                protected void done() {
                    // done runs on the Swing event thread; results from superseded workers are
                    // dropped here.
                    if(this.equals(workerRef.get())) {
                        // A null preview result means doInBackground did not finish, for example
                        // because prepare threw, so the error view is shown.
                        if(importOptions.preprocessResult == null || previewResult == null) {
                            PreviewOptions.this.previewPanel.showErrorComponent();
                        } else {
                            // The mapping is rebuilt on the event thread to lay out the table
                            // columns for the result.
                            PreviewOptions.this.previewPanel.generatePreviewTableContent(previewResult,
                                    importOptions.buildColumnMapping(), importOptions.showColumnNumbers);
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Wraps a repeatable list of field-to-column mapping rows, each offering only the spreadsheet
     * columns that are not empty.
     */
    private static class MetadataColumnMappingOptions extends Options {
        private final MultipleOptions mappingOptions;

        private MetadataColumnMappingOptions(MetadataImportOptions parent) {
            List<ImportOptions.ColumnOptionValue> columnOptions = parent.buildColumnOptionValues();
            // Each new row is created from this template of AdditionalNoteFieldAndColumnOptions.
            mappingOptions = addMultipleOptions("extraNotesOptions", new ImportOptions.AdditionalNoteFieldAndColumnOptions(columnOptions, true), false);
            // On every row add or remove, the preview listener is set again on all rows, so newly
            // added rows also trigger refreshes; then one preview is scheduled.
            mappingOptions.addChangeListener(() -> {
                for (Options options : mappingOptions.getValues()) {
                    SimpleListener changeListener = parent::schedulePreview;
                    ((ImportOptions.AdditionalNoteFieldAndColumnOptions) options).setChangeListener(changeListener);
                }
                parent.schedulePreview();
            });
        }

        public List<Options> getOptionValues() {
            return mappingOptions.getValues();
        }

        public ImportOptions.AdditionalNoteFieldAndColumnOptions addNoteOptions() {
            return (ImportOptions.AdditionalNoteFieldAndColumnOptions) mappingOptions.addValue(false);
        }

        public ImportOptions.AdditionalNoteFieldAndColumnOptions getMasterOptions() {
            return (ImportOptions.AdditionalNoteFieldAndColumnOptions) mappingOptions.getMasterOptions();
        }

        /**
         * Starts from the first row's recent categories, then moves each selected category to the
         * front, one row at a time, for up to MAX_LAST_USED rows. For example, with recent A, B, C
         * and rows selecting C and then D, the list becomes C, A, B and then D, C, A, B before it
         * is cut to five.
         */
        @Hack
        public void savePreferences() {
            // Uses the preference node of ImportOptions' package, separate from the preference
            // keys used for match fields.
            Preferences prefs = Preferences.userNodeForPackage(ImportOptions.AdditionalNoteFieldAndColumnOptions.class);
            List<Options> optionValues = mappingOptions.getValues();
            List<String> recentMappings;
            if (optionValues.size() > 0) {
                ImportOptions.AdditionalNoteFieldAndColumnOptions firstOptions = (ImportOptions.AdditionalNoteFieldAndColumnOptions) optionValues.get(0);
                recentMappings = firstOptions.getRecentValues().stream()
                        .map(OptionValue::getName)
                        .collect(Collectors.toList());
            } else {
                recentMappings = new ArrayList<>();
            }

            for (int i = 0; i < Math.min(MAX_LAST_USED, optionValues.size()); i++) {
                ImportOptions.AdditionalNoteFieldAndColumnOptions options = (ImportOptions.AdditionalNoteFieldAndColumnOptions) optionValues.get(i);
                ImportOptions.AdditionalNoteFieldAndColumnOptions.NoteFieldOptions noteField = options.getSelectedFieldOptions();
                // Rows with no field selected add nothing.
                if(noteField == null) continue;

                String key = noteField.getCategoryCode();
                recentMappings.remove(key);
                recentMappings.add(0, key);
            }

            // Keeps at most MAX_LAST_USED categories before writing slots lastUsedMappingCategory0
            // onward.
            recentMappings = recentMappings.subList(0, Math.min(recentMappings.size(), MAX_LAST_USED));
            for(int i = 0; i < recentMappings.size(); i++) {
                prefs.put(LAST_USED_MAPPING_CATEGORY + i, recentMappings.get(i));
            }
        }

        public String getOptionsHelp() {
            return "<html>" +
                    "<b>Mapping Spreadsheet Columns to Metadata Fields</b><br /><br />" +
                    "Specify which columns in your spreadsheet should be imported, by assigning spreadsheet columns " +
                    "to Geneious metadata fields in the Metadata Mapping section.<br /><br />" +
                    "Select the <b>Metadata</b> type that you wish to import onto in the dropdown. " +
                    "For Geneious metadata fields such as Name, Description, Accession, " +
                    "Organism, Notes, etc., select <b>Standard Fields</b>. To import data onto a custom " +
                    "field, the <b>Metadata</b> type needs to be created in Geneious before you import. " +
                    "This can be done via <b>Info</b> -> <b>Edit Metadata Types</b> on any document.<br /><br />" +
                    "Assign the columns you wish to import from your spreadsheet via the <b>Fields</b> button. " +
                    "For each mapped metadata field, the import operation will apply the value in the matching " +
                    "row of the selected spreadsheet column to the corresponding metadata field." +
                    " The <b>Result Preview</b> table will be updated automatically when spreadsheet columns are assigned to Metadata fields." +
                    " <br /><br />The preview table will be updated automatically to reflect the results of your mappings here.</html>";
        }
    }

    /**
     * Allows other sources to map a note field onto a spreadsheet column, adding a mapping for the note type if needed.
     */
    void setNoteColumn(String noteType, DocumentField noteField, int columnIndex) {
        // Delegates by field code; any column index accepted by the row's field options applies.
        setNoteColumn(noteType, noteField.getCode(), columnIndex);
    }

    /**
     * Reuses the first mapping row whose selected category code equals noteType; if there is none,
     * it adds a row and selects noteType by name before setting the column.
     */
    void setNoteColumn(String noteType, String fieldCode, int columnIndex) {
        ImportOptions.AdditionalNoteFieldAndColumnOptions options = findNoteOptions(noteType);
        if (null == options) {
            options = createNoteOptions(noteType);
        }
        options.getSelectedFieldOptions().setColumnIndex(fieldCode, columnIndex);
    }

    /**
     * The new row is added to the multiple options, so the change listener attaches the preview
     * listener and schedules a refresh.
     */
    private ImportOptions.AdditionalNoteFieldAndColumnOptions createNoteOptions(String noteType) {
        ImportOptions.AdditionalNoteFieldAndColumnOptions newOption = metadataMappingOptions.addNoteOptions();
        newOption.selectValueByName(noteType);
        return newOption;
    }

    /**
     * Returns the first row with a matching category code, or null when none matches; rows with no
     * selection are skipped.
     */
    private ImportOptions.AdditionalNoteFieldAndColumnOptions findNoteOptions(String noteType) {
        List<Options> optionValues = metadataMappingOptions.getOptionValues();
        ImportOptions.AdditionalNoteFieldAndColumnOptions optionsFound = null;
        for (Options optionValue : optionValues) {
            ImportOptions.AdditionalNoteFieldAndColumnOptions currentOption = (ImportOptions.AdditionalNoteFieldAndColumnOptions) optionValue;
            final ImportOptions.AdditionalNoteFieldAndColumnOptions.NoteFieldOptions selectedFieldOptions = currentOption.getSelectedFieldOptions();
            if (null != selectedFieldOptions) {
                String categoryCode = selectedFieldOptions.getCategoryCode();
                if (noteType.equals(categoryCode)) {
                    optionsFound = currentOption;
                    break;
                }
            }
        }
        return optionsFound;
    }

    /**
     * For example, columnOptionName(2) gives "columnOption2", the same names used by
     * buildColumnOptionValues.
     */
    static String columnOptionName(int index) {
        return COLUMN_OPTION + index;
    }

    /**
     * Requires documentFieldValues to have been built by prepareOptions; it checks option names,
     * so recent fields count too.
     */
    boolean isMatchFieldAvailable(String fieldCode) {
        String matchFieldName = MATCH_FIELD_CODE_PREFIX + fieldCode;
        return documentFieldValues.stream().anyMatch(v -> v.getName().equals(matchFieldName));
    }

    /**
     * Returns a new ArrayList holding the same OptionValue objects, so changes to the returned
     * list leave the combo's list untouched.
     */
    List<OptionValue> copyColumnValues() {
        return new ArrayList<>(columnValues);
    }

    /**
     * Asks the mapping template, not a particular row, whether a value with this name exists.
     */
    boolean hasNoteValue(String note) {
        return metadataMappingOptions.getMasterOptions().containsValueNamed(note);
    }
}
