/*
 * Registers min/preferred/max option triples on an AdvancedInput and later lays each triple out as
 * one labelled row. The create methods build specs, register options through OptionFactory, and
 * store the specs under a row name; addRows walks them in insertion order. Keys join the owner's
 * commonStart(), this adder's keyPrefix, MIN_/OPT_/MAX_ and the range prefix.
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

class RangeOptionAdder {
    private final AdvancedInput owner;
    private final String keyPrefix;
    /**
     * Passed to every factory; options whose key contains OPT_ keep their enabled state
     * regardless.
     */
    private boolean disable;


    RangeOptionAdder(AdvancedInput owner, String keyPrefix, boolean disable) {
        this.owner = owner;
        this.keyPrefix = keyPrefix;
        this.disable = disable;
    }


    String minLabel(String key) {
        return "Minimum " + key;
    }

    String preferredLabel(String key) {
        return "Preferred " + key;
    }

    String maximumLabel(String key) {
        return "Maximum " + key;
    }

    /**
     * Maps a row name (e.g. "Size") to its three specs. The LinkedHashMap keeps creation order, so
     * rows appear as Size, Tm, %GC; reusing a name replaces its specs but keeps its place.
     */
    HashMap<String, List<? extends OptionSpec>> optionsByKey = new LinkedHashMap<String, List<? extends OptionSpec>>();

    /**
     * lowerBound and upperBound become the limits of all three options; the specs are stored only
     * after the options are registered.
     */
    Options.Option[] createIntegerOptions(String key, String prefix, String ending, OptionDescriber describer,
                                  int minVal, int preferredVal, int maxVal, final int lowerBound,
                                  final int upperBound) {

        List<OptionSpec<Integer>> specs = OptionSpec.createTriple(this, prefix, ending, describer, minVal, preferredVal, maxVal);

        OptionFactory<Options.IntegerOption, Integer> factory = OptionFactory.forIntegers(this, owner, lowerBound, upperBound, disable);

        Options.Option[] result = factory.createOptions(specs);

        optionsByKey.put(key, specs);

        return result;
    }

    Options.Option[] createDoubleOptions(String key, String prefix, String ending, OptionDescriber describer,
                                 double minVal, double preferredVal, double maxVal) {
        List<OptionSpec<Double>> specs = OptionSpec.createTriple(this, prefix, ending, describer, minVal, preferredVal, maxVal);
        OptionFactory<Options.DoubleOption, Double> factory = OptionFactory.forDoubles(this, owner, disable);
        Options.Option[] options = factory.createOptions(specs);
        optionsByKey.put(key, specs);
        return options;
    }

    String minKey(String prefix) {
        return prefixedKey("MIN_", prefix);
    }

    String optKey(String prefix) {
        // Only the GC preferred key gains _PERCENT, giving PRIMER_OPT_GC_PERCENT beside
        // PRIMER_MIN_GC and PRIMER_MAX_GC.
        return prefixedKey("OPT_", prefix + ("GC".equals(prefix) ? "_PERCENT" : ""));
    }

    String maxKey(String prefix){
        return prefixedKey("MAX_", prefix);
    }

    /**
     * For example, owner prefix PRIMER_, keyPrefix PRODUCT_, MAX_ and TM give
     * PRIMER_PRODUCT_MAX_TM.
     */
    String prefixedKey(String part2, String part3) {
        return owner.commonStart() + keyPrefix + part2 + part3;
    }

    /**
     * For each stored range, builds a horizontal box holding the min spinner, the " Optimal:"
     * label with the preferred spinner, and the " Max:" label with the max spinner, labelled
     * "<name> Min:" on the panel. The row label takes the max spinner's tooltip. Options must
     * already be registered, because spinners are looked up by key.
     */
    void addRows(OptionsPanel optionsPanel) {
        for(Map.Entry<String, List<? extends OptionSpec>> entry : optionsByKey.entrySet()) {
            String label = entry.getKey();
            List<? extends OptionSpec> specs = entry.getValue();
            GPanel minOptPanel = new GPanel();
            minOptPanel.setLayout(new BoxLayout(minOptPanel,BoxLayout.X_AXIS));
            JSpinner minComponent = specs.get(0).createSpinner(owner);
            minOptPanel.add(minComponent);
            JSpinner preferredComponent = specs.get(1).createSpinner(owner);
            addLabeledSpinner(" Optimal:", minOptPanel, preferredComponent);
            JSpinner maxComponent = specs.get(2).createSpinner(owner);
            addLabeledSpinner(" Max:", minOptPanel, maxComponent);
            JLabel minLabel = optionsPanel.addComponentWithLabel(label + " Min:", minOptPanel, true);
            AdvancedInput.addListenerToSyncEnableStateWithComponent(minComponent, minLabel);
            minLabel.setToolTipText(maxComponent.getToolTipText());

        }
    }

    /**
     * The label copies the spinner's tooltip as it is at this moment, then follows the spinner's
     * enabled state.
     */
    void addLabeledSpinner(String text, JPanel holder, JSpinner spinner) {
        JLabel optLabel = new GLabel(text, SwingConstants.RIGHT);
        optLabel.setToolTipText(spinner.getToolTipText());
        holder.add(optLabel);
        holder.add(spinner);
        AdvancedInput.addListenerToSyncEnableStateWithComponent(spinner, optLabel);
    }
}
