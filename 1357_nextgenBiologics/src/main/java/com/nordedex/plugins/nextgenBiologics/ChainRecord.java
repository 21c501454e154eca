/*
 * Mutable holder for one chain's name, its sequence string, its ResultRecord regions and its
 * MotifInfo motifs, filled either through the full constructor or through the no-argument
 * constructor plus setters.
 */
package com.nordedex.plugins.nextgenBiologics;

import java.util.List;

public class ChainRecord {
    private String name;
    private String sequence;
    private List<ResultRecord> regions;
    private List<MotifInfo> motifs;
    
    public ChainRecord() {
        
    }

    /**
     * Stores the given list references directly, so later changes the caller makes to those lists
     * show through the getters.
     */
    public ChainRecord(String name, String sequence, List<ResultRecord> regions, List<MotifInfo> motifs) {
        this.name = name;
        this.sequence = sequence;
        this.regions = regions;
        this.motifs = motifs;
    }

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

    public List<ResultRecord> getRegions() {
        return regions;
    }

    public void setRegions(List<ResultRecord> regions) {
        this.regions = regions;
    }

    public List<MotifInfo> getMotifs() {
        return motifs;
    }

    public void setMotifs(List<MotifInfo> motifs) {
        this.motifs = motifs;
    }
}
