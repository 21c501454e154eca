/*
 * Defines one condition row, laid out on a single line: a field to inspect, a comparison, and a
 * text value. matchesDocument and matchesSequence fetch the named field's value, or every
 * displayable field for the Any/All choices, and pass each value to matchesValue. matchesValue
 * compares lowercased text, or typed numbers and dates when the condition is < or >. The Element
 * constructor restores a saved row by looking up its three options by key, so those keys must
 * match the ones the building constructor registers.
 */
package com.nordedex.plugins.filter;

import com.text.compare.StringComparator;
import com.nordedex.core.documents.BinningFields;
import com.nordedex.geneious.common.documents.DocumentTypeInfo;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

class FilterRowOptions extends Options  {
    private final ComboBoxOption<OptionValue> fieldOption;
    private final ComboBoxOption<OptionValue> conditionOption;
    private final StringOption valueOption;
    static final OptionValue contains = new OptionValue("contains", "Contains");
    static final OptionValue doesNotContain = new OptionValue("does_not_contain", "Does not contain");
    static final OptionValue isCondition = new OptionValue("is", "Is");
    static final OptionValue isNot = new OptionValue("is_not", "Is not");
    static final OptionValue lessThan = new OptionValue("less_than", "<");
    static final OptionValue greaterThan = new OptionValue("greater_than", ">");
    static final String fieldKey = "field";
    static final String conditionKey = "condition";
    static final String valueKey = "value";
    static final String anyFieldKey = "anyField";
    static final String everyFieldKey = "everyField";

    /**
     * Restores a row from XML; the casts assume the saved options hold a combo under fieldKey and
     * conditionKey and a string option under valueKey.
     */
    public FilterRowOptions(Element e) throws XMLSerializationException {
        super(e);
        fieldOption = (ComboBoxOption<OptionValue>)getOption(fieldKey);
        conditionOption = (ComboBoxOption<OptionValue>)getOption(conditionKey);
        valueOption = (StringOption)getOption(valueKey);
    }


    /**
     * Synthetic field with no stored value: getDocumentFieldValue computes it from the document's
     * type info. The sequence path has no such case, so for sequences it goes to getFieldValue.
     */
    public static final DocumentField documentTypeField = new DocumentField("Document type", "Geneious document type. For example an Alignment or Sequence. Hover the mouse over the icon of any document in the table to find its type", "filterDocumentTypeField", String.class, true, false);



    public FilterRowOptions(AnnotatedPluginDocument[] documents) {
        super(FilterRowOptions.class);
        // A LinkedHashMap keeps insertion order, so the combo lists Any Field and All Fields
        // first, then the common fields sorted by name, then extra document fields in the order
        // first seen. Keying by field code keeps each code listed once.
        Map<String, OptionValue> fieldValuesTemp = new LinkedHashMap<String, OptionValue>();
        fieldValuesTemp.put(anyFieldKey, new OptionValue(anyFieldKey, "Any Field", "Match any field in the document"));
        fieldValuesTemp.put(everyFieldKey, new OptionValue(everyFieldKey, "All Fields", "Match all fields in the document"));


        // Copying the common field list means adding documentTypeField does not alter the list
        // that DocumentUtilities returned.
        List<DocumentField> commonFields = new ArrayList<DocumentField>(DocumentUtilities.getAllDisplayableFields());
        commonFields.add(documentTypeField);
        // Sorts by name ignoring case, so for example "bin" sorts before "Created".
        Collections.sort(commonFields, new Comparator() {
            public int compareByName(DocumentField arg0, DocumentField arg1) {
                return arg0.getName().compareToIgnoreCase(arg1.getName());
            }

            @Override
            public int compare(Object arg0, Object arg1) {
                return compareByName((DocumentField)arg0, (DocumentField)arg1);
            }
        });

        for(DocumentField documentField : commonFields) {
            // If two common fields share a code, the later one's label replaces the earlier one's,
            // but the entry keeps its first position, because re-putting a key does not move it in
            // a LinkedHashMap.
            fieldValuesTemp.put(documentField.getCode(), new OptionValue(documentField.getCode(), documentField.getName(), documentField.getDescription()));
        }
        for(AnnotatedPluginDocument document : documents) {
            for(DocumentField labeledValue : document.getExtendedDisplayableFields()) {
                String fieldCode = labeledValue.getCode();
                // Fields from the selected documents are added only when their code is not already
                // listed, so a common field's label always wins.
                if(fieldValuesTemp.get(fieldCode) == null) {
                    fieldValuesTemp.put(fieldCode, new OptionValue(fieldCode, labeledValue.getName(), labeledValue.getDescription()));
                }
            }
        }
        List<OptionValue> fieldValues = new ArrayList<OptionValue>();
        for(OptionValue value : fieldValuesTemp.values()) {
            fieldValues.add(value);
        }
        beginAlignHorizontally(null, false);
        // The default field is the first entry, Any Field.
        fieldOption = addComboBoxOption(fieldKey, "", fieldValues, fieldValues.get(0));
        fieldOption.setAcceptsUnknownPossibleValues(true);
        List<OptionValue> conditionValues = Arrays.asList(contains, doesNotContain, isCondition, isNot, lessThan, greaterThan);
        conditionOption = addComboBoxOption(conditionKey, "", conditionValues, conditionValues.get(0));
        // The empty default means a new row under the default Contains condition matches every
        // value, because every string contains "".
        valueOption = addStringOption(valueKey, "", "");
        endAlignHorizontally();
    }

