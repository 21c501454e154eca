/*
 * Holds one field code, value and condition, and builds them from the two query kinds.
 * fromAdvancedTerm checks, in order, that the term has exactly one value, that the validator
 * supports the field's value type, and that it supports the condition on that type. It throws
 * UnsupportedSearchException on the first failure, then normalises the value to a string.
 * fromBasicQuery builds a fixed contains search on the name field without any validation.
 */
package com.nordedex.plugins.cloud.workspace.search;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.plugins.cloud.client.exceptions.SearchRequestException;
import com.nordedex.plugins.cloud.client.exceptions.UnsupportedSearchException;

import java.util.Arrays;

/**
 * Models a single search term in a {@link SearchRequest}.
 */
public class SearchTerm {
    private final Condition condition;
    private final String fieldCode;
    private final String value;

    public SearchTerm(String fieldCode, String value, Condition condition) {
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

    public static SearchTerm fromAdvancedTerm(AdvancedSearchQueryTerm term, SearchValidator validator) throws SearchRequestException {
        final Object[] values = term.getValues();
        final Condition condition = term.getCondition();
        final DocumentField field = term.getField();

        // Zero values and several values are both rejected, for example [a, b], because a term
        // carries a single value.
        if (values.length != 1) {
            throw new UnsupportedSearchException(
                "Unsupported compound query - advanced search terms can only contain one value, found '" + Arrays.toString(values) + "'",
                UnsupportedSearchException.UnsupportedType.UNKNOWN,
                null, null
            );
        }

        if (!validator.supports(field.getValueType())) {
            throw new UnsupportedSearchException(
                "Validator does not support search field '" + field.getName() + "'",
                UnsupportedSearchException.UnsupportedType.FIELD_TYPE,
                field.getName(),
                null
            );
        }
        // Checked after the type test, so an unsupported field is reported as FIELD_TYPE even if
        // its condition is also unsupported.
        if (!validator.supportsCondition(field.getValueType(), condition)) {
            throw new UnsupportedSearchException(
                "Validator does not support condition type '" + condition.toString() + "' on field type '" + field.getValueType().toString() + "' (field '" + field.getName() + "')",
                UnsupportedSearchException.UnsupportedType.OPERATOR_TYPE,
                field.getName(),
                condition
            );
        }

        final String searchValue;
        // For String fields, values[0] is cast to String, so any other runtime class fails the
        // cast.
        if (field.getValueType().equals(String.class)) {
            // strip surrounding quotes unless special query symbols are to be processed
            String possibleSearchValue = (String) values[0];
            // Quotes are stripped only when processSpecialQuerySymbols is not exactly
            // Boolean.TRUE. A quoted abc becomes abc, and a bare pair of quotes becomes the empty
            // string. A lone quote character is kept, because the length check stops substring(1,
            // 0) from throwing.
            if (!Boolean.TRUE.equals(term.getExtendedOptionValue("processSpecialQuerySymbols")) &&
                    possibleSearchValue.startsWith("\"") &&
                    possibleSearchValue.endsWith("\"") &&
                    possibleSearchValue.length() > 1
            ) {
                searchValue = possibleSearchValue.substring(1, possibleSearchValue.length() - 1);
            } else {
                searchValue = possibleSearchValue;
            }
        } else {
            // Non-string values are sent in their toString form, for example an Integer 42 becomes
            // "42".
            searchValue = values[0].toString();
        }
        return new SearchTerm(field.getCode(), searchValue, condition);
    }

    public static SearchTerm fromBasicQuery(BasicSearchQuery query) {
        // Uses field code name with CONTAINS, and passes the search text through unchanged,
        // including any surrounding quotes.
        return new SearchTerm(
            "name",
            query.getSearchText(),
            Condition.CONTAINS
        );
    }
}
