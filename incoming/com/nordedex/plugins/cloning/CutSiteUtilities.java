package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.restrictionAnalysis.CutSiteDefinition;
import com.nordedex.geneious.common.restrictionAnalysis.CutSiteInfo;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

/**
 * Reads the enzyme cut site (recognition pattern and cut positions) of a restriction site annotation.
 */
public final class CutSiteUtilities {

    private CutSiteUtilities() {
    }

    /**
     * @return the cut site described by the annotation's "Recognition pattern" qualifier
     * @throws DocumentOperationException if the annotation is not a restriction site or its pattern is missing or unreadable
     */
    public static CutSiteDefinition getCutSite(SequenceAnnotation annotation) throws DocumentOperationException {
        String pattern = getRecognitionPattern(annotation);
        try {
            return new CutSiteDefinition(pattern);
        } catch (IllegalArgumentException e) {
            throw new DocumentOperationException("Unreadable recognition pattern '" + pattern + "' on " + annotation.getName(), e);
        }
    }

    /**
     * Like {@link #getCutSite(SequenceAnnotation)}, as a {@link CutSiteInfo}.
     */
    public static CutSiteInfo getCutSiteInfo(SequenceAnnotation annotation) throws DocumentOperationException {
        String pattern = getRecognitionPattern(annotation);
        try {
            return new CutSiteInfo(pattern);
        } catch (IllegalArgumentException e) {
            throw new DocumentOperationException("Unreadable recognition pattern '" + pattern + "' on " + annotation.getName(), e);
        }
    }

    private static String getRecognitionPattern(SequenceAnnotation annotation) throws DocumentOperationException {
        if (!"restriction site".equals(annotation.getType())) {
            throw new DocumentOperationException(annotation.getName() + " is not a restriction site");
        }
        String pattern = annotation.getQualifierValue("Recognition pattern");
        if (pattern == null || pattern.trim().isEmpty()) {
            throw new DocumentOperationException(annotation.getName() + " has no recognition pattern");
        }
        return pattern.trim();
    }
}
