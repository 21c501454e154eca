// Stand-in for the DAS client library org.biodas.jdas, which no registry serves: only what DasClientDemo calls.
package org.biodas.jdas.schema.features;

import java.util.List;

/**
 * The body of a DAS features answer: one entry for each segment asked for.
 */
public class GFF {
    private final List<SEGMENT> segments;

    public GFF(List<SEGMENT> segments) {
        this.segments = segments;
    }

    public List<SEGMENT> getSegments() {
        return segments;
    }
}
