package com.nordedex.geneious.common.display;

/**
 * Marks used in displayed texts.
 */
public final class DisplayStrings {
    private DisplayStrings() {
    }

    /** Put in front of a primary match in HTML tooltips when alternative matches exist too. */
    public static final String ALTERNATIVE_MATCH_MARKER = "<b>*</b>&nbsp;";
}
