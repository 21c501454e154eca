/*
 * Holds the choice for a single overhang: leave it, fill it in, or blunt it. Fill-in and blunt
 * each have a base count limited to the overhang length, and the choice is reported through
 * OverhangEnd as a signed length. When the interval is null or has zero length, only the label and
 * the leave value are created and every other control field stays null. createPanel, describe and
 * the enabled checks test for that case. createPanel lays out the radio buttons and count fields
 * by hand, describe produces the summary text, and the apply methods set a choice directly.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.overhangoption;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.OverhangEnd;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Allows specifying amounts to fill in and to blunt, for a single overhang.
 */
public class OverhangOptions extends Options implements OverhangEnd {
    private final OptionValue leaveOption;
    private final OptionValue fillInOption;
    private final OptionValue bluntOption;
    private final IntegerOption fillInLength;
    private final IntegerOption bluntLength;
    private final RadioOption<OptionValue> treatment;
    /**
     * May be null; its length is the overhang length that bounds both counts.
     */
    private final SequenceAnnotationInterval interval;

    /**
     * @param interval The location of the overhang for the document these options will be applied to
     */
    OverhangOptions(SequenceAnnotationInterval interval) {
        super(OverhangOptions.class);
        this.interval = interval;
        int overhangLength = interval == null ? 0 : interval.getLength();
        addLabel("Overhang of length " + overhangLength + ".");

        leaveOption = new OptionValue("leave", "Leave overhang as is");

        // The fill-in and blunt choices exist only when there is an overhang to treat.
        if(overhangLength > 0) {
            fillInOption = new OptionValue("fillIn", "Fill in");
            bluntOption = new OptionValue("blunt", "Blunt");
            // The order leave, fill in, blunt matters: createPanel takes the radio buttons by
            // index 0, 1 and 2 in this order. Leave is the default.
            treatment = addRadioOption("treatment", "", Arrays.asList(leaveOption, fillInOption, bluntOption), leaveOption, Alignment.VERTICAL_ALIGN);

            fillInLength = addFillInOption("fillIn", treatment, fillInOption, overhangLength);
            bluntLength = addFillInOption("blunt", treatment, bluntOption, overhangLength);
        } else {
            fillInOption = null;
            bluntOption = null;
            treatment = null;
            fillInLength = null;
            bluntLength = null;
        }

    }

    @Override
    public int getOverhangLength() {
        if(isBluntEnabled()) {
            return bluntLength.getValue() * -1;
        }

        if(isFillInEnabled()) {
            return fillInLength.getValue();
        }

        return 0;
    }

    private IntegerOption addFillInOption(String componentId, RadioOption<OptionValue> treatment, OptionValue optionValue, int overhangLength) {
        // Default and maximum are the overhang length and the minimum is 1. For a 4-base overhang,
        // the count runs from 1 to 4 and starts at 4.
        IntegerOption fillInLength = addIntegerOption(componentId, " bp", overhangLength, 1, overhangLength);
        treatment.addDependent(optionValue, fillInLength, true);
        return fillInLength;
    }

    @Override
    protected JPanel createPanel() {
        if(treatment == null) { //no overhang
            JPanel leavePanel = new JPanel(new BorderLayout());
            leavePanel.add(new JLabel("There is no overhang at this end"), BorderLayout.NORTH);
            return leavePanel;
        } else {
            OptionsPanel panel = new OptionsPanel(false, false);

            // Building the panel resets the choice to leave. A choice made earlier through
            // applyFillIn or applyBlunt is lost if the panel is built afterwards.
            treatment.setValue(leaveOption);

            panel.setLayout(new GridBagLayout());
            List<AbstractButton> buttons = treatment.getRadioButtons();

            addRadioButton(panel, buttons.get(0));
            addFillInRow(panel, buttons.get(1), fillInLength);
            addFillInRow(panel, buttons.get(2), bluntLength);
            return panel;
        }
    }

    private void addRadioButton(OptionsPanel panel, AbstractButton button) {
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(button, c);
    }

    private void addFillInRow(OptionsPanel panel, AbstractButton button, IntegerOption fillInLength) {
        // Resets the count to the full overhang length each time a row is laid out. interval is
        // non-null here, since rows are built only when treatment exists.
        fillInLength.setValue(interval.getLength());

        GridBagConstraints c = new GridBagConstraints();
        panel.add(button, c);

        // The radio button takes a default cell, the count field the next-to-last, and the " bp"
        // label closes the row.
        c.gridwidth = GridBagConstraints.RELATIVE;
        panel.add(fillInLength.getComponent(), c);

        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(new JLabel(fillInLength.getLabel()), c);
    }

    /**
     * For a 4-base overhang fully filled in, this gives "4 bases. Filled in.". Filling in only 1
     * base gives "4 bases. Partially filled in.", then a newline, a tab and "3 base overhang
     * remains.". No overhang gives "Blunt.".
     */
    String describe() {
        int overhangLength = interval == null ? 0 : interval.getLength();
        if(overhangLength == 0) {
            return "Blunt.";
        }
        String text = "" + overhangLength + " bases.";

        text += describeOption(fillInLength, "Filled in");
        text += describeOption(bluntLength, "Blunted");
        return text;
    }

    /**
     * Only reached when the count options exist. Whether it returns text depends on the option
     * being enabled, that is, on its radio choice being selected.
     */
    private String describeOption(IntegerOption fillIn, String fillInWord) {
        int overhangLength = interval.getLength();
        if(fillIn.isEnabled()) {
            Integer fillinBases = fillIn.getValue();
            if(fillinBases == overhangLength) {
                return " " + fillInWord + ".";
            }
            return " Partially " + fillInWord.toLowerCase() + ".\n\t" + (overhangLength - fillinBases) + " base overhang remains.";
        }
        return "";
    }

    private boolean isBluntEnabled() {
        return bluntLength != null && bluntLength.isEnabled();
    }

    private boolean isFillInEnabled() {
        return fillInLength != null && fillInLength.isEnabled();
    }

    @Override
    public SequenceAnnotationInterval getInterval() {
        return interval;
    }

    /**
     * Requires a nonzero overhang, since treatment and the count options are null otherwise. The
     * length should lie within the count's range of 1 to the overhang length.
     */
    void applyFillIn(int length) {
        treatment.setValue(fillInOption);
        fillInLength.setValue(length);
    }

    void applyBlunt(int length) {
        treatment.setValue(bluntOption);
        bluntLength.setValue(length);
    }

    void applyLeave() {
        treatment.setValue(leaveOption);
    }


}
