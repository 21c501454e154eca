/*
 * Jackson serializer that writes any Number as a JSON string built from its toString, so a value
 * whose toString is 12.5 becomes the quoted text "12.5". JacksonUtilities installs it for Number
 * classes accepted by isNordedexClass.
 */
package com.nordedex.plugins.jsonimportexport;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class GeneiousJacksonNumberSerializer extends StdSerializer<Number> {
    public GeneiousJacksonNumberSerializer() {
        this(null);
    }

    public GeneiousJacksonNumberSerializer(Class<Number> t) {
        super(t);
    }

    @Override
    public void serialize(Number value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        jgen.writeString(value.toString());
    }
}
