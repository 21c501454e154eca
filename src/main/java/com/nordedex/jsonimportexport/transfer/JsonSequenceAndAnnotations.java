/*
 * Holds one sequence together with its annotations, its field values keyed by field name, and its
 * annotation tracks; the getters and setters read and replace each part directly. The no-argument
 * constructor starts with an empty annotation list and an empty insertion-ordered metadata map but
 * no track list, while the four-argument constructor stores the given references as they are, so
 * any of them may be null.
 */
package com.nordedex.jsonimportexport.transfer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A sequence with its annotations, field values (metadata) and annotation tracks. */
public class JsonSequenceAndAnnotations {
    private JsonSequence sequence;
    private List<JsonSequenceAnnotation> annotations = new ArrayList<>();
    /**
     * LinkedHashMap keeps fields in the order they were put, so iterating the metadata follows
     * insertion order.
     */
    private Map<String, Object> metadata = new LinkedHashMap<>();
    /**
     * Left null by default, unlike the other collections, so readers must allow for a missing
     * track list.
     */
    private List<JsonTrack> annotationTracks;

    public JsonSequenceAndAnnotations() {
    }

    public JsonSequenceAndAnnotations(JsonSequence sequence, List<JsonSequenceAnnotation> annotations, Map<String, Object> metadata, List<JsonTrack> annotationTracks) {
        this.sequence = sequence;
        this.annotations = annotations;
        this.metadata = metadata;
        this.annotationTracks = annotationTracks;
    }

    public JsonSequence getSequence() {
        return sequence;
    }

    public void setSequence(JsonSequence sequence) {
        this.sequence = sequence;
    }

    public List<JsonSequenceAnnotation> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<JsonSequenceAnnotation> annotations) {
        this.annotations = annotations;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    public List<JsonTrack> getAnnotationTracks() {
        return annotationTracks;
    }

    public void setAnnotationTracks(List<JsonTrack> annotationTracks) {
        this.annotationTracks = annotationTracks;
    }
}
