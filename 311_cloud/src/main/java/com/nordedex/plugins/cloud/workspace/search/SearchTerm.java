/*
 * Holds one field code, value and condition for a cloud search. Advanced terms are checked against
 * a SearchValidator and normalised to a string value. Basic queries map straight to a
 * name-contains term without validation.
 */
package com.nordedex.plugins.cloud.workspace.search;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.plugins.cloud.client.exceptions.SearchRequestException;
import com.nordedex.plugins.cloud.client.exceptions.UnsupportedSearchException;

import java.util.Arrays;

public class SearchTerm {
    private final String fieldCode;
    private final String value;
    private final Condition condition;

    private SearchTerm(String fieldCode, String value, Condition condition) {
        this.fieldCode = fieldCode;
        this.value = value;
        this.condition = condition;
    }

    public Condition getCondition() {
        return condition;
    }

    public String getFieldCode() {
        return fieldCode;
    }

    public String getValue() {
        return value;
    }

    public static SearchTerm fromAdvancedQuery(AdvancedSearchQueryTerm term, SearchValidator validator) throws SearchRequestException {
        Object[] values = term.getValues();
        Condition condition = term.getCondition();
        DocumentField field = term.getField();

        // Multi-value terms are rejected; zero values also fail here, before values[0] is read.
        if(values.length != 1) {
            throw new UnsupportedSearchException("Unsupported compound query - advanced search terms can only contain one value, found '" + Arrays.toString(values) + "'", UnsupportedSearchException.UnsupportedType.UNKNOWN, null, null);
        }

        // The field type is checked before the condition, so an unsupported type is reported even
        // when the condition would also fail.
        if(!validator.isSupportedFieldType(field.getValueType())) {
            throw new UnsupportedSearchException("Validator does not support search field '" + field.getName() + "'", UnsupportedSearchException.UnsupportedType.FIELD_TYPE, field.getName(), null);
        }

        if(!validator.isSupportedCondition(field.getValueType(), condition)) {
            throw new UnsupportedSearchException("Validator does not support condition type '" + condition.toString() + "' on field type '" + field.getValueType().toString() + "' (field '" + field.getName() + "')", UnsupportedSearchException.UnsupportedType.OPERATOR_TYPE, field.getName(), condition);
        }

        String valueString;
        if(field.getValueType().equals(String.class)) {
            String value = (String) values[0];

            // With processSpecialQuerySymbols set to Boolean.TRUE the text passes on raw, quotes
            // included; otherwise quotes may be stripped below.
            if (Boolean.TRUE.equals(term.getExtendedOptionValue("processSpecialQuerySymbols"))) {
                valueString = value;
            } else if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                // Strips one pair of enclosing quotes: "abc" becomes abc, and two quote characters
                // become an empty value; a lone quote, length 1, is kept as is.
                valueString = value.substring(1, (value.length() - 1));
            } else {
                valueString = value;
            }
        } else {
            // Non-string fields use the single value's toString, e.g. an Integer 5 becomes "5".
            valueString = values[0].toString();
        }

        return new SearchTerm(field.getCode(), valueString, condition);
    }

    public static SearchTerm fromBasicQuery(BasicSearchQuery query) {
        // Fixed field code name with CONTAINS; the search text is used unchanged, quotes included.
        return new SearchTerm("name", query.getSearchText(), Condition.CONTAINS);
    }
}
