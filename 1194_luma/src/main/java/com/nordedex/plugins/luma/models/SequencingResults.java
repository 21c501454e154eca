/*
 * One sequencing set with its id and name, and its regions, which arrive either inline or as a
 * JSON string.
 */
package com.nordedex.plugins.luma.models;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

public class SequencingResults {

    public String setId;
    public String setName;

    @JsonDeserialize(using = RegionListDeserializer.class)
    public List<Regions> regionList;
}
