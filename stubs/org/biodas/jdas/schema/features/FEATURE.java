// Stand-in for the DAS client library org.biodas.jdas, which no registry serves: only what DasClientDemo calls.
package org.biodas.jdas.schema.features;

import java.math.BigInteger;
import java.util.List;

/**
 * One annotation of a DAS features answer.
 */
public class FEATURE {
    private final String id;
    private final String label;
    private final BigInteger start;
    private final BigInteger end;
    private final List<GROUP> groups;

    public FEATURE(String id, String label, BigInteger start, BigInteger end, List<GROUP> groups) {
        this.id = id;
        this.label = label;
        this.start = start;
        this.end = end;
        this.groups = groups;
    }

    public String getId() {
        return id;
    }

    /** @return the label, or null when the answer gives none */
    public String getLabel() {
        return label;
    }

    /** @return the first position, or null for a feature without a position */
    public BigInteger getSTART() {
        return start;
    }

    /** @return the last position, or null for a feature without a position */
    public BigInteger getEND() {
        return end;
    }

    public List<GROUP> getGROUP() {
        return groups;
    }
}
