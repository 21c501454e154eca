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
 * {@code OptionGroup} represents a group of options which all relate to a
 * certain attribute of the designed primers or probes.
 * <p/>
 * The options which make up an option group are {@code min}, {@code opt}, and
 * {@code max}, which group together to specify the range of values allowed
 * for a parameter in the resulting candidates.
 * <p/>
 * For example, OptionGroup {@code Tm} might be created to represent the
 * range of melting point values allowed among the candidate primers.
 */
class OptionGroup {
    private final AdvancedInput owner;
    private final String prefix;
    /**
     * Matched by AdvancedInput.enableUnlessOptional against option keys.
     */
    final static String OPTIONAL_PREFIX = "OPT_";

    /**
     * Creates a new OptionGroup
     *
     * @param prefix Inserted after the owner's prefix in the keys of all generated options.
     */
    OptionGroup(AdvancedInput owner, String prefix) {
        this.owner = owner;
        this.prefix = prefix;
    }

    /**
     * Insertion order sets row order in addRows. Re-adding a name replaces its bounds but keeps
     * its original position.
     */
    private final HashMap<String, List<? extends RangeBound>> rangesByName = new LinkedHashMap<String, List<? extends RangeBound>>();

    /**
     * Adds an integer range option with a given <i>name</i>, <i>key</i>, <i>descrip-
     * tion</i>, <i>wording</i>, <i>min</i>, <i>opt</i>, <i>max</i>, <i>lowerBound</i>
     * and <i>upperBound</i>.
     * <p/>
     * The <i>name</i> specifies the label displayed as the option name.
     * <p/>
     * The <i>key</i> specifies the portion of the option's key that identifies
     * the parameter.
     * <p/>
     * The <i>description</i> sets the option's description.
     * <p/>
     * The <i>wording</i> combines noun and grammer information about the
     * descriptions and labels of every option in the group.
     * <p/>
     * The <i>min</i>,<i>opt</i>, and <i>max</i> specify the default values of
     * each of the three members of the option group.
     * <p/>
     * The lowerBound and upperBound specify the minimum and maximum values
     * for the entire option group,
     *
     * @param name        The name of the {@code OptionGroup}
     * @param key         The key for the {@code OptionGroup}
     * @param description The description to be displayed when
     *                    a user hovers over the group's min/opt/max options
     * @param wording     The wording object for options in this group
     * @param min         The default min value
     * @param opt         The default opt value
     * @param max         The default max value
     * @param minOpt      The lower bound for min, opt and max
     * @param maxOpt      The upper bound for min, opt and max
     */
    Options.Option[] addIntegerGroup(final String name, final String key,
                             final String description, final OptionWording wording, int min, int opt, int max,
                             int minOpt, int maxOpt) {
        List<RangeBound<Integer>> bounds = RangeBound.ofRange(
                this, key, description, wording, min, opt, max);
        // Options are created in the owner before the bounds are stored. createSpinner later looks
        // them up by key.
        final Options.Option[] options = OptionFactory.integerFactory(owner, minOpt, maxOpt).
                createOptions(bounds);
        rangesByName.put(name, bounds);
        return options;
    }

    /**
     * Adds a double range option with a <i>name</i>, <i>key</i>, <i>descrip-
     * tion</i>, <i>wording</i>, <i>min</i>, <i>opt</i>, and <i>max</i>.
     * <p/>
     * The <i>name</i> specifies the label displayed as the option name.
     * <p/>
     * The <i>key</i> specifies the portion of the option's key that identifies
     * the parameter.
     * <p/>
     * The <i>description</i> sets the option's description.
     * <p/>
     * The <i>wording</i> combines noun and grammar information about the
     * descriptions and labels of every option in the group.
     * <p/>
     * The <i>min</i>,<i>opt</i>, and <i>max</i> are the default values of
     * each of the three members of the option group.
     *
     * @param name        The name of the {@code OptionGroup}
     * @param key         The key for the {@code OptionGroup}
     * @param description The description to be displayed when
     *                    a user hovers over the group's min/opt/max options
     * @param wording     The wording object for options in this group
     * @param min         The default min value
     * @param opt         The default opt value
     * @param max         The default max value
     */
    Options.Option[] addDoubleGroup(final String name, final String key, final String description,
                            final OptionWording wording, double min, double opt, double max) {
        List<RangeBound<Double>> bounds = RangeBound.ofRange(this,
                key, description, wording, min, opt, max);
        final Options.Option[] options = OptionFactory.doubleFactory(owner).createOptions(bounds);
        rangesByName.put(name, bounds);
        return options;
    }

    /**
     * @param key The key for the group
     * @return The long name for the {@code min} option for {@code key}.
     */
    String minName(String key) {
        return fullName("MIN_", key);
    }

    /**
     * @param key The key for the group
     * @return The long name for the {@code opt} option for {@code key}.
     */
    String optName(String key) {
        // Only the GC key gets "_PERCENT" on its preferred member, for example
        // "PRIMER_OPT_GC_PERCENT"; min and max stay "PRIMER_MIN_GC".
        return fullName("OPT_", key + ("GC".equals(key) ? "_PERCENT" : ""));
    }

    /**
     * @param key The key for the group
     * @return The long name for the {@code max} option for {@code key}.
     */
    String maxName(String key) {
        return fullName("MAX_", key);
    }

    /**
     * Provides the complete name of a field in the group.
     * <p/>
     * For example, in a group with prefix "PRODUCT_" owned by the primer
     * input, the {@code opt} option for key "SIZE" would be named
     * "PRIMER_PRODUCT_OPT_SIZE".
     *
     * @param stem A stem for the name of a field ("MIN_", "OPT_", or "MAX_")
     * @param key  A key for which a name is desired
     * @return A fully qualified name for a field in this group.
     */
    String fullName(String stem, String key) {
        // The owner's prefix comes first, then the group prefix, which is "" for the default
        // group.
        return owner.getPrefix()
                + prefix + stem + key;
    }

    /**
     * Add rows to an {@code OptionsPanel} corresponding to the options of the
     * {@code OptionGroup} in question.
     *
     * @param panel The options panel containing this {@code OptionGroup}.
     */
    void addRows(OptionsPanel panel) {
        // Each entry must hold exactly min, opt, max in that order. The row reads "Name Min: [min]
        // Optimal: [opt] Max: [max]", and the leading label takes the max spinner's tooltip.
        for (Map.Entry<String, List<? extends RangeBound>> rangeEntry : rangesByName.entrySet()) {
            final String name = rangeEntry.getKey();
            final List<? extends RangeBound> bounds = rangeEntry.getValue();
            GPanel rowPanel = new GPanel();
            rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.X_AXIS));
            JSpinner minSpinner = bounds.get(0).createSpinner(owner);
            rowPanel.add(minSpinner);
            addRow(" Optimal:", rowPanel, bounds.get(1).createSpinner(owner));
            JSpinner maxSpinner = bounds.get(2).createSpinner(owner);
            addRow(" Max:", rowPanel, maxSpinner);
            JLabel minLabel = panel.addComponentWithLabel(name
                    + " Min:", rowPanel, true);
            AdvancedInput.linkEnabled(minSpinner, minLabel);
            minLabel.setToolTipText(maxSpinner.getToolTipText());
        }
    }

    void addRow(String label, JPanel panel, JSpinner spinner) {
        JLabel lbl = new GLabel(label, SwingConstants.RIGHT);
        lbl.setToolTipText(spinner.getToolTipText());
        panel.add(lbl);
        panel.add(spinner);
        AdvancedInput.linkEnabled(spinner, lbl);
    }
}
