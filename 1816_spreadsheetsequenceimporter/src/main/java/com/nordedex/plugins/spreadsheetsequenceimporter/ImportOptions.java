/*
 * Builds the two-page spreadsheet import dialog (sequence import or metadata import) and the
 * shared pieces used to map metadata fields onto spreadsheet columns. addFieldOption creates, for
 * one field, a column combo box plus a value interpreter and wraps them in a FieldComboMapping.
 * NoteFieldOptions collects one mapping per field of a category, and
 * AdditionalNoteFieldAndColumnOptions lets the user pick a category, keeping one NoteFieldOptions
 * per combo value in optionsByValue. getFieldColumnIndexes then reports which column each mapped
 * field reads. Option values carrying a string or a column index serialize themselves to XML so
 * choices can be saved and restored.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.privateApi.ListFromCombinationOfLists;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.spreadsheetsequenceimporter.options.DateFormatOptions;
import com.nordedex.plugins.spreadsheetsequenceimporter.options.EvaluableOptions;
import com.google.gag.annotation.remark.Hack;
import com.text.sort.NaturalOrder;

import java.io.File;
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
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Top-level options holding a sequence page and a metadata page, switched by a button page
 * chooser; callers use getSelectedOptions to reach the active page.
 */
public class ImportOptions extends Options {

    public static final String SEQUENCE_IMPORT_PAGE = "sequenceImport";
    public static final String METADATA_IMPORT_PAGE = "metadataImport";

    private final StandardImportOptions sequenceOptions;
    private final MetadataImportOptions metadataOptions;

    /**
     * Its string value is the code of the selected page, compared against SEQUENCE_IMPORT_PAGE and
     * METADATA_IMPORT_PAGE.
     */
    private final Option pageChooser;

    public ImportOptions(SpreadsheetSequenceImporter.ParsedTable parsedTable, File anchorFile) throws DocumentImportException {
        sequenceOptions = new StandardImportOptions(parsedTable, anchorFile);
        sequenceOptions.setIcons(IconUtilities.getIcons("nucleotide16.png", "nucleotide32.png", "nucleotide48.png", "nucleotide64.png"));
        addChildOptions(SEQUENCE_IMPORT_PAGE, "Sequences", "", sequenceOptions);

        // Stays empty unless the metadata page has no existing documents to import onto, in which
        // case that page is listed here and given an explanatory tooltip.
        List<String> verticalSpaceOption = Collections.emptyList();
        String metadataTooltip = "";
        metadataOptions = new MetadataImportOptions(parsedTable.format, anchorFile);
        metadataOptions.setIcons(IconUtilities.getIcons("note16.png", "note24.png", "note32.png", "note48.png", "note64.png"));
        if(metadataOptions.getExistingDocuments().isEmpty()) {
            verticalSpaceOption = Collections.singletonList(METADATA_IMPORT_PAGE);
            metadataTooltip = "The selected folder is empty. Metadata can only be imported onto existing documents";
        }
        addChildOptions(METADATA_IMPORT_PAGE, "Metadata", metadataTooltip, metadataOptions);

        pageChooser = addChildOptionsPageChooser("chooser", "Import:", verticalSpaceOption, Options.PageChooserType.BUTTONS, false);
        try {
            // Picking the metadata page when it cannot import pushes the chooser back to the
            // sequence page; otherwise the metadata page is refreshed so it reflects the current
            // documents.
            pageChooser.addChangeListener(() -> {
                if(isMetadataImportSelected()) {
                    try {
                        if(!metadataOptions.canImport()) {
                            pageChooser.setValueFromString(SEQUENCE_IMPORT_PAGE);
                        }
                        else {
                            metadataOptions.refresh();
                        }
                    }
                    catch (DocumentOperationException e1) {
                        // The listener cannot throw the checked exception, so it is wrapped and
                        // unwrapped again by the outer catch.
                        throw new RuntimeDocumentOperationException(e1);
                    }
                }
            });
        }
        catch (RuntimeDocumentOperationException e) {
            // A wrapped failure escaping while the listener is attached becomes the constructor's
            // checked import error, carrying the original cause.
            throw new DocumentImportException("Failed to initialise metadata importer.", e.getCause());
        }
    }

