/*
 * Jackson model of an SQL query response holding a row count, column headers and rows of type T.
 */
package com.nordedex.plugins.luma.models;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.luma.LumaApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;

/**
 * Result of an SQL query: the row count, the column headers and the rows.
 */
public class SqlQueryResult<T> {
    @JsonProperty
    public int count;
    @JsonProperty
    public List<SqlQueryResultHeader> headers;
    @JsonProperty
    public List<T> data;

    public SqlQueryResult() {
    }

    /**
     * Fills this object in place with LumaApi's mapper; if parsing fails, a warning is logged
     * instead of an exception reaching the caller, and fields not set before the failure keep
     * their defaults (count 0, headers and data null).
     */
    public SqlQueryResult(String json) {
        try {
            LumaApi.getJsonMapper().readerForUpdating(this).readValue(json);
        } catch (JsonProcessingException e) {
            Logs.warning("Failed to parse query result: " + StringUtilities.formatStackTrace(e));
        }
    }

    public int getCount() {
        return count;
    }

    public List<SqlQueryResultHeader> getHeaders() {
        return headers;
    }

    public List<T> getData() {
        return data;
    }

    /**
     * Copies references only, so both objects then share the same headers and data lists.
     */
    public void copyFrom(SqlQueryResult<T> other) {
        this.count = other.count;
        this.headers = other.headers;
        this.data = other.data;
    }
}
