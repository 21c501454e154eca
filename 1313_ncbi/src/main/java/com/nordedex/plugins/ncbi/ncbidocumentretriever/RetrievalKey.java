/*
 * Identifies one retrieved item by its accession and interval. Two keys with the same accession
 * but different ranges are distinct, and either field may be null.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.plugins.ncbi.Interval;

public class RetrievalKey {
    final String accession;
    final Interval range;

    @SuppressWarnings({"SimplifiableIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RetrievalKey that = (RetrievalKey) o;

        if (accession != null ? !accession.equals(that.accession) : that.accession != null) return false;
        if (range != null ? !range.equals(that.range) : that.range != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines both field hashes with the usual factor of 31, counting a null field as 0, so
        // equal keys always hash alike.
        int result = accession != null ? accession.hashCode() : 0;
        result = 31 * result + (range != null ? range.hashCode() : 0);
        return result;
    }

    RetrievalKey(String accession, Interval range) {
        this.accession = accession;
        this.range = range;
    }
}
