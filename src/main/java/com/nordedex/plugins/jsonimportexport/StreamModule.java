package com.nordedex.plugins.jsonimportexport;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Iterator;
import java.util.stream.Stream;

/**
 * Jackson module that writes a {@link Stream} as a JSON array, one element at a time, so a long
 * stream of sequences is never held in memory as a list.
 */
class StreamModule extends SimpleModule {

    @SuppressWarnings({"rawtypes", "unchecked"})
    StreamModule() {
        super("StreamModule");
        addSerializer((Class) Stream.class, new StreamSerializer());
    }

    private static class StreamSerializer extends StdSerializer<Stream<?>> {
        @SuppressWarnings({"rawtypes", "unchecked"})
        StreamSerializer() {
            super((Class) Stream.class);
        }

        @Override
        public void serialize(Stream<?> stream, JsonGenerator generator, SerializerProvider provider) throws IOException {
            generator.writeStartArray();
            try {
                Iterator<?> iterator = stream.iterator();
                while (iterator.hasNext()) {
                    provider.defaultSerializeValue(iterator.next(), generator);
                }
            } finally {
                stream.close();
            }
            generator.writeEndArray();
        }
    }
}
