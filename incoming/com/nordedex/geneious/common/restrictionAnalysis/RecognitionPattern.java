package com.nordedex.geneious.common.restrictionAnalysis;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

/**
 * A restriction site's "Recognition pattern" qualifier, read as a REBASE style descriptor.
 */
public final class RecognitionPattern {
    private final RecognitionInformation recognition;

    private RecognitionPattern(RecognitionInformation recognition) {
        this.recognition = recognition;
    }

    /**
     * @throws DocumentOperationException if the descriptor cannot be read
     */
    public static RecognitionPattern parse(String rebaseDescriptor) throws DocumentOperationException {
        try {
            return new RecognitionPattern(RecognitionInformation.forRebaseDescriptor(rebaseDescriptor));
        } catch (IllegalArgumentException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * @return the cuts, counted from the start of the recognition site
     */
    public List<CutPosition> getCutPositions() {
        return recognition.cutPositions();
    }
}
