/*
 * A mutable holder for one region's name, label, type, NameCount features, notes and value. All of
 * these are stored exactly as given.
 */
package com.nordedex.plugins.nextgenBiologics;

import java.util.List;

public class RegionConfig {
    private String name;
    private String label;
    private String type;
    private List<NameCount> features;
    private String notes;
    private String value;

    /**
     * Leaves every field null until the setters are called.
     */
    public RegionConfig() {
    }

    public RegionConfig(String name, String label, String type, List<NameCount> features, String notes, String value) {
        this.name = name;
        this.label = label;
        this.type = type;
        this.features = features;
        this.notes = notes;
        this.value = value;
    }

    // Getters and setters
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it also change this config.
     */
    public List<NameCount> getFeatures() {
        return features;
    }

    public void setFeatures(List<NameCount> features) {
        this.features = features;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