    /**
     * Builds the UI for one metadata field in container and returns its mapping; when container is
     * null no combo box is made and the mapping's comboBox is null. Date-typed fields get a
     * DateValueInterpreter whose settings appear behind a button beside the combo; all other
     * fields get a FieldValueInterpreter with no settings and a plain combo.
     */
    protected static FieldComboMapping<?> addFieldOption(final MetadataField metadataField, Options container, List<OptionValue> comboValues) {
        String title = metadataField.getName();
        DocumentField documentField = metadataField.getDocumentField();
        if(documentField.equals(DocumentField.TOPOLOGY_FIELD)) {
            title = "<html>" + title + " <span style=\"color:gray; font-size:90%\">(\"linear\" or \"circular\")</span>:</html>";
        }
        else if(documentField.equals(DocumentField.GENETIC_CODE_FIELD)) {
            // Shows the first enumeration value as an example of an accepted genetic code.
            title = "<html>" + title + " <span style=\"color:gray; font-size:90%\">(\"" + documentField.getEnumerationValues()[0] + "\", ...)</span></html>";
        }

        ValueInterpreter<?, ?> valueInterpreter;
        if(documentField.getValueType() == Date.class) {
            valueInterpreter = new DateValueInterpreter();
        }
        else {
            valueInterpreter = new FieldValueInterpreter<Object>(metadataField);
        }

        EvaluableOptions<?> interpreterOptions = valueInterpreter.getOptions();

        Options.ComboBoxOption<OptionValue> comboBoxOption = null;
        if (container != null) {
            if(interpreterOptions == null) {
                comboBoxOption = container.addComboBoxOption(documentField.getCode() + "ComboBoxOption", title, comboValues, StandardImportOptions.NONE_OPTION);
            }
            else {
                // Combo, hidden child options and settings button sit on one row under the field
                // title, so the combo itself gets an empty label.
                container.beginAlignHorizontally(title, false);

                comboBoxOption = container.addComboBoxOption(documentField.getCode() + "ComboBoxOption", "", comboValues, StandardImportOptions.NONE_OPTION);

                // Built from the field's string form rather than its code; the button code is
                // derived from it, so both must stay in step.
                String childOptionCode = "childOptions" + documentField;
                container.addChildOptions(childOptionCode, "", "", interpreterOptions);
                String interpreterTitle = interpreterOptions.getTitle();
                ButtonOption buttonOption = container.addButtonOption("buttonOptionFor" + childOptionCode, "", interpreterTitle + "...");
                buttonOption.addDependentChildOptions(interpreterOptions, interpreterTitle);

                container.endAlignHorizontally();
            }

            //if there is no available value, of course it can't be set
            comboBoxOption.setDisabledValue(StandardImportOptions.NONE_OPTION);

            String tooltip = documentField.getDescription();
            if(documentField.equals(DocumentField.GENETIC_CODE_FIELD)) {
                int numExamples = 4;
                String[] shortList = new String[numExamples];
                // Copies exactly four enumeration values, so the field must have at least four or
                // arraycopy throws.
                System.arraycopy(documentField.getEnumerationValues(), 0, shortList, 0, numExamples);
                tooltip = "<html>" + tooltip + ". Some values that this can take:<br><br>" +
                        StringUtilities.join("<br>", Arrays.asList(shortList)) + "<br> ... <br></html>";
            }
            comboBoxOption.setDescription(tooltip);
        }

        return new FieldComboMapping<Object>(comboBoxOption, metadataField, valueInterpreter);
    }

    /**
     * Throws when the chooser holds neither page code.
     */
    public Options getSelectedOptions() {
        if (isSequenceImportSelected()) return sequenceOptions;
        if (isMetadataImportSelected()) return metadataOptions;
        throw new IllegalStateException("Unexpected selected child state");
    }

    private boolean isSequenceImportSelected() {
        return SEQUENCE_IMPORT_PAGE.equals(pageChooser.getValueAsString());
    }

