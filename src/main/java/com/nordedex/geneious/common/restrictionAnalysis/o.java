package com.nordedex.geneious.common.restrictionAnalysis;

import java.util.List;

/**
 * A recognition site with its cut positions.
 */
public class o {
    private final p site;
    private final RecognitionInformation information;

    public o(p site, List<CutPosition> cutPositions) {
        this.site = site;
        information = new RecognitionInformation(site.pattern, cutPositions);
    }

    /** @return the recognition site */
    public p a() {
        return site;
    }

    /**
     * @return the site and cuts in REBASE notation
     * @throws IllegalArgumentException if they cannot be written in that notation
     */
    public String b() {
        return information.toRebaseDescriptor();
    }
}
