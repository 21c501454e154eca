/*
 * Reads a region list for Jackson whether the JSON holds the list directly or holds it as a string
 * of JSON text. Either way the list is parsed with the shared mapper from LumaApi.getMapper().
 */
package com.nordedex.plugins.luma.models;

import com.nordedex.plugins.luma.LumaApi;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.util.List;

public class RegionListDeserializer extends JsonDeserializer<List<Regions>> {
    @Override
    public List<Regions> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        JsonMapper jsonMapper = LumaApi.getMapper();
        // A structure start means the list is inline, as in [{"regionId":"r1"}], and is read
        // straight from the parser. Otherwise the token's text, such as the string
        // "[{\"regionId\":\"r1\"}]", is parsed as its own JSON document.
        if (p.getCurrentToken().isStructStart()) {
            return jsonMapper
                    .readValue(p, new TypeReference<List<Regions>>() {
                    });
        } else {
            return jsonMapper
                    .readValue(p.getText(),
                            new TypeReference<List<Regions>>() {
                            });
        }
    }
}
