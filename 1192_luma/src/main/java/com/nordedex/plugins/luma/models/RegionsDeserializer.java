/*
 * Reads a Regions value that may arrive either as a JSON object or array, or as a string holding
 * JSON text, and parses both forms with the client's shared JsonMapper.
 */
package com.nordedex.plugins.luma.models;

import com.nordedex.plugins.luma.LumaQueryClient;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;

public class RegionsDeserializer extends JsonDeserializer<Regions> {
    @Override
    public Regions deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        JsonMapper objectMapper = LumaQueryClient.getJsonMapper();
        // A structural start token is read in place; any other token, such as a string like
        // "{\"a\":1}", has its text parsed as a second JSON document.
        if (p.getCurrentToken().isStructStart()) {
            return objectMapper.readValue(p, new TypeReference<Regions>() {});
        } else {
            return objectMapper.readValue(p.getText(), new TypeReference<Regions>() {});
        }
    }
}
