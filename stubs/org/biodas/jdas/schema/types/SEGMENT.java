// Stand-in for the DAS client library org.biodas.jdas, which no registry serves: only what DasClientDemo calls.
package org.biodas.jdas.schema.types;

import java.util.List;

/**
 * One segment of a DAS types answer with the annotation types found on it (the whole source when no
 * segment was asked for).
 */
public class SEGMENT {
    private final List<TYPE> types;

    public SEGMENT(List<TYPE> types) {
        this.types = types;
    }

    public List<TYPE> getTYPE() {
        return types;
    }
}
