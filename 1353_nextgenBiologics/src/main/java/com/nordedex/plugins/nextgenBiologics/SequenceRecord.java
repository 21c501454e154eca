/*
 * Mutable holder for a sequence's name, chain and its lists of Domain and Region entries, filled
 * either through the four-argument constructor or through the setters.
 */
package com.nordedex.plugins.nextgenBiologics;

import java.util.List;

public class SequenceRecord {
    private String name;
    private String chain;

    private List<Domain> domains;
    private List<Region> regions;

    /**
     * Leaves every field null until a setter is called.
     */
    public SequenceRecord() {
    }

    /**
     * Stores the given list references directly, so later changes made to those lists through the
     * caller's references show up through the getters.
     */
    public SequenceRecord(String name, String chain, List<Domain> domains, List<Region> regions) {
        this.name = name;
        this.chain = chain;
        this.domains = domains;
        this.regions = regions;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getChain() {
        return chain;
    }

    public void setChain(String chain) {
        this.chain = chain;
    }

    public List<Domain> getDomains() {
        return domains;
    }

    public void setDomains(List<Domain> domains) {
        this.domains = domains;
    }

    public List<Region> getRegions() {
        return regions;
    }

    public void setRegions(List<Region> regions) {
        this.regions = regions;
    }
}
