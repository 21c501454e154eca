/*
 * Search failure that records why a search could not run: a category, the field name involved and
 * the condition involved.
 */
package com.nordedex.plugins.cloud.client.exceptions;

import com.nordedex.geneious.publicapi.documents.Condition;

public class UnsupportedSearchException extends SearchRequestException {

    private final UnsupportedType type;
    private final String fieldName;
    private final Condition conditionType;


    /**
     * Categories the caller chooses from when throwing; this class attaches no behaviour to any of
     * them.
     */
    public enum UnsupportedType {
        BASIC_SEARCH_TYPE,
        FIELD_TYPE,
        OPERATOR_TYPE,
        UNKNOWN
    }

    /**
     * Stores all three details as given, with no checks. Any of them may therefore be null, and
     * the getters hand them back as stored.
     */
    public UnsupportedSearchException(String message, UnsupportedType type, String fieldName, Condition conditionType) {
        super(message);
        this.fieldName = fieldName;
        this.type = type;
        this.conditionType = conditionType;
    }

    public Condition getConditionType() {
        return conditionType;
    }


    public String getFieldName() {
        return fieldName;
    }

    public UnsupportedType getType() {
        return type;
    }

}
