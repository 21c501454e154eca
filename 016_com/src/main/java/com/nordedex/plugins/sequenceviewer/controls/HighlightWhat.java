/*
 * Option values for what to highlight, each with an id, a display label and a flag read through
 * isComparative. Disagreements, Agreements, Transitions and Transversions set the flag. Gaps and
 * Ambiguities do not.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.plugin.Options;

public class HighlightWhat extends Options.OptionValue {

    public static final HighlightWhat Disagreements = new HighlightWhat("disagreement", "Disagreements", true);
    public static final HighlightWhat Agreements = new HighlightWhat("agreement", "Agreements", true);
    public static final HighlightWhat Gaps = new HighlightWhat("gap", "Gaps", false);
    public static final HighlightWhat Ambiguities = new HighlightWhat("ambiguity", "Ambiguities", false);
    public static final HighlightWhat Transitions = new HighlightWhat("transition", "Transitions", true);
    public static final HighlightWhat Transversions = new HighlightWhat("transversion", "Transversions", true);

    private final boolean isComparative;

    /**
     * The id and label go to the OptionValue superclass, while the flag is kept here.
     */
    public HighlightWhat(String id, String label, boolean isComparative) {
        super(id, label);
        this.isComparative = isComparative;
    }


    public boolean isComparative() {
        return isComparative;
    }
}
