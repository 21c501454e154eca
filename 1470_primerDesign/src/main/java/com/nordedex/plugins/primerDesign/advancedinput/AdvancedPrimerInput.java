/*
 * Adds the primer-pair settings on top of the shared advanced options. These are a product Tm
 * group, GC clamp, maximum Tm difference and 3' end stability, plus two checkbox-and-value pairs:
 * allowing primers inside the target with a penalty, and a minimum 3' distance. The constructor
 * creates every option, and createPanel lays them out top to bottom in a fixed order, ending with
 * the button row. Each checkbox controls its dependent spinner through addDependent.
 * getMinThreePrimeDistance reports -1 while the distance spinner is disabled.
 */
package com.nordedex.plugins.primerDesign.advancedinput;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;

/**
 * The {@code AdvancedPrimerInput} implements a specialised class of
 * {@code AdvancedInput} which defines the advanced options specific to
 * requesting primer pairs.
 */
public class AdvancedPrimerInput extends AdvancedInput {
    /**
     * Added to the Options passed in as op rather than to this instance, and the same holds for
     * insidePenalty.
     */
    private final BooleanOption allowInside;
    private final DoubleOption insidePenalty;
    private final BooleanOption minDistanceEnabled;
    private final IntegerOption minThreePrimeDistance;
    private IntegerOption gcClamp;
    private DoubleOption maxTmDifference;
    private final DoubleOption maxEndStability;
    /**
     * Second group with the prefix PRODUCT_, so its Tm keys become PRIMER_PRODUCT_MIN_TM,
     * PRIMER_PRODUCT_OPT_TM and PRIMER_PRODUCT_MAX_TM.
     */
    private final OptionGroup productGroup = new OptionGroup(this,
            "PRODUCT_");
    private static final String ENABLE_DISTANCE_KEY = "enableMinThreePrimeDistance";
    private static final String DISTANCE_KEY = "minThreePrimeDistance";
    /**
     * Shared by the checkbox description and the distance spinner's description in
     * addMinDistanceRow.
     */
    private static final String DISTANCE_DESCRIPTION = "<html>The minimum distance between the 3' ends of primers of the same direction.<br>" +
            "If this option is on but set to 0, it will not limit primer distances but will try<br>not to reuse the same primer in different pairs.</html>";
    /**
     * Constructs an instance of {@code AdvancedPrimerInput}.
     *
     */
    public AdvancedPrimerInput(Options op, final List<JComponent> buttons) {
        // super creates the size, Tm, GC, dimer and poly-X options first. productGroup is ready
        // for the next line because field initialisers run right after the super call returns.
        super("primer", buttons);
        // All three defaults are 0, which the wording calls unspecified, so 0 <= 0 <= 0 passes the
        // ordering check. The wording is not pluralizable, so the labels get no noun suffix.
        // Disabled ends are ±1000000.
        addDoubleOptionGroup(productGroup, "Product Tm", "TM",
                "product Tm",
                new OptionWording("melting point (deg. celcius) the product can have; 0 indicates do not specify", false, typeName), 0, 0, 0);
        initGcAndTmOptions();
        // Default 9.0 kcal/mol, range 0 and up, and 1000000 when disabled.
        maxEndStability = addDoubleOption(getPrefix() + "MAX_END_STABILITY", "", 9.0, 0, Double.MAX_VALUE);
        setDisabledDefault(maxEndStability, 1000000d);
        maxEndStability.setDescription("<html>Maximum delta G (kcal/mol) for duplex disruption for the<br>" +
                "five 3' bases as calculated using the specified Tm formula.</html>");

        // The checkbox key has no prefix, while the penalty key does, giving
        // PRIMER_INSIDE_PENALTY.
        allowInside = op.addBooleanOption("ALLOW_INSIDE", "Allow primers inside target with penalty:", false);
        insidePenalty = op.addDoubleOption(getPrefix() + "INSIDE_PENALTY", "", 1.0d, 0.0d, Double.MAX_VALUE);
        setDisabledDefault(allowInside, false);
        setDisabledDefault(insidePenalty, 0.0d);
        // Makes the penalty spinner a dependent of the checkbox, tied to its true state.
        allowInside.addDependent(insidePenalty, true);
        allowInside.setDescription("Allow primers to overlap the target region");

        // The checkbox and the distance option are declared inside one horizontal alignment block.
        beginAlignHorizontally("", false);
        minDistanceEnabled = addBooleanOption(ENABLE_DISTANCE_KEY, "Minimum Primer Distance:", true);
        minThreePrimeDistance = addIntegerOption(DISTANCE_KEY, "", 0, 0, Integer.MAX_VALUE);
        minDistanceEnabled.addDependent(minThreePrimeDistance, true);
        // Holds 0 while disabled. getMinThreePrimeDistance checks the option's enabled state
        // rather than this value.
        minThreePrimeDistance.setDisabledValue(0);
        minDistanceEnabled.setDescription(DISTANCE_DESCRIPTION);
        endAlignHorizontally();

    }

