/*
 * Builds a mismatch options panel: a checkbox and a count on one row, plus a button that leads to
 * child options holding a 3'-end no-mismatch region and an annotation flag. The getters fold each
 * checkbox into its value, so a disabled count reads as 0 and a disabled region limit reads as
 * null. createMismatchSettings passes both results into a MismatchSettings. The setters write the
 * underlying options directly, so callers can preset the panel's state.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.primerDesign.testing.MismatchParameters;
import com.nordedex.plugins.primerDesign.testing.MismatchSettings;

import javax.swing.JPanel;

public class MismatchOptions extends Options{
    public static final String ALLOW_MISMATCHES_OPTION = "allowMismatchesOption";
    public static final String MAXIMUM_MISMATCHES_OPTION = "maximumMismatchesOption";

    private final BooleanOption allowMismatches;
    private final IntegerOption maximumMismatches;

    /**
     * These three are not final because the anonymous child Options below assigns them from its
     * own initializer, and Java allows a final field to be assigned only by its declaring class.
     */
    private BooleanOption enableRegionLimitation;
    private IntegerOption mismatchRegionLimit;
    private BooleanOption annotateMismatches;

    public MismatchOptions() {
        beginAlignHorizontally("", false);
        allowMismatches = addBooleanOption(ALLOW_MISMATCHES_OPTION, "Maximum Mismatches:", false);
        maximumMismatches = addIntegerOption(MAXIMUM_MISMATCHES_OPTION, "", 1, 1, Integer.MAX_VALUE);
        // The count field is enabled only while the checkbox is ticked, so getMaxMismatches checks
        // the box rather than trusting the count alone.
        allowMismatches.addDependent(maximumMismatches, true);
        final ButtonOption savedOptions = addButtonOption("furtherMismatchOptionsOption", "", "Mismatch Options");
        // The double-brace initializer runs inside the anonymous subclass's constructor, so these
        // options are registered on the child, not on this panel.
        Options mismatchOptions = new Options() {
            {
                beginAlignHorizontally("", false);
                enableRegionLimitation = addBooleanOption("enableMismatchRegionLimitationOption", "No mismatches within ", false);
                mismatchRegionLimit = addIntegerOption("mismatchLimitationOption", "", 1, 1, Integer.MAX_VALUE);
                mismatchRegionLimit.setUnits(" bp of 3' end");
                mismatchRegionLimit.setPreferredWidth(60);
                enableRegionLimitation.addDependent(mismatchRegionLimit, true);
                endAlignHorizontally();

                annotateMismatches = addBooleanOption("annotateMismatchesOption", "Annotate Mismatches", true);
            }
        };
        addChildOptions("furtherMismatchOptions", "", "", mismatchOptions);
        savedOptions.addDependentChildOptions(mismatchOptions, "Mismatch Options");
        endAlignHorizontally();
    }

    @Override
    protected JPanel createPanel() {
        // The width is set just before the superclass builds the panel, so the count field is laid
        // out 60 wide.
        OptionComponentUtilities.setComponentWidth(maximumMismatches, 60);
        return super.createPanel();
    }

    protected int getMaxMismatches() {
        // The box is unticked with a count of 3, giving 0; the box is ticked with 3, giving 3.
        return allowMismatches.getValue() ? maximumMismatches.getValue() : 0;
    }

    protected Integer getRegionLimit() {
        // null, rather than 0, means there is no limit; ticked with a value of 5, it means no
        // mismatches within 5 bp of the 3' end.
        return enableRegionLimitation.getValue() ? mismatchRegionLimit.getValue() : null;
    }

    public MismatchParameters createMismatchSettings() {
        return new MismatchSettings(getMaxMismatches(), getRegionLimit());
    }

    public boolean isAnnotateMismatches() {
        return annotateMismatches.getValue();
    }

    public void setEnableRegionLimitation(boolean value) {
        enableRegionLimitation.setValue(value);
    }

    public void setRegionLimit(int value) {
        mismatchRegionLimit.setValue(value);
    }

    public void setAnnotateMismatches(boolean value) {
        annotateMismatches.setValue(value);
    }

    public void setAllowMismatches(boolean value) {
        allowMismatches.setValue(value);
    }

    /**
     * A value of 0 or below unticks the box, so getMaxMismatches then returns 0 whatever count is
     * stored.
     */
    public void setMaxMismatches(int value) {
        // Mismatches are only allowed when the value is nonzero
        allowMismatches.setValue(value > 0);
        maximumMismatches.setValue(value);
    }
}
