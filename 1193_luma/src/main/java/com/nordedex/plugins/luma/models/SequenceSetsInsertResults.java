/*
 * Jackson-bound result for a sequence set holding one insert. setId and setName map directly,
 * while the nested insert object is read through a custom deserializer that delegates to
 * RegionsDeserializer. The SequenceSetResults getters expose the nested fields, with the insert id
 * serving as the registration id.
 */
package com.nordedex.plugins.luma.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;

public class SequenceSetsInsertResults implements SequenceSetResults {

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

    /**
     * Gives the field annotation a class to name; it passes InsertResult.class to
     * RegionsDeserializer's shared static routine.
     */
    static class InsertResultDeserializer extends JsonDeserializer<InsertResult> {

        @Override
        public InsertResult deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            return RegionsDeserializer.deserialize(jp, ctxt, InsertResult.class);
        }
    }

    @JsonProperty
    public String setId;

    @JsonProperty
    public String setName;

    @JsonDeserialize(using = InsertResultDeserializer.class)
    @JsonProperty
    public InsertResult insertResult;

    /**
     * This and the other item getters read through insertResult, so they throw
     * NullPointerException when the JSON had no insert object.
     */
    @Override
    public String getSequenceJSON() {
        return insertResult.sequenceJson;
    }

    @Override
    public String getMaterialID() {
        return insertResult.materialId;
    }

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

    @Override
    public String getName() {
        return insertResult.name;
    }
}
