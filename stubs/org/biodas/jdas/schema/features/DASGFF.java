// Stand-in for the DAS client library org.biodas.jdas, which no registry serves: only what DasClientDemo calls.
package org.biodas.jdas.schema.features;

/**
 * A DAS features answer.
 */
public class DASGFF {
    private final GFF gff;

    public DASGFF(GFF gff) {
        this.gff = gff;
    }

    public GFF getGFF() {
        return gff;
    }
}
