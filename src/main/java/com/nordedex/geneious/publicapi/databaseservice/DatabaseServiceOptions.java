/*
 * Builds the search form for a database service and turns what the user entered into a Query. The
 * constructor splits the service's extended options into basic and advanced sets and lays them out
 * in a grid of columns. Wide items and checkbox pairs that can be matched by code are put below
 * the grid. If the service has search fields, a field-based mode adds repeatable rows of field,
 * condition and value. getQuery reads the current values back by option code and chooses between a
 * plain text query and an AND or OR of the per-row field queries. Options must be added in layout
 * order, and a dependent combo box must be created after the option it depends on, because
 * createOption looks that option up by name.
 */
package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

class DatabaseServiceOptions extends Options {
    /**
     * The match radio option offers these two values, and getQuery compares the chosen value to
     * ALL by identity to pick an AND query over an OR query.
     */
    static final OptionValue ALL = new OptionValue("all", "Match all of the following");
    static final OptionValue ANY = new OptionValue("any", "Match any of the following");

    /**
     * Both maps are keyed by option code and keep insertion order, so layout and getQuery follow
     * the order the service returned.
     */
    private Map<String, ExtendedSearchOption> basicOptions = new LinkedHashMap<String, ExtendedSearchOption>();
    private Map<String, ExtendedSearchOption> advancedOptions = new LinkedHashMap<String, ExtendedSearchOption>();

    /**
     * Stays null when the service has no search fields; getQuery checks for that before using it
     * or fieldOptions and matchOption.
     */
    private BooleanOption fieldBasedSearch;
    private StringOption basicQuery;
    /**
     * Stays null unless some basic option is a TextOrSimilaritySearchOption.
     */
    private Option textOrSimilarity;
    private MultipleOptions fieldOptions;
    private RadioOption matchOption;


    public DatabaseServiceOptions(DatabaseService service) {
        super(service.getClass(), "DatabaseServiceOptions");
        ExtendedSearchOption[] basicExtendedOptions = service.getExtendedSearchOptions(false);
        ExtendedSearchOption[] advancedExtendedOptions = service.getExtendedSearchOptions(true);
        for(ExtendedSearchOption option : basicExtendedOptions) {
            basicOptions.put(option.getCode(), option);
        }
        for(ExtendedSearchOption option : advancedExtendedOptions) {
            // An advanced option with the same code as a basic one is dropped, so each code is
            // added once and getQuery reads it once.
            if(basicOptions.get(option.getCode()) == null) {
                advancedOptions.put(option.getCode(), option);
            }
        }

        ExtendedSearchOption textOrSimilaritySearchOption = null;
        // Only the first TextOrSimilaritySearchOption found is used; any later one is still laid
        // out with the other basic options.
        for(ExtendedSearchOption basicOption : basicOptions.values()) {
            if(textOrSimilaritySearchOption == null) {
                if(basicOption instanceof TextOrSimilaritySearchOption) {
                    textOrSimilaritySearchOption = basicOption;
                }
            }
        }

        // The text or similarity combo, if there is one, shares a row with the free-text box; it
        // then supplies the label, so the box's own label is left empty.
        beginAlignHorizontally(null, false);
        if(textOrSimilaritySearchOption != null) {
            textOrSimilarity = createOption(textOrSimilaritySearchOption);
        }

        basicQuery = addStringOption("query", textOrSimilaritySearchOption == null ? "Search for" : "", "");
        endAlignHorizontally();

        // The text or similarity option is excluded here because it was already added above. Basic
        // options use a single column and advanced options use two.
        addOptionsForExtendedSearchOptions(basicOptions.values(), Collections.singletonList(textOrSimilaritySearchOption), 1, false);
        addOptionsForExtendedSearchOptions(advancedOptions.values(), Collections.<ExtendedSearchOption>emptyList(), 2, true);

        addOptionsForQueryFields(service.getSearchFields());

    }