    /**
     * Right-aligned spanning row with the checkbox followed by the penalty spinner. The cast
     * requires the option's component to be a JCheckBox.
     */
    private void addAllowInsideRow(OptionsPanel p) {
        JCheckBox component = (JCheckBox) allowInside.getComponent();
        JPanel row = new GPanel(new FlowLayout(FlowLayout.RIGHT));
        row.add(component);
        row.add(describeSpinner(insidePenalty, "Penalty given to a primer which overlaps the target based on the extent of the overlap"));
        p.addSpanningComponent(row);
    }

    private void addMinDistanceRow(OptionsPanel p) {
        JCheckBox component = (JCheckBox) minDistanceEnabled.getComponent();
        JPanel row = new GPanel(new FlowLayout(FlowLayout.RIGHT));
        row.add(component);
        row.add(describeSpinner(minThreePrimeDistance, DISTANCE_DESCRIPTION));
        p.addSpanningComponent(row);
    }

    /**
     * GC clamp defaults to 0 within 0..36 and is also 0 when disabled. Max Tm difference defaults
     * to 100 and becomes 1000000 when disabled.
     */
    private void initGcAndTmOptions() {
        // GC
        gcClamp = addIntegerOption(getPrefix() + "GC_CLAMP", "", 0, 0, 36);
        setDisabledDefault(gcClamp, 0);

        // TM
        maxTmDifference = addDoubleOption(getPrefix() + "MAX_DIFF_TM", "",
                100, 0d, Double.MAX_VALUE);
        setDisabledDefault(maxTmDifference, 1000000d);
    }

    // GETTERS AND SETTERS
    public int getGcClamp() {
        return gcClamp.getValue();
    }

    /**
     * -1 marks the limit as off. 0 stays a valid on value, which by its description avoids reusing
     * primers without limiting their distance.
     */
    public int getMinThreePrimeDistance() {
        if (minThreePrimeDistance.isEnabled()) {
            return minThreePrimeDistance.getValue();
        }
        return -1;
    }

    public void setMinDistanceEnabled(final boolean b) {
        minDistanceEnabled.setValue(b);
    }


    // PRIVATE METHODS
    private void addGcClampRow(OptionsPanel p) {
        // The Tm difference spinner sits on the west under the panel's leading label, with the GC
        // clamp label and spinner on the east.
        JPanel row = new GPanel(new BorderLayout(3, 0));
        JSpinner gcClamp1 = describeSpinner(gcClamp, "Primers must have this number of consecutive Gs and Cs at the 3' end");
        JSpinner maxTmDiff = describeSpinner(maxTmDifference, "<html>Maximum difference (deg. celcius) between<br>the forward and reverse primer melting points</html>");
        row.add(maxTmDiff, BorderLayout.WEST);
        JLabel gcClampLabel = new GLabel("GC Clamp:", SwingConstants.RIGHT);
        linkEnabled(gcClamp1, gcClampLabel);
        gcClampLabel.setToolTipText(gcClamp1.getToolTipText());
        row.add(gcClampLabel, BorderLayout.CENTER);
        row.add(gcClamp1, BorderLayout.EAST);
        JLabel maxTmDifferenceLabel = p.addComponentWithLabel("Max Tm Difference:", row, true);
        linkEnabled(maxTmDiff, maxTmDifferenceLabel);
        maxTmDifferenceLabel.setToolTipText(maxTmDiff.getToolTipText());
    }

    // OVERRIDES
    @Override
    protected String getPrefix() {
        // Prefix for primer option keys, giving keys such as PRIMER_MIN_SIZE.
        return "PRIMER_";
    }

    @Override
    protected void addExtraOptions(OptionsPanel panel) {
        // Called from addDimerAndPolyXRow, so the 3' stability row comes right after the dimer
        // row, and its label copies the spinner's tooltip.
        JSpinner component = (JSpinner) maxEndStability.getComponent();
        applyFieldSize(component);
        JLabel label = new GLabel("Max 3' Stability:", SwingConstants.RIGHT);
        label.setToolTipText(component.getToolTipText());
        panel.addComponentWithLabel(label, component, false);
        linkEnabled(component, label);
    }

    @Override
    protected JPanel createPanel() {
        // The call order sets the visual order: warning, main groups, product Tm, gap, GC clamp/Tm
        // difference, dimer/poly-X with 3' stability, allow-inside, minimum distance, then
        // buttons.
        OptionsPanel op = new OptionsPanel();

        addMeltingWarning(op);
        optionGroup.addRows(op);
        productGroup.addRows(op);
        op.addGap();
        addGcClampRow(op);
        addDimerAndPolyXRow(op);
        addAllowInsideRow(op);
        addMinDistanceRow(op);
        addButtonPanel(op);
        return op;
    }
}
