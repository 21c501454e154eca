/*
 * Mutable holder for one clone's summary: name, source name, barcode, a list of named counts,
 * summary text and notes. It offers a no-argument constructor plus a getter and setter for each
 * field. The list given to the constructor or setter is stored as the same reference, not copied.
 */
package com.nordedex.plugins.nextgenBiologics;

import java.util.List;

public class CloneSummary {
    private String name;
    private String sourceName;
    private String barcode;
    private List<NamedCount> counts;
    private String summary;
    private String notes;

    /**
     * Leaves every field null until a setter is called.
     */
    public CloneSummary() {
    }

    public CloneSummary(String name, String sourceName, String barcode, List<NamedCount> counts, String summary, String notes) {
        this.name = name;
        this.sourceName = sourceName;
        this.barcode = barcode;
        this.counts = counts;
        this.summary = summary;
        this.notes = notes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public List<NamedCount> getCounts() {
        return counts;
    }

    public void setCounts(List<NamedCount> counts) {
        this.counts = counts;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