    private void addOptionsForQueryFields(QueryField[] searchFields) {
        boolean makeFieldStuffAdvanced = false;
        if(searchFields.length > 0) {
            OptionValue[] optionValues = new OptionValue[]{ALL, ANY};
            fieldBasedSearch = addBooleanOption("fieldSearch", "Field based search", false);
            // Created before the listeners below exist; its enabled state is set when they are
            // called at the end.
            matchOption = addRadioOption("match", "", optionValues, ALL, Alignment.HORIZONTAL_ALIGN);
            // The free-text query and the text or similarity choice depend on the checkbox with a
            // false flag. The field rows, by contrast, are enabled by the listener below only
            // while field search is on.
            fieldBasedSearch.addDependent(basicQuery, false);
            if(textOrSimilarity != null) {
                fieldBasedSearch.addDependent(textOrSimilarity, false);
            }

            Options fieldRow = new DatabaseServiceFieldOptions(searchFields);
            fieldOptions = addMultipleOptions("fields", fieldRow, false);

            // Recomputes only the match option, which needs at least two field rows to mean
            // anything.
            SimpleListener fieldOptionsListener = new SimpleListener() {
                public void objectChanged() {
                    boolean isFieldSearch = (Boolean)fieldBasedSearch.getValue();
                    matchOption.setEnabled(isFieldSearch && fieldOptions.getValues().size() > 1);
                }
            };

            SimpleListener fieldBasedSearchListener = new SimpleListener() {
                public void objectChanged() {
                    boolean isFieldSearch = (Boolean)fieldBasedSearch.getValue();
                    fieldOptions.setEnabled(isFieldSearch);
                    matchOption.setEnabled(isFieldSearch && fieldOptions.getValues().size() > 1);
                }
            };
            fieldBasedSearch.addChangeListener(fieldBasedSearchListener);
            fieldOptions.addChangeListener(fieldOptionsListener);
            // Both listeners are run once by hand so the enabled states match the initial
            // unchecked checkbox before any change happens.
            fieldBasedSearchListener.objectChanged();
            fieldOptionsListener.objectChanged();
        }

    }

    /**
     * Lays out extendedSearchOptions in rows of the given width, with the 'advanced' flag set on
     * each one. Options listed in optionsToIgnore are skipped. Free-text string fields and
     * checkboxes with labels over 30 characters are held back and added full width below the grid.
     * Checkbox and dependent pairs come last.
     */
    private void addOptionsForExtendedSearchOptions(Collection<ExtendedSearchOption> extendedSearchOptions, List<ExtendedSearchOption> optionsToIgnore, int columns, boolean advanced) {
        List<ExtendedSearchOption> bottomOptions = new ArrayList<ExtendedSearchOption>();
        Map<CheckboxSearchOption, ExtendedSearchOption> dependentOptions = new LinkedHashMap<CheckboxSearchOption, ExtendedSearchOption>();

        // First pass: find checkbox options whose code names another option in the same
        // collection. Those pairs are removed from the grid and laid out together at the end.
        for(ExtendedSearchOption searchOption : extendedSearchOptions) {
            if(searchOption instanceof CheckboxSearchOption) {
                CheckboxSearchOption dependedOn = (CheckboxSearchOption)searchOption;
                ExtendedSearchOption dependent = getPossibleDependentForCheckboxOption(dependedOn, extendedSearchOptions);
                if(dependent != null) {
                    dependentOptions.put(dependedOn, dependent);
                }
            }
        }


        int currentOptionCount = 0;
        // With one column no row grouping is opened, so each option gets its own line.
        if(columns > 1) {
            beginAlignHorizontally(null, true);
        }

        for(ExtendedSearchOption searchOption : extendedSearchOptions) {
            // The skip test checks both keys and values, so neither a paired checkbox nor its
            // dependent option is placed in the grid.
            if(!optionsToIgnore.contains(searchOption) && !dependentOptions.containsKey(searchOption) && !dependentOptions.containsValue(searchOption)) {
                if(searchOption instanceof TextFieldSearchOption && ((TextFieldSearchOption)searchOption).getInputType() == String.class) {
                    bottomOptions.add(searchOption);
                }
                else if(searchOption instanceof CheckboxSearchOption && ((CheckboxSearchOption)searchOption).getCheckBoxLabel().length() > 30) {
                    bottomOptions.add(searchOption);
                }
                else {
                    Option option = createOption(searchOption);
                    option.setAdvanced(advanced);
                    currentOptionCount++;
                    // A full row is closed and a new one opened. For example, with 2 columns the
                    // count goes 1, 2, and at 2 the row ends and the count drops back to 0.
                    if(columns != 1 && currentOptionCount == columns) {
                        endAlignHorizontally();
                        beginAlignHorizontally(null, true);
                        currentOptionCount = 0;
                    }
                }
            }
        }
        // Pads the last row with empty labels so it has as many cells as the others. With 2
        // columns and 3 options the count ends at 1, so one blank label is added; with 1 column
        // the modulus is always 0, so nothing is added.
        while(currentOptionCount%columns != 0) {
            Option o = addLabel("");
            o.setAdvanced(advanced);
            currentOptionCount++;
        }
        if(columns > 1) {
            endAlignHorizontally();
        }
        for(ExtendedSearchOption textFieldOption : bottomOptions) {
            Option option = createOption(textFieldOption);
            option.setAdvanced(advanced);
        }

        addCheckboxesAndDependentOptions(advanced, dependentOptions);
    }

