/*
 * Groups the annotations of one sequence under that sequence's name, with getters and setters that
 * expose the stored list itself. The default constructor starts with an empty list; the
 * two-argument constructor keeps the passed list as it is, so it may be null.
 */
package com.nordedex.jsonimportexport.transfer;

import java.util.ArrayList;
import java.util.List;

/** The annotations of one named sequence, without its residues. */
public class JsonSequenceAnnotations {
    private String name;
    private List<JsonSequenceAnnotation> annotations = new ArrayList<>();

    public JsonSequenceAnnotations() {
    }

    public JsonSequenceAnnotations(String name, List<JsonSequenceAnnotation> annotations) {
        this.name = name;
        this.annotations = annotations;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<JsonSequenceAnnotation> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<JsonSequenceAnnotation> annotations) {
        this.annotations = annotations;
    }
}