    private boolean isMetadataImportSelected() {
        return METADATA_IMPORT_PAGE.equals(pageChooser.getValueAsString());
    }

    /**
     * OptionValue that also carries a typed object, written as an extra child element in toXML and
     * read back through readValue. readValue runs inside the superclass constructor, before
     * subclass fields are set, so implementations may use only the element and static data.
     */
    protected static abstract class ObjectOptionValue<E> extends Options.OptionValue {
        E object;

        ObjectOptionValue(Element e) throws XMLSerializationException {
            super(e);
            object = readValue(e);
        }

        public E getObject() {
            return object;
        }

        public ObjectOptionValue(String name, String label, E object) {
            this(name, label, "", object);
        }

        public ObjectOptionValue(String name, String label, String description, E object) {
            this(name, label, description, object, true);
        }

        public ObjectOptionValue(String name, String label, String description, E object, boolean enabled) {
            super(name, label, description, enabled);
            this.object = object;
        }

        @Override
        public Element toXML() {
            Element e = super.toXML();
            e.addContent(toElement(object));
            return e;
        }

        protected abstract E readValue(Element e) throws XMLSerializationException;

        protected abstract Element toElement(E value);
    }

    protected static class StringOptionValue extends ObjectOptionValue<String> {

        public static final String STRING_ELEMENT = "String";

        /**
         * Reads the string from the "String" child element via readValue.
         */
        protected StringOptionValue(Element e) throws XMLSerializationException {
            super(e);
        }

        public StringOptionValue(String name, String label, String object) {
            super(name, label, object);
        }

        /**
         * Returns null when the element has no "String" child.
         */
        protected String readString(Element e) {
            return e.getChildText(STRING_ELEMENT);
        }

        @Override
        protected String readValue(Element e) throws XMLSerializationException {
            return readString(e);
        }

        protected Element toElement(String value) {
            return new Element(STRING_ELEMENT).setText(value);
        }
    }

    /**
     * Option value naming a spreadsheet column; the carried Integer is the column index.
     */
    protected static class ColumnOptionValue extends ObjectOptionValue<Integer> {

        public static final String COLUMN_INDEX_ELEMENT = "columnIndex";

        protected ColumnOptionValue(Element e) throws XMLSerializationException {
            super(e);
        }

        public ColumnOptionValue(String name, String label, Integer object) {
            super(name, label, object);
        }

        protected Integer readColumnIndex(Element e) {
            // Integer.valueOf throws NumberFormatException when the child is missing or not a
            // number.
            return Integer.valueOf(e.getChildText(COLUMN_INDEX_ELEMENT));
        }

        @Override
        protected Integer readValue(Element e) throws XMLSerializationException {
            return readColumnIndex(e);
        }

        protected Element toElement(Integer columnIndex) {
            return new Element(COLUMN_INDEX_ELEMENT).setText(columnIndex.toString());
        }
    }

    /**
     * Category chooser (note types, plus a "Standard fields" pseudo category when
     * includeDefaultCategory is set) with a Fields... button opening that category's
     * field-to-column panel. Each combo value maps to its NoteFieldOptions in optionsByValue,
     * built once up front for every category.
     */
    protected static class AdditionalNoteFieldAndColumnOptions extends Options {

        static final String NOTE_TYPE_COMBO_BOX_OPTION = "noteTypeComboBoxOption";
        static final String BUTTON_OPTION = "buttonOption";
        static final String COLUMNS_ELEMENT = "columnsElement";

        static final String INCLUDE_DEFAULT_CATEGORY_ATTRIBUTE = "includeGeneiousDefaultAsCategory";

        /**
         * Code of the pseudo category for built-in document fields; it is not a real note type
         * code, so getSelectedNoteType refuses it.
         */
        static final String GENEIOUS_DEFAULTS_CODE = "$_GENEIOUS_DEFAULTS";

