/*
 * Builds the shared advanced-settings panel for a primer or probe. It lays out a min/ideal/max
 * group of spinners for size, Tm and GC% through OptionSetBuilder, then adds hairpin, primer-dimer
 * and poly-X rows whose keys start with the subclass's commonStart() prefix. Every option is
 * registered on the shared Primer3Options, and each option given a disabled value is also recorded
 * in a list read through getValidWhenDisabled(). Groups are kept so verifyOptionsAreValid() can
 * check their ordering. An enabledness listener on the options switches the whole component tree
 * on or off, then lets subclasses re-disable dependent controls through
 * reDisableAnythingThatShouldBeDisabled().
 */
package com.nordedex.plugins.primerDesign.advancedinput;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.primerDesign.Primer3Options;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;

import org.virion.jam.util.SimpleListener;

abstract class AdvancedInput extends OptionsPanel {

    /**
     * Weights button built from the constructor's name and type; subclasses choose where to place
     * it through getObjectiveButton().
     */
    private final JButton objectiveButton;
    /**
     * Lower-case word such as "primer" or "probe", inserted into labels, descriptions and
     * tooltips.
     */
    protected final String type;
    /**
     * Magnitude of the disabled values set by the short addDoubleOptions overload: -1,000,000.0
     * for the lower end and 1,000,000.0 for the upper end.
     */
    protected static final int MAX_VALUE = 1000000;
    /**
     * Options given a disabled value through setDisabledValue; an option passed twice appears
     * twice.
     */
    private final List<Options.Option> validWhenDisabled = new ArrayList<Options.Option>();
    /**
     * One entry per group returned by the builder, checked pair by pair in array order by
     * verifyOptionsAreValid.
     */
    private final List<Options.Option[]> minMaxOptions = new ArrayList<Options.Option[]>();
    /**
     * Upper end (index 2) of the Size group; drives the Tm warning and getMaxSize().
     */
    private Options.IntegerOption maxSize;

