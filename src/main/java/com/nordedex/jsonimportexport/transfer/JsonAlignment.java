/*
 * Plain data holder for one alignment in the JSON transfer format, read and written only through
 * its getters and setters.
 */
package com.nordedex.jsonimportexport.transfer;

import java.util.ArrayList;
import java.util.List;

/** An alignment: its aligned sequences, its consensus annotations and the fields its sequences share. */
public class JsonAlignment {
    private String name;
    /**
     * Starts as an empty list, so an instance built with no arguments has no null list. The
     * two-argument constructor and the setter keep the caller's list reference as given, and that
     * list may be null.
     */
    private List<JsonSequenceAndAnnotations> sequences = new ArrayList<>();
    /**
     * Null unless setConsensus is called, because neither constructor sets it.
     */
    private JsonSequenceAndAnnotations consensus;
    /**
     * Empty list by default, and neither constructor sets it.
     */
    private List<JsonField> subdocumentFields = new ArrayList<>();

    public JsonAlignment() {
    }

    public JsonAlignment(String name, List<JsonSequenceAndAnnotations> sequences) {
        this.name = name;
        this.sequences = sequences;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the held list itself, so changes made to it change this alignment.
     */
    public List<JsonSequenceAndAnnotations> getSequences() {
        return sequences;
    }

    public void setSequences(List<JsonSequenceAndAnnotations> sequences) {
        this.sequences = sequences;
    }

    public JsonSequenceAndAnnotations getConsensus() {
        return consensus;
    }

    public void setConsensus(JsonSequenceAndAnnotations consensus) {
        this.consensus = consensus;
    }

    public List<JsonField> getSubdocumentFields() {
        return subdocumentFields;
    }

    public void setSubdocumentFields(List<JsonField> subdocumentFields) {
        this.subdocumentFields = subdocumentFields;
    }
}
