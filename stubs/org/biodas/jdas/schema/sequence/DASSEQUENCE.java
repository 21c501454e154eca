// Stand-in for the DAS client library org.biodas.jdas, which no registry serves: only what DasClientDemo calls.
package org.biodas.jdas.schema.sequence;

import java.util.List;

/**
 * A DAS sequence answer: one sequence for each segment asked for.
 */
public class DASSEQUENCE {
    private final List<SEQUENCE> sequence;

    public DASSEQUENCE(List<SEQUENCE> sequence) {
        this.sequence = sequence;
    }

    public List<SEQUENCE> getSequence() {
        return sequence;
    }
}
