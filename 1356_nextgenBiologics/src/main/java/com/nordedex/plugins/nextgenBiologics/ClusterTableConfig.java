/*
 * A mutable holder for a cluster table's name, description, region configs and group configs. The
 * lists are stored and returned exactly as given.
 */
package com.nordedex.plugins.nextgenBiologics;

import java.util.List;

public class ClusterTableConfig {
    private String name;
    private String description;
    private List<RegionConfig> regions;
    private List<GroupConfig> groups;

    /**
     * Leaves every field null until the setters are called.
     */
    public ClusterTableConfig() {
    }

    public ClusterTableConfig(String name, String description, List<RegionConfig> regions, List<GroupConfig> groups) {
        this.name = name;
        this.description = description;
        this.regions = regions;
        this.groups = groups;
    }

    // Getters and setters
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it also change this config.
     */
    public List<RegionConfig> getRegions() {
        return regions;
    }

    public void setRegions(List<RegionConfig> regions) {
        this.regions = regions;
    }

    public List<GroupConfig> getGroups() {
        return groups;
    }

    public void setGroups(List<GroupConfig> groups) {
        this.groups = groups;
    }
}
