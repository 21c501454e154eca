/*
 * Public-field holder for a name, two ids and sequence JSON text.
 */
package com.nordedex.plugins.luma.models;

public class TableResult {
    public String name;
    public String registrationId;
    public String materialId;
    public String sequenceJson;
}
