/*
 * Pairs a qualifier name with its text value; both stay null under the default constructor until
 * set through the setters or the two-argument constructor.
 */
package com.nordedex.jsonimportexport.transfer;

/** A name-value qualifier of an annotation or track. */
public class JsonSequenceAnnotationQualifier {
    private String name;
    private String value;

    public JsonSequenceAnnotationQualifier() {
    }

    public JsonSequenceAnnotationQualifier(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
