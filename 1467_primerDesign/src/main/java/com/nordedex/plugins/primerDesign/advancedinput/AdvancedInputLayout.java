/*
 * Builds sets of three related options (minimum, preferred, maximum) for a named quantity. The
 * options are registered under a display key, and all registered sets are later laid out as
 * labelled spinner rows. Parameter names are composed from the AdvancedInput's parameter prefix,
 * this layout's own prefix, a MIN_/OPT_/MAX_ marker and the quantity name. The
 * addIntegerOptions/addDoubleOptions calls must come before addSpinnerRows, because rows are built
 * only from what has already been stored in rangesByName.
 */
package com.nordedex.plugins.primerDesign.advancedinput;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;

/**
 * Knows how to add rows of advanced options based on ranges.
 * <p/>
 * Can add option sets of the form
 * <Category> [min | preferred | max]
 * as well as maps of names to min/pref/max options sets.: <String, List<[minOpt, preferredOpt, maxOpt]>>.
 */
class AdvancedInputLayout {
    private final AdvancedInput advancedInput;
    /**
     * Inserted between the AdvancedInput's global prefix and the MIN_/OPT_/MAX_ marker, so
     * different layouts can produce distinct parameter names for the same quantity.
     */
    private final String prefix;
    /**
     * Passed to the option factories as their includePanel flag for every option this layout
     * creates.
     */
    private boolean enabled;

    AdvancedInputLayout(AdvancedInput advancedInput, String prefix, boolean enabled) {
        this.advancedInput = advancedInput;
        this.prefix = prefix;
        this.enabled = enabled;
    }

    /**
     * RangeParameter.createRange calls this with an empty string, so the key prefix it stores is
     * "Minimum " with a trailing space.
     */
    String minimumLabel(String valueName) {
        return "Minimum " + valueName;
    }

    String preferredLabel(String valueName) {
        return "Preferred " + valueName;
    }

    String maximumLabel(String valueName) {
        return "Maximum " + valueName;
    }

    /**
     * Although declared as HashMap, this is a LinkedHashMap, so rows appear in the order the add
     * methods were called. Adding an existing key again replaces its range but keeps its original
     * position.
     */
    HashMap<String, List<? extends RangeParameter>> rangesByName = new LinkedHashMap<String, List<? extends RangeParameter>>();

    /**
     * lowerBound and upperBound go to the integer factory as the allowed limits of all three
     * options. The min/opt/max values are the initial values.
     */
    Options.Option[] addIntegerOptions(String key, String name, String suffix, ParameterUnit unit, int min, int opt, int max, int lowerBound, int upperBound) {
        List<RangeParameter<Integer>> range = RangeParameter.createRange(this, name, suffix, unit, min, opt, max);
        Options.Option[] options = OptionFactory.integerFactory(this, advancedInput, lowerBound, upperBound, enabled).createOptions(range);
        rangesByName.put(key, range);
        return options;
    }

    Options.Option[] addDoubleOptions(String key, String name, String suffix, ParameterUnit unit, double min, double opt, double max) {
        List<RangeParameter<Double>> range = RangeParameter.createRange(this, name, suffix, unit, min, opt, max);
        Options.Option[] options = OptionFactory.doubleFactory(this, advancedInput, enabled).createOptions(range);
        rangesByName.put(key, range);
        return options;
    }

    String minParameterName(String name) { return prefixedName("MIN_", name); }
    /**
     * Only the preferred name gets a suffix for GC. For the name GC, the three names end in
     * MIN_GC, OPT_GC_PERCENT and MAX_GC.
     */
    String optParameterName(String name) { return prefixedName("OPT_", (name + ("GC".equals(name) ? "_PERCENT" : ""))); }
    String maxParameterName(String name) { return prefixedName("MAX_", name); }

    /**
     * The parameter prefix shadows the field. this.prefix is the layout's prefix, while prefix is
     * the MIN_/OPT_/MAX_ marker.
     */
    String prefixedName(String prefix, String name) { return advancedInput.getParameterPrefix() + this.prefix + prefix + name; }

    /**
     * Adds rows of 3 spinners for each parameter ranges in {@code rangesByName}
     *
     * @param optionsPanel panel to add spinners to
     */
    void addSpinnerRows(OptionsPanel optionsPanel) {
        // Each stored range gives exactly one row. The code reads elements 0, 1 and 2, so each
        // list must hold at least three parameters.
        for (Map.Entry<String, List<? extends RangeParameter>> entry : rangesByName.entrySet()) {
            String key = entry.getKey();
            List<? extends RangeParameter> value = entry.getValue();
            GPanel row = new GPanel();
            row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

            // The minimum spinner gets no label of its own inside the row, because the row's
            // leading label ends with " Min:".
            JSpinner minInput = value.get(0).createSpinner(advancedInput);
            row.add(minInput);

            addLabelledSpinner(" Optimal:", row, value.get(1).createSpinner(advancedInput));
            JSpinner wtInput = value.get(2).createSpinner(advancedInput);
            addLabelledSpinner(" Max:", row, wtInput);
            // The row's label is built from the map key, not from the option name, so the key is
            // the text the user sees.
            JLabel label = optionsPanel.addComponentWithLabel(key + " Min:", row, true);

            // The leading label is tied to the minimum spinner, but its tooltip is copied from the
            // maximum spinner.
            AdvancedInput.linkLabel(minInput, label);
            label.setToolTipText(wtInput.getToolTipText());
        }
    }

    /**
     * Places a right-aligned label before the spinner, gives it the spinner's tooltip, and links
     * the two through AdvancedInput.linkLabel.
     */
    void addLabelledSpinner(String labelText, JPanel row, JSpinner spinner) {
        JLabel label = new GLabel(labelText, SwingConstants.RIGHT);
        label.setToolTipText(spinner.getToolTipText());
        row.add(label);
        row.add(spinner);
        AdvancedInput.linkLabel(spinner, label);
    }
}
