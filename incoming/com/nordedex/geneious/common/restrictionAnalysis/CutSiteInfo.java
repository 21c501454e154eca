package com.nordedex.geneious.common.restrictionAnalysis;

/**
 * The recognition site and cuts of a restriction site annotation; see {@link CutSiteDefinition}.
 */
public class CutSiteInfo extends CutSiteDefinition {

    /**
     * @throws IllegalArgumentException if the descriptor cannot be read
     */
    public CutSiteInfo(String rebaseDescriptor) {
        super(rebaseDescriptor);
    }
}
