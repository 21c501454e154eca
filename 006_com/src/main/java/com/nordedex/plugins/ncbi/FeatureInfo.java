/*
 * Collects the ranges and labels of one feature and derives its overall start and end from the
 * ranges added through addRange.
 */
package com.nordedex.plugins.ncbi;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds information about a feature
 *
 */
class FeatureInfo {
    ArrayList<SequenceRange> ranges = new ArrayList<SequenceRange>();
    private String accession;
    private String name;
    private String symbol;
    private int frame;
    private String note;

    public FeatureInfo() {
    }

    public void addRange(int start, int end) {
        ranges.add(new SequenceRange(start, end));
    }

    public void setAccession(String accession) {
        this.accession = accession;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    /**
     * Returns the smallest range start, or -1 with no ranges. For ranges 5-10 and 2-7 the start is
     * 2, and getEnd gives 10.
     */
    public int getStart() {
        if(ranges.size() == 0)
            return -1;

        int min = Integer.MAX_VALUE;
        for(SequenceRange range : ranges) {
            if(range.getStart() < min)
                min = range.getStart();
        }
        return min;
    }

    public int getEnd() {
        if(ranges.size() == 0)
            return -1;

        // The search starts from 0, so only ends above 0 can raise the result.
        int max = 0;
        for(SequenceRange range : ranges) {
            if(range.getEnd() > max)
                max = range.getEnd();
        }
        return max;

    }

    /**
     * Returns the live list, so changes made by callers alter this feature's start and end.
     */
    public List<SequenceRange> getRanges() {
        return ranges;
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
