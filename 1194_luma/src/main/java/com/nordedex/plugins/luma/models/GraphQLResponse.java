/*
 * Holds a GraphQL reply as a list of ErrorObject errors plus an untyped data map. isError is true
 * only when that list is non-null and non-empty.
 */
package com.nordedex.plugins.luma.models;

import java.util.List;
import java.util.Map;

public class GraphQLResponse {
    public List<ErrorObject> errors;

    public Map data;

    public boolean isError() {
        return errors != null && !errors.isEmpty();
    }

    /**
     * Joins the messages, each followed by one space, so errors "A" and "B" give "A B ". Returns
     * null when isError is false.
     */
    public String getErrorMessages() {
        if (!isError()) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (ErrorObject errorObject : errors) {
            stringBuilder.append(errorObject.getMessage()).append(" ");
        }
        return stringBuilder.toString();
    }
}