        /**
         * Together with name and description these make up the fields of the pseudo category.
         */
        static final List<DocumentField> STANDARD_FIELDS = Arrays.asList(
                DocumentField.ORGANISM_FIELD,
                DocumentField.COMMON_NAME_FIELD,
                DocumentField.TAXONOMY_FIELD,
                DocumentField.TOPOLOGY_FIELD,
                DocumentField.GENETIC_CODE_FIELD,
                DocumentField.MOLECULE_TYPE_FIELD,
                DocumentField.ACCESSION_FIELD,
                DocumentField.NOTES,
                DocumentField.CREATED_FIELD);

        private Options.ComboBoxOption<OptionValue> noteTypeComboBox;
        /**
         * Keyed by the combo's option values; a lookup with NONE_OPTION finds nothing and yields
         * null.
         */
        Map<Options.OptionValue, NoteFieldOptions> optionsByValue;
        private ButtonOption fieldsButton;
        private List<ColumnOptionValue> columnOptionValues = new ArrayList<ColumnOptionValue>();

        /**
         * Recently used categories shown above the divider; filled only when the pseudo category
         * is included.
         */
        private final List<OptionValue> recentValues = new ArrayList<>();

        private SimpleListener changeListener;
        private boolean includeDefaultCategory;

        @SuppressWarnings("unchecked")
        public AdditionalNoteFieldAndColumnOptions(Element e) throws XMLSerializationException {
            super(e);
            noteTypeComboBox = (ComboBoxOption<OptionValue>) getOption(NOTE_TYPE_COMBO_BOX_OPTION);
            fieldsButton = (Options.ButtonOption) getOption(BUTTON_OPTION);
            includeDefaultCategory = Boolean.parseBoolean(e.getAttributeValue(INCLUDE_DEFAULT_CATEGORY_ATTRIBUTE));
            for (Element columnElement : (List<Element>) e.getChild(COLUMNS_ELEMENT).getChildren()) {
                columnOptionValues.add((ColumnOptionValue) XMLSerializer.classFromXML(columnElement));
            }
            // Must exist before initialise, since building the choices fills it.
            optionsByValue = new LinkedHashMap<OptionValue, NoteFieldOptions>();
            initialise();
        }

        /**
         * forMetadataImporter decides whether the pseudo category and the recently used group are
         * offered. The combo starts with only NONE_OPTION; initialise supplies the real choices.
         */
        public AdditionalNoteFieldAndColumnOptions(List<ColumnOptionValue> columnOptionValues, @Hack boolean forMetadataImporter) {
            this.columnOptionValues.addAll(columnOptionValues);

            Options.OptionValue noneValue = StandardImportOptions.NONE_OPTION;

            beginAlignHorizontally(null, false);
            noteTypeComboBox = addComboBoxOption(NOTE_TYPE_COMBO_BOX_OPTION, "Metadata:",
                    Collections.singletonList(noneValue), noneValue);
            fieldsButton = addButtonOption(BUTTON_OPTION, "", "Fields...");
            optionsByValue = new LinkedHashMap<OptionValue, NoteFieldOptions>();
            includeDefaultCategory = forMetadataImporter;
            endAlignHorizontally();

            initialise();
        }

        /**
         * Order matters: the enabled state is bound last so its immediate evaluation sees the
         * final combo.
         */
        private void initialise() {
            attachButtonListener();
            populateNoteTypeChoices();
            bindButtonEnabledState();
        }

        private void attachButtonListener() {
            fieldsButton.addActionListener(actionEvent -> {
                // With NONE_OPTION selected the lookup is null and the button does nothing.
                NoteFieldOptions fieldOptions = optionsByValue.get(noteTypeComboBox.getValue());
                if (fieldOptions != null) {
                    Dialogs.showOptionsDialog(fieldOptions, "Metadata", true);
                    if (changeListener != null) {
                        changeListener.objectChanged();
                    }
                }
            });
        }

