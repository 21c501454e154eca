/*
 * Jackson-bound result for a sequence set holding one backbone. setId and setName map directly,
 * while the nested backbone object is read through a custom deserializer that hands parsing to
 * RegionsDeserializer. The SequenceSetResults getters expose the nested fields, with the backbone
 * id serving as the registration id.
 */
package com.nordedex.plugins.luma.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;

public class SequenceSetsBackboneResults implements SequenceSetResults {

    public static class BackboneResult {
        @JsonProperty
        public String name;

        @JsonProperty
        public String backboneId;

        @JsonProperty
        public String materialId;

        @JsonProperty
        public String sequenceJson;
    }

    /**
     * Gives the field annotation a class to name; it passes the target type to
     * RegionsDeserializer's shared static routine.
     */
    static class BackboneResultDeserializer extends JsonDeserializer<BackboneResult> {

        @Override
        public BackboneResult deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            return RegionsDeserializer.deserialize(jp, ctxt, BackboneResult.class);
        }
    }

    @JsonProperty
    public String setId;

    @JsonProperty
    public String setName;

    @JsonDeserialize(using = BackboneResultDeserializer.class)
    @JsonProperty
    public BackboneResult backboneResult;

    /**
     * This and the other item getters read through backboneResult, so they throw
     * NullPointerException when the JSON had no backbone object.
     */
    @Override
    public String getSequenceJSON() {
        return backboneResult.sequenceJson;
    }

    @Override
    public String getMaterialID() {
        return backboneResult.materialId;
    }

    @Override
    public String getRegistrationID() {
        return backboneResult.backboneId;
    }

    @Override
    public String getSetID() {
        return setId;
    }

    @Override
    public String getSetName() {
        return setName;
    }

    @Override
    public String getName() {
        return backboneResult.name;
    }
}
