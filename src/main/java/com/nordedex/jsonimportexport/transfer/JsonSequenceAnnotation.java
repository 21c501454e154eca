/*
 * Describes one annotation as a name, a type, its intervals and its name-value qualifiers, with
 * getters that hand out the stored lists themselves and setters that replace them. The default
 * constructor gives empty interval and qualifier lists, while the full constructor keeps whatever
 * lists it is passed, null included.
 */
package com.nordedex.jsonimportexport.transfer;

import java.util.ArrayList;
import java.util.List;

/** An annotation: name, type, intervals and qualifiers. */
public class JsonSequenceAnnotation {
    private String name;
    private String type;
    /**
     * Because getIntervals returns this list itself, adding to the returned list changes the
     * annotation.
     */
    private List<JsonSequenceAnnotationInterval> intervals = new ArrayList<>();
    private List<JsonSequenceAnnotationQualifier> qualifiers = new ArrayList<>();

    public JsonSequenceAnnotation() {
    }

    public JsonSequenceAnnotation(String name, String type, List<JsonSequenceAnnotationInterval> intervals, List<JsonSequenceAnnotationQualifier> qualifiers) {
        this.name = name;
        this.type = type;
        this.intervals = intervals;
        this.qualifiers = qualifiers;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<JsonSequenceAnnotationInterval> getIntervals() {
        return intervals;
    }

    public void setIntervals(List<JsonSequenceAnnotationInterval> intervals) {
        this.intervals = intervals;
    }

    public List<JsonSequenceAnnotationQualifier> getQualifiers() {
        return qualifiers;
    }

    public void setQualifiers(List<JsonSequenceAnnotationQualifier> qualifiers) {
        this.qualifiers = qualifiers;
    }
}
