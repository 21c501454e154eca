/*
 * Holds the bookkeeping for one gel lane: a fixed index, fixed digest and sequence-list flags, a
 * count that only grows through incrementCount, and a label that can be replaced after
 * construction.
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

final class LaneInfo {
    private final int index;
    private int count;
    private String label;
    private final boolean digest;
    private final boolean sequenceList;

    public LaneInfo(int index, int count, String label, boolean digest, boolean sequenceList) {
        this.index = index;
        this.count = count;
        this.label = label;
        this.digest = digest;
        this.sequenceList = sequenceList;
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

    public void setLabel(String s) {
        label = s;
    }

    public void incrementCount() {
        count++;
    }

    public boolean isDigest() {
        return digest;
    }

    public boolean isSequenceList() {
        return sequenceList;
    }
}