    private void addCheckboxesAndDependentOptions(boolean advanced, Map<CheckboxSearchOption, ExtendedSearchOption> dependentOptions) {
        for(Map.Entry<CheckboxSearchOption, ExtendedSearchOption> entry : dependentOptions.entrySet()) {
            // Each checkbox and its dependent option share their own row, checkbox first. The pair
            // is linked only after both have been created.
            beginAlignHorizontally("", false);
            Option dependedOn = createOption(entry.getKey());
            dependedOn.setAdvanced(advanced);
            Option dependent = createOption(entry.getValue());
            dependent.setAdvanced(advanced);
            endAlignHorizontally();
            ((BooleanOption)dependedOn).addDependent(dependent, true);
        }
    }

    static final List<String> PREFIXES_INDICATING_DEPENDENCY = Arrays.asList("use", "is");

    /**
     * Treats a checkbox whose code is a prefix followed by another option's code as controlling
     * that option, comparing case-insensitively. For example, "useMaxHits" with prefix "use"
     * leaves "maxhits", which matches an option coded "maxHits". Returns the first match in prefix
     * order, or null if there is none.
     */
    private ExtendedSearchOption getPossibleDependentForCheckboxOption(CheckboxSearchOption checkBoxOption, Collection<ExtendedSearchOption> options) {
        String lowerCaseCode = checkBoxOption.getCode().toLowerCase();
        // The prefix list becomes use, is, use_, is_. This lets "use_max" match "max" through the
        // "use_" prefix after "use" alone left "_max".
        List<String> prefixes = new ArrayList<String>(PREFIXES_INDICATING_DEPENDENCY);
        for(String prefix: PREFIXES_INDICATING_DEPENDENCY) {
            prefixes.add(prefix + "_");
        }
        for(String prefix: prefixes) {
            // The length test requires at least one character after the prefix, so a code that is
            // only "use" or "is" never matches.
            if(lowerCaseCode.length() > prefix.length() && lowerCaseCode.startsWith(prefix)) {
                for(ExtendedSearchOption option : options) {
                    String dependentCode = lowerCaseCode.substring(prefix.length());
                    if(option.getCode().toLowerCase().equals(dependentCode)) {
                        return option;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the form from option lists that are passed in, without a service. The basicOptions
     * and advancedOptions maps stay empty and no field search is set up, so getQuery returns an
     * extended query with empty extended options.
     */
    public DatabaseServiceOptions(Class cl, String preferenceNameSuffix, List<ExtendedSearchOption> basicOptions, List<ExtendedSearchOption> advancedOptions, int basicColumns, int advancedColumns) {
        super(cl, preferenceNameSuffix);

        addOptionsForExtendedSearchOptions(basicOptions, Collections.<ExtendedSearchOption>emptyList(), basicColumns, false);
        addOptionsForExtendedSearchOptions(advancedOptions, Collections.<ExtendedSearchOption>emptyList(), advancedColumns, true);
    }

    /**
     * Collects every extended option value keyed by its code. Field-based search wins when it
     * exists and is checked; otherwise the free-text box is sent as an extended query.
     */
    public Query getQuery() {
        Map<String, Object> extendedOptions = new HashMap<String, Object>();
        for(ExtendedSearchOption extendedSearchOption : basicOptions.values()) {
            String name = extendedSearchOption.getCode();
            extendedOptions.put(name, getFieldValue(name));
        }
        for(ExtendedSearchOption extendedSearchOption : advancedOptions.values()) {
            String name = extendedSearchOption.getCode();
            extendedOptions.put(name, getFieldValue(name));
        }

       if(fieldBasedSearch != null && fieldBasedSearch.getValue()) {
            List<Query> fieldQueries = new ArrayList<Query>();
            // Each repeated row is a DatabaseServiceFieldOptions, because the row template given
            // to addMultipleOptions is one.
            for(Options options : fieldOptions.getValues()) {
                DatabaseServiceFieldOptions fieldOptions = (DatabaseServiceFieldOptions)options;
                fieldQueries.add(fieldOptions.getQuery());
            }
            Query[] fieldQueriesArray = fieldQueries.toArray(new Query[0]);
            if(matchOption.getValue() == ALL) {
                return Query.Factory.createAndQuery(fieldQueriesArray, extendedOptions);
            }
            else {
                return Query.Factory.createOrQuery(fieldQueriesArray, extendedOptions);
            }
        }
        else {
            return Query.Factory.createExtendedQuery(basicQuery.getValue(), extendedOptions);
        }
    }

    /**
     * Combo box choices are returned as their string form rather than as the OptionValue object,
     * so callers receive plain values.
     */
    private Object getFieldValue(String fieldName) {
        Object o = getValue(fieldName);
        if(o instanceof OptionValue) {
            return o.toString();
        }
        return o;
    }


    /**
     * Adds the UI option that matches the type of extendedSearchOption to this form and returns
     * it. Because each branch calls an add method, calling this also fixes the option's place in
     * the layout. An unsupported type, or a text field whose input type is not String, Integer or
     * Double, throws IllegalArgumentException.
     */
    private Option createOption(final ExtendedSearchOption extendedSearchOption) {
        final Option result;
        if(extendedSearchOption instanceof CheckboxSearchOption) {
            CheckboxSearchOption option = (CheckboxSearchOption)extendedSearchOption;
            result = addCustomOption(new InputFieldAlignedBooleanOption(option.getCode(), option.getCheckBoxLabel(), option.getDefaultValue()));
        }
        else if(extendedSearchOption instanceof ComboboxSearchOption) {
            ComboboxSearchOption option = (ComboboxSearchOption)extendedSearchOption;
            List<OptionValue> values = createOptionValues(option.getValues());
            String defaultValue = option.getDefaultValue();
            String label = option.getLabel();
            if(label == null) {
                label = "";
            }

            // The default is given as a new OptionValue whose name and label are both the
            // service's default string.
            result = addComboBoxOption(option.getCode(), label, values, new OptionValue(defaultValue, defaultValue));
        }
        else if (extendedSearchOption instanceof  TextOrSimilaritySearchOption) {
            TextOrSimilaritySearchOption option = (TextOrSimilaritySearchOption)extendedSearchOption;
            List<OptionValue> values = new ArrayList<OptionValue>();
            values.add(new OptionValue("Text Search", "Text Search:"));
            values.add(new OptionValue("Nucleotide Similarity Search", "Nucleotide Similarity Search:"));
            values.add(new OptionValue("Protein Similarity Search", "Protein Similarity Search:"));
            // These three choices are fixed here whatever the service offers, and the first one,
            // Text Search, is the default.
            result = addComboBoxOption(option.getCode(), option.getLabel(), values, values.get(0));
        }

        else if(extendedSearchOption instanceof TextFieldSearchOption) {
            TextFieldSearchOption option = (TextFieldSearchOption)extendedSearchOption;
            if(option.getInputType() == String.class) {
                result = addStringOption(option.getCode(), option.getLabel(), option.getDefaultValue());
            }
            else if(option.getInputType() == Integer.class) {
                int defaultValue = 0;
                try {
                    // A default that is not a valid number is printed as a stack trace and
                    // replaced by 0.
                    defaultValue = Integer.parseInt(option.getDefaultValue());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                result = addIntegerOption(option.getCode(), option.getLabel(), defaultValue);
            }
            else if(option.getInputType() == Double.class) {
                double defaultValue = 0;
                try {
                    defaultValue = Double.parseDouble(option.getDefaultValue());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                result = addDoubleOption(option.getCode(), option.getLabel(), defaultValue);
            }
            else {
                throw new IllegalArgumentException("Unkown option value type=" + option.getInputType());
            }
        }
        else if(extendedSearchOption instanceof DependentComboboxSearchOption) {
            final DependentComboboxSearchOption option = (DependentComboboxSearchOption)extendedSearchOption;
            final ComboBoxOption<OptionValue> comboOption = addComboBoxOption(option.getCode(), option.getLabel(), getDependantCurrentValues(option), getDependantDefaultValue(option));
            result = comboOption;
            // The dependee option must already have been added to this form. Otherwise getOption
            // finds nothing and the listener cannot be attached.
            Option dependeeOption = getOption(option.getDependeeCode());
            // When the dependee changes, the combo's choices are replaced and its value is reset
            // to the default for the new dependee value, so an old choice does not survive.
            dependeeOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    comboOption.setPossibleValues(getDependantCurrentValues(option));
                    OptionValue defaultForValues = getDependantDefaultValue(option);
                    comboOption.setDefaultValue(defaultForValues);
                    comboOption.setValue(defaultForValues);
                }
            });
        }
        else {
            throw new IllegalArgumentException("Unknown ExtendedSearchOption type=" + extendedSearchOption.getClass());
        }

        result.setDescription(extendedSearchOption.getDescription());
        return result;
    }

    private OptionValue getDependantDefaultValue(DependentComboboxSearchOption option) {
        Option dependeeOption = getOption(option.getDependeeCode());
        // Looks up the default using the dependee's current value as a string. A missing entry
        // gives an OptionValue built from null.
        String s = option.getDefaultValues().get(dependeeOption.getValue().toString());
        return new OptionValue(s,s);
    }

    private List<OptionValue> getDependantCurrentValues(DependentComboboxSearchOption option) {
        Option dependeeOption = getOption(option.getDependeeCode());
        String dependeeValue = dependeeOption.getValue().toString();
        // Unlike the default lookup, a dependee value that has no entry in the values map is an
        // error here.
        String[] strings = option.getValuesMap().get(dependeeValue);
        if(strings == null) {
            throw new IllegalArgumentException("No values map for " + dependeeValue);
        }
        return createOptionValues(strings);
    }

    /**
     * Each string becomes both the name and the label of its OptionValue.
     */
    private static List<OptionValue> createOptionValues(String... strings) {
        List<OptionValue> values = new ArrayList<OptionValue>();
        for (String s : strings) {
            values.add(new OptionValue(s, s));
        }
        return values;
    }

    /**
     * Carries the Condition inside the combo item so getQuery can read it back directly. The enum
     * constant's name is used as the item name and its name field as the label.
     */
    private static class ConditionValue extends OptionValue {
        private Condition condition;
        public ConditionValue(Condition condition) {
            super(condition.name(), condition.name);
            this.condition = condition;
        }
    }

    /**
     * One repeatable row of a field search: a field combo, a condition combo and twelve value
     * editors, one per value type plus a second of each for two-argument conditions. The listeners
     * keep visible only the editors that fit the chosen field and condition.
     */
    private static class DatabaseServiceFieldOptions extends Options {

        private List<Option> valueOptions;

        private ComboBoxOption<ConditionValue> conditionCombo;

        private ComboBoxOption<OptionValue> field;

        /**
         * Maps each field code to the conditions that field allows, built once in the constructor.
         */
        private Map<String, List<ConditionValue>> conditions;
        private QueryField[] searchFields;


        /**
         * Reads the value from the editor that matches the field's type. For example, a Double
         * field with a condition taking two arguments reads doubleValue and doubleValue2 and
         * passes both as an array.
         */
        public Query getQuery() {
            String fieldName = getValue("field").toString();
            QueryField queryField = getQueryField(fieldName);
            DocumentField documentField = queryField.field;
            Condition condition = conditionCombo.getValue().condition;
            String valueField = getValueFieldName();
            Object value1 = getFieldValue(valueField);
            if(condition.numberOfArgs() > 1) {
                Object value2 = getFieldValue(valueField + "2");
                return Query.Factory.createFieldQuery(documentField, condition, new Object[]{value1, value2});
            }
            return Query.Factory.createFieldQuery(documentField, condition, value1);
        }

        private Object getFieldValue(String fieldName) {
            Object o = getValue(fieldName);
            if(o instanceof OptionValue) {
                return o.toString();
            }
            return o;
        }

        /**
         * Enumerated fields are checked first, so they use the combo editor whatever their value
         * type. Types not listed fall back to the string editor.
         */
        private String getValueFieldName() {
            String fieldName = getValue("field").toString();
            DocumentField field = getQueryField(fieldName).field;
            Class valueType = field.getValueType();
            if(field.isEnumeratedField()) {
                return "comboValue";
            }
            if(valueType == String.class) {
                return "stringValue";
            }
            if(valueType == Integer.class) {
                return "integerValue";
            }
            if(valueType == Double.class) {
                return "doubleValue";
            }
            if(valueType == Date.class) {
                return "dateValue";
            }
            if(valueType == Boolean.class) {
                return "booleanValue";
            }

            //default to string
            return "stringValue";


        }

        /**
         * Matches on the field code that the field combo stores as the item name. Returns null if
         * no search field has that code.
         */
        private QueryField getQueryField(String name) {
            for(QueryField searchField : searchFields) {
                if(searchField.field.getCode().equals(name)) {
                    return searchField;
                }
            }
            return null;
        }

        /**
         * Needs at least one search field, and the first field needs at least one condition,
         * because both combos default to the first entry.
         */
        public DatabaseServiceFieldOptions(QueryField[] searchFields) {
            super(DatabaseServiceFieldOptions.class);
            this.searchFields = searchFields;
            List<OptionValue> fieldValues = new ArrayList<OptionValue>();
            conditions = new HashMap<String, List<ConditionValue>>();
            for(QueryField searchField : searchFields) {
                fieldValues.add(new OptionValue(searchField.field.getCode(), searchField.field.getName(), searchField.field.getDescription()));
                List<ConditionValue> conditionValues = new ArrayList<ConditionValue>();
                for(Condition searchCondition : searchField.conditions) {
                    conditionValues.add(new ConditionValue(searchCondition));
                }
                conditions.put(searchField.field.getCode(), conditionValues);
            }


            beginAlignHorizontally(null, false);
            field = addComboBoxOption("field", "", fieldValues, fieldValues.get(0));

            // The field combo's item name is the field code, which is the key for the conditions
            // map.
            List<ConditionValue> conditions1 = conditions.get(field.getValue().getName());
            conditionCombo = addComboBoxOption("condition", "", conditions1, conditions1.get(0));

            valueOptions = new ArrayList<Option>();
            // All editors are created up front with fixed names that getValueFieldName and
            // getQuery rely on. Those names are the base names plus "2" for the second argument.
            valueOptions.add(addStringOption("stringValue", "",""));
            valueOptions.add(addIntegerOption("integerValue", "", 0));
            valueOptions.add(addDoubleOption("doubleValue", "", 0d));
            valueOptions.add(addDateOption("dateValue","", new Date()));
            valueOptions.add(addBooleanOption("booleanValue", "", false));
            // The combo editors start with a placeholder choice; checkValueVisibility swaps in the
            // real enumeration values once an enumerated field is selected.
            valueOptions.add(addComboBoxOption("comboValue", "", createOptionValues("a"), createOptionValues("a").get(0)));

            valueOptions.add(addStringOption("stringValue2", "",""));
            valueOptions.add(addIntegerOption("integerValue2", "", 0));
            valueOptions.add(addDoubleOption("doubleValue2", "", 0d));
            valueOptions.add(addDateOption("dateValue2","", new Date()));
            valueOptions.add(addBooleanOption("booleanValue2", "", false));
            valueOptions.add(addComboBoxOption("comboValue2", "", createOptionValues("a"), createOptionValues("a").get(0)));

            endAlignHorizontally();


            // Changing the field refreshes both the allowed conditions and the visible editors.
            // Changing the condition only affects whether the second editor is shown.
            field.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    checkConditions();
                    checkValueVisibility();
                }
            });
            conditionCombo.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    checkValueVisibility();
                }
            });
            // Run once so the first field's conditions and editors are in place before the user
            // changes anything.
            checkConditions();
            checkValueVisibility();
        }


        private void checkValueVisibility() {
            // Shows the editor for the field's type, and also its "2" twin when the condition
            // takes more than one argument.
            boolean showSecondValue = conditionCombo.getValue().condition.numberOfArgs() > 1;
            String valueFieldName = getValueFieldName();
            for(Option valueOption : valueOptions) {
                boolean visible = valueOption.getName().equals(valueFieldName);
                if(showSecondValue && valueOption.getName().equals(valueFieldName + "2")) {
                    visible = true;
                }
                valueOption.getComponent().setVisible(visible);
            }

            String fieldName = getValue("field").toString();
            DocumentField field = getQueryField(fieldName).field;
            if(field.isEnumeratedField()) {
                ComboBoxOption<OptionValue> comboOption = (ComboBoxOption)getOption(valueFieldName);
                comboOption.setPossibleValues(createOptionValues(field.getEnumerationValues()));
                ComboBoxOption<OptionValue> comboOption2 = (ComboBoxOption)getOption(valueFieldName + "2");
                comboOption2.setPossibleValues(createOptionValues(field.getEnumerationValues()));
            }

        }


        private void checkConditions() {
            List<ConditionValue> currentConditions = conditions.get(field.getValue().getName());
            conditionCombo.setPossibleValues(currentConditions);
        }


        /**
         * Writes each search field after the option values. The Element constructor below reads
         * them back, so a saved row can be rebuilt with the same fields.
         */
        @Override
        public Element toXML() {
            Element root = super.toXML();
            for(QueryField searchField : searchFields) {
                root.addContent(XMLSerializer.classToXML("searchField", searchField));
            }
            return root;
        }

        /**
         * Rebuilds the row from the searchField children written by toXML, then runs the normal
         * constructor on them.
         */
        public DatabaseServiceFieldOptions(Element e) throws XMLSerializationException {
            this(getFields(e));
        }

        private static QueryField[] getFields(Element e) throws XMLSerializationException {
            List<QueryField> fields = new ArrayList<QueryField>();
            for(Object o : e.getChildren("searchField")) {
                fields.add(XMLSerializer.classFromXML((Element)o, QueryField.class));
            }
            return fields.toArray(new QueryField[0]);
        }

    }


    private class InputFieldAlignedBooleanOption extends BooleanOption {
        /**
         * @param name         Machine-readable name for this option.
         * @param label        Label for this item
         * @param defaultValue Initial/default value.
         */
        protected InputFieldAlignedBooleanOption(String name, String label, Boolean defaultValue) {
            super(name, label, defaultValue);
        }

        protected InputFieldAlignedBooleanOption(Element e) throws XMLSerializationException {
            super(e);
        }

        @Override
        public String getDisplayedLabel() {
            // Returns a single space instead of the label. No label text appears beside the
            // checkbox, while the label passed in still reaches the superclass.
            return " ";
        }
    }

}
