/*
 * Jackson model of a backbone set fetched from the Sequence Sets service, exposed through
 * SequenceSetResults so callers can treat it like the construct and insert variants. Set id and
 * name sit at the top level, while the sequence JSON, material id and backbone id come from the
 * nested backboneResult, which Jackson builds through BackboneResultDeserializer.
 */
package com.nordedex.plugins.luma.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;

/**
 * Fields to represent getting a backbone sequence set from the Sequence Sets service.
 */
public class SequenceSetsBackboneResults implements SequenceSetResults {
    @JsonProperty
    public String setId;

    @JsonProperty
    public String setName;

    @JsonDeserialize(using = BackboneResultDeserializer.class)
    @JsonProperty
    public BackboneResult backboneResult;

    /**
     * Dereferences backboneResult, as do the next two getters, so the response must have carried
     * that object.
     */
    @Override
    public String getSequenceJSON() {
        return backboneResult.sequenceJson;
    }

    @Override
    public String getMaterialID() {
        return backboneResult.materialId;
    }

    /**
     * For a backbone, the registration id is its backboneId.
     */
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

    /** A deserializer for the backbone info */
    static class BackboneResultDeserializer extends JsonDeserializer<BackboneResult> {
        /**
         * Hands parsing to RegionsDeserializer with BackboneResult as the target type.
         */
        @Override
        public BackboneResult deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            return RegionsDeserializer.deserialize(jp, ctxt, BackboneResult.class);
        }
    }
}
