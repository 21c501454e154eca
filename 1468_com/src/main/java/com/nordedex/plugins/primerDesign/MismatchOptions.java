/*
 * Builds the mismatch settings for primer search: an Allow checkbox with a mismatch count from 1
 * to 99, an optional no-mismatch zone measured from the 3' end, an annotate-mismatches checkbox
 * and a grey note about Tm. Without a parent, the extra settings sit in a child panel opened by a
 * button; with a parent, every control is added inline to the parent and the annotate checkbox is
 * hidden. The inner class assigns four outer fields while it is constructed, so it must run before
 * the note listener is attached and before any getter is called. createMismatchSettings turns the
 * current values into an EndDistanceConstraint.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.primerDesign.testing.EndDistanceConstraint;
import com.nordedex.plugins.primerDesign.testing.PrimerConstraint;

import javax.swing.JComponent;

public class MismatchOptions extends Options {
    public static final String ALLOW_MISMATCHES_OPTION = "allowMismatchesOption";
    public static final String MAXIMUM_MISMATCHES_OPTION = "maximumMismatchesOption";
    public static final String ANNOTATE_MISMATCHES_OPTION = "annotateMismatchesOption";
    public static final String ENABLE_MISMATCH_REGION_LIMITATION_OPTION = "enableMismatchRegionLimitationOption";
    private static final String NOTE_HTML = "<html><body><font color='gray'><i>Note: Mismatches are not considered when calculating Tm</i></font></body></html>";


    private final BooleanOption allowMismatches;
    private final IntegerOption maximumMismatches;
    private BooleanOption mismatchRegionLimitation;
    private IntegerOption mismatchRegionLength;
    private BooleanOption annotateMismatches;

    private Option<String, ? extends JComponent> noteLabel;

    public MismatchOptions() {
        this(null, "");
    }

    public MismatchOptions(Options parentOptions, String label) {
        // With a parent, this object itself stays empty, and values are read back through option
        // references that belong to the parent.
        Options optionsToAddTo = parentOptions != null ? parentOptions : this;
        optionsToAddTo.beginAlignHorizontally(label, false);
        allowMismatches = optionsToAddTo.addBooleanOption(ALLOW_MISMATCHES_OPTION, "Allow", false);
        maximumMismatches = optionsToAddTo.addIntegerOption(MAXIMUM_MISMATCHES_OPTION, "", 1, 1, 99);
        maximumMismatches.setUnits(" mismatches in binding region");
        maximumMismatches.setPreferredWidthForNumberOfDigits(2);
        allowMismatches.addDependent(maximumMismatches, true);

        // In the standalone layout the button is placed in the same row before the row is closed,
        // and it is enabled only while Allow is ticked.
        if(parentOptions == null) {
            FurtherMismatchOptions furtherMismatchOptions = new FurtherMismatchOptions(null, true);
            ButtonOption buttonOption = addButtonOption("furtherMismatchOptionsOption", "", "Mismatch Options");
            addChildOptions("furtherMismatchOptions", "", "", furtherMismatchOptions);
            buttonOption.addDependentChildOptions(furtherMismatchOptions, "Mismatch Options");
            allowMismatches.addDependent(buttonOption, true);
            endAlignHorizontally();
        } else {
            // In the inline layout the row is closed first, so the further options appear beneath
            // it in the parent.
            optionsToAddTo.endAlignHorizontally();
            new FurtherMismatchOptions(optionsToAddTo, false);
        }

        // The listener reads noteLabel, which both branches above have already assigned by
        // constructing FurtherMismatchOptions.
        allowMismatches.addChangeListener(() -> noteLabel.setVisible(allowMismatches.getValue()));
    }

    /**
     * Returns 0 when Allow is unticked, whatever count is entered; ticked with 3, it gives 3.
     */
    private int getMaxMismatches() {
        return allowMismatches.getValue() ? maximumMismatches.getValue() : 0;
    }

    /**
     * null means no 3'-end zone; ticked with 5, it gives 5.
     */
    private Integer getMismatchRegionLimit() {
        return mismatchRegionLimitation.getValue() ? mismatchRegionLength.getValue() : null;
    }

    public PrimerConstraint createMismatchSettings() {
        return new EndDistanceConstraint(getMaxMismatches(), getMismatchRegionLimit());
    }

    public boolean isAnnotateMismatches() {
        return annotateMismatches.getValue();
    }


    /**
     * A non-static inner class, so its constructor can assign mismatchRegionLimitation,
     * mismatchRegionLength, annotateMismatches and noteLabel on the enclosing object.
     */
    private class FurtherMismatchOptions extends Options {
        private FurtherMismatchOptions(Options parentOptions, boolean includeAnnotateMismatches) {
            super(FurtherMismatchOptions.class);
            Options optionsToAddTo = parentOptions != null ? parentOptions : this;

            optionsToAddTo.beginAlignHorizontally();

            mismatchRegionLimitation = optionsToAddTo.addBooleanOption(ENABLE_MISMATCH_REGION_LIMITATION_OPTION, "No mismatches within ", false);
            mismatchRegionLength = optionsToAddTo.addIntegerOption("mismatchLimitationOption", "", 1, 1, 99);
            mismatchRegionLength.setUnits(" bp of 3' end");
            mismatchRegionLength.setPreferredWidthForNumberOfDigits(2);
            mismatchRegionLimitation.addDependent(mismatchRegionLength, true);

            optionsToAddTo.endAlignHorizontally();

            annotateMismatches = optionsToAddTo.addBooleanOption(ANNOTATE_MISMATCHES_OPTION, "Annotate Mismatches", true);

            // The checkbox is still created when hidden, so isAnnotateMismatches returns its
            // default of true in the inline layout.
            annotateMismatches.setVisible(includeAnnotateMismatches);
            // In the standalone layout the button already depends on Allow; inline there is no
            // button, so the zone checkbox is tied to Allow directly.
            if(parentOptions != null) {
                allowMismatches.addDependent(mismatchRegionLimitation, true);
            }
            noteLabel = optionsToAddTo.addLabel(NOTE_HTML);
            // Sets the starting visibility from Allow's current value; the outer listener keeps it
            // in step afterwards.
            noteLabel.setVisible(allowMismatches.getValue());
        }
    }

}
