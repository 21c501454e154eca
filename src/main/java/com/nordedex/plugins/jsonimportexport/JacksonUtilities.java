/*
 * Builds the shared ObjectMapper used by the exporters. Null properties are left out, serializers
 * follow declared types, and Number subclasses in packages matched by isNordedexClass are written
 * as strings via GeneiousJacksonNumberSerializer. StreamModule is also registered on it.
 */
package com.nordedex.plugins.jsonimportexport;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

public class JacksonUtilities {

    /**
     * Created once at class load and shared by every caller that writes through
     * JacksonUtilities.MAPPER.
     */
    public static ObjectMapper MAPPER = createObjectMapper();

    public static ObjectMapper createObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();

        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Static typing makes Jackson pick serializers from declared property types rather than
        // from each value's runtime class.
        mapper.enable(MapperFeature.USE_STATIC_TYPING);

        BeanSerializerModifier serializerModifier = new BeanSerializerModifier() {
            // Jackson calls this for each bean type's serializer as it is built, and returning
            // another serializer replaces it for that type.
            public JsonSerializer<?> modifySerializer(SerializationConfig config, BeanDescription beanDesc, JsonSerializer<?> serializer) {
                Class<?> beanClass = beanDesc.getBeanClass();
                // Only Number subclasses from com.nordedex packages are written as strings;
                // java.lang numbers keep their normal numeric form.
                if(Number.class.isAssignableFrom(beanClass) && isNordedexClass(beanClass)) {
                    return new GeneiousJacksonNumberSerializer();
                }
                return serializer;
            }
        };

        SimpleModule module = new SimpleModule();
        module.setSerializerModifier(serializerModifier);
        mapper.registerModule(module);

        mapper.registerModule(new StreamModule());

        return mapper;
    }

    private static boolean isNordedexClass(Class<?> cls) {
        return cls.getPackage().getName().startsWith("com.nordedex");
    }
}
