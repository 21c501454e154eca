/*
 * A fixed set of highlight choices as option values, each with an internal name, a label, a
 * description and a comparative flag. The flag is true for the disagreement, agreement, transition
 * and transversion choices and false for gaps and ambiguities.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.plugin.Options;

public class HighlightWhat extends Options.OptionValue {
    /**
     * The two disagreement choices differ only in whether ambiguous disagreements are counted, as
     * their descriptions state.
     */
    public static final HighlightWhat SOME_DISAGREEMENT = new HighlightWhat("someDisagreement", "Disagreements", "excludes ambiguous disagreements", true);
    public static final HighlightWhat ALL_DISAGREEMENTS = new HighlightWhat("disagreement", "All Disagreements", "includes ambiguous disagreements", true);
    public static final HighlightWhat AGREEMENT = new HighlightWhat("agreement", "Agreements", "", true);
    public static final HighlightWhat GAP = new HighlightWhat("gap", "Gaps", "", false);
    public static final HighlightWhat AMBIGUITY = new HighlightWhat("ambiguity", "Ambiguities", "", false);
    public static final HighlightWhat TRANSITION = new HighlightWhat("transition", "Transitions", "", true);
    public static final HighlightWhat TRANSVERSION = new HighlightWhat("transversion", "Transversions", "", true);

    private final boolean comparative;

    public HighlightWhat(String valueName, String label, String description, boolean comparative) {
        super(valueName, label, description);
        this.comparative = comparative;
    }

    /**
     * Gives the label in lower case, for example "All Disagreements" becomes "all disagreements".
     */
    public String getLowerCaseLabel() {
        return getLabel().toLowerCase();
    }

    public boolean isComparative() {
        return comparative;
    }
}
