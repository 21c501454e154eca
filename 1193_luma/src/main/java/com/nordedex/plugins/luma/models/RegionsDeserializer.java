/*
 * Lets Jackson read a Regions value given either as a JSON object or array, or as a string holding
 * that JSON. Both forms are parsed with the JsonMapper returned by a_2.a().
 */
package com.nordedex.plugins.luma.models;

import com.nordedex.plugins.luma.a_2;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;

@SuppressWarnings("unused") // Constructed via jackson
public class RegionsDeserializer extends JsonDeserializer<Regions> {
    @Override
    public Regions deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        return deserialize(p, ctxt, Regions.class);
    }

    public static <T> T deserialize(JsonParser p, DeserializationContext ctxt, Class<T> clazz) throws IOException {
        final JsonMapper objectMapper = a_2.a();
        T formResponse;
        // isStructStart is true on an object or array start token; otherwise the current token's
        // text is parsed as a separate JSON document.
        if(p.getCurrentToken().isStructStart()) {
            formResponse = objectMapper.readValue(p, clazz);
        } else {
            // The value is embedded as a JSON string
            formResponse = objectMapper.readValue(p.getText(), clazz);
        }

        return formResponse;
    }
}
