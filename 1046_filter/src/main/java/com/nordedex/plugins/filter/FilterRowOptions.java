/*
 * One filter row: a field combo, a condition combo and a free-text value. The field choices are
 * the two pseudo-fields followed by every field code found across the given documents, each listed
 * once. Matching reads the document's value for the chosen field and compares it as text with the
 * typed value, ignoring case.
 */
package com.nordedex.plugins.filter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

class FilterRowOptions extends Options {
    private final ComboBoxOption<OptionValue> fieldOption;
    private final ComboBoxOption<OptionValue> conditionOption;
    private final StringOption valueOption;

    static final OptionValue CONTAINS = new OptionValue("contains", "Contains");
    static final OptionValue DOES_NOT_CONTAIN = new OptionValue("does_not_contain", "Does not contain");
    static final OptionValue IS = new OptionValue("is", "Is");
    static final OptionValue IS_NOT = new OptionValue("is_not", "Is not");

    static final String FIELD_CODE = "field";
    static final String CONDITION_CODE = "condition";
    static final String VALUE_CODE = "value";

    static final String ANY_FIELD_CODE = "anyField";
    static final String EVERY_FIELD_CODE = "everyField";


    /**
     * Restores a row from saved XML by looking up options under the same codes the other
     * constructor registers, so those codes must stay in step.
     */
    public FilterRowOptions(Element e) throws XMLSerializationException {
        super(e);
        fieldOption = (ComboBoxOption<OptionValue>)getOption(FIELD_CODE);
        conditionOption = (ComboBoxOption<OptionValue>)getOption(CONDITION_CODE);
        valueOption = (StringOption)getOption(VALUE_CODE);
    }

    public FilterRowOptions(AnnotatedPluginDocument[] annotatedDocuments) {
        super(FilterRowOptions.class);
        
        // LinkedHashMap keeps insertion order, so the pseudo-fields come first and real fields
        // follow in the order they are first seen across documents.
        Map<String,OptionValue> allFields = new LinkedHashMap<String,OptionValue>();
        allFields.put(ANY_FIELD_CODE, new OptionValue(ANY_FIELD_CODE, "Any Field","Match any field in the document"));
        allFields.put(EVERY_FIELD_CODE, new OptionValue(EVERY_FIELD_CODE, "All Fields","Match all fields in the document"));
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            List<DocumentField> fields = annotatedDocument.getExtendedDisplayableFields();
            for (DocumentField field : fields) {
                String code = field.getCode();
                // A code already present is skipped, so the first document's name and description
                // win. A real field whose code is anyField or everyField is not listed.
                if (allFields.get(code) == null) {
                    allFields.put(code, new OptionValue(code, field.getName(), field.getDescription()));
                }
            }
        }
        List<OptionValue> fieldOptionValues = new ArrayList<OptionValue>();
        for (OptionValue optionValue : allFields.values()) {
            fieldOptionValues.add(optionValue);
        }

        beginAlignHorizontally(null, false);
        // The default is Any Field, because it was inserted first into a map that is never empty.
        fieldOption = addComboBoxOption(FIELD_CODE, "", fieldOptionValues, fieldOptionValues.get(0));
        List<OptionValue> conditionValues = Arrays.asList(new OptionValue[] { CONTAINS, DOES_NOT_CONTAIN, IS, IS_NOT });
        conditionOption = addComboBoxOption(CONDITION_CODE, "", conditionValues, conditionValues.get(0));
        valueOption = addStringOption(VALUE_CODE, "", "");
        endAlignHorizontally();
    }

    public boolean matches(AnnotatedPluginDocument annotatedDocument) {
        // The name compared here is the first argument given to OptionValue, which is the field
        // code for real fields.
        String fieldCode = fieldOption.getValue().getName();
        if (fieldCode.equals(ANY_FIELD_CODE)) {
            // Any Field is true once one field matches, and false for a document with no extended
            // displayable fields.
            for (DocumentField field : annotatedDocument.getExtendedDisplayableFields()) {
                if (matches(annotatedDocument, field.getCode())) {
                    return true;
                }
            }
            return false;
        }
        else if (fieldCode.equals(EVERY_FIELD_CODE)) {
            // All Fields returns false at the first failing field, and true for a document with no
            // fields.
            for (DocumentField field : annotatedDocument.getExtendedDisplayableFields()) {
                if (!matches(annotatedDocument, field.getCode())) {
                    return false;
                }
            }
            return true;
        }
        else {
            return matches(annotatedDocument, fieldCode);
        }
    }

    private boolean matches(AnnotatedPluginDocument annotatedDocument, String fieldCode) {
        Object fieldValueObject = annotatedDocument.getFieldValue(fieldCode);
        if (fieldValueObject == null) {
            // A missing value is compared as the empty string, so IS with an empty filter value
            // matches it.
            fieldValueObject = "";
        }
        String fieldValue = fieldValueObject.toString().toLowerCase();
        // Both sides are lowercased, so a field holding "Human" with the filter "hum" passes
        // CONTAINS and fails IS.
        String filterValue = valueOption.getValue().toLowerCase();
        OptionValue condition = conditionOption.getValue();

        if (condition.equals(CONTAINS)) {
            // An empty filter value is found at index 0 of any string, so CONTAINS with an empty
            // value passes every field and DOES_NOT_CONTAIN passes none.
            return fieldValue.indexOf(filterValue) >= 0;
        }
        else if (condition.equals(DOES_NOT_CONTAIN)) {
            return fieldValue.indexOf(filterValue) < 0;
        }
        else if (condition.equals(IS)) {
            return fieldValue.equals(filterValue);
        }
        else if (condition.equals(IS_NOT)) {
            return !fieldValue.equals(filterValue);
        }
        else {
            // Only the four conditions offered by the combo box are handled; any other value
            // throws.
            throw new IllegalStateException("invalid condition=" + condition);
        }
    }
}
