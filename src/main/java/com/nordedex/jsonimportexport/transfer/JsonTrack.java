/*
 * Models one annotation track by its name, qualifiers that belong to the track as a whole, and the
 * annotations it contains, reusing the qualifier and annotation classes used for annotations on a
 * sequence. The default constructor gives empty lists; the full constructor and the setters store
 * the given lists by reference, so changes made through a returned list show up in the track.
 */
package com.nordedex.jsonimportexport.transfer;

import java.util.ArrayList;
import java.util.List;

/** A named annotation track with its qualifiers and annotations. */
public class JsonTrack {
    private String name;
    private List<JsonSequenceAnnotationQualifier> qualifiers = new ArrayList<>();
    private List<JsonSequenceAnnotation> annotations = new ArrayList<>();

    public JsonTrack() {
    }

    public JsonTrack(String name, List<JsonSequenceAnnotationQualifier> qualifiers, List<JsonSequenceAnnotation> annotations) {
        this.name = name;
        this.qualifiers = qualifiers;
        this.annotations = annotations;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<JsonSequenceAnnotationQualifier> getQualifiers() {
        return qualifiers;
    }

    public void setQualifiers(List<JsonSequenceAnnotationQualifier> qualifiers) {
        this.qualifiers = qualifiers;
    }

    public List<JsonSequenceAnnotation> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<JsonSequenceAnnotation> annotations) {
        this.annotations = annotations;
    }
}
