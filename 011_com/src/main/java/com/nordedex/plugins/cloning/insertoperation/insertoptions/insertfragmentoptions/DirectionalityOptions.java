/*
 * Lets the user choose which way an insert fragment goes in; its overhang pair decides whether a
 * "both directions" choice and a complementary-overhang warning appear. The constructor builds the
 * options, createPanel puts the optional warning above an indented row of radio buttons, and
 * getDirection maps the selected value back to its interval direction.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.WarningOption;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.OptionPanels;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.OverhangPair;

import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

class DirectionalityOptions extends Options {


    private WarningOption warningOption;
    private RadioOption<DirectionalityOptionValue> directionOption;
    /**
     * Pairs each radio choice with the direction it stands for, so getDirection can read it from
     * the selected value.
     */
    private static class DirectionalityOptionValue extends OptionValue {
        final SequenceAnnotationInterval.Direction direction;

        DirectionalityOptionValue(SequenceAnnotationInterval.Direction direction, String name, String label) {
            super(name, label);
            this.direction = direction;
        }
    }

    /**
     * Used when the overhangs allow either orientation, so it adds a bothWays choice.
     */
    private final static DirectionalityOptionValue[] reversibleValues = new DirectionalityOptionValue[]{
            new DirectionalityOptionValue(SequenceAnnotationInterval.Direction.leftToRight, "forward", "Insert forward only"),
            new DirectionalityOptionValue(SequenceAnnotationInterval.Direction.rightToLeft, "reverse", "Insert reverse only"),
            new DirectionalityOptionValue(SequenceAnnotationInterval.Direction.bothWays, "both", "Insert in both directions")
    };

    private final static DirectionalityOptionValue[] nonReversibleValues = new DirectionalityOptionValue[]{
            new DirectionalityOptionValue(SequenceAnnotationInterval.Direction.leftToRight, "forward", "Insert forward"),
            new DirectionalityOptionValue(SequenceAnnotationInterval.Direction.rightToLeft, "reverse", "Insert reverse"),
    };

    DirectionalityOptions(NucleotideSequenceDocument insertFragment) {
        super(DirectionalityOptions.class);

        final OverhangPair overhangPair = new OverhangPair(insertFragment);
        final boolean isBidirectional = overhangPair.isBidirectional();
        // The warning appears only when bidirectional and not blunt; otherwise warningOption stays
        // null, which createPanel and its grid row count rely on.
        if(isBidirectional && !overhangPair.isBlunt()) {
            warningOption = new WarningOption("Overhangs are complementary so insertion can occur in both directions", false);
            addCustomOption(warningOption);
        }

        // Both arrays start with forward, so that is the default.
        DirectionalityOptionValue[] arr = isBidirectional ? reversibleValues : nonReversibleValues;
        directionOption = addRadioOption("directionality", "", arr, arr[0], Alignment.HORIZONTAL_ALIGN);
    }

    RadioOption getDirectionalityOption() {
        return directionOption;
    }

    protected JPanel createPanel() {
        // One grid row per shown part: two with the warning, one without.
        JPanel parent = new JPanel(new GridLayout(warningOption == null ? 1 : 2, 1));
        if(warningOption != null) {
            parent.add(warningOption.getComponent());
        }
        JPanel directionPanel = OptionPanels.createStackedPanel(new ArrayList<JComponent>(directionOption.getRadioButtons()));
        directionPanel = OptionPanels.indentPanel(directionPanel);
        parent.add(directionPanel);
        return parent;
    }

    SequenceAnnotationInterval.Direction getDirection() {
        // Falls back to leftToRight if no radio option exists; the cast holds because every
        // offered value comes from the two arrays above.
        return directionOption == null ? SequenceAnnotationInterval.Direction.leftToRight :
                ((DirectionalityOptionValue)directionOption.getValue()).direction;
    }
}
