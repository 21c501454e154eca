package com.nordedex.geneious.common.restrictionAnalysis;

import java.util.List;

/**
 * The recognition site and cuts of a restriction enzyme, read from a REBASE style descriptor such as
 * "G^AATTC" or "GGTCTC(1/5)".
 */
public class CutSiteDefinition {
    private final RecognitionInformation recognition;

    /**
     * @throws IllegalArgumentException if the descriptor cannot be read
     */
    public CutSiteDefinition(String rebaseDescriptor) {
        recognition = RecognitionInformation.forRebaseDescriptor(rebaseDescriptor);
    }

    /**
     * @return the cuts, counted from the start of the recognition site
     */
    public List<CutPosition> getCutPositions() {
        return recognition.cutPositions();
    }

    public RecognitionSite getRecognitionSite() {
        return new RecognitionSite(recognition.restrictionPattern());
    }
}
