// Stand-in for the DAS client library org.biodas.jdas, which no registry serves: only what DasClientDemo calls.
package org.biodas.jdas.schema.features;

/**
 * A group that a DAS feature belongs to, e.g. the transcript of an exon.
 */
public class GROUP {
    private final String id;

    public GROUP(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
