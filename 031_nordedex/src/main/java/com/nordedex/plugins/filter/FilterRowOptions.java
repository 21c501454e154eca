/*
 * Represents one filter row: a field chooser, a condition chooser and a text value, laid out on
 * one line. The document constructor fills the field chooser from the selected documents' fields,
 * while the Element constructor restores a saved row and looks up its three options by key.
 * matches resolves the chosen field, including the any-field and all-fields pseudo choices, and
 * passes each comparison to matchesValue.
 */
package com.nordedex.plugins.filter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Arrays;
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

    static final String FIELD_KEY = "field";
    static final String CONDITION_KEY = "condition";
    static final String VALUE_KEY = "value";

    static final String ANY_FIELD = "anyField";
    static final String EVERY_FIELD = "everyField";

    public FilterRowOptions(Element e) throws XMLSerializationException {
        super(e);

        // These lookups rely on the saved element having been written with the same keys that the
        // other constructor registers.
        fieldOption = (ComboBoxOption<OptionValue>)getOption(FIELD_KEY);
        conditionOption = (ComboBoxOption<OptionValue>)getOption(CONDITION_KEY);
        valueOption = (StringOption)getOption(VALUE_KEY);
    }

    public FilterRowOptions(AnnotatedPluginDocument[] docs) {
        super(FilterRowOptions.class);

        Map<String, OptionValue> options = new LinkedHashMap<String, OptionValue>();
        // The two pseudo fields are inserted first, so they lead the list, and a document field
        // whose code equals either key is skipped.
        OptionValue any = new OptionValue(ANY_FIELD, "Any Field", "Match any field in the document");
        options.put(ANY_FIELD, any);
        any = new OptionValue(EVERY_FIELD, "All Fields", "Match all fields in the document");
        options.put(EVERY_FIELD, any);
        
        // Offer every field found in the selected documents, first occurrence wins
        for(AnnotatedPluginDocument doc : docs) {
            List<DocumentField> fields = doc.getExtendedDisplayableFields();
            for (DocumentField field : fields)  {
                String code = field.getCode();
                OptionValue value = options.get(code);
                if(value == null) {
                    value = new OptionValue(code, field.getName(), field.getDescription());
                    options.put(code, value);
                }
            }
        }

        List<OptionValue> fieldList = new ArrayList<OptionValue>();
        for(OptionValue value : options.values()) {
            fieldList.add(value);
        }
        
        beginAlignHorizontally(null, false);
        // Index 0 always exists because the two pseudo fields are always present, so Any Field is
        // the default.
        fieldOption = addComboBoxOption(FIELD_KEY, "", fieldList, fieldList.get(0));

        List<OptionValue> conditionList = Arrays.asList(CONTAINS, DOES_NOT_CONTAIN, IS, IS_NOT);
        conditionOption = addComboBoxOption(CONDITION_KEY, "", conditionList, conditionList.get(0));
        
        valueOption = addStringOption(VALUE_KEY, "", "");
        endAlignHorizontally();
    }
    
    public boolean matches(AnnotatedPluginDocument doc) {
        // getName on the chosen value yields the field code that was used as its name, or one of
        // the two pseudo keys.
        String fieldCode = fieldOption.getValue().getName();

        if(fieldCode.equals(ANY_FIELD)) {
            // A document with no displayable fields fails Any Field but passes All Fields, since
            // the every-field loop then falls through to true.
            for (DocumentField documentField : doc.getExtendedDisplayableFields()) {
                if(matchesValue(doc, documentField.getCode())) return true;
            }
            return false;
        }

        if(fieldCode.equals(EVERY_FIELD)) {
            for (DocumentField documentField : doc.getExtendedDisplayableFields()) {
                if(!matchesValue(doc, documentField.getCode())) return false;
            }
            return true;
        }

        return matchesValue(doc, fieldCode);
    }

    // Case-insensitive comparison; a missing field value counts as empty
    private boolean matchesValue(AnnotatedPluginDocument doc, String fieldCode) {
        Object fieldValue = doc.getFieldValue(fieldCode);
        if(fieldValue == null) fieldValue = "";
        String val = fieldValue.toString().toLowerCase();
        // Both sides are lowercased, so a field value ABC with target b gives abc.indexOf(b) = 1
        // and Contains matches; an empty target makes every Contains true and every Does not
        // contain false.
        String target = valueOption.getValue().toLowerCase();
        OptionValue condition = conditionOption.getValue();
        if(condition.equals(CONTAINS)) {
            return val.indexOf(target) >= 0;
        }
        else if(condition.equals(DOES_NOT_CONTAIN)) {
            return val.indexOf(target) < 0;
        }
        else if(condition.equals(IS)) {
            return val.equals(target);
        }
        else if(condition.equals(IS_NOT)) {
            return !val.equals(target);
        }
        else {
            // Reached only for a condition value outside the four listed above.
            throw new IllegalStateException("invalid condition=" + condition);
        }
    }
}
