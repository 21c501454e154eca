/*
 * One region record with its id and name, and its sequence JSON kept as a string.
 */
package com.nordedex.plugins.luma.models;

public class Regions {
    public String regionId;
    public String sequenceJson;
    public String regionName;
}
