package com.nordedex.geneious.common.restrictionAnalysis;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the cuts of a restriction site from its "Recognition pattern" qualifier, a REBASE style descriptor.
 */
public final class RecognitionPatternParser {
    private final List<CutSite> sites;

    private RecognitionPatternParser(List<CutSite> sites) {
        this.sites = sites;
    }

    /**
     * @throws DocumentOperationException if the descriptor cannot be read
     */
    public static RecognitionPatternParser parse(String rebaseDescriptor) throws DocumentOperationException {
        RecognitionInformation recognition;
        try {
            recognition = RecognitionInformation.forRebaseDescriptor(rebaseDescriptor);
        } catch (IllegalArgumentException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
        List<CutSite> sites = new ArrayList<CutSite>();
        for (CutPosition position : recognition.cutPositions()) {
            sites.add(new CutSite(position));
        }
        return new RecognitionPatternParser(Collections.unmodifiableList(sites));
    }

    /**
     * @return one cut site per cut of the enzyme
     */
    public List<CutSite> getSites() {
        return sites;
    }
}
