/*
 * Holds one query result: a row count, column headers and typed rows. It is filled either by
 * Jackson through the no-argument constructor and public fields, or by parsing a JSON string into
 * this instance. copyFrom shares the other result's lists instead of copying them.
 */
package com.nordedex.plugins.luma.models;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.LumaApiClient;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;

public class SqlQueryResult<T> {

    public SqlQueryResult() {
    }

    /**
     * readerForUpdating writes the parsed values into this object in place. On a parse error the
     * error is logged and the fields keep their defaults: count 0, with headers and data null.
     */
    public SqlQueryResult(String s) {
        try {
            LumaApiClient.getMapper().readerForUpdating(this).readValue(s);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            Logs.warning("Failed to parse query result: " + s);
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

    public int count;
    public List<SqlQueryResultHeader> headers;
    public List<T> data;

    public void copyFrom(SqlQueryResult<T> other) {
        this.count = other.count;
        this.headers = other.headers;
        this.data = other.data;
    }
}
