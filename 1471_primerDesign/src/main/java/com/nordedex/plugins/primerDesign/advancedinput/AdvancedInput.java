/*
 * Builds the shared options for one kind of oligo (the word passed as type, such as primer or
 * probe) on top of Options. It registers min/preferred/max range triples through RangeOptionAdder,
 * two self-complementarity scores and a poly-X limit, all keyed by the subclass's commonStart()
 * prefix. The constructor registers every option, and a subclass's createPanel later calls the
 * add...Panel and add...Components helpers to lay out their spinners. Each range triple is kept in
 * minMaxOptions for verifyOptionsAreValid, and each option given a disabled value is kept in
 * validWhenDisabled.
 */
package com.nordedex.plugins.primerDesign.advancedinput;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;

import org.virion.jam.util.SimpleListener;

/**
 * Subclasses supply commonStart, selfAnyDefault and selfEndDefault. These run from this
 * constructor, before the subclass's own fields are set, so they must return values that do not
 * depend on those fields.
 */
abstract class AdvancedInput extends Options {

    /**
     * The oligo kind word, such as "primer", built into labels, tags and descriptions, e.g.
     * "primer size".
     */
    protected final String type;

    /**
     * Gives the disabled values -1000000 and 1000000 for the min and max of double ranges added
     * without explicit bounds.
     */
    protected static final int MAX_VALUE = 1000000;
    //we need to keep a list of options that we need to consider valid when disabled
    private final List<Option> validWhenDisabled = new ArrayList<Option>();
    /**
     * Each entry is one range in min, preferred, max order (indexes 0, 1, 2), which
     * verifyOptionsAreValid checks is non-decreasing.
     */
    private final List<Option[]> minMaxOptions = new ArrayList<Option[]>();

    /**
     * The max option (index 2) of the Size range, set by addRangeOptions; it drives the Tm warning
     * and getMaxSize.
     */
    private IntegerOption maxSize;
    /**
     * Holds the Size, Tm and %GC range specs with an empty key prefix; subclasses call its addRows
     * in createPanel.
     */
    RangeOptionAdder rangeAdder;
    private DoubleOption maxSelfCompOption;
    private DoubleOption maxEndSelfCompOption;
    private IntegerOption maxPolyXOption;
    private List<AbstractButton> buttons;

    private JLabel warningLabel;


    /**
     * Order matters: rangeAdder must exist before addRangeOptions uses it, and every option is
     * registered here so createPanel only lays out existing components. disable is handed to each
     * option creator.
     */
    AdvancedInput(String type, List<AbstractButton> buttons, boolean disable){
        this.type = type;

        this.buttons = buttons;

        rangeAdder = new RangeOptionAdder(this, "", disable);

        addRangeOptions();

        maxSelfCompOption = addSelfCompOption("ANY", selfAnyDefault(), disable);
        maxEndSelfCompOption = addSelfCompOption("END", selfEndDefault(), disable);
        setDisabledValue(maxEndSelfCompOption, 150.0);

        // The key is commonStart()+"MAX_POLY_X", e.g. PRIMER_MAX_POLY_X, with default 5, limits 1
        // to 150, an empty full name, and 150 when disabled.
        maxPolyXOption = addIntegerOption(commonStart() + "MAX_POLY_X", "", 5, 1, 150, disable);
        setDisabledValue(maxPolyXOption, 150);
    }

    /**
     * Lays the given buttons out centred with 5 px gaps in one row spanning the options panel;
     * each createPanel calls it last.
     */
    void addButtonPanel(OptionsPanel panel) {
        JPanel buttonPanel = new GPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        for (AbstractButton button : buttons) {
            buttonPanel.add(button);
        }
        panel.addSpanningComponent(buttonPanel);
    }

    /**
     * Uses -MAX_VALUE and MAX_VALUE (-1000000 and 1000000) as the disabled values for the range's
     * min and max options.
     */
    protected Option[] addDoubleOptions(RangeOptionAdder rangeAdder, String key, String prefix,
                                        String tag, OptionDescriber describer, double defaultMin,
                                        double defaultOpt, double defaultMax) {
        return addDoubleOptions(rangeAdder, key, prefix, tag, describer, defaultMin, defaultOpt, defaultMax, (double) -MAX_VALUE, (double) MAX_VALUE);
    }

