/*
 * Options for one end of a fragment. They show the original overhang length and, when it is above
 * zero, offer a radio choice between leaving, filling in or blunting the overhang, with a base
 * count for the last two. Through OverhangEnd the end exposes its original interval and a signed
 * getOverhangLength, which the applier reads. A null or zero-length interval leaves every
 * treatment field null; getOverhangLength, describe and createPanel handle that case. describe
 * produces the text used in the parent's summary, and createPanel builds a custom grid layout
 * instead of the default one.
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
 * Allows selection of what to do with the overhang at one end of a fragment: leave it, fill it in or blunt it.
 */
class OverhangOptions extends Options implements OverhangEnd {
    /**
     * Keys for the radio choice; fillInOption and bluntOption are null when the end has no
     * overhang.
     */
    private final OptionValue leaveOption;
    private final OptionValue fillInOption;
    private final OptionValue bluntOption;

    private final IntegerOption fillInLength;
    private final IntegerOption bluntLength;
    private final RadioOption<OptionValue> treatment;
    private final SequenceAnnotationInterval interval;

    OverhangOptions(SequenceAnnotationInterval originalInterval) {
        super(OverhangOptions.class);

        this.interval = originalInterval;

        // A null interval is treated as length 0.
        int length = originalInterval == null ? 0 : originalInterval.getLength();
        addLabel("Overhang of length " + length + ".");

        leaveOption = new OptionValue("leave", "Leave overhang as is");

        if(length > 0) {
            fillInOption = new OptionValue("fillIn", "Fill in");
            bluntOption = new OptionValue("blunt", "Blunt");

            // Leaving the overhang is the default selection.
            treatment = addRadioOption("treatment", "", Arrays.asList(leaveOption, fillInOption, bluntOption), leaveOption, Alignment.VERTICAL_ALIGN);

            // Each field starts at the full length and accepts 1 to length. addDependent ties each
            // field to its radio value, and getOverhangLength and describe use each field's
            // enabled state to tell which treatment is chosen.
            fillInLength = addLengthOption("fillIn", treatment, fillInOption, length);
            bluntLength = addLengthOption("blunt", treatment, bluntOption, length);
        }
        else {
            fillInOption = null;
            bluntOption = null;
            treatment = null;
            fillInLength = null;
            bluntLength = null;
        }
    }

    @Override
    public int getOverhangLength() {
        // Blunting is checked first and is reported as negative; filling in is positive. For
        // example, a 4-base overhang blunted by 2 gives -2, and one filled in by 3 gives 3.
        // Leaving it, or having no overhang, gives 0.
        if(isBluntEnabled()) {
            return - bluntLength.getValue();
        }
        if(isFillInEnabled()) {
            return fillInLength.getValue();
        }
        return 0;
    }

    /**
     * The parameter named fillInOption is also passed the blunt value.
     */
    private IntegerOption addLengthOption(String name, RadioOption<OptionValue> treatment, OptionValue fillInOption, int length) {
        IntegerOption fillInLength = addIntegerOption(name, " bp", length, 1, length);
        treatment.addDependent(fillInOption, fillInLength, true);
        return fillInLength;
    }

    @Override
    protected JPanel createPanel() {
        // With no overhang there are no controls, only a message.
        if(treatment == null) {
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(new JLabel("There is no overhang at this end"), BorderLayout.NORTH);
            return panel;
        }
        OptionsPanel panel = new OptionsPanel(false, false);
        // Building the panel resets the choice to leave, and addLengthField resets both lengths to
        // the full overhang. Settings made earlier through the setters are therefore replaced when
        // the panel is created.
        treatment.setValue(leaveOption);
        panel.setLayout(new GridBagLayout());
        // Buttons follow the list order given to addRadioOption: leave, fill in, blunt; the
        // indices below depend on that order.
        List<? extends AbstractButton> radioButtons = treatment.getRadioButtons();
        addRadioButton(panel, radioButtons.get(0));
        addLengthField(panel, radioButtons.get(1), fillInLength);
        addLengthField(panel, radioButtons.get(2), bluntLength);
        return panel;
    }

    /**
     * The leave button takes a whole row, left-aligned.
     */
    private void addRadioButton(OptionsPanel panel, AbstractButton button) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;

        panel.add(button, gridBagConstraints);
    }

    /**
     * A row holds the radio button, the number field and its " bp" label.
     */
    private void addLengthField(OptionsPanel panel, AbstractButton button, IntegerOption overhangLength) {
        overhangLength.setValue(interval.getLength());

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        panel.add(button, gridBagConstraints);

        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        panel.add(overhangLength.getComponent(), gridBagConstraints);

        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(new JLabel(overhangLength.getLabel()), gridBagConstraints);
    }

    /**
     * Examples for a 4-base overhang: leave gives "4 bases.", a full fill-in gives "4 bases.
     * Filled in.", and a fill-in of 3 gives "4 bases. Partially filled in." then a tab-indented "1
     * base overhang remains." A zero length gives "Blunt.".
     */
    String describe() {
        int length = interval == null ? 0 : interval.getLength();

        if(length == 0) {
            return "Blunt.";
        }
        String result = length + " bases.";
        result += describeTreatment(fillInLength, "Filled in");
        result += describeTreatment(bluntLength, "Blunted");
        return result;
    }

    private String describeTreatment(IntegerOption treatment, final String result) {
        int length = interval.getLength();

        // Only the enabled field, which belongs to the chosen treatment, adds text; the other
        // returns an empty string.
        if(treatment.isEnabled()) {
            final Integer value = treatment.getValue();
            if(value == length) {
                return " " + result + ".";
            }
            else {
                return " Partially " + result.toLowerCase() + ".\n\t" + (length - value) + " base overhang remains.";
            }
        }
        return "";
    }

    /**
     * The null checks cover an end with no overhang, which then counts as neither blunted nor
     * filled in.
     */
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
     * These setters select the radio value and then set its length; they require an end with a
     * nonzero overhang, as treatment is null otherwise.
     */
    void setFillInLength(int length) {
        treatment.setValue(fillInOption);
        fillInLength.setValue(length);
    }

    void setBluntLength(int length) {
        treatment.setValue(bluntOption);
        bluntLength.setValue(length);
    }

    void setLeaveOverhang(){
        treatment.setValue(leaveOption);
    }

}
