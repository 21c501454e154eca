/*
 * Holds one visible band of a lane: the GelLane index shared by the entries merged into it, how
 * many entries were merged, the label shown, and whether a suffix was appended to that label.
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

public class Band {
    private int index;
    private int count;
    private String label;
    private boolean suffixed;

    public Band(int index, int count, String label, boolean suffixed) {
        this.index = index;
        this.count = count;
        this.label = label;
        this.suffixed = suffixed;
    }

    public int getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void incrementCount() {
        count++;
    }

    public boolean isSuffixed() {
        return this.suffixed;
    }
}
