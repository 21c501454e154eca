/*
 * Reads a Regions value that arrives in JSON either as a nested object or as a string holding
 * JSON. The generic static helper does the work through LumaApiClient's shared mapper, so other
 * types can reuse the same two-form handling.
 */
package com.nordedex.plugins.luma.models;

import com.nordedex.plugins.luma.LumaApiClient;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;

public class RegionsDeserializer extends JsonDeserializer<Regions>
{
    @Override
    public Regions deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException
    {
        return deserialize(jp, ctxt, Regions.class);
    }

    public static <T> T deserialize(JsonParser jp, DeserializationContext ctxt, Class<T> type)
            throws IOException
    {
        JsonMapper mapper = LumaApiClient.getMapper();
        // At an object or array start, the mapper reads straight from the parser. Otherwise the
        // current token's text is parsed as a JSON document of its own.
        if(jp.getCurrentToken().isStructStart()) {
            return mapper.readValue(jp, type);
        }
        return mapper.readValue(jp.getText(), type);
    }
}
