/*
 * Pairs a document id with the range it was requested for. Equality and hashing cover both fields,
 * so the same id under different ranges counts as a different item.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.plugins.ncbi.NCBIConstants;

public class RetrievalItem {
    final String id;
    final NCBIConstants range;

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        RetrievalItem item = (RetrievalItem) o;
        // Both fields compare null-safely; two items with null ids and null ranges are equal.
        if(id != null ? !id.equals(item.id) : item.id != null) return false;
        if(range != null ? !range.equals(item.range) : item.range != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (range != null ? range.hashCode() : 0);
        return result;
    }

    RetrievalItem(String id, NCBIConstants range) {
        this.id = id;
        this.range = range;
    }
}
