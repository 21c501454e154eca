/*
 * Presents the choice of orientation for inserting a fragment, as radio buttons. The constructor
 * reads the fragment's ends once through OverhangPair. When the ends fit each other it offers a
 * third "both" choice, and if those ends are sticky it also shows a warning. getDirection maps the
 * selected radio value back to a Direction, setDirection selects the value for a given Direction,
 * and createPanel stacks the optional warning above the buttons.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.WarningOption;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.PanelUtilities;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.OverhangPair;

import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JPanel;

class DirectionalityOptions extends Options {
    private WarningOption warning;
    private RadioOption<DirectionalityOptionValue> directionOption;

    public void setDirection(SequenceAnnotationInterval.Direction direction) throws DocumentOperationException {
        // Searches allDirectionValues. A Direction without an entry there, such as none, falls
        // through to the exception.
        for (DirectionalityOptionValue allDirectionValue : allDirectionValues) {
            if(allDirectionValue.direction == direction) {
                Logs.info("Direction: " + direction);
                directionOption.setValue(allDirectionValue);
                return;
            }
        }
        throw new DocumentOperationException("Unknow direction: " + direction);
    }

    /**
     * Pairs each radio choice with the Direction it stands for; name and label go to the
     * OptionValue base.
     */
    private static class DirectionalityOptionValue extends OptionValue {
        final SequenceAnnotationInterval.Direction direction;

        DirectionalityOptionValue(SequenceAnnotationInterval.Direction direction, String name, String label) {
            super(name, label);
            this.direction = direction;
        }
    }

    /**
     * Three-choice set, used only when the fragment's ends are self compatible.
     */
    private static final DirectionalityOptionValue[] allDirectionValues = new DirectionalityOptionValue[] {
            new DirectionalityOptionValue(SequenceAnnotationInterval.Direction.leftToRight, "forward", "Insert forward only"),
            new DirectionalityOptionValue(SequenceAnnotationInterval.Direction.rightToLeft, "reverse", "Insert reverse only"),
            new DirectionalityOptionValue(SequenceAnnotationInterval.Direction.bothWays, "both", "Insert in both directions")
    };

    /**
     * Two-choice set for fragments whose ends fit in a single orientation.
     */
    private static final DirectionalityOptionValue[] forwardReverseValues = new DirectionalityOptionValue[] {
            new DirectionalityOptionValue(SequenceAnnotationInterval.Direction.leftToRight, "forward", "Insert forward"),
            new DirectionalityOptionValue(SequenceAnnotationInterval.Direction.rightToLeft, "reverse", "Insert reverse"),
    };

    DirectionalityOptions(SequenceDocument insertFragment) {
        super(DirectionalityOptions.class);
        OverhangPair overhangPair = new OverhangPair(insertFragment);
        boolean selfCompatible = overhangPair.isSelfCompatible();
        // A blunt fragment also counts as self compatible, so it gets all three choices but no
        // warning; only complementary sticky ends raise the warning.
        if(selfCompatible && !overhangPair.isBlunt()) {
            warning = new WarningOption("Overhangs are complementary so insertion can occur in both directions", false);
            addCustomOption(warning);
        }
        DirectionalityOptionValue[] values = selfCompatible ? allDirectionValues : forwardReverseValues;
        // The default is values[0], which is forward in both sets.
        directionOption = addRadioOption("directionality", "", values, values[0], Alignment.HORIZONTAL_ALIGN);
    }

    RadioOption getRadioOption() {
        return directionOption;
    }

    @Override
    protected JPanel createPanel() {
        // The grid has one row per component shown, so two rows only when the warning was created.
        JPanel panel = new JPanel(new GridLayout(warning == null ? 1 : 2, 1));
        if(warning != null) {
            panel.add(warning.getComponent());
        }
        panel.add(PanelUtilities.createPanel(PanelUtilities.toComponents(new ArrayList(directionOption.getRadioButtons()))));
        return panel;
    }

    SequenceAnnotationInterval.Direction getDirection() {
        // Falls back to leftToRight when there is no radio option; otherwise it casts the selected
        // value to read its Direction.
        return directionOption == null ? SequenceAnnotationInterval.Direction.leftToRight : ((DirectionalityOptionValue)directionOption.getValue()).direction;
    }
}
