/*
 * Carries one named document's field values as string pairs, together with the definitions of
 * those fields, as plain get and set properties.
 */
package com.nordedex.jsonimportexport.transfer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The field values of one named document and the definitions of those fields. */
public class JsonFields {
    private String name;
    /**
     * A LinkedHashMap keeps the values in insertion order. setFields replaces it with whatever map
     * is passed, and that map's ordering then applies.
     */
    private Map<String, String> fields = new LinkedHashMap<>();
    /**
     * Empty by default, and nothing here links the map's keys to these definitions.
     */
    private List<JsonField> fieldDefinitions = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public void setFields(Map<String, String> fields) {
        this.fields = fields;
    }

    public List<JsonField> getFieldDefinitions() {
        return fieldDefinitions;
    }

    public void setFieldDefinitions(List<JsonField> fieldDefinitions) {
        this.fieldDefinitions = fieldDefinitions;
    }
}
