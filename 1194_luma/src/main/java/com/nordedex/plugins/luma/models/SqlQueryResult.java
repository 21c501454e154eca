/*
 * Generic page of query output: a row count, column headers and typed rows. It can be filled by
 * Jackson, built from JSON text, or copied from another result.
 */
package com.nordedex.plugins.luma.models;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.LumaApi;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;

public class SqlQueryResult<T> {
    public int count;
    public List<SqlQueryResultHeader> headers;
    public List<T> data;

    public SqlQueryResult() {
    }

    /**
     * Parses str into this new object's own fields. On bad JSON it logs str and keeps the
     * defaults: count 0, headers and data null.
     */
    public SqlQueryResult(String str) {
        try {
            // Refresh the properties of the existing object
            LumaApi.getMapper().readerForUpdating(this).readValue(str);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            Logs.warning("Failed to parse query result: " + str);
        }
    }

    public int getCount() {
        return this.count;
    }

    public List<SqlQueryResultHeader> getHeaders() {
        return this.headers;
    }

    public List<T> getData() {
        return this.data;
    }

    /**
     * Assigns the other result's list references, so both objects then share the same headers and
     * data lists.
     */
    public void copyFrom(SqlQueryResult<T> otherResult) {
        this.count = otherResult.count;
        this.headers = otherResult.headers;
        this.data = otherResult.data;
    }

}
