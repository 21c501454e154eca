/*
 * One result column: its name, its data type text and its position.
 */
package com.nordedex.plugins.luma.models;

public class SqlQueryResultHeader {
    public String dataType;
    public String name;
    public int position;
}
