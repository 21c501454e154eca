/*
 * Builds the options behind the advanced tab for primer or probe design and lays them out on an
 * OptionsPanel. The constructor first creates the size, Tm and GC groups through an OptionGroup,
 * then the dimer Tm and poly-X options. Subclasses supply the key prefix through getPrefix and
 * assemble createPanel from the row helpers here. Each option given a disabled value is recorded,
 * and each min/opt/max array is kept so verifyOptionsAreValid can check that the values rise from
 * min to max.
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

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;

import org.virion.jam.util.SimpleListener;

/**
 * This component defines the inputs in the "Advanced" tab of the primer and probe
 * input dialogs.
 * <p>
 * In order to do this, various options are added to a OptionsPanel managed by this
 * class.
 * </p>
 */
public abstract class AdvancedInput extends Options {
    /**
     * Describes whether the parameter applies to a {@code probe} or {@code primer},
     * for use with plural words in descriptions.
     */
    protected final String typeName;

    /**
     * Disabled value used by the short double-group overload: -1000000 for a group's min and
     * 1000000 for its max.
     */
    protected static final int LARGE_LIMIT = 1000000;

    /**
     * Options that received a disabled value through setDisabledDefault, in the order they were
     * registered.
     */
    private final List<Option> disabledOptions = new ArrayList<Option>();

    /**
     * Each entry is a [min, opt, max] array from a range group, and verifyOptionsAreValid walks
     * them in this order.
     */
    private final List<Option[]> optionGroups = new ArrayList<Option[]>();

    // Size parameters
    private IntegerOption maxSize;
    private IntegerOption optSize;
    private IntegerOption minSize;

    // Tm parameters
    private DoubleOption minTm;
    private DoubleOption optTm;
    private DoubleOption maxTm;

    private DoubleOption maxGc;
    private DoubleOption optGc;
    private DoubleOption minGc;

    /**
     * Holds the size, Tm and GC groups. Its own prefix is empty, so a key is the subclass prefix
     * plus stem and key, for example PRIMER_MIN_SIZE or PRIMER_OPT_GC_PERCENT.
     */
    final OptionGroup optionGroup;

    private final DoubleOption maxPrimerDimerTm;
    private final IntegerOption maxPolyX;
    private JLabel meltingWarningLabel;
    private final List<JComponent> buttons;

    /**
     * Calls getPrefix during construction, so subclass overrides must not read their own fields,
     * which are not yet assigned at that point.
     */
    AdvancedInput(final String type, List<JComponent> buttons) {
        typeName = type;
        this.buttons = buttons;
        // Must exist before initDefaultOptions runs, because that method adds its three groups to
        // it.
        this.optionGroup = new OptionGroup(this, "");
        initDefaultOptions();
        // This key has no getPrefix part, unlike the poly-X key. Default 47, range 0 to
        // Double.MAX_VALUE, and 9999.99 when disabled.
        maxPrimerDimerTm = addDoubleOption("primerDimerTm", "Max Primer Dimer Tm", 47,
                0, Double.MAX_VALUE);
        setDisabledDefault(maxPrimerDimerTm, 9999.99);

        // Key such as PRIMER_MAX_POLY_X. Default 5 within 1..36, and when disabled it takes 36,
        // the top of its range.
        maxPolyX = addIntegerOption(getPrefix() + "MAX_POLY_X", "", 5, 1, 36);
        setDisabledDefault(maxPolyX, 36);
    }

    public DoubleOption getMaxPrimerDimerTm() {
        return maxPrimerDimerTm;
    }

    /**
     * Centres the constructor's buttons in one spanning row with 5-pixel gaps. Subclasses call it
     * last in createPanel, so the buttons end up at the bottom.
     */
    void addButtonPanel(final OptionsPanel panel) {
        JPanel buttonPanel = new GPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        for (JComponent button : buttons) {
            buttonPanel.add(button);
        }
        panel.addSpanningComponent(buttonPanel);
    }

