/*
 * Jackson model of an insert set fetched from the Sequence Sets service, exposed through
 * SequenceSetResults so callers can treat it like the backbone and construct variants. Set id and
 * name sit at the top level, while the sequence JSON, material id and insert id come from the
 * nested insertResult, built by InsertResultDeserializer.
 */
package com.nordedex.plugins.luma.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;

/**
 * Fields to represent getting an insert sequence set from the Sequence Sets service.
 */
public class SequenceSetsInsertResults implements SequenceSetResults {
    @JsonProperty
    public String setId;

    @JsonProperty
    public String setName;

    @JsonDeserialize(using = InsertResultDeserializer.class)
    @JsonProperty
    public InsertResult insertResult;

    /**
     * Dereferences insertResult, as do the next two getters, so the response must have carried
     * that object.
     */
    @Override
    public String getSequenceJSON() {
        return insertResult.sequenceJson;
    }

    @Override
    public String getMaterialID() {
        return insertResult.materialId;
    }

    /**
     * For an insert, the registration id is its insertId.
     */
    @Override
    public String getRegistrationID() {
        return insertResult.insertId;
    }

    @Override
    public String getSetID() {
        return setId;
    }

    @Override
    public String getSetName() {
        return setName;
    }

    public static class InsertResult {
        @JsonProperty
        public String name;

        @JsonProperty
        public String insertId;

        @JsonProperty
        public String materialId;

        @JsonProperty
        public String sequenceJson;
    }

    /** A deserializer for the insert info */
    static class InsertResultDeserializer extends JsonDeserializer<InsertResult> {
        /**
         * Hands parsing to RegionsDeserializer with InsertResult as the target type.
         */
        @Override
        public InsertResult deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            return RegionsDeserializer.deserialize(jp, ctxt, InsertResult.class);
        }
    }
}
