package com.nordedex.geneious.common.restrictionAnalysis;

/**
 * The sequence a restriction enzyme recognises, as regular expressions for finding it on either strand.
 */
public class RecognitionSite {
    private final RestrictionPattern pattern;

    public RecognitionSite(RestrictionPattern pattern) {
        this.pattern = pattern;
    }

    /**
     * @return a regular expression matching the site on the forward strand, in upper case
     */
    public String getForwardPattern() {
        return pattern.forwardRegex();
    }

    /**
     * @return a regular expression matching the site's reverse complement on the forward strand
     */
    public String getReversePattern() {
        return pattern.backwardRegex();
    }

    public boolean isPalindromic() {
        return pattern.isPalindromic();
    }
}
