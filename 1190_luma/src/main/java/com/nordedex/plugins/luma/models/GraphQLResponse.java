package com.nordedex.plugins.luma.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Works with large amount for get requests as these result can have two dynamic
 * result keys (data and error).
 */
public class GraphQLResponse {
    @JsonProperty
    public List<ErrorObject> errors;
    @JsonProperty
    public Map data;

    /**
     * An empty errors list counts as no error.
     */
    public boolean isError() {
        return errors != null && !errors.isEmpty();
    }

    /**
     * Returns null when there are no errors; otherwise every message is followed by one space,
     * including the last.
     */
    public String getErrorMessages() {
        if (!isError()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (ErrorObject error : errors) {
            sb.append(error.getMessage()).append(" ");
        }
        return sb.toString();
    }
}
