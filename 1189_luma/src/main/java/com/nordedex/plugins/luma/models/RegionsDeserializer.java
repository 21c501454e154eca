/*
 * Jackson deserializer that reads a Regions value given either as inline JSON or as a JSON-encoded
 * string, parsing both with the shared mapper from LumaAPIUtils; the static generic method serves
 * any target class.
 */
package com.nordedex.plugins.luma.models;

import com.nordedex.plugins.luma.LumaAPIUtils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;

public class RegionsDeserializer extends JsonDeserializer<Regions> {

    @Override
    public Regions deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        return deserialize(jp, ctxt, Regions.class);
    }


    public static <T> T deserialize(JsonParser jp, DeserializationContext ctxt, Class<T> c) throws IOException {
        JsonMapper mapper = LumaAPIUtils.getJsonMapper();

        // The value is either a JSON structure or a string containing JSON
        if (jp.getCurrentToken().isStructStart()) {
            return mapper.readValue(jp, c);
        }
        // Otherwise the token's text, e.g. a string holding an object literal, is parsed again as
        // JSON.
        String string = jp.getText();
        return mapper.readValue(string, c);
    }
}
