/*
 * Pairs a text label with an Integer count in a mutable holder, which ResultRecord uses for its
 * per-region counts.
 */
package com.nordedex.plugins.nextgenBiologics;

public class NamedCount {
    public NamedCount(){}
    public NamedCount(String label, Integer count) {
        this.label = label;
        this.count = count;
    }

    private String label;
    /**
     * Boxed Integer, so it stays null after the no-arg constructor until setCount runs.
     */
    private Integer count;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