        /**
         * With the pseudo category enabled the list becomes: recent categories, "Standard fields"
         * if not already among them, a disabled divider, then the remaining categories;
         * NONE_OPTION is always prepended. Example: saved names B and A, note types A, B, C give
         * None, B, A, Standard fields, divider, C.
         */
        private void populateNoteTypeChoices() {
            List<OptionValue> optionValues = new ArrayList<OptionValue>();
            List<StringOptionValue> allNoteTypes = getNoteTypeValues();
            List<StringOptionValue> otherNoteTypes = new ArrayList<>(allNoteTypes);
            if (includeDefaultCategory) {
                StringOptionValue defaultFieldsValue = createDefaultFieldsValue();
                otherNoteTypes.add(defaultFieldsValue);
                recentValues.addAll(getRecentlyUsedValues(otherNoteTypes));
                // Recent entries are fresh copies, so they are removed from the remaining list by
                // name rather than by identity.
                otherNoteTypes.removeIf(defaultsValue -> recentValues.stream().anyMatch(recentValue -> defaultsValue.getName().equals(recentValue.getName())));
                optionValues.addAll(recentValues);
                if(!optionValues.contains(defaultFieldsValue)) {
                    optionValues.add(defaultFieldsValue);
                    otherNoteTypes.remove(defaultFieldsValue);
                }
                optionValues.add(new OptionValue("divider", "", null, false));
            }
            optionValues.addAll(otherNoteTypes);
            noteTypeComboBox.setPossibleValues(new ListFromCombinationOfLists<>(
                    Collections.singletonList(StandardImportOptions.NONE_OPTION),
                    optionValues
            ));
            // Forwards any category change to the single external listener, if one is set.
            noteTypeComboBox.addChangeListener(() -> {
                if (changeListener != null) {
                    changeListener.objectChanged();
                }
            });
        }

        /**
         * Reads preference keys lastUsedMappingCategory0 to lastUsedMappingCategory4 from this
         * class's package node, in key order, skipping empty and repeated names and names that
         * match no category. At most five entries result, each a new value using the category name
         * as both name and object.
         */
        private List<StringOptionValue> getRecentlyUsedValues(List<StringOptionValue> allMetadataCategories) {
            Preferences prefs = Preferences.userNodeForPackage(getClass());
            List<String> recentNames = new ArrayList<>();
            List<StringOptionValue> recentlyUsed = new ArrayList<>();
            for(int i = 0; i < 5; i++) {
                String lastUsedMappingCategoryName = prefs.get("lastUsedMappingCategory" + i, "");
                if(recentNames.contains(lastUsedMappingCategoryName) || lastUsedMappingCategoryName.isEmpty()) {
                    continue;
                }
                allMetadataCategories.stream().filter(storedValue -> storedValue.getName().equals(lastUsedMappingCategoryName)).findAny().ifPresent(foundOption -> {
                    recentlyUsed.add(new StringOptionValue(foundOption.getName(), foundOption.getLabel(), foundOption.getName()));
                    recentNames.add(foundOption.getName());
                });
            }
            return recentlyUsed;
        }

        /**
         * Registers the pseudo category, made of name, description and STANDARD_FIELDS (eleven
         * fields), with its own field panel and saved preferences.
         */
        private StringOptionValue createDefaultFieldsValue() {
            String categoryName = "Standard fields";
            List<DocumentField> defaultFields = new ArrayList<>();
            defaultFields.add(DocumentField.NAME_FIELD);
            defaultFields.add(DocumentField.DESCRIPTION_FIELD);
            defaultFields.addAll(STANDARD_FIELDS);
            List<MetadataField> metadataFields = defaultFields.stream().map(MetadataField::forDocumentField).collect(Collectors.toList());
            //not a real DocumentNoteType
            NoteFieldOptions noteFieldOptions = new NoteFieldOptions(GENEIOUS_DEFAULTS_CODE, metadataFields, columnOptionValues);
            noteFieldOptions.restorePreferences();
            StringOptionValue defaults = new StringOptionValue(GENEIOUS_DEFAULTS_CODE, categoryName, "(Name, Description, Organism etc.)");
            optionsByValue.put(defaults, noteFieldOptions);
            return defaults;
        }

