// Stand-in for the DAS client library org.biodas.jdas, which no registry serves: only what DasClientDemo calls.
package org.biodas.jdas.schema.types;

/**
 * A DAS types answer.
 */
public class DASTYPES {
    private final GFF gff;

    public DASTYPES(GFF gff) {
        this.gff = gff;
    }

    public GFF getGff() {
        return gff;
    }
}