    protected Option[] addDoubleOptionGroup(OptionGroup group, final String name, final String key,
                                            final String description, final OptionWording wording,
                                            final double min, final double opt, final double max) {
        // Passes the LARGE_LIMIT bounds on, so turning off the group's min or max sets it to
        // -1000000 or 1000000.
        return addDoubleOptionGroup(group, name, key, description, wording, min, opt, max,
                (double) -LARGE_LIMIT, (double) LARGE_LIMIT);
    }

    protected Option[] addDoubleOptionGroup(OptionGroup group,
                                            final String name, final String key, final String description,
                                            final OptionWording wording, final double min, final double opt,
                                            final double max, Double minLimit, Double maxLimit) {

        // Returns the min, opt and max options at indexes 0, 1 and 2, keyed by OptionGroup's
        // minName, optName and maxName.
        Option[] group3 = group.addDoubleGroup(name, key,
                description, wording, min, opt, max);
        // A null limit leaves that end with no disabled value. The opt member at index 1 never
        // gets one here.
        if (minLimit != null) {
            setDisabledDefault(group3[0], minLimit);
        }

        if (maxLimit != null) {
            setDisabledDefault(group3[2], maxLimit);
        }
        // Registering the array here puts the group under the ordering check in
        // verifyOptionsAreValid.
        optionGroups.add(group3);

        return group3;
    }

    protected Option[] addIntegerOptionGroup(OptionGroup group,
                                             final String name, final String key, final String description,
                                             final OptionWording wording, final int min, final int opt,
                                             final int max, final int minLimit,
                                             final int maxLimit) {
        // minLimit and maxLimit do two jobs: they are the spinner range for all three options and
        // the disabled values of min and max. For size (1..36), a disabled min becomes 1 and a
        // disabled max becomes 36.
        Option[] options = group.addIntegerGroup(name, key,
                description, wording, min, opt, max, minLimit, maxLimit);
        setDisabledDefault(options[0], minLimit);
        setDisabledDefault(options[2], maxLimit);
        optionGroups
                .add(options);
        return options;
    }

    private double getNumericValue(Option option) {
        // Parses the value's string form, so integer and double options are compared on one double
        // scale.
        return Double.parseDouble(option.getValue().toString());
    }

    @Override
    public String verifyOptionsAreValid() {
        for (Option[] group : optionGroups) {
            // Compares only adjacent members, which for three options means min <= opt and opt <=
            // max; equal values pass. For example, a min size of 30 against an opt of 20 returns
            // "Minimum primer size is greater than Preferred primer size".
            for (int i = 0; i < group.length - 1; i++) {
                if (getNumericValue(group[i]) > getNumericValue(group[i + 1])) {
                    return group[i].getLabel()
                            + " is greater than " + group[i + 1].getLabel();
                }
            }
        }
        // null signals that every group is ordered; the first violation found ends the scan.
        return null;
    }

    /**
     * Defaults are size 18/20/27 bp within 1..36, Tm 57/60/63 with disabled ends of ±1000000, and
     * GC 20/50/80 with disabled ends of -1 and 100.
     */
    protected void initDefaultOptions() {
        Option[] option = addIntegerOptionGroup(optionGroup, "Size", "SIZE", typeName + " size",
                new OptionWording("size (bp)", true, typeName), 18, 20, 27, 1, 36);
        // The casts rely on the factory returning min, opt and max in that order.
        minSize = (IntegerOption) option[0];
        optSize = (IntegerOption) option[1];
        maxSize = (IntegerOption) option[2];
        Option[] option1 = addDoubleOptionGroup(optionGroup,
                "Tm", "TM", typeName + " Tm",
                new OptionWording("melting point (deg. celcius)", true, typeName), 57, 60, 63);
        minTm = (DoubleOption) option1[0];
        optTm = (DoubleOption) option1[1];
        maxTm = (DoubleOption) option1[2];
        Option[] option2 = addDoubleOptionGroup(optionGroup, "%GC", "GC",
                "GC% base content in " + typeName, new OptionWording("GC base content (%)", true, typeName),
                20, 50, 80, -1d, 100d);
        minGc = (DoubleOption) option2[0];
        optGc = (DoubleOption) option2[1];
        maxGc = (DoubleOption) option2[2];
    }

