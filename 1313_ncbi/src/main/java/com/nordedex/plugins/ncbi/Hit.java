/*
 * Holds one search hit: accession, organism, definition, date, an offset and the coordinate
 * intervals added through addInterval, from which getStart and getEnd derive the overall span.
 */
package com.nordedex.plugins.ncbi;

import java.util.ArrayList;
import java.util.List;

class Hit {
    private String accession;
    private String organism;
    private String definition;
    /**
     * getIntervals hands out this same list, so intervals added or removed through it change what
     * getStart and getEnd return.
     */
    ArrayList<Interval> hits = new ArrayList<Interval>();
    private int offset;
    private String date;

    public Hit() {
    }

    public void addInterval(int coord1, int coord2) {
        hits.add(new Interval(coord1, coord2));
    }

    public String getAccession() {
        return accession;
    }

    public void setAccession(String accession) {
        this.accession = accession;
    }

    public String getOrganism() {
        return organism;
    }

    public void setOrganism(String organism) {
        this.organism = organism;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    /**
     * Smallest start over all intervals, or -1 when the list is empty; for 40 to 90 and 10 to 30
     * it returns 10.
     */
    public int getStart() {
        if (hits.size() == 0) return -1;
        int start = Integer.MAX_VALUE;
        for (Interval h : hits) {
            if (h.getStart() < start) {
                start = h.getStart();
            }
        }
        return start;
    }

    /**
     * Largest end over all intervals, or -1 when the list is empty; for 40 to 90 and 10 to 30 it
     * returns 90.
     */
    public int getEnd() {
        if (hits.size() == 0) return -1;
        int end = 0;
        for (Interval h : hits) {
            if (h.getEnd() > end) {
                end = h.getEnd();
            }
        }
        return end;
    }

    public List<Interval> getIntervals() {
        return hits;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
