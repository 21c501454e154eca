package com.nordedex.plugins.luma.models;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.luma.LumaAPIUtils;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;

/**
 * A class to hold the result of an SQL query.
 *
 * @param <T> A data type of the list return in data field
 */
public class SqlQueryResult<T> {

    public SqlQueryResult() {   // For Jackson deserializing
    }

    /**
     * Fills this instance from the JSON text. On a parse error it only logs a warning, leaving
     * count at 0 and headers and data null.
     */
    public SqlQueryResult(String string) {
        try {
            LumaAPIUtils.getJsonMapper().readerForUpdating(this).readValue(string);
        } catch (JsonProcessingException ex) {
            Logs.warning("Failed to parse query result: " + StringUtilities.formatStackTrace(ex));
        }
    }

    public int count;

    public List<SqlQueryResultHeader> headers;

    public List<T> data;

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
     * Shallow copy: the header and data lists are shared with the other result, not duplicated.
     */
    public void copyFrom(SqlQueryResult<T> other) {
        this.count = other.count;
        this.headers = other.headers;
        this.data = other.data;
    }
}