    public boolean matchesDocument(AnnotatedPluginDocument document) {
        // The OptionValue name is the field code it was built with, or one of the two Any/All
        // keys.
        String fieldCode = fieldOption.getValue().getName();
        // Any Field returns true at the first matching field and false for a document with no
        // displayable fields. All Fields does the reverse: it returns false at the first failing
        // field and true when there are no fields.
        if(fieldCode.equals(anyFieldKey)) {
            for(DocumentField field : document.getExtendedDisplayableFields()) {
                if(matchesDocumentField(document, field.getCode())) {
                    return true;
                }
            }
            return false;
        }
        else if(fieldCode.equals(everyFieldKey)) {
            for(DocumentField field : document.getExtendedDisplayableFields()) {
                if(!matchesDocumentField(document, field.getCode())) {
                    return false;
                }
            }
            return true;
        }
        else {
            return matchesDocumentField(document, fieldCode);
        }
    }

    public boolean matchesSequence(SequenceDocument document) {
        String fieldCode = fieldOption.getValue().getName();
        if(fieldCode.equals(anyFieldKey)) {
            // getDisplayableFields on a sequence may return null; a null list is treated as no
            // fields, so Any gives false and All gives true.
            List<DocumentField> displayableFields = document.getDisplayableFields();
            if(displayableFields != null) {
                for(DocumentField field : displayableFields) {
                    if(matchesSequenceField(document, field.getCode())) {
                        return true;
                    }
                }
            }
            return false;
        }
        else if(fieldCode.equals(everyFieldKey)) {
            List<DocumentField> displayableFields = document.getDisplayableFields();
            if(displayableFields != null) {
                for(DocumentField field : displayableFields) {
                    if(!matchesSequenceField(document, field.getCode())) {
                        return false;
                    }
                }
            }
            return true;
        }
        else {
            return matchesSequenceField(document, fieldCode);
        }
    }

    private boolean matchesSequenceField(SequenceDocument document, String fieldCode) {
        Object value = getSequenceFieldValue(document, fieldCode);
        return matchesValue(value);

    }

    private Object getSequenceFieldValue(SequenceDocument document, String fieldCode) {
        // Length, name, description and post-trim length are read from the sequence itself rather
        // than through getFieldValue; post-trim length is the length of the trimmed sequence from
        // BinningFields.
        if(fieldCode.equals(DocumentField.SEQUENCE_LENGTH.getCode())) {
            return document.getSequenceLength();
        }
        else if(fieldCode.equals(DocumentField.NAME_FIELD.getCode())) {
            return document.getName();
        }
        else if(fieldCode.equals(DocumentField.DESCRIPTION_FIELD.getCode())) {
            return document.getDescription();
        }
        else if(fieldCode.equals(DocumentField.POST_TRIM_LENGTH.getCode())) {
            return BinningFields.getTrimmedSequence(document).length();
        }
        else {
            return document.getFieldValue(fieldCode);
        }
    }

    private boolean matchesDocumentField(AnnotatedPluginDocument document, String fieldCode) {
        Object value = getDocumentFieldValue(document, fieldCode);
        return matchesValue(value);
    }

    private static Object getDocumentFieldValue(AnnotatedPluginDocument document, String fieldCode) {
        if(documentTypeField.getCode().equals(fieldCode)) {
            return DocumentTypeInfo.forDocument(document).humanReadableName;
        }
        return document.getFieldValue(fieldCode);
    }

