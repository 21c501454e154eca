/*
 * Set id, set name and regions from a response, with regions parsed by RegionsDeserializer.
 */
package com.nordedex.plugins.luma.models;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

public class SequencingResults {
    public String setId;
    public String setName;

    @JsonDeserialize(using = RegionsDeserializer.class)
    public Regions regions;
}
