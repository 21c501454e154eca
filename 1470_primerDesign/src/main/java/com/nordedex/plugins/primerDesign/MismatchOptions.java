/*
 * Builds the primer mismatch settings either into this object or into a caller-supplied Options,
 * then turns the chosen values into a MismatchConstraint. On its own, the 3'-end region limit and
 * the annotate flag sit in a child Options opened by a button. When embedded, they are added
 * inline to the builder with the annotate flag hidden. The inner class writes the outer object's
 * fields, so the constructor must build it before the change listener can touch the note label.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.primerDesign.testing.MismatchConstraint;
import com.nordedex.plugins.primerDesign.testing.PrimerConstraint;

import javax.swing.JComponent;

public class MismatchOptions extends Options {

    public static final String ALLOW_MISMATCHES_KEY = "allowMismatchesOption";
    public static final String MAXIMUM_MISMATCHES_KEY = "maximumMismatchesOption";
    public static final String ANNOTATE_MISMATCHES_KEY = "annotateMismatchesOption";
    public static final String MISMATCH_REGION_LIMITATION_KEY = "enableMismatchRegionLimitationOption";
    private static final String mismatchNote = "<html><body><font color='gray'><i>Note: Mismatches are not considered when calculating Tm</i></font></body></html>";

    private final BooleanOption allowMismatches;
    private final IntegerOption maximumMismatches;
    private BooleanOption enableMismatchRegionLimitation;
    private IntegerOption mismatchRegionLimit;
    private BooleanOption annotateMismatches;
    private Option<String, ? extends JComponent> mismatchNoteLabel;

    public MismatchOptions() {
        this(null, "");
    }

    /**
     * A null builder means the options are added to this object itself; any other builder receives
     * them instead.
     */
    public MismatchOptions(Options builder, String title) {
        if (builder == null) {
            builder = this;
        }

        builder.beginAlignHorizontally(title, false);
        allowMismatches = builder.addBooleanOption(ALLOW_MISMATCHES_KEY, "Allow", false);
        // Defaults to 1 mismatch, limited to the range 1 to 99.
        maximumMismatches = builder.addIntegerOption(MAXIMUM_MISMATCHES_KEY, "", 1, 1, 99);
        maximumMismatches.setUnits(" mismatches in binding region");
        maximumMismatches.setPreferredWidth(40);
        // The count can be edited only while Allow is ticked.
        allowMismatches.addDependent(maximumMismatches, true);
        // When used on its own, the further settings go into a child Options reached through a
        // button on the same row.
        if (builder == this) {
            Options mismatchOptions = new FurtherMismatchOptions(null, true);

            ButtonOption button = addButtonOption("furtherMismatchOptionsOption", "", "Mismatch Options");
            addChildOptions("furtherMismatchOptions", "", "", mismatchOptions);

            button.addDependentChildOptions(mismatchOptions, "Mismatch Options");
            // The button is disabled whenever mismatches are not allowed.
            allowMismatches.addDependent(button, true);
            endAlignHorizontally();
        }
        else {
            // The row is closed first so the region limit and note are laid out as separate rows
            // of the builder.
            builder.endAlignHorizontally();
            new FurtherMismatchOptions(builder, false);
        }

        // Relies on mismatchNoteLabel having been assigned by FurtherMismatchOptions in both
        // branches above.
        allowMismatches.addChangeListener(() -> mismatchNoteLabel.setVisible(allowMismatches.getValue()));
    }

    private int getMaxMismatches() {
        // For example, with Allow unticked and the count set to 5, this returns 0.
        return allowMismatches.getValue() ? maximumMismatches.getValue() : 0;
    }

    private Integer getMismatchRegionLimit() {
        // Returns null rather than a number when the region limitation is switched off.
        return enableMismatchRegionLimitation.getValue() ? mismatchRegionLimit.getValue() : null;
    }

    public PrimerConstraint createMismatchConstraint() {
        return new MismatchConstraint(getMaxMismatches(), getMismatchRegionLimit());
    }

    public boolean isAnnotateMismatches() {
        return annotateMismatches.getValue();
    }

    /**
     * Assigns the outer class's region-limit, annotate and note-label fields as a side effect of
     * construction.
     */
    private class FurtherMismatchOptions extends Options {
        private FurtherMismatchOptions(Options builder, boolean addAnnotateOptions) {
            super(FurtherMismatchOptions.class);
            if(builder == null) {
                builder = this;
            }
            builder.beginAlignHorizontally();
            enableMismatchRegionLimitation = builder.addBooleanOption(MISMATCH_REGION_LIMITATION_KEY, "No mismatches within ", false);
            mismatchRegionLimit = builder.addIntegerOption("mismatchLimitationOption", "", 1, 1, 99);
            mismatchRegionLimit.setUnits(" bp of 3' end");
            mismatchRegionLimit.setPreferredWidth(40);
            enableMismatchRegionLimitation.addDependent(mismatchRegionLimit, true);
            builder.endAlignHorizontally();
            annotateMismatches = builder.addBooleanOption(ANNOTATE_MISMATCHES_KEY, "Annotate Mismatches", true);
            // The annotate checkbox is shown only in the standalone layout.
            annotateMismatches.setVisible(addAnnotateOptions);
            // When embedded there is no button to disable, so the region-limit checkbox depends
            // directly on Allow.
            if(builder != this) {
                allowMismatches.addDependent(enableMismatchRegionLimitation, true);
            }
            mismatchNoteLabel = builder.addLabel(mismatchNote);
            // Sets the note's initial visibility to match the Allow default, before any change
            // event fires.
            mismatchNoteLabel.setVisible(allowMismatches.getValue());
        }
    }

}