    /**
     * Creates the three options through the given adder, gives the min (index 0) and max (index 2)
     * the bounds as disabled values when they are non-null, and records the triple for validation.
     * The preferred option gets no disabled value, and a null bound skips only that side, as %GC
     * does for its lower bound.
     */
    protected Option[] addDoubleOptions(RangeOptionAdder rangeAdder, String key, String prefix, String tag,
            OptionDescriber describer, double defaultMin, double defaultOpt, double defaultMax, Double lowerBound, Double upperBound){
        Option[] options = rangeAdder.createDoubleOptions(key, prefix, tag, describer, defaultMin, defaultOpt, defaultMax);
        if(lowerBound != null){
            setDisabledValue(options[0], lowerBound);
        }
        if(upperBound != null){
            setDisabledValue(options[2], upperBound);
        }
        minMaxOptions.add(options);
        return options;
    }

    /**
     * The integer bounds serve twice: as the limits of all three options and as the disabled
     * values of min and max. For Size, bounds 1 and 150 give limits 1..150, a disabled min of 1
     * and a disabled max of 150.
     */
    protected Option[] addIntegerOptions(RangeOptionAdder rangeAdder, String key, String prefix, String tag,
                                         OptionDescriber describer, int defaultMin, int defaultOpt, int defaultMax, int bound1, int bound2){
        Option [] options = rangeAdder.createIntegerOptions(key, prefix, tag, describer, defaultMin, defaultOpt, defaultMax, bound1, bound2);
        setDisabledValue(options[0], bound1);
        setDisabledValue(options[2], bound2);
        minMaxOptions.add(options);
        return options;
    }

    /**
     * Reads any option through its value's string form, so an IntegerOption holding 20 becomes
     * 20.0 and compares with doubles.
     */
    private double asDouble(Option option){
        return Double.parseDouble(option.getValue().toString());
    }

    /**
     * Checks each triple left to right, min against preferred, then preferred against max. It
     * returns a message for the first pair out of order, or null when all pairs hold. Equal values
     * pass, so the product Tm default of 0, 0, 0 is valid. Example: Size min 25 with preferred 20
     * fails on the first pair.
     */
    public String verifyOptionsAreValid(){
        for(Option[] options : minMaxOptions){
            for(int i = 0; i < options.length - 1; i++){
                if(asDouble(options[i]) > asDouble(options[i + 1])){
                    return options[i].getLabel() + " is greater than " + options[i + 1].getLabel();
                }
            }
        }
        return null;
    }

    /**
     * Adds Size (integer, 18/20/27, limits 1 to 150), Tm (57/60/63) and %GC (20/50/80, disabled
     * max 100) in that order, which is the row order addRows later uses.
     */
    protected void addRangeOptions(){
        maxSize = (IntegerOption)addIntegerOptions(rangeAdder, "Size", "SIZE", type + " size", new OptionDescriber("size (bp)", true, type), 18, 20, 27, 1, 150)[2];
        addDoubleOptions(rangeAdder, "Tm", "TM", type + " Tm", new OptionDescriber("melting point (deg. celcius)", true, type), 57, 60, 63);
        addDoubleOptions(rangeAdder, "%GC", "GC", "GC% base content in " + type, new OptionDescriber("GC base content (%)", true, type), 20, 50, 80, null, 100.0);
    }

