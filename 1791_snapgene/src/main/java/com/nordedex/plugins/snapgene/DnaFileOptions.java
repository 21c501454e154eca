/*
 * Builds the import settings for restriction site annotations: a checkbox and a numeric range
 * placed on one row. The two getters turn these into a minimum and maximum site count. While the
 * checkbox is ticked, both getters read the range option; when it is cleared, they return 1 and
 * Integer.MAX_VALUE.
 */
package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.options.RangeOption;
import com.nordedex.options.e;

public class DnaFileOptions extends Options {

    private final Options.BooleanOption restrictionAnnotationsOption;
    private final RangeOption matchRangeOption;

    public DnaFileOptions() {
        super(DnaFileOptions.class);
        // Everything added between this call and endAlignHorizontally is asked to be laid out
        // horizontally, so the checkbox label leads into the range controls.
        beginAlignHorizontally();
        restrictionAnnotationsOption = addBooleanOption("limitRestrictionAnnotations", "Annotated restriction sites must match:", true);
        // The same help text is set on both the checkbox and the range so either control shows it.
        String description = "<html>Imports restriction site annotations based on the number of times a site is found in the sequence.<br>If unchecked, all restriction site annotations will be imported.</html>";
        restrictionAnnotationsOption.setDescription(description);
        matchRangeOption = new RangeOption("matchRange", "", "to", "times", new e(1, 99), new e(1, 2), false);
        matchRangeOption.setDisabledValue(new e(1, 99));
        matchRangeOption.setDescription(description);
        addCustomOption(matchRangeOption);
        // Registers the range as a dependent of the checkbox, so the range's state follows the
        // checkbox value.
        restrictionAnnotationsOption.addDependent(matchRangeOption, true, false);
        endAlignHorizontally();
    }

    public int getMaxSiteCount() {
        if(restrictionAnnotationsOption.getValue()) {
            return matchRangeOption.getValue().c();
        }else {
            return Integer.MAX_VALUE;
        }
    }

    public int getMinSiteCount() {
        if(restrictionAnnotationsOption.getValue()) {
            return matchRangeOption.getValue().b();
        }else {
            return 1;
        }
    }
}
