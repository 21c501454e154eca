/*
 * Defines the shared option set and panel layout for one kind of designed sequence, whose display
 * name is held in `name`. The constructor creates the option builder and then calls `initOptions`,
 * which registers the size, Tm and %GC range groups, and after that adds the self-alignment and
 * poly-X options. Each range group goes into `optionGroups`, which `verifyOptionsAreValid` checks
 * for ascending values. Any option given a disabled value goes into `disabledOptions`. Subclasses
 * supply the key prefix and alignment defaults, and their `createPanel` calls the `add...` layout
 * methods, which need the options created by the constructor.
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

abstract class AdvancedInput extends Options {
    protected final String name;
    /**
     * Options registered through `addDisabledOption`, each with the value stored by
     * `setDisabledValue`; exposed as-is by `getDisabledOptions`.
     */
    private final List<Option> disabledOptions = new ArrayList<Option>();
    /**
     * Each array comes from a range builder and is kept in its returned order, so
     * `verifyOptionsAreValid` can require each element's value to be no greater than the next
     * one's.
     */
    private final List<Option[]> optionGroups = new ArrayList<Option[]>();
    private IntegerOption sizeOption;
    /**
     * Built with an empty key prefix; left package-visible so subclass `createPanel` can add its
     * options to the panel.
     */
    OptionBuilder optionBuilder;

    private DoubleOption selfOption;
    private DoubleOption primerDimerOption;
    private IntegerOption maxPolyXOption;
    private List<AbstractButton> buttons;
    private JLabel meltingWarningLabel;

    /**
     * The builder must exist before `initOptions` runs, because that method uses it.
     * `getOptionPrefix` is called here, before any subclass constructor body runs, so overrides
     * must not rely on subclass fields. With prefix "PRIMER_" the keys become "PRIMER_SELF_ANY",
     * "PRIMER_SELF_END" and "PRIMER_MAX_POLY_X".
     */
    AdvancedInput(String name, List<AbstractButton> buttons, boolean readonly) {
        super();
        this.name = name;
        this.buttons = buttons;

        optionBuilder = new OptionBuilder(this, "", readonly);

        initOptions();
        selfOption = addSelfOption("ANY", getSelfDefault(), readonly);
        primerDimerOption = addSelfOption("END", getEndDefault(), readonly);
        addDisabledOption(primerDimerOption, 150d);

        // Poly-X defaults to 5 within 1..150, and 150 is its disabled value.
        maxPolyXOption = createIntegerOption(getOptionPrefix() + "MAX_POLY_X", "", 5, 1, 150, readonly);
        addDisabledOption(maxPolyXOption, 150);
    }

    /**
     * Adds the buttons in a centred row spanning the panel.
     */
    void addButtons(OptionsPanel panelWithBuffer) {
        JPanel buttonPanel = new GPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));

        for(AbstractButton button : buttons) {
            buttonPanel.add(button);
        }

        panelWithBuffer.addSpanningComponent(buttonPanel);
    }


    /**
     * Uses -1e6 and 1e6 as the disabled values for the first and third options of the group.
     */
    protected Option[] addDoubleRangeOptions(OptionBuilder optionBuilder, String optionLabel, String parameterKey, String description, SequenceSource source, double def, double opt, double max) {
        return addDoubleRangeOptionsWithLimits(optionBuilder, optionLabel, parameterKey, description, source, def, opt, max, -1e+6, 1e+6);
    }

    /**
     * A null limit means that end of the group gets no disabled value. The group is still added to
     * `optionGroups`, so its ordering is checked either way.
     */
    protected Option[] addDoubleRangeOptionsWithLimits(OptionBuilder optionBuilder, String optionLabel, String parameterKey, String description, SequenceSource source, double def, double opt, double max, Double lowerLimit, Double upperLimit) {
        Option[] options = optionBuilder.createDoubleOptions(optionLabel, parameterKey, description, source, def, opt, max);
        if(lowerLimit != null) {
            addDisabledOption(options[0], lowerLimit);
        }
        if(upperLimit != null) {
            addDisabledOption(options[2], upperLimit);
        }
        optionGroups.add(options);
        return options;
    }

    protected Option[] addIntegerRangeOptions(OptionBuilder optionBuilder, String optionLabel, String parameterKey, String description, SequenceSource source, int def, int opt, int max, int lowerLimit, int upperLimit) {
        Option[] options = optionBuilder.createIntegerOptions(optionLabel, parameterKey, description, source, def, opt, max, lowerLimit, upperLimit);
        addDisabledOption(options[0], lowerLimit);
        addDisabledOption(options[2], upperLimit);
        optionGroups.add(options);
        return options;
    }

    /**
     * Converts through `toString`, so the same comparison works for integer and double options; a
     * value that is not numeric throws `NumberFormatException`.
     */
    private double parseOptionValue(Option option) {
        return Double.parseDouble(option.getValue().toString());
    }

    /**
     * Compares only neighbouring pairs: 0 against 1, then 1 against 2. With the size defaults 18,
     * 20 and 27 both checks pass. If the first value were 21, the method would return the first
     * label followed by " is greater than " and the second label. It returns the first failure
     * found, or null when every group is in order.
     */
    public String verifyOptionsAreValid() {
        for(Option[] optionGroup : optionGroups) {
            for(int i=0; i<optionGroup.length-1; i++) {
                if(parseOptionValue(optionGroup[i]) > parseOptionValue(optionGroup[i+1])) {
                    return optionGroup[i].getLabel() + " is greater than " + optionGroup[i+1].getLabel();
                }
            }
        }
        return null;
    }

    protected void initOptions() {
        // Element 2, the third option of the size group, is kept as `sizeOption`. It drives the
        // melting warning and `getSize`. Its disabled limits are 1 and 150.
        sizeOption = (IntegerOption)addIntegerRangeOptions(optionBuilder, "Size", "SIZE", name + " size", new SequenceSource("size (bp)", true, name), 18, 20, 27, 1, 150)[2];

        addDoubleRangeOptions(optionBuilder, "Tm", "TM", name + " Tm", new SequenceSource("melting point (deg. celcius)", true, name), 57, 60, 63);
        // The %GC group uses -1 and 100 as disabled values instead of the ±1e6 defaults used for
        // Tm.
        addDoubleRangeOptionsWithLimits(optionBuilder, "%GC", "GC", "GC% base content in " + name, new SequenceSource("GC base content (%)", true, name), 20, 50, 80, -1d, 100d);
    }


    /**
     * Adds a warning to the panel which is shown when the size is long enough that the melting temperature
     * is calculated differently
     *
     * @param panel Panel to place the warning on
     */
    void addMeltingWarning(final OptionsPanel panel) {
        // The 36 bp threshold is written here and again in both visibility checks below, so all
        // three must change together.
        meltingWarningLabel = new JLabel("Melting temperature is calculated differently for " + name + "s longer than " + 36 + " bp");
        meltingWarningLabel.setIcon(IconUtilities.getIcons("warning16.png").getOriginalIcon());
        meltingWarningLabel.setOpaque(false);
        panel.addSpanningComponent(meltingWarningLabel);

        // Updates visibility on each change to the size option. The call below sets the initial
        // state, because the listener only runs after a change.
        sizeOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                meltingWarningLabel.setVisible(sizeOption.getValue() > 36);
            }
        });
        meltingWarningLabel.setVisible(sizeOption.getValue() > 36);
        linkEnabled(sizeOption.getComponent(), meltingWarningLabel);
    }

    /**
     * Returns the value of the third option in the size group, not the middle one.
     */
    public int getSize() {
        return sizeOption.getValue();
    }

    /**
     * Sets the description first, because callers read the returned spinner's tooltip right after
     * this call. The cast expects the option's component to be a `JSpinner`.
     */
    protected JSpinner describeSpinner(Option option, String description) {
        option.setDescription(description);
        JSpinner spinner = (JSpinner)option.getComponent();
        setSpinnerSize(spinner);
        return spinner;
    }

    /**
     * Used only to measure width: spinners take the preferred width of a 6-column text field.
     */
    private final static GTextField sampleTextField = new GTextField(6);

    protected void setSpinnerSize(JSpinner spinner) {
        // Keeps the spinner's own height and sets both preferred and maximum size, so layouts do
        // not stretch it wider.
        spinner.setPreferredSize(new Dimension((int) sampleTextField.getPreferredSize().getWidth(), (int) spinner.getPreferredSize().getHeight()));
        spinner.setMaximumSize(new Dimension((int) sampleTextField.getPreferredSize().getWidth(), (int) spinner.getPreferredSize().getHeight()));
    }

    protected abstract String getOptionPrefix();

    /**
     * The key is prefix + "SELF_" + type. The range is 0..150, the disabled value is 150, and the
     * option is editable unless `readonly` is set.
     */
    private Options.DoubleOption addSelfOption(String type, double def, boolean readonly) {
        DoubleOption option = addDoubleOption(getOptionPrefix() + "SELF_" + type, "", def, 0.0, 150d);
        addDisabledOption(option, 150d);
        option.setEnabled(!readonly);
        return option;
    }
    protected abstract double getSelfDefault();
    protected abstract double getEndDefault();

    /**
     * Builds one labelled row: the hairpin spinner on the west, then the primer-dimer label and
     * spinner in the centre and east. Each label copies its spinner's tooltip and follows its
     * enabled state.
     */
    protected void addAlignmentScores(OptionsPanel panel) {
        GPanel alignmentPanel = new GPanel(new BorderLayout(3, 0));
        JSpinner selfSpinner = describeSpinner(selfOption, "<html>Maximum allowable local alignment score for a " + name + " to itself<br>A measure of a " + name + "'s tendency to form <b>hairpins</b><br>Same as primer3 option \"Max Self Complementary\".</html>");
        alignmentPanel.add(selfSpinner, BorderLayout.WEST);
        JLabel primerDimerLabel = new GLabel("Max Primer-Dimer Score:", SwingConstants.RIGHT);
        JSpinner primerDimerSpinner = describeSpinner(primerDimerOption, "<html>Maximum allowable 3'-anchored global alignment score for a " + name + " to itself<br>A measure of a " + name + "'s tendency to form <b>primer dimers</b><br>Same as primer3 option \"Max 3' Self Complementary\".</html>");
        linkEnabled(primerDimerSpinner, primerDimerLabel);
        primerDimerLabel.setToolTipText(primerDimerSpinner.getToolTipText());
        alignmentPanel.add(primerDimerLabel, BorderLayout.CENTER);
        alignmentPanel.add(primerDimerSpinner, BorderLayout.EAST);
        JLabel maxSelfLabel = panel.addComponentWithLabel("Max Hairpin Score:", alignmentPanel, true);
        linkEnabled(selfSpinner, maxSelfLabel);
        maxSelfLabel.setToolTipText(selfSpinner.getToolTipText());
    }

    protected void addPolyXOption(OptionsPanel panel) {
        GPanel polyPanel = new GPanel(new BorderLayout(3, 0));
        JSpinner spinner = describeSpinner(maxPolyXOption, "Maximum allowable length (bp) of a mononucleotide repeat in " + name + "s");
        polyPanel.add(spinner, BorderLayout.WEST);
        // Subclasses can fill the centre and east of this `BorderLayout` row.
        addExtraComponents(polyPanel);
        JLabel polyLabel = panel.addComponentWithLabel("Max Poly-X:", polyPanel, true);
        polyLabel.setToolTipText(spinner.getToolTipText());
        linkEnabled(spinner, polyLabel);
    }

    /**
     * Default hook adds nothing, leaving the poly-X spinner alone in its row.
     */
    protected void addExtraComponents(JPanel panel) {}

    IntegerOption addIntegerOptionFrom(OptionParameter<Integer> option, int min, int max, boolean readonly) {
        return createIntegerOption(option.getKey(), option.getDescription(), option.defaultValue, min, max, readonly);
    }

    IntegerOption createIntegerOption(String key, String description, int def, int min, int max, boolean readonly) {
        IntegerOption option = addIntegerOption(key, description, def, min, max);
        applyEnabledState(key, option, readonly);
        return option;
    }

    /**
     * Options whose key contains "OPT_" keep their enabled state even when `readonly` is true.
     */
    private void applyEnabledState(String key, Option option, boolean readonly) {
        if(!key.contains("OPT_")) {
            option.setEnabled(!readonly);
        }
    }

    DoubleOption createDoubleOption(Options options, OptionParameter<Double> doubleOption, boolean readonly) {
        // Uses the full double range as the bounds, so only the default and key come from the
        // parameter.
        return createDoubleOptionWithRange(options, doubleOption.getKey(), doubleOption.getDescription(), doubleOption.defaultValue, -Double.MAX_VALUE, Double.MAX_VALUE, readonly);
    }

    DoubleOption createDoubleOptionWithRange(Options options, String key, String description, double value, double low, double high, boolean readonly) {
        DoubleOption doubleOption = options.addDoubleOption(key, description, value, low, high);
        applyEnabledState(key, doubleOption, readonly);
        return doubleOption;
    }

    protected void addDisabledOption(Option option, Object disabledValue) {
        option.setDisabledValue(disabledValue);
        disabledOptions.add(option);
    }

    public List<Option> getDisabledOptions() {
        return disabledOptions;
    }

    /**
     * Runs on every property change of the component and copies its enabled flag onto the label.
     */
    static void linkEnabled(final JComponent tied, final JLabel label) {
        tied.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                label.setEnabled(tied.isEnabled());
            }
        });
    }
}
