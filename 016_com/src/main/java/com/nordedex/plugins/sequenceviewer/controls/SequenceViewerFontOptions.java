/*
 * Defines the collapsed-by-default "Font Sizes" section, which is available only in the pro
 * edition. It has integer options for residue font size at 100% zoom, residue height when zoomed
 * out, and the font sizes of annotation labels, sequence names and position numbers. Four of them
 * are wrapped in OverridableOptionValue, while the zoomed-out height stays a plain IntegerOption.
 * The default and lower bound of the zoomed-out height depend on whether the sequence is a contig,
 * an alignment or allows circular display. Every change goes to basicChangeListener.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;

public class SequenceViewerFontOptions extends AbstractSequenceViewerOptions {
    public OverridableOptionValue<Integer, IntegerOption> residueFontSize;
    public IntegerOption residueHeightWhenZoomedOut;
    public OverridableOptionValue<Integer, IntegerOption> annotationFontSize;
    public OverridableOptionValue<Integer, IntegerOption> sequenceNameFontSize;
    public OverridableOptionValue<Integer, IntegerOption> positionLabelFontSize;

    public SequenceViewerFontOptions(SequenceDescriptor sequence, SequenceViewerController manager) {
        super(sequence, manager);
        setProOnly(true);
        // Default 16, range 1 to 128. The label and description take their unit words from the
        // controller.
        residueFontSize = new OverridableOptionValue<Integer, IntegerOption>(addIntegerOption("fontSize", manager.getResidueUnitsTitle() + " at 100% zoom: ", 16, 1, 128));
        residueFontSize.option.setDescription("The font size of " + manager.getSequenceUnits() + " when at 100% zoom");
        setFontOptionProperties(residueFontSize.option);
        // Lower bound for the zoomed-out height: contig -1, alignment 3, anything else 1, with 99
        // as the upper bound. Contig is tested first, so a contig that is also an alignment gets
        // -1, and its default (see below) is 5.
        int min = -1;
        if(sequence.contig) {
            min = -1;
        } else if(sequence.alignment) {
            min = 3;
        } else {
            min = 1;
        }
        residueHeightWhenZoomedOut = addIntegerOption("residueHeightWhenZoomedOut", manager.getResidueUnitsTitle() + " zoomed out: ", getDefaultResidueHeightWhenZoomedOut(sequence), min, 99);
        setFontOptionProperties(residueHeightWhenZoomedOut);
        // Annotation labels default to 11, names to 12 and position numbers to 9, each with a
        // range of 8 to 128.
        annotationFontSize = new OverridableOptionValue<Integer, IntegerOption>(addIntegerOption("annotationFontSize", "Annotation labels: ", 11, 8, 128));
        setFontOptionProperties(annotationFontSize.option);
        sequenceNameFontSize = new OverridableOptionValue<Integer, IntegerOption>(addIntegerOption("sequenceNameFontSize", "Sequence names: ", 12, 8, 128));
        setFontOptionProperties(sequenceNameFontSize.option);
        positionLabelFontSize = new OverridableOptionValue<Integer, IntegerOption>(addIntegerOption("positionLabelFontSize", manager.getResidueUnitTitle() + " numbers: ", 9, 8, 128));
        setFontOptionProperties(positionLabelFontSize.option);

        addChangeListener(basicChangeListener);
    }

    @Override
    public String getName() {
        return "fonts";
    }

    @Override
    public String getLabel() {
        return "Font Sizes";
    }

    @Override
    public boolean isCollapsedByDefault() {
        return true;
    }

    /**
     * Makes the field fill its row and sets its preferred width to 50.
     */
    private void setFontOptionProperties(Options.IntegerOption option) {
        option.setFillHorizontalSpace(true);
        setPreferredWidth(option.getComponent(), 50);
    }

    /**
     * Checked in order: contig 5, alignment 7, circular allowed 2, otherwise 3. For example, a
     * non-contig alignment gets 7 even when circular display is allowed.
     */
    private int getDefaultResidueHeightWhenZoomedOut(SequenceDescriptor sequence) {
        if(sequence.contig) {
            return 5;
        }
        if(sequence.alignment) {
            return 7;
        } else if(sequence.circularAllowed) {
            return 2;
        }
        return 3;
    }

    @Override
    public void circularityChanged() {
        super.circularityChanged();
    }
}