        private List<StringOptionValue> getNoteTypeValues() {
            List<DocumentNoteType> allNoteTypes = DocumentNoteUtilities.getAllNoteTypes();
            // Every note type gets its field panel built here, sorted by name with
            // NaturalOrder.compare.
            return allNoteTypes.stream().sorted((category1, category2) -> NaturalOrder.compare(category1.getName(), category2.getName())).map(this::createNoteTypeValue).collect(Collectors.toList());
        }

        private StringOptionValue createNoteTypeValue(DocumentNoteType noteType) {
            String noteTypeCode = noteType.getCode();
            String noteTypeName = noteType.getName();
            List<DocumentNoteField> noteFields = noteType.getFields();
            // The code serves as both option name and carried object; the note type name is the
            // visible label.
            Options.OptionValue optionValue = new StringOptionValue(noteTypeCode, noteTypeName, noteTypeCode);
            List<MetadataField> metadataFields = wrapFields(noteTypeCode, noteFields);
            NoteFieldOptions fieldOptions = new NoteFieldOptions(noteTypeCode, metadataFields, columnOptionValues);
            fieldOptions.restorePreferences();
            optionsByValue.put(optionValue, fieldOptions);
            return (StringOptionValue) optionValue;
        }
        
        private List<MetadataField> wrapFields(String noteTypeCode, List<DocumentNoteField> noteFields) {
            return noteFields.stream().map(field -> MetadataField.forNoteField(noteTypeCode, field)).collect(Collectors.toList());
        }

        /**
         * Keeps the Fields... button disabled while NONE_OPTION is selected; the listener is also
         * run once so the initial state is right.
         */
        private void bindButtonEnabledState() {
            SimpleListener enableButtonListener;
            noteTypeComboBox.addChangeListener(enableButtonListener = () -> {
                fieldsButton.setEnabled(!noteTypeComboBox.getValue().equals(StandardImportOptions.NONE_OPTION));
            });
            enableButtonListener.objectChanged();
        }

        /**
         * Maps each field whose combo is not NONE_OPTION to a zero-based column index; empty when
         * no category is chosen. The index is the combo position minus one because NONE_OPTION
         * comes first: with combo values None, A, B, C, choosing B gives 2 - 1 = 1.
         */
        public Map<FieldComboMapping<?>, Integer> getFieldColumnIndexes() {
            OptionValue selectedNone = noteTypeComboBox.getValue();
            if (selectedNone.equals(StandardImportOptions.NONE_OPTION)) {
                return new HashMap<FieldComboMapping<?>, Integer>();
            }
            NoteFieldOptions selected = optionsByValue.get(selectedNone);
            // Linked map so results follow the category's field order.
            Map<FieldComboMapping<?>, Integer> columnIndexes = new LinkedHashMap<FieldComboMapping<?>, Integer>();
            for (FieldComboMapping<?> selectedOption : selected.getMappings()) {
                Object columnComboBoxValue = selectedOption.comboBox.getValue();
                if (!columnComboBoxValue.equals(StandardImportOptions.NONE_OPTION)) {
                    columnIndexes.put(selectedOption, selectedOption.comboBox.getPossibleOptionValues().indexOf(columnComboBoxValue) - 1);
                }
            }
            return columnIndexes;
        }

        /**
         * Null when NONE_OPTION is selected.
         */
        public NoteFieldOptions getSelectedFieldOptions() {
            return optionsByValue.get(noteTypeComboBox.getValue());
        }

        @Override
        public Element toXML() {
            // Writes the flag and column list that the XML constructor reads back.
            Element e = super.toXML();
            e.setAttribute(INCLUDE_DEFAULT_CATEGORY_ATTRIBUTE, String.valueOf(includeDefaultCategory));
            Element columnsElement = new Element(COLUMNS_ELEMENT);
            for (ColumnOptionValue columnOptionValue : columnOptionValues) {
                columnsElement.addContent(XMLSerializer.classToXML("column", columnOptionValue));
            }
            e.addContent(columnsElement);
            return e;
        }

