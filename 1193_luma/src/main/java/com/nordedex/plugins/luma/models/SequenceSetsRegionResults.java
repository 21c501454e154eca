/*
 * Holds one sequence set's id, name and regions, with regions read through RegionsDeserializer.
 */
package com.nordedex.plugins.luma.models;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

public class SequenceSetsRegionResults {
    public String setId;
    public String setName;
    @JsonDeserialize(using = RegionsDeserializer.class)
    public Regions regions;
}
