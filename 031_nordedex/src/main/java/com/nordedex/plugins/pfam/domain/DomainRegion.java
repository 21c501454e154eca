package com.nordedex.plugins.pfam.domain;

/**
 * Immutable region within a domain, with a start, an end and a label.
 */
public class DomainRegion implements DomainMatch{
    /**
     * Fields are final but unchecked: start may exceed end and label may be null.
     */
    final int start;
    final int end;
    final String label;

    public DomainRegion(int start, int end, String label) {
        this.start = start;
        this.end = end;
        this.label = label;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getLabel() {
        return label;
    }

}
