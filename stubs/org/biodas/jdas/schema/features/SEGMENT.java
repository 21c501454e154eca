// Stand-in for the DAS client library org.biodas.jdas, which no registry serves: only what DasClientDemo calls.
package org.biodas.jdas.schema.features;

import java.util.List;

/**
 * One segment of a DAS features answer with the features on it.
 */
public class SEGMENT {
    private final List<FEATURE> features;

    public SEGMENT(List<FEATURE> features) {
        this.features = features;
    }

    public List<FEATURE> getFEATURE() {
        return features;
    }
}
