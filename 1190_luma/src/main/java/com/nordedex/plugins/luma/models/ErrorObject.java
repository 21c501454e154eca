package com.nordedex.plugins.luma.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Works with {@link GraphQLResponse} to read any error messages out of a response of a query.
 */
public class ErrorObject {
    /**
     * Filled from the "message" field of each entry in a GraphQL "errors" array.
     */
    @JsonProperty
    public String message;
    @JsonProperty
    public String[] path;
    @JsonProperty
    public List<Map<String, Object>> locations;

    public String getMessage() {
        return message;
    }

    public List<Map<String, Object>> getLocations() {
        return locations;
    }

    public String[] getPath() {
        return path;
    }}
