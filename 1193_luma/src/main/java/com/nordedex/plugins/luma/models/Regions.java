/*
 * Plain data holder for a named region with its sequence JSON, type and material id; proteinIds
 * starts as an empty list rather than null.
 */
package com.nordedex.plugins.luma.models;

import java.util.Collections;
import java.util.List;

public class Regions {
    public String regionId;
    public String regionName;
    public List<String> proteinIds = Collections.emptyList();
    public String sequenceJson;
    public String sequenceType;
    public String primaryMaterialId;
    public String name;
}
