/*
 * Jackson model of one column in an SQL query result: its data type, name and position.
 */
package com.nordedex.plugins.luma.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SqlQueryResultHeader {
    @JsonProperty
    public String dataType;
    @JsonProperty
    public String name;
    @JsonProperty
    public int position;
}
