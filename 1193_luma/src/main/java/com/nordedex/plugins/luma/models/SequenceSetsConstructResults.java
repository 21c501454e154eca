/*
 * Jackson-bound result for a sequence set holding one construct. setId and setName map directly,
 * while the nested construct object is read through a custom deserializer that delegates to
 * RegionsDeserializer. The SequenceSetResults getters expose the nested fields, with the construct
 * id serving as the registration id.
 */
package com.nordedex.plugins.luma.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;

public class SequenceSetsConstructResults implements SequenceSetResults {

    public static class ConstructResult {
        @JsonProperty
        public String name;

        @JsonProperty
        public String constructId;

        @JsonProperty
        public String materialId;

        @JsonProperty
        public String sequenceJson;
    }

    /**
     * Gives the field annotation a class to name; it passes ConstructResult.class to
     * RegionsDeserializer's shared static routine.
     */
    static class ConstructResultDeserializer extends JsonDeserializer<ConstructResult> {

        @Override
        public ConstructResult deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            return RegionsDeserializer.deserialize(jp, ctxt, ConstructResult.class);
        }
    }

    @JsonProperty
    public String setId;

    @JsonProperty
    public String setName;

    @JsonDeserialize(using = ConstructResultDeserializer.class)
    @JsonProperty
    public ConstructResult constructResult;

    /**
     * This and the other item getters read through constructResult, so they throw
     * NullPointerException when the JSON had no construct object.
     */
    @Override
    public String getSequenceJSON() {
        return constructResult.sequenceJson;
    }

    @Override
    public String getMaterialID() {
        return constructResult.materialId;
    }

    @Override
    public String getRegistrationID() {
        return constructResult.constructId;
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
        return constructResult.name;
    }
}
