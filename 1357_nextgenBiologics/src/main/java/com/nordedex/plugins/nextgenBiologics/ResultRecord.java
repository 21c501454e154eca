/*
 * Holds one result row: name, sequence, chain label, per-region NamedCount list, summary and
 * notes. It can be filled through the no-arg constructor plus setters, or through the full
 * constructor.
 */
package com.nordedex.plugins.nextgenBiologics;

import java.util.List;

public class ResultRecord {
    /**
     * Leaves every field null until the setters fill it.
     */
    public ResultRecord(){}
    /**
     * Stores the given list itself rather than a copy, so later changes to the caller's list show
     * up in getRegionCounts.
     */
    public ResultRecord(String name, String sequence, String chain, List<NamedCount> regionCounts, String summary, String notes) {
        this.name = name;
        this.sequence = sequence;
        this.chain = chain;
        this.regionCounts = regionCounts;
        this.summary = summary;
        this.notes = notes;
    }

    private String name;
    private String sequence;
    private String chain;
    private List<NamedCount> regionCounts;
    private String summary;
    private String notes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public String getChain() {
        return chain;
    }

    public void setChain(String chain) {
        this.chain = chain;
    }

    public List<NamedCount> getRegionCounts() {
        return regionCounts;
    }

    public void setRegionCounts(List<NamedCount> regionCounts) {
        this.regionCounts = regionCounts;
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
