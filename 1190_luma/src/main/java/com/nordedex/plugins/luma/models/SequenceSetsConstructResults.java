/*
 * Jackson model of a construct set fetched from the Sequence Sets service, exposed through
 * SequenceSetResults so callers can treat it like the backbone and insert variants. Set id and
 * name sit at the top level, while the sequence JSON, material id and construct id come from the
 * nested constructResult, which Jackson builds through ConstructResultDeserializer.
 */
package com.nordedex.plugins.luma.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;

/**
 * Fields to represent getting a construct set from the Sequence Sets service.
 */
public class SequenceSetsConstructResults implements SequenceSetResults {
    @JsonProperty
    public String setId;

    @JsonProperty
    public String setName;

    @JsonDeserialize(using = ConstructResultDeserializer.class)
    @JsonProperty
    public ConstructResult constructResult;

    /**
     * Dereferences constructResult, as do the next two getters, so the response must have carried
     * that object.
     */
    @Override
    public String getSequenceJSON() {
        return constructResult.sequenceJson;
    }

    @Override
    public String getMaterialID() {
        return constructResult.materialId;
    }

    /**
     * For a construct, the registration id is its constructId.
     */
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

    /** A deserializer for the construct info */
    static class ConstructResultDeserializer extends JsonDeserializer<ConstructResult> {
        /**
         * Hands parsing to RegionsDeserializer with ConstructResult as the target type.
         */
        @Override
        public ConstructResult deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            return RegionsDeserializer.deserialize(jp, ctxt, ConstructResult.class);
        }
    }
}
