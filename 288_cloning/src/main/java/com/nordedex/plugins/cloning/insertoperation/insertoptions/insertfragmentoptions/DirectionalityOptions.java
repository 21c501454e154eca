/*
 * Builds the option panel for choosing which way an insert fragment is placed. The constructor
 * checks the fragment's ends. When they are self-compatible it offers forward, reverse and
 * both-ways choices; otherwise it offers only forward and reverse. It also adds a warning row when
 * compatible ends actually exist. createPanel stacks that optional warning above the radio
 * buttons, and getDirection and setDirection map between the selected radio value and a Direction.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions;

import com.nordedex.geneious.common.logging.Logger2;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval.Direction;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.FragmentEnds;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.LayoutUtils;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.WarningOption;

import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JPanel;

class DirectionalityOptions extends Options {

    private WarningOption warning;
    private DirectionalityOptions.RadioOption<DirectionalityOptions.DirectionalityOptionValue> directionRadio;

    /**
     * Scans bothWayValues for the entry whose Direction equals the argument and selects it. A
     * Direction absent from that array, for example none, ends in the exception.
     */
    public void setDirection(Direction direction) throws DocumentOperationException {
        for (DirectionalityOptionValue value : bothWayValues) {
            if(value.direction == direction) {
                Logger2.log("Direction: " + direction);
                directionRadio.setValue(value);
                return;
            }
        }
        throw new DocumentOperationException("Unknow direction: " + direction);
    }

    private static class DirectionalityOptionValue extends OptionValue {
        final Direction direction;

        DirectionalityOptionValue(Direction direction, String name, String label) {
            super(name, label);
            this.direction = direction;
        }
    }

    /**
     * Entry order matters: the constructor makes the first entry the default, so forward is
     * preselected in both arrays.
     */
    private static final DirectionalityOptionValue[] bothWayValues = {
            new DirectionalityOptionValue(Direction.leftToRight, "forward", "Insert forward only"),
            new DirectionalityOptionValue(Direction.rightToLeft, "reverse", "Insert reverse only"),
            new DirectionalityOptionValue(Direction.bothWays, "both", "Insert in both directions")
    };

    private static final DirectionalityOptionValue[] forwardReverseValues = {
            new DirectionalityOptionValue(Direction.leftToRight, "forward", "Insert forward"),
            new DirectionalityOptionValue(Direction.rightToLeft, "reverse", "Insert reverse")
    };

    DirectionalityOptions(NucleotideSequenceDocument insertFragment) {
        super(DirectionalityOptions.class);
        FragmentEnds fragmentEnds = new FragmentEnds(insertFragment);
        boolean bothWays = fragmentEnds.isSelfCompatible();
        // The warning needs both conditions. A fragment with no ends gets no warning even if
        // isSelfCompatible is true, though it can still get the three-way choice.
        if(bothWays && !fragmentEnds.hasNoEnds())  {
            warning = new WarningOption("Overhangs are complementary so insertion can occur in both directions", false);
            addCustomOption(warning);
        }
        // The choice of array decides whether "both" can ever be selected through the radio.
        DirectionalityOptionValue[] values = bothWays ? bothWayValues : forwardReverseValues;

        directionRadio = addRadioOption("directionality", "", values, values[0], Alignment.HORIZONTAL_ALIGN);
    }

    RadioOption getDirectionRadio() {
        return directionRadio;
    }

    @Override
    protected JPanel createPanel() {
        // One grid row per visible part: two when the warning was created, otherwise one.
        JPanel panel = new JPanel(new GridLayout(warning == null ? 1 : 2, 1));
        if(warning != null)  {
            panel.add(warning.getComponent());
        }
        panel.add(LayoutUtils.withLeftSpacer(LayoutUtils.stackPanels(new ArrayList(directionRadio.getRadioButtons()))));
        return panel;
    }

    Direction getDirection() {
        // A null radio falls back to leftToRight; otherwise the Direction carried by the selected
        // value is returned.
        return directionRadio == null ? Direction.leftToRight : directionRadio.getValue().direction;
    }

}
