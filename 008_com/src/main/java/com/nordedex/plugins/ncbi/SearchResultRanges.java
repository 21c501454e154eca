/*
 * Collects one search result's title, accession, label, note and position index, along with a list
 * of character ranges. It reports the smallest start and largest end over those ranges.
 */
package com.nordedex.plugins.ncbi;

import java.util.ArrayList;
import java.util.List;

/**
 * A search result's label, title, accession and character ranges.
 */
class SearchResultRanges {
    /**
     * Package-visible and also returned as is by getRanges, so callers work on this same list.
     */
    ArrayList<IntRange> ranges = new ArrayList<IntRange>();
    private String label;
    private String title;
    private String accession;

    public SearchResultRanges(){};

    /**
     * Ranges are kept in insertion order, and overlapping or duplicate ranges are all kept.
     */
    public void addRange(int start, int end) {
        ranges.add(new IntRange(start, end));
    }      

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAccession() {
        return accession;
    }

    public void setAccession(String accession) {
        this.accession = accession;
    }

    /**
     * Example: ranges (5, 9) and (2, 7) give 2; an empty list gives -1.
     */
    public int getMinStart() {
        if (ranges.size() == 0) return -1;
        int min = Integer.MAX_VALUE;
        for (IntRange range : ranges) {
            if (range.getStart() < min) {
                min = range.getStart();
            }
        }
        return min;
    }

    /**
     * With the same ranges this gives 9; an empty list gives -1.
     */
    public int getMaxEnd() {
        if (ranges.size() == 0) return -1;
        int max = 0;
        for (IntRange range : ranges) {
            if (range.getEnd() > max) {
                max = range.getEnd();
            }
        }
        return max;
    }

    public List<IntRange> getRanges() {
        return ranges;
    }

    public int getIndex() {
        return index;
    }

    private int index;

    public void setIndex(int index) {
        this.index = index;
    }

    private String note;

    public void setNote(String note) {
        this.note = note;
    }
}
