/*
 * Holds one named domain span, returning the start index, end index and name exactly as passed to
 * the constructor, with no checks on their order or range.
 */
package com.nordedex.plugins.pfam.domain;

public class DefaultDomainEntry implements DomainEntry {
    final int start;
    final int end;
    final String domainName;

    public DefaultDomainEntry(int start, int end, String domainName) {
        this.start = start;
        this.end = end;
        this.domainName = domainName;
    }

    public int getStartIndex() {
        return start;
    }

    public int getEndIndex() {
        return end;
    }

    public String getName() {
        return domainName;
    }


}