    /**
     * A missing value becomes empty text. For example, Is with an empty filter value matches a
     * missing field, and Contains matches it only when the filter value is empty.
     */
    private boolean matchesValue(Object value) {
        if(value == null) {
            value = "";
        }
        // Both sides are lowercased, so text conditions ignore case: a value "ABC" contains the
        // filter text "bc".
        String stringValue = value.toString().toLowerCase();
        String filterValueText = valueOption.getValue().toLowerCase();
        OptionValue condition = conditionOption.getValue();
        // For < and >, the filter text is parsed as the value's own type, and text that fails to
        // parse makes the row false rather than throwing. For example, an Integer 150 against
        // "100" with > is true, while against "abc" it is false.
        if(condition.equals(lessThan) || condition.equals(greaterThan)) {
            // This local variable shadows the static lessThan field, which is why the condition is
            // compared with the qualified FilterRowOptions.lessThan.
            boolean lessThan = condition.equals(FilterRowOptions.lessThan);
            if(value instanceof Integer) {
                int intValue = (Integer)value;
                try {
                    int filterValue = Integer.parseInt(filterValueText);
                    return lessThan ? intValue < filterValue : intValue > filterValue;
                } catch(NumberFormatException e) {
                    return false;
                }
            }
            else if(value instanceof Long) {
                long longValue = (Long)value;
                try {
                    long filterValue = Long.parseLong(filterValueText);
                    return lessThan ? longValue < filterValue : longValue > filterValue;
                } catch(NumberFormatException e) {
                    return false;
                }
            }
            else if(value instanceof Double) {
                double doubleValue = (Double)value;
                try {
                    double filterValue = Double.parseDouble(filterValueText);
                    return lessThan ? doubleValue < filterValue : doubleValue> filterValue;
                } catch(NumberFormatException e) {
                    return false;
                }
            }
            else if(value instanceof Percentage) {
                // Percentage and EValue values are compared through their doubleValue against the
                // filter text parsed as a double.
                Double doubleValue = ((Percentage)value).doubleValue();
                try {
                    double filterValue = Double.parseDouble(filterValueText);
                    return lessThan ? doubleValue < filterValue : doubleValue> filterValue;
                } catch(NumberFormatException e) {
                    return false;
                }
            }
            else if(value instanceof EValue) {
                Double doubleValue = ((EValue)value).doubleValue();
                try {
                    double filterValue = Double.parseDouble(filterValueText);
                    return lessThan ? doubleValue < filterValue : doubleValue> filterValue;
                } catch(NumberFormatException e) {
                    return false;
                }
            }
            else if(value instanceof Date) {
                Date dateValue = (Date)value;
                try {
                    // Date filter text goes through parseDate; if no pattern fits, the
                    // ParseException is caught and the row does not match.
                    Date filterValue = parseDate(filterValueText);
                    return lessThan ? dateValue.compareTo(filterValue) < 0 : dateValue.compareTo(filterValue) > 0;

                } catch(ParseException e) {
                    return false;
                }
            }
            else {
                // Any other value type, including the empty text that replaces null, is compared
                // as lowercased strings with StringComparator.compareStrings.
                return lessThan ? StringComparator.compareStrings(stringValue, filterValueText) < 0 : StringComparator.compareStrings(stringValue, filterValueText) > 0;
            }
        }
        else {
            if(condition.equals(contains)) {
                return stringValue.contains(filterValueText);
            }
            else if(condition.equals(doesNotContain)) {
                return !stringValue.contains(filterValueText);
            }
            else if(condition.equals(isCondition)) {
                return stringValue.equals(filterValueText);
            }
            else if(condition.equals(isNot)) {
                return !stringValue.equals(filterValueText);
            }
            // Reached only if the condition combo holds a value other than the six defined
            // conditions.
            throw new IllegalStateException("invalid condition="+condition);
        }
    }

    private static Date parseDate(String dateString) throws ParseException {
        // Dashes and slashes become spaces, so dash- or slash-separated input can fit the
        // space-separated patterns.
        dateString = dateString.replace('-', ' ').replace('/', ' ');
        // Patterns are tried in this order, and the first one that parses the text wins.
        for(String pattern : new String[]{"yyyy MMM dd", "yyyy dd MMM", "dd MMM yyyy", "MMM dd yyyy"}) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
            try {
                return dateFormat.parse(dateString);
            } catch(ParseException e) {
                // do nothing, move on to next format
            }
        }
        // The message shows the text after dashes and slashes have been replaced, not the text the
        // user entered.
        throw new ParseException("Can't parse date '"+dateString+"'",0);
    }
}
