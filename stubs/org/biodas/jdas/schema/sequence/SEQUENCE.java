// Stand-in for the DAS client library org.biodas.jdas, which no registry serves: only what DasClientDemo calls.
package org.biodas.jdas.schema.sequence;

import java.math.BigInteger;

/**
 * One sequence of a DAS sequence answer: the residues of a segment.
 */
public class SEQUENCE {
    private final String id;
    private final BigInteger start;
    private final BigInteger stop;
    private final String content;

    public SEQUENCE(String id, BigInteger start, BigInteger stop, String content) {
        this.id = id;
        this.start = start;
        this.stop = stop;
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public BigInteger getStart() {
        return start;
    }

    public BigInteger getStop() {
        return stop;
    }

    /** @return the residues, without the line breaks of the answer */
    public String getContent() {
        return content;
    }
}