        public DocumentNoteType getSelectedNoteType() {
            OptionValue selectedComboBoxValue = noteTypeComboBox.getValue();
            String selectedCode = selectedComboBoxValue.getName();
            // Checked first, because the pseudo category has no matching note type; with the flag
            // off the code falls through to the lookup below.
            if(selectedCode.equals(GENEIOUS_DEFAULTS_CODE) && includeDefaultCategory) {
                throw new UnsupportedOperationException("Geneious default category is selected, which is not a proper note type.");
            }
            if (selectedComboBoxValue.equals(StandardImportOptions.NONE_OPTION)) {
                return null;
            }
            // Looks the type up again by code among the live note types; a saved category that no
            // longer exists hits the exception below.
            for (DocumentNoteType noteType : DocumentNoteUtilities.getAllNoteTypes()) {
                if (noteType.getCode().equals(selectedCode)) {
                    return noteType;
                }
            }
            throw new IllegalStateException("The Metadata (name: " + selectedComboBoxValue.getLabel() + ", code: "+ selectedComboBoxValue.getName() + ") was deserialized but no note of that type was found!");
        }

        /**
         * Only one listener is held; a new call replaces the previous one.
         */
        public void setChangeListener(SimpleListener changeListener) {
            this.changeListener = changeListener;
        }

        /**
         * Matches on option name; throws when no selectable value has that name.
         */
        public void selectValueByName(String name) {
            List<OptionValue> comboValues = noteTypeComboBox.getPossibleOptionValues();
            OptionValue selection = null;
            for(OptionValue ov : comboValues) {
                if(ov.getName().equals(name)) {
                    selection = ov;
                    break;
                }
            }
            if(selection == null) {
                throw new IllegalStateException("Desired value is not one of the selectable values!");
            }
            noteTypeComboBox.setValue(selection);
        }

        public boolean containsValueNamed(String expectedName) {
            return noteTypeComboBox.getPossibleOptionValues().stream().anyMatch(ov -> ov.getName().equals(expectedName));
        }

        /**
         * Returns the live list, not a copy.
         */
        public List<OptionValue> getRecentValues() {
            return recentValues;
        }

        /**
         * One column combo per field of a category, all offering NONE_OPTION followed by the given
         * columns. Mappings are kept in field order and also indexed by field code for
         * setColumnIndex.
         */
        static class NoteFieldOptions extends Options {

            private List<FieldComboMapping<?>> fieldOptions = new ArrayList<FieldComboMapping<?>>();
            private Map<String, FieldComboMapping<?>> optionsByFieldCode = new HashMap<String, FieldComboMapping<?>>();
            private String categoryCode;

            @SuppressWarnings("unchecked")
            private NoteFieldOptions(String categoryCode, List<MetadataField> fields, List<ColumnOptionValue> columnOptionValues) {
                this.categoryCode = categoryCode;

                // This single list backs every field combo in the panel, so position 0 is always
                // NONE_OPTION and column positions line up with getFieldColumnIndexes.
                List<OptionValue> values = new ArrayList<OptionValue>();
                values.add(StandardImportOptions.NONE_OPTION);
                values.addAll(columnOptionValues);
                for (MetadataField noteField : fields) {
                    FieldComboMapping<?> option = addFieldOption(noteField, this, values);
                    // A repeated field code overwrites the map entry, while the list keeps both
                    // mappings.
                    optionsByFieldCode.put(noteField.getCode(), option);
                    fieldOptions.add(option);
                }
            }

            public List<String> getFieldCodes() {
                return fieldOptions.stream().map(input -> input.field.getCode()).collect(Collectors.toList());
            }

            public List<Options.ComboBoxOption<OptionValue>> getComboBoxes() {
                return fieldOptions.stream().map(input -> input.comboBox).collect(Collectors.toList());
            }

            public List<FieldComboMapping<?>> getMappings() {
                return fieldOptions;
            }

            public String getCategoryCode() {
                return categoryCode;
            }