    /**
     * The warning is visible only while maxSize exceeds 36. The listener updates it on each
     * change, and the direct call sets it for the current value, because the listener only reacts
     * to later changes. With the default max of 27 it starts hidden, and raising the max to 37
     * shows it. This needs maxSize, so it relies on the constructor having run addRangeOptions.
     */
    void addTmCalculationWarning(OptionsPanel optionsPanel){
        warningLabel = new JLabel("Melting temperature is calculated differently for " +
                type + "s longer than " + 36 + " bp");
        warningLabel.setIcon(IconUtilities.getIcons("warning16.png").getOriginalIcon());
        warningLabel.setOpaque(false);
        optionsPanel.addSpanningComponent(warningLabel);
        maxSize.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                warningLabel.setVisible(maxSize.getValue() > 36);
            }
        });
        warningLabel.setVisible(maxSize.getValue() > 36);
        addListenerToSyncEnableStateWithComponent(maxSize.getComponent(), warningLabel);
    }

    public int getMaxSize(){
        return maxSize.getValue();
    }


    /**
     * Sets the description first, then casts the option's component to JSpinner, so the option
     * must use a spinner component.
     */
    protected JSpinner getSpinnerSetSizeAndAddDescription(Option option, String description){
        option.setDescription(description);
        JSpinner spinner = (JSpinner)option.getComponent();
        setPreferredSize(spinner);
        return spinner;
    }

    /**
     * Never shown; it is only measured for the preferred width of a 6-column text field, and it is
     * shared by all instances.
     */
    private static final GTextField preferredSize = new GTextField(6);

    /**
     * Sets the preferred and maximum width to that text field's width while keeping the spinner's
     * own height, so all spinners share one width.
     */
    protected void setPreferredSize(JSpinner spinner) {
        spinner.setPreferredSize(new Dimension((int)preferredSize.getPreferredSize().getWidth(),
                (int)spinner.getPreferredSize().getHeight()));
        spinner.setMaximumSize(new Dimension((int)preferredSize.getPreferredSize().getWidth(),
                (int)spinner.getPreferredSize().getHeight()));
    }

    /**
     * The key prefix for every option, e.g. PRIMER_; it is called from this constructor.
     */
    protected abstract String commonStart();

    /**
     * Adds the score under commonStart()+"SELF_"+suffix, e.g. PRIMER_SELF_ANY, with range 0 to 150
     * and 150 when disabled. Its enabled state is set directly rather than through
     * enableAppropriately.
     */
    private DoubleOption addSelfCompOption(String suffix, double defaultValue, boolean disable) {
        DoubleOption selfCompOption = addDoubleOption(commonStart() + "SELF_" + suffix, "", defaultValue, 0.0, 150.0);
        setDisabledValue(selfCompOption, 150.0);
        selfCompOption.setEnabled(!disable);
        return selfCompOption;
    }

    protected abstract double selfAnyDefault();

    protected abstract double selfEndDefault();

    /**
     * Builds one row: the hairpin spinner (maxSelfCompOption) on the west, and the primer-dimer
     * label and spinner (maxEndSelfCompOption) in the centre and east, under the row label "Max
     * Hairpin Score:". Tooltips are copied from the spinners after their descriptions are set.
     */
    protected void addPrimerDimerHairpinComponents(OptionsPanel optionsPanel){
        GPanel panel = new GPanel(new BorderLayout(3, 0));
        JSpinner maxPrimerDimerHairpinScoreSpinner = getSpinnerSetSizeAndAddDescription(maxSelfCompOption, "<html>Maximum allowable local alignment score for a " + type +
                " to itself<br>A measure of a " + type + "'s tendency to form <b>hairpins</b></html>");
        panel.add(maxPrimerDimerHairpinScoreSpinner, BorderLayout.WEST);

        JLabel maxPrimerDimerScoreLabel = new GLabel("Max Primer-Dimer Score:", SwingConstants.RIGHT);
        JSpinner maxPrimerDimerScoreSpinner = getSpinnerSetSizeAndAddDescription(maxEndSelfCompOption, "<html>Maximum allowable 3'-anchored global alignment score for a " + type +
                " to itself<br>A measure of a " + type + "'s tendency to form <b>primer dimers</b></html>");
        addListenerToSyncEnableStateWithComponent(maxPrimerDimerScoreSpinner, maxPrimerDimerScoreLabel);
        maxPrimerDimerScoreLabel.setToolTipText(maxPrimerDimerScoreSpinner.getToolTipText());
        panel.add(maxPrimerDimerScoreLabel, BorderLayout.CENTER);
        panel.add(maxPrimerDimerScoreSpinner, BorderLayout.EAST);

        JLabel hairpin = optionsPanel.addComponentWithLabel("Max Hairpin Score:", panel, true);
        addListenerToSyncEnableStateWithComponent(maxPrimerDimerHairpinScoreSpinner, hairpin);
        hairpin.setToolTipText(maxPrimerDimerHairpinScoreSpinner.getToolTipText());
    }

    /**
     * Puts the poly-X spinner on the west of the row, then lets addExtraComponent fill the rest
     * before the row is added with its label.
     */
    protected void addPolyXPanel(OptionsPanel optionsPanel) {
        GPanel polyXPanel = new GPanel(new BorderLayout(3,0));
        JSpinner maxPolyXSpinner = getSpinnerSetSizeAndAddDescription(maxPolyXOption, "Maximum allowable length (bp) of a mononucleotide repeat in " + type + "s");
        polyXPanel.add(maxPolyXSpinner, BorderLayout.WEST);
        addExtraComponent(polyXPanel);
        JLabel maxPolyXLabel = optionsPanel.addComponentWithLabel("Max Poly-X:", polyXPanel, true);
        maxPolyXLabel.setToolTipText(maxPolyXSpinner.getToolTipText());
        addListenerToSyncEnableStateWithComponent(maxPolyXSpinner, maxPolyXLabel);
    }

    /**
     * Hook for subclasses; it is empty here, so the poly-X row holds only its spinner.
     */
    protected void addExtraComponent(JPanel polyXPanel) {
    }


    /**
     * Unwraps a spec's key, its full name (label plus tag) and its default value.
     */
    IntegerOption addIntegerOption(OptionSpec<Integer> spec, int minValue, int maxValue, boolean disable){
        return addIntegerOption(spec.getKey(), spec.getFullName(), spec.value, minValue, maxValue, disable);
    }


    /**
     * Registers through the inherited Options.addIntegerOption, then applies the OPT_ enabling
     * rule.
     */
    IntegerOption addIntegerOption(String key, String fullName, int defaultValue, int minValue, int maxValue, boolean disable){
        IntegerOption result = addIntegerOption(key, fullName, defaultValue, minValue, maxValue);
        enableAppropriately(key, result, disable);
        return result;
    }

    /**
     * A key containing OPT_, such as PRIMER_OPT_SIZE, keeps its enabled state, while
     * PRIMER_MIN_SIZE gets setEnabled(!disable).
     */
    private void enableAppropriately(String key, Option option, boolean disable) {
        if(!key.contains("OPT_")) {
            //We don't want to set the optimum options to disabled because we want to show them in our panel
            //so enable them all
            option.setEnabled(!disable);
        }
    }

    /**
     * Spec-based doubles get no value limit (from -Double.MAX_VALUE to Double.MAX_VALUE); ordering
     * is checked only by verifyOptionsAreValid.
     */
    DoubleOption addDoubleOption(Options componentOptions, OptionSpec<Double> spec, boolean disable) {
        return addDoubleOption(componentOptions, spec.getKey(), spec.getFullName(), spec.value, -Double.MAX_VALUE, Double.MAX_VALUE, disable);
    }

    /**
     * Takes fullName before key, but passes them on in key, fullName order.
     */
    DoubleOption addDoubleOption(Options componentOptions, String fullName, String key, double defaultValue, boolean disable) {
        return addDoubleOption(componentOptions, key, fullName, defaultValue, -Double.MAX_VALUE, Double.MAX_VALUE, disable);
    }

    /**
     * Registers on componentOptions, which may be a different Options object from this one, then
     * applies the OPT_ rule.
     */
    DoubleOption addDoubleOption(Options componentOptions, String key, String fullName, double defaultValue, double min, double max, boolean disable){
        DoubleOption result = componentOptions.addDoubleOption(key, fullName, defaultValue, min, max);
        enableAppropriately(key, result, disable);
        return result;
    }

    /**
     * Sets the value the option reports while disabled and records the option. Each call appends,
     * so repeated calls list an option more than once.
     */
    protected void setDisabledValue(Option option, Object disabledValue){
        option.setDisabledValue(disabledValue);
        validWhenDisabled.add(option);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Option> getValidWhenDisabled(){
        return validWhenDisabled;
    }


    /**
     * Copies the component's enabled state to the label on every property change the component
     * fires, not only "enabled". The label is not synced until the first change after
     * registration.
     */
    static void addListenerToSyncEnableStateWithComponent(final JComponent component, final JLabel label){
        component.addPropertyChangeListener( new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent evt) {
                label.setEnabled(component.isEnabled());
            }
        });
    }
}