    /**
     * Adds the warning row above the group rows. Its visibility is recomputed from maxSize on
     * every change and once immediately, and it greys out together with the max size spinner.
     */
    void addMeltingWarning(OptionsPanel panel) {
        meltingWarningLabel = new JLabel("Melting temperature is calculated differently for "
                + typeName + "s longer than  bp");
        meltingWarningLabel.setIcon(IconUtilities.getIcons(new String[]{"warning16.png", "warning24.png",
                "warning32.png", "warning48.png", "warning64.png"}).getIcon16());
        meltingWarningLabel.setOpaque(false);
        panel.addSpanningComponent(meltingWarningLabel);
        maxSize.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                meltingWarningLabel.setVisible(maxSize.getValue() > Integer.MAX_VALUE);
            }
        });
        meltingWarningLabel.setVisible(maxSize.getValue() > Integer.MAX_VALUE);
        linkEnabled(maxSize.getComponent(), meltingWarningLabel);
    }

    /**
     * Sets the option's description, then casts its component to JSpinner, so only spinner-backed
     * options may be passed. Callers copy the spinner's tooltip onto labels after this call.
     */
    protected JSpinner describeSpinner(Option option, String description) {
        option.setDescription(description);
        JSpinner component = (JSpinner) option.getComponent();
        applyFieldSize(component);
        return component;
    }

    /**
     * A six-column text field used only as a width reference, shared by every instance.
     */
    private final static GTextField sizingField = new GTextField(6);

    /**
     * Takes the width from the reference field and keeps the spinner's own height, so every
     * spinner has the same width whatever its range.
     */
    protected void applyFieldSize(JSpinner spinner) {
        spinner.setPreferredSize(new Dimension((int) sizingField.getPreferredSize().getWidth(), (int) spinner.getPreferredSize().getHeight()));
        spinner.setMaximumSize(new Dimension((int) sizingField.getPreferredSize().getWidth(), (int) spinner.getPreferredSize().getHeight()));
    }

    /**
     * Prepended to option keys, for example PRIMER_ or PRIMER_INTERNAL_OLIGO_.
     */
    protected abstract String getPrefix();

    /**
     * Builds one labelled row: the dimer Tm spinner on the west, the poly-X label in the centre
     * and its spinner on the east. It then calls addExtraOptions, so subclass rows follow directly
     * after it.
     */
    protected void addDimerAndPolyXRow(OptionsPanel panel) {
        JPanel row = new GPanel(new BorderLayout(3, 0));
        // For probes, the description leaves out the two items about binding to a pair.
        JSpinner maxPrimerDimerTm1 = describeSpinner(maxPrimerDimerTm, "<html>Maximum allowable Tm for a " + typeName +
                " to bind undesirably:<br>" +
                "<ul>" +
                "<li>With itself (hairpins)</li>" +
                "<li>To a copy of itself</li>" +
                "<li>To the 3' end of a copy of itself</li>" +
                (typeName.equals("probe") ? "" : "<li>To its pair</li><li>To the 3' end of its pair</li>") +
                "</ul>" +
                "Used as a measure of a " + typeName + "'s tendency to form <b>hairpins</b> or <b>primer dimers</b>.<br>" +
                "</html>");
        row.add(maxPrimerDimerTm1, BorderLayout.WEST);
        JLabel maxPolyXLabel = new GLabel("Max Poly-X:", SwingConstants.RIGHT);
        JSpinner polyXSpinner = describeSpinner(maxPolyX, "Maximum allowable length (bp) of a mononucleotide repeat in " + typeName + "s");
        row.add(maxPolyXLabel, BorderLayout.CENTER);
        row.add(polyXSpinner, BorderLayout.EAST);
        maxPolyXLabel.setToolTipText(polyXSpinner.getToolTipText());
        linkEnabled(polyXSpinner, maxPolyXLabel);

        // The panel returns the row's leading label, so that label can take the dimer spinner's
        // tooltip and enabled state.
        JLabel dimerTmLabel = panel.addComponentWithLabel("Max Dimer Tm:", row, true);
        dimerTmLabel.setToolTipText(maxPrimerDimerTm1.getToolTipText());
        linkEnabled(maxPrimerDimerTm1, dimerTmLabel);
        addExtraOptions(panel);
    }

    /**
     * Adds no rows by default; the primer input overrides it to add the 3' stability row.
     */
    protected void addExtraOptions(OptionsPanel panel) {
    }

    /**
     * Called by the integer factory: the key, label and default come from the bound, and the range
     * from the group limits.
     */
    IntegerOption addIntegerRangeOption(RangeBound<Integer> option, int low, int high) {
        return addSwitchableIntegerOption(option.getKey(),
                option.getLabel(), option.value, low, high);
    }

    IntegerOption addSwitchableIntegerOption(String key, String label, int value, int low, int high) {
        IntegerOption integerOption = addIntegerOption(key, label, value, low, high);
        enableUnlessOptional(key, integerOption);
        return integerOption;
    }

    /**
     * Keys containing OPT_, such as every key built by optName, keep their current enabled state;
     * all other keys are enabled explicitly.
     */
    private void enableUnlessOptional(String key, Option option) {
        if (!key.contains(OptionGroup.OPTIONAL_PREFIX)) {
            option.setEnabled(true);
        }
    }

    /**
     * The double factory passes the owner itself as op. Range options created this way are
     * unbounded in both directions.
     */
    DoubleOption addDoubleRangeOption(Options op, RangeBound<Double> option) {
        return addSwitchableDoubleOption(op, option.getKey(), option.getLabel(), option.value,
                -Double.MAX_VALUE, Double.MAX_VALUE);
    }

    DoubleOption addSwitchableDoubleOption(Options op, String key, String label, double value, double low, double high) {
        DoubleOption doubleOption = op.addDoubleOption(key, label, value, low, high);
        enableUnlessOptional(key, doubleOption);
        return doubleOption;
    }

    /**
     * Sets the value the option takes while disabled and records the option in disabledOptions.
     */
    protected void setDisabledDefault(Option option, final Object value) {
        option.setDisabledValue(value);
        disabledOptions.add(option);
    }

    /**
     * Any property change on the component, a change to enabled included, copies its enabled state
     * to the label. It is static so OptionGroup can call it.
     */
    static void linkEnabled(final JComponent component, final JLabel label) {
        component.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                label.setEnabled(component.isEnabled());
            }
        });
    }

    /**
     * These accessors read the options live, and they assume initDefaultOptions has assigned the
     * fields.
     */
    public int getMaxSize() {
        return maxSize.getValue();
    }

    public int getOptSize() {
        return optSize.getValue();
    }

    public int getMinSize() {
        return minSize.getValue();
    }

    /**
     * The setters write through to the options, so the panel and verifyOptionsAreValid see the new
     * values.
     */
    public void setMaxSize(int maxSize) {
        this.maxSize.setValue(maxSize);
    }

    public void setOptSize(int optSize) {
        this.optSize.setValue(optSize);
    }

    public void setMinSize(int minSize) {
        this.minSize.setValue(minSize);
    }

    public double getMinTm() {
        return minTm.getValue();
    }

    public double getOptTm() {
        return optTm.getValue();
    }

    public double getMaxTm() {
        return maxTm.getValue();
    }

    public void setMinTm(double tm) {
        minTm.setValue(tm);
    }

    public void setMaxTm(double tm) {
        maxTm.setValue(tm);
    }

    public double getMinGc() {
        return minGc.getValue();
    }

    public double getOptGc() {
        return optGc.getValue();
    }

    public double getMaxGc() {
        return maxGc.getValue();
    }
}