            /**
             * Throws for a field code not present in this category.
             */
            void setColumnIndex(String fieldCode, int columnIndex) {
                FieldComboMapping<?> mapping = optionsByFieldCode.get(fieldCode);
                if(mapping == null) {
                    throw new IllegalArgumentException("No corresponding combo option for field code: " + fieldCode);
                }
                mapping.setColumnIndex(columnIndex);
            }
        }
    }

    /**
     * Turns cell text into a field value; options hold the user-set parsing settings, or null when
     * none are needed, which addFieldOption treats as a plain combo.
     */
    protected static abstract class ValueInterpreter<OptionsType extends EvaluableOptions<?>, OutputType> {
        protected OptionsType options;

        public ValueInterpreter(OptionsType options) {
            this.options = options;
        }

        public OptionsType getOptions() {
            return options;
        }

        public abstract OutputType parse(String text) throws ImportParseException;
    }

    /**
     * A field value interpreter which converts the spreadsheet value using the field's enumeration values or value type
     */
    protected static class FieldValueInterpreter<OutputType> extends ValueInterpreter<EvaluableOptions<?>, OutputType> {
        private final MetadataField field;

        public FieldValueInterpreter(MetadataField field) {
            super(null);
            this.field = field;
        }

        @Override
        public OutputType parse(String text) throws ImportParseException {
            try {
                if(field.isEnumerated()) {
                    //noinspection unchecked
                    return (OutputType) ValueParser.parseEnumValue(text, field.getEnumerationValues());
                }
                //noinspection unchecked
                return (OutputType) ValueParser.parseValue(text, field.getValueType());
            }
            catch (ParseException e) {
                throw new ImportParseException("a " + field.getName() + " field", text, e);
            }
        }
    }

    /**
     * Parses dates with a SimpleDateFormat pattern taken from DateFormatOptions.
     */
    protected static class DateValueInterpreter extends ValueInterpreter<DateFormatOptions, Date> {
        public DateValueInterpreter() {
            super(new DateFormatOptions());
        }

        public Date parseDate(String text) throws ImportParseException {
            String dateFormat = options.getEvaluatedValue();
            try {
                // A new formatter per call avoids shared mutable formatter state; parse(String)
                // starts at the beginning of the text and need not consume all of it.
                return new SimpleDateFormat(dateFormat).parse(text);
            }
            catch (ParseException e) {
                // The error carries the text, the pattern and the options title so the message can
                // point to the setting to change.
                throw new DateImportParseException(text, dateFormat, options.getTitle(), e);
            }
        }

        @Override
        public Date parse(String text) throws ImportParseException {
            return parseDate(text);
        }
    }

    /**
     * Ties a field to the combo choosing its column and to the interpreter parsing that column's
     * cells; comboBox is null when built without a container.
     */
    protected static class FieldComboMapping<OutputType> {
        public final ComboBoxOption<OptionValue> comboBox;
        public final MetadataField field;
        public final ValueInterpreter<? extends Options, ? extends OutputType> interpreter;

        @SuppressWarnings("unchecked")
        FieldComboMapping(ComboBoxOption<OptionValue> comboBox, MetadataField field, ValueInterpreter<? extends Options, ? extends OutputType> interpreter) {
            this.comboBox = comboBox;
            this.field = field;
            this.interpreter = interpreter;
        }

        /**
         * Converts the column index to an option name with
         * MetadataImportOptions.getColumnValueName and selects it, throwing if the combo has no
         * such value.
         */
        public void setColumnIndex(int columnIndex) {
            String desiredOptionCode = MetadataImportOptions.getColumnValueName(columnIndex);
            if(hasPossibleValue(desiredOptionCode)) {
                comboBox.setValueFromString(desiredOptionCode);
            }
            else {
                throw new IllegalArgumentException("Desired spreadsheet column index '" + columnIndex + "' has no matching value in interpreter combo options!");
            }
        }

        /**
         * Linear scan of the combo's values by name.
         */
        private boolean hasPossibleValue(String desiredOptionCode) {
            for(OptionValue possibleValue : comboBox.getPossibleOptionValues()) {
                if(possibleValue.getName().equals(desiredOptionCode)) {
                    return true;
                }
            }
            return false;
        }
    }
}
