/*
 * Defines import options that limit which restriction-site annotations are imported, based on how
 * often a site occurs. A checkbox and a range option are laid out on one row, and the range option
 * is tied to the checkbox. The two getters turn their current state into a minimum and a maximum
 * match count.
 */
package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.options.RangeOption;

public class DnaFileOptions extends Options {

    private final BooleanOption limitRestrictionOption;
    private final RangeOption matchRangeOption;

    public DnaFileOptions() {
        super(DnaFileOptions.class);
        beginAlignHorizontally();
        limitRestrictionOption = addBooleanOption("limitRestrictionAnnotations", "Annotated restriction sites must match:", true);
        String description = "<html>Imports restriction site annotations based on the number of times a site is found in the sequence.<br>" +
                "If unchecked, all restriction site annotations will be imported.</html>";
        limitRestrictionOption.setDescription(description);
        matchRangeOption = new RangeOption("matchRange", "", "to", "times",
                new com.nordedex.options.d(1, 99), new com.nordedex.options.d(1, 2), false);
        matchRangeOption.setDisabledValue(new com.nordedex.options.d(1, 99));
        matchRangeOption.setDescription(description);
        addCustomOption(matchRangeOption);
        limitRestrictionOption.addDependent(matchRangeOption, true, false);
        endAlignHorizontally();
    }

    public int getMaxMatchCount() {
        // With the checkbox off, the maximum is Integer.MAX_VALUE, so no annotation is excluded
        // for matching too often.
        return limitRestrictionOption.getValue() ? ((com.nordedex.options.d) matchRangeOption.getValue()).b() : Integer.MAX_VALUE;
    }

    public int getMinMatchCount() {
        // With the checkbox off, the minimum falls back to 1.
        return limitRestrictionOption.getValue() ? ((com.nordedex.options.d) matchRangeOption.getValue()).a() : 1;
    }
}
