/*
 * Plain data holder describing one field, with no validation. Every property starts null.
 */
package com.nordedex.jsonimportexport.transfer;

/** Definition of a document field: code, name, description and value type. */
public class JsonField {
    private String code;
    private String name;
    private String description;
    /**
     * Two type descriptions are kept side by side, this enum and the class name in javaType, and
     * nothing here keeps them consistent.
     */
    private SimpleValueType simpleValueType;
    /**
     * Null until setJavaType is called.
     */
    private String javaType;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public SimpleValueType getSimpleValueType() {
        return simpleValueType;
    }

    public void setSimpleValueType(SimpleValueType simpleValueType) {
        this.simpleValueType = simpleValueType;
    }

    /** The Java class name of the field's values. */
    public String getJavaType() {
        return javaType;
    }

    public void setJavaType(String javaType) {
        this.javaType = javaType;
    }
}