    AdvancedInput(final String name, final String type, OptionsPanel objectiveInput, final Primer3Options options) {
        this.type = type;
        objectiveButton = new ObjectiveButton(name, type, objectiveInput);

        // On every enabledness change this walks the panel's current component tree. Because a
        // global enable turns on every child, the hook runs afterwards to switch dependent
        // controls back off.
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                enableRecursively(AdvancedInput.this, options.isEnabled());
                if(options.isEnabled()) {
                    reDisableAnythingThatShouldBeDisabled();
                }
            }
        };
        options.addEnablednessListener(listener);
        // Runs once straight away so the panel matches the current state. This happens inside the
        // superclass constructor, before subclass fields are assigned, so overrides of the hook
        // must allow for null fields.
        listener.objectChanged();
        // The size, Tm and GC groups are added here, before any subclass constructor adds its own
        // rows.
        addRangeSpinners(options);
    }

    /**
     * Hook called after a global re-enable; a no-op by default. Subclasses override it to turn off
     * controls whose own state says they must stay disabled.
     */
    protected void reDisableAnythingThatShouldBeDisabled() {

    }

    /**
     * Depth-first: sets the component, then recurses into every child of a Container, so nested
     * panels and spinners all follow the same flag.
     */
    private static void enableRecursively(Component component, boolean enabled) {
        component.setEnabled(enabled);
        if(component instanceof Container) {
            Component[] children = ((Container) component).getComponents();
            for (Component child : children) {
                enableRecursively(child, enabled);
            }
        }
    }

    protected JButton getObjectiveButton() {
        return objectiveButton;
    }

    /**
     * Short form: the lower end disables to -MAX_VALUE and the upper end to +MAX_VALUE, i.e.
     * ±1,000,000.0.
     */
    protected Options.Option[] addDoubleOptions(OptionSetBuilder options, String name, String baseKey, String descriptionEnd,
                                        OptionDescriptor descriptor, double defaultValue, double idealMinValue,
                                        double defautIdealMax) {
        return addDoubleOptions(options, name, baseKey, descriptionEnd, descriptor, defaultValue, idealMinValue,
                defautIdealMax, -MAX_VALUE * 1.0, MAX_VALUE * 1.0);
    }

    /**
     * @param lowerMinNullToAllow value the lower bound option takes when disabled, or null to set none
     * @param upperMaxNullToAllow value the upper bound option takes when disabled, or null to set none
     */
    protected Options.Option[] addDoubleOptions(OptionSetBuilder options, String name, String baseKey, String descriptionEnd,
                                        OptionDescriptor descriptor, double defaultValue, double idealMinValue,
                                        double defautIdealMax, Double lowerMinNullToAllow, Double upperMaxNullToAllow) {
        // Only index 0 and index 2 of the returned group receive disabled values.
        Options.Option[] toReturn = options.createDoubleOptions(name, baseKey, descriptionEnd, descriptor, defaultValue,
                idealMinValue, defautIdealMax);
        if(lowerMinNullToAllow != null) {
            setDisabledValue(toReturn[0], lowerMinNullToAllow);
        }
        if(upperMaxNullToAllow != null) {
            setDisabledValue(toReturn[2], upperMaxNullToAllow);
        }
        // The group is registered whatever the null arguments were, so every group is
        // order-checked.
        minMaxOptions.add(toReturn);
        return toReturn;
    }

    /**
     * Integer form: the same bounds go to the builder and become the disabled values of index 0
     * and index 2. For Size (bounds 1 and 150), the ends disable to 1 and 150.
     */
    protected Options.Option[] addIntegerOptions(OptionSetBuilder options, String name, String baseKey, String descriptionEnd,
                                        OptionDescriptor descriptor, int defaultValue, int idealMinValue,
                                        int defautIdealMax, int lowerMinNullAllowed, int upperMaxNullAllowed) {
        Options.Option[] toReturn = options.createIntegerOptions(name, baseKey, descriptionEnd, descriptor, defaultValue,
                idealMinValue, defautIdealMax, lowerMinNullAllowed, upperMaxNullAllowed);
        setDisabledValue(toReturn[0], lowerMinNullAllowed);
        setDisabledValue(toReturn[2], upperMaxNullAllowed);
        minMaxOptions.add(toReturn);
        return toReturn;
    }

    /**
     * Parses the value's toString() so Integer and Double options compare on one scale; for
     * example, Integer 20 becomes 20.0.
     */
    private double asDouble(Options.Option option) {
        return Double.parseDouble(option.getValue().toString());
    }

    /**
     * Returns the first ordering violation as a message, or null when every group is
     * non-decreasing. Adjacent pairs are compared, so for values 20, 18, 27 the first pair fails
     * and the message reads "<label 0> is greater than <label 1>". Equal values pass.
     */
    public String verifyOptionsAreValid() {
        for (Options.Option[] minMaxOptions : this.minMaxOptions) {
            for(int i = 0; i < minMaxOptions.length - 1; i++) {
                if(asDouble(minMaxOptions[i]) > asDouble(minMaxOptions[i + 1])) {
                    return minMaxOptions[i].getLabel() + " is greater than " + minMaxOptions[i + 1].getLabel();
                }
            }
        }
        return null;
    }

    protected void addRangeSpinners(Primer3Options options) {
        // Builder with an empty fourth argument; AdvancedPrimerInput passes "PRODUCT_" in that
        // position for its product Tm group.
        final OptionSetBuilder builder = new OptionSetBuilder(options, this, type, "");

        Options.Option[] optionArray = addIntegerOptions(builder, "Size", "SIZE",
                type + " size",
                new OptionDescriptor("size (bp)", true, type), 18, 20, 27, 1, 150);
        // Index 2 is the Size group's upper end. It must be assigned before
        // addTmCalculationWarning(), which reads it.
        maxSize = (Options.IntegerOption)optionArray[2];
        addTmCalculationWarning();
        addDoubleOptions(
                builder,
                "Tm", "TM",
                type + " Tm",
                new OptionDescriptor("melting point (deg. celcius)", true, type), 57, 60, 63);
        // GC% passes null for the lower end, so only its upper end gets a disabled value, 100.
        addDoubleOptions(
                builder,
                "%GC", "GC",
                "GC% base content in " + type,
                new OptionDescriptor("GC base content (%)", true, type), 20, 50, 80, null, 100d);
    }

    /**
     * The label shows only while the upper size bound exceeds 36 bp, e.g. hidden at 27 and shown
     * at 37. The listener keeps it in step, and the final call sets the initial state.
     */
    private void addTmCalculationWarning() {
        final JLabel warningLabel = new JLabel("Melting temperature is calculated differently for " + type + "s longer than "
                + 36 + " bp");
        warningLabel.setIcon(IconUtilities.getIcons("warning16.png").getOriginalIcon());
        warningLabel.setOpaque(false);
        addSpanningComponent(warningLabel);
        maxSize.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                warningLabel.setVisible(maxSize.getValue() > 36);
            }
        });
        warningLabel.setVisible(maxSize.getValue() > 36);
    }

    /**
     * Reads the Size group's upper end, assigned during construction by addRangeSpinners.
     */
    public int getMaxSize() {
        return maxSize.getValue();
    }

    /**
     * Looks the option up by name, sets its description, and casts its component to JSpinner, so
     * the named option must be rendered as a spinner.
     */
    protected JSpinner getSpinnerSetSizeAndAddDescription(Primer3Options options, String optionName,
                                                          String toolTip) {
        Options.Option option = options.getOption(optionName);
        option.setDescription(toolTip);
        JSpinner spinner = (JSpinner)option.getComponent();
        setPreferredSize(spinner);
        return spinner;
    }

    /**
     * Never displayed; a six-column text field held only to measure one width shared by all
     * spinners.
     */
    private static final GTextField preferredSize = new GTextField(6);
    /**
     * Preferred and maximum width both come from that field while the height stays the spinner's
     * own, so layouts cannot stretch spinners wider.
     */
    protected void setPreferredSize(JSpinner spinner) {
        spinner.setPreferredSize(new Dimension((int)preferredSize.getPreferredSize().getWidth(),
                (int)spinner.getPreferredSize().getHeight()));
        spinner.setMaximumSize(new Dimension((int)preferredSize.getPreferredSize().getWidth(),
                (int)spinner.getPreferredSize().getHeight()));
    }

    protected abstract String commonStart();

    /**
     * Adds a right-aligned label sharing the spinner's tooltip, followed by the spinner, to the panel
     */
    void addSpinner(String label, JPanel panel, JSpinner spinner) {
        JLabel jlabel = new GLabel(label, SwingConstants.RIGHT);
        jlabel.setToolTipText(spinner.getToolTipText());
        panel.add(jlabel);
        panel.add(spinner);
    }

    /**
     * Key is commonStart() + "SELF_" + suffix, e.g. "PRIMER_SELF_ANY"; range 0–150, disabled at
     * the maximum, 150.
     */
    private Options.DoubleOption addSelfCompOption(Primer3Options options, String suffix, double defaultVal) {
        Options.DoubleOption opt = addDoubleOption(options, commonStart() + "SELF_" + suffix, "", defaultVal, 0, 150);
        setDisabledValue(opt, 150.0);
        return opt;
    }

    protected abstract double selfAnyDefault();

    protected abstract double selfEndDefault();

    /**
     * Builds one row and labels it "Max Hairpin Score:": the SELF_ANY spinner goes WEST, the dimer
     * label CENTER and the SELF_END spinner EAST. The poly-X row is added afterwards.
     */
    protected void addPrimerDimerHairpinAndPolyX(Primer3Options options) {
        GPanel panel = new GPanel(new BorderLayout(3, 0));

        Options.DoubleOption optSelfAny = addSelfCompOption(options, "ANY", selfAnyDefault());
        JSpinner hairpinSpinner = getSpinnerSetSizeAndAddDescription(options, optSelfAny.getName(),
            "<html>Maximum allowable local alignment score for a " + type + " to itself<br>"
                    + "A measure of a " + type + "'s tendency to form <b>hairpins</b></html>");

        panel.add(hairpinSpinner, BorderLayout.WEST);
        Options.DoubleOption optSelfEnd = addSelfCompOption(options, "END", selfEndDefault());
        setDisabledValue(optSelfEnd, 150.0);

        JLabel dimersLabel = new GLabel("Max Primer-Dimer Score:", SwingConstants.RIGHT);
        JSpinner dimerSpinner = getSpinnerSetSizeAndAddDescription(options, optSelfEnd.getName(),
                "<html>Maximum allowable 3'-anchored global alignment score for a " + type + " to itself<br>"
                        + "A measure of a " + type + "'s tendency to form <b>primer dimers</b></html>");
        dimersLabel.setToolTipText(dimerSpinner.getToolTipText());
        panel.add(dimersLabel, BorderLayout.CENTER);
        panel.add(dimerSpinner, BorderLayout.EAST);

        // The label returned by addComponentWithLabel takes the hairpin tooltip, so hovering the
        // label explains the WEST spinner.
        addComponentWithLabel("Max Hairpin Score:", panel, true)
                .setToolTipText(hairpinSpinner.getToolTipText());

        addPolyXPanel(options);
    }

    private void addPolyXPanel(Primer3Options options) {
        // Key commonStart() + "MAX_POLY_X", default 5, range 1–150, disabled at 150. The spinner
        // goes WEST, and addExtraOption may fill the rest of the row.
        Options.IntegerOption optMaxPolyX = addIntegerOption(options, commonStart() + "MAX_POLY_X", "", 5, 1, 150);
        setDisabledValue(optMaxPolyX, 150);
        GPanel panel = new GPanel(new BorderLayout(3, 0));
        JSpinner polySpinner = getSpinnerSetSizeAndAddDescription(options, optMaxPolyX.getName(),
                "Maximum allowable length (bp) of a mononucleotide repeat in " + type + "s");

        panel.add(polySpinner, BorderLayout.WEST);
        addExtraOption(options, panel);
        addComponentWithLabel("Max Poly-X:", panel, true)
                .setToolTipText(polySpinner.getToolTipText());
    }

    /**
     * Hook for the CENTER and EAST of the poly-X row; empty here.
     */
    protected void addExtraOption(Primer3Options options, JPanel panel) { }

    Options.IntegerOption addIntegerOption(Primer3Options options, OptionDefinition<Integer> definition, int lowerBound, int upperBound) {
        return addIntegerOption(options, definition.getKey(), definition.getLabel(), definition.defaultValue, lowerBound, upperBound);
    }

    Options.IntegerOption addIntegerOption(Primer3Options options, String key, String label, int defaultVal, int lowerBound, int upperBound) {
        // Creates the option on the shared options, then applies the testing rule of
        // enableAppropriately.
        Options.IntegerOption opt = options.addIntegerOption(key, label, defaultVal, lowerBound, upperBound);
        enableAppropriately(options, key, opt);
        return opt;
    }

    /**
     * Keys without "OPT_" are disabled while options.isTesting() is true and enabled otherwise;
     * keys containing "OPT_" keep their state. For example, "PRIMER_MAX_POLY_X" is disabled in
     * testing.
     */
    private void enableAppropriately(Primer3Options options,
                                                 String key, Options.Option opt) {
        if(!key.contains("OPT_")) {
            opt.setEnabled(!options.isTesting());
        }
    }

    /**
     * Definition-based forms use the full double range.
     */
    Options.DoubleOption addDoubleOption(Primer3Options options, OptionDefinition<Double> definition) {
        return addDoubleOption(options, definition.getKey(), definition.getLabel(), definition.defaultValue, -Double.MAX_VALUE, Double.MAX_VALUE);
    }

    /**
     * Parameters arrive as label then key and are forwarded as key then label.
     */
    Options.DoubleOption addDoubleOption(Primer3Options options, String label, String key, double defaultValue) {
        return addDoubleOption(options, key, label, defaultValue, -Double.MAX_VALUE, Double.MAX_VALUE);
    }

    Options.DoubleOption addDoubleOption(Primer3Options options, String key, String label, double defaultValue,
                                                double minValue, double maxValue) {
        Options.DoubleOption toReturn =
                options.addDoubleOption(key, label, defaultValue, minValue, maxValue);
        enableAppropriately(options, key, toReturn);
        return toReturn;
    }

    /**
     * Each call appends to the list, so calling it twice for one option lists that option twice.
     */
    protected void setDisabledValue(Options.Option option, Object value) {
        option.setDisabledValue(value);
        validWhenDisabled.add(option);
    }

    /**
     * Returns the field itself, not a copy.
     */
    public List<Options.Option> getValidWhenDisabled() {
        return validWhenDisabled;
    }
}
