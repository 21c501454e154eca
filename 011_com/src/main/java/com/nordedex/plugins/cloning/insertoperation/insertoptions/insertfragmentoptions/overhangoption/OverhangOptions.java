/*
 * Sets up the treatment choices for one overhang end, taking the overhang length from an
 * annotation interval. If the length is positive, it offers a vertical radio choice of leave, fill
 * in or blunt; the latter two each come with a base count from 1 to the full length, linked to
 * that radio value. If the interval is null or has zero length, every treatment field stays null
 * and the panel shows a fixed message instead. getDescription, isModified and
 * getOverhangLengthAfterModifying read which count is enabled. The set methods and getBlunting
 * need a positive length, and getDirection needs a non-null interval.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.overhangoption;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Represents the different dialogs for 5' or 3' overhang
 *
 */
class OverhangOptions extends Options{

    private final OptionValue leaveValue;
    private final OptionValue fillInValue;
    private final OptionValue bluntValue;

    private final Options.IntegerOption fillIn;
    private final Options.IntegerOption blunt;
    private final Options.RadioOption<OptionValue> treatment;
    private final SequenceAnnotationInterval originalInterval;

    OverhangOptions(SequenceAnnotationInterval originalInterval){
        super(OverhangOptions.class);
        this.originalInterval = originalInterval;
        // A null interval counts as length 0, so the label reads "Overhang of length 0."
        int overhangLength = originalInterval == null ? 0 : originalInterval.getLength();
        addLabel("Overhang of length " + overhangLength + ".");
        leaveValue = new OptionValue("leave", "Leave overhang as is");

        if(overhangLength > 0){
            fillInValue = new OptionValue("fillIn", "Fill in");
            bluntValue = new OptionValue("blunt", "Blunt");

            // Leave is the default, and the list order here fixes the button order used in
            // createPanel.
            treatment = addRadioOption("treatment", "", Arrays.asList(leaveValue, fillInValue, bluntValue), leaveValue, Alignment.VERTICAL_ALIGN);
            fillIn = addBpOption("fillIn", treatment, fillInValue, overhangLength);
            blunt = addBpOption("blunt", treatment, bluntValue, overhangLength);
        }
        else{
            fillInValue = null;
            bluntValue = null;
            treatment = null;
            fillIn = null;
            blunt = null;
        }
    }


    private IntegerOption addBpOption(String name, Options.RadioOption<OptionValue> treatment, OptionValue beingLinkedTo, int max) {
        // The count defaults to the full overhang length and ranges from 1 up to it; for example,
        // a 4-base overhang gives 1..4 with 4 preselected.
        Options.IntegerOption option =  addIntegerOption(name, " bp", max, 1, max);
        // Links the count's enabled state to its radio value, which isBlunted, isFilledIn and
        // getModifiedString depend on.
        treatment.addDependent(beingLinkedTo, option, true);
        return option;
    }

    @Override
    protected JPanel createPanel() {
        // treatment is null exactly when the overhang length is not positive.
        if(treatment == null){
            JPanel noOptions = new JPanel(new BorderLayout());
            noOptions.add(new JLabel("There is no overhang at this end"), BorderLayout.NORTH);
            return noOptions;
        }

        OptionsPanel panel = new OptionsPanel(false, false);
        // Each new panel starts with the treatment reset to leave.
        treatment.setValue(leaveValue);
        panel.setLayout(new GridBagLayout());

        List<? extends AbstractButton> radioButtons = treatment.getRadioButtons();

        // Indexes 0, 1 and 2 match leave, fill in and blunt, from the list passed to
        // addRadioOption.
        addUnbuttonedValue(panel, radioButtons.get(0));
        addButtonedValue(panel, radioButtons.get(1), fillIn);
        addButtonedValue(panel, radioButtons.get(2), blunt);

        return panel;
    }

    private void addUnbuttonedValue(OptionsPanel panel, AbstractButton button) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(button, gbc);
    }

    private void addButtonedValue(OptionsPanel panel, AbstractButton button, Options.IntegerOption numberOfBasesOption) {
        // Resets the count to the full length. The interval is non-null here, because this runs
        // only when treatment exists.
        numberOfBasesOption.setValue(originalInterval.getLength());
        GridBagConstraints gbc = new GridBagConstraints();

        panel.add(button, gbc);
        // Lays out the radio button, the number field, and the " bp" label, with the label closing
        // the row.
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        panel.add(numberOfBasesOption.getComponent(), gbc);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(new JLabel(numberOfBasesOption.getLabel()), gbc);
    }

    String getDescription(){
        int originalLength = originalInterval == null ? 0 : originalInterval.getLength();
        if(originalLength == 0){
            // A null or empty interval is described as blunt.
            return "Blunt.";
        }
        String base = "" + originalLength + " bases.";
        base += getModifiedString(fillIn, "Filled in");
        base += getModifiedString(blunt, "Blunted");
        return base;
    }

    private String getModifiedString(IntegerOption optionsToCheck, String modificationName){
        int originalLength = originalInterval.getLength();
        // Only an enabled count adds text; a disabled one contributes an empty string.
        if(optionsToCheck.isEnabled()){
            Integer modifyingLength = (Integer)optionsToCheck.getValue();
            // With an original length of 6, a count of 6 gives " Filled in."; a count of 4 gives "
            // Partially filled in." followed by a line saying 2 base overhang remains.
            return modifyingLength == originalLength ? " " + modificationName + "."
                    : " Partially " + modificationName.toLowerCase() + "." + "\n\t" + (originalLength - modifyingLength) + " base overhang remains.";
        }
        return "";
    }

    boolean isModified(){
        return isBlunted() || isFilledIn();
    }

    boolean isBlunted() {
        return blunt != null && blunt.isEnabled();
    }

    int getBlunting(){
        // Needs a positive overhang length, because blunt is null otherwise.
        return (Integer)blunt.getValue();
    }

    boolean isFilledIn(){
        return fillIn != null && fillIn.isEnabled();
    }

    /**
     *
     * @return The length of this overhang after modifying
     */
    int getOverhangLengthAfterModifying(){
        // For example, a 5-base overhang blunted by 3 leaves 2, and a null interval gives 0.
        return originalInterval == null ? 0 : originalInterval.getLength() - getOverhangReduction();
    }

    private int getOverhangReduction() {
        // Blunting is checked before filling in, so it wins if both counts are enabled.
        if(isBlunted()){
            return getBlunting();
        }
        else if(isFilledIn()){
            return (Integer)fillIn.getValue();
        }
        else{
            return 0;
        }
    }

    SequenceAnnotationInterval.Direction getDirection(){
        // Needs a non-null interval.
        return originalInterval.getDirection();
    }

    void setFillIn(int fillInLength) {
        // The radio is switched first so the count being set is the enabled one. Like setBlunt and
        // setLeave, this needs a positive length, since treatment is null otherwise.
        treatment.setValue(fillInValue);
        fillIn.setValue(fillInLength);
    }

    void setBlunt(int bluntLength){
        treatment.setValue(bluntValue);
        blunt.setValue(bluntLength);
    }

    void setLeave(){
        treatment.setValue(leaveValue);
    }

}
