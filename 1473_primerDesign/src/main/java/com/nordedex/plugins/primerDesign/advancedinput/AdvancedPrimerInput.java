/*
 * Specialises the shared option set for primers, using the "PRIMER_" key prefix and hairpin and
 * primer-dimer defaults of 8 and 3. The constructor adds a product Tm group through a second
 * builder with the "PRODUCT_" prefix. It also adds the GC clamp, max Tm difference and 3'
 * stability options, and a checkbox-plus-penalty pair registered on a separate `Options`
 * container. `createPanel` lays these out in a fixed order on one `OptionsPanel`.
 */
package com.nordedex.plugins.primerDesign.advancedinput;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;

public class AdvancedPrimerInput extends AdvancedInput {
    private final BooleanOption allowInsideOption;
    private final DoubleOption insidePenaltyOption;
    private IntegerOption gcClampOption;
    private DoubleOption maxTmDiffOption;
    private DoubleOption maxEndStabilityOption;

    private OptionBuilder productBuilder;

    /**
     * By the time `super` returns, the base options already exist; `productBuilder` is created
     * only afterwards. The product Tm group has all three values at 0, which its description
     * treats as unspecified, and it takes the default ±1e6 disabled limits.
     */
    public AdvancedPrimerInput(Options optionsContainerForLabels, List<AbstractButton> buttons, boolean readonly) {
        super("primer", buttons, readonly);
        productBuilder = new OptionBuilder(this, "PRODUCT_", readonly);

        addDoubleRangeOptions(productBuilder, "Product Tm", "TM", "product Tm", new SequenceSource("melting point (deg. celcius) the product can have; 0 indicates do not specify", false, name), 0, 0, 0);
        initPrimerOptions(readonly);

        maxEndStabilityOption = addDoubleOption(getOptionPrefix() + "MAX_END_STABILITY", "", 9.0, 0.0, Double.MAX_VALUE);
        addDisabledOption(maxEndStabilityOption, 1e6);
        maxEndStabilityOption.setEnabled(!readonly);

        // The allow-inside option and its penalty are added to `optionsContainerForLabels`, not to
        // this object, but both are still recorded in this object's disabled list. The penalty is
        // made dependent on the checkbox being true.
        allowInsideOption = optionsContainerForLabels.addBooleanOption("ALLOW_INSIDE", "Allow primers inside target with penalty:", false);
        insidePenaltyOption = optionsContainerForLabels.addDoubleOption(getOptionPrefix() + "INSIDE_PENALTY", "", 1.0, 0d, Double.MAX_VALUE);
        addDisabledOption(allowInsideOption, false);
        addDisabledOption(insidePenaltyOption, 0d);
        allowInsideOption.addDependent(insidePenaltyOption, true);
        allowInsideOption.setDescription("Allow primers to overlap the target region");
    }

    /**
     * Puts the checkbox and the penalty spinner together in one right-aligned row that spans the
     * panel.
     */
    private void addInsideOverlapPanel(OptionsPanel panel) {
        JCheckBox checkBox = (JCheckBox)allowInsideOption.getComponent();
        JPanel insidePanel = new GPanel(new FlowLayout(FlowLayout.RIGHT));
        insidePanel.add(checkBox);
        insidePanel.add(describeSpinner(insidePenaltyOption, "Penalty given to a primer which overlaps the target based on the extent of the overlap"));
        panel.addSpanningComponent(insidePanel);
    }

    private void initPrimerOptions(boolean readonly) {
        // GC clamp defaults to 0 within 0..150, and 0 is also its disabled value.
        gcClampOption = addIntegerOption(getOptionPrefix() + "GC_CLAMP", "", 0, 0, 150);
        addDisabledOption(gcClampOption, 0);
        gcClampOption.setEnabled(!readonly);

        // Max Tm difference defaults to 100 with no upper bound, and 1e6 is its disabled value.
        maxTmDiffOption = addDoubleOption(getOptionPrefix() + "MAX_DIFF_TM", "", 100d, 0d, Double.MAX_VALUE);
        addDisabledOption(maxTmDiffOption, 1e6);
        maxTmDiffOption.setEnabled(!readonly);
    }

    /**
     * The Tm-difference spinner goes on the west, then the GC clamp label and spinner in the
     * centre and east. The row takes the "Max Tm Difference:" label.
     */
    private void addGcClampAndTmDiff(OptionsPanel panel) {
        GPanel gcPanel = new GPanel(new BorderLayout(3, 0));
        JSpinner gcSpinner = describeSpinner(gcClampOption, "Primers must have this number of consecutive Gs and Cs at the 3' end");
        JSpinner spinner = describeSpinner(maxTmDiffOption, "<html>Maximum difference (deg. celcius) between<br>the forward and reverse primer melting points</html>");
        gcPanel.add(spinner, BorderLayout.WEST);
        JLabel gcLabel = new GLabel("GC Clamp:", SwingConstants.RIGHT);
        linkEnabled(gcSpinner, gcLabel);
        gcLabel.setToolTipText(gcSpinner.getToolTipText());
        gcPanel.add(gcLabel, BorderLayout.CENTER);
        gcPanel.add(gcSpinner, BorderLayout.EAST);
        JLabel maxTm = panel.addComponentWithLabel("Max Tm Difference:", gcPanel, true);
        linkEnabled(spinner, maxTm);
        maxTm.setToolTipText(spinner.getToolTipText());
    }

    @Override
    protected String getOptionPrefix() {
        return "PRIMER_";
    }

    @Override
    protected double getSelfDefault() {
        return 8;
    }

    @Override
    protected double getEndDefault() {
        return 3;
    }

    /**
     * Fills the centre and east of the poly-X row with the 3' stability label and spinner. The
     * spinner is sized directly, with no description set here.
     */
    @Override
    protected void addExtraComponents(JPanel panel) {
        JSpinner maxEndStabilitySpinner = (JSpinner)maxEndStabilityOption.getComponent();
        setSpinnerSize(maxEndStabilitySpinner);
        JLabel maxEndStabilityLabel = new GLabel("Max 3' Stability:", SwingConstants.RIGHT);
        maxEndStabilityLabel.setToolTipText(maxEndStabilitySpinner.getToolTipText());
        panel.add(maxEndStabilityLabel, BorderLayout.CENTER);
        panel.add(maxEndStabilitySpinner, BorderLayout.EAST);
        linkEnabled(maxEndStabilitySpinner, maxEndStabilityLabel);
    }

    public BooleanOption getAllowInsideOption() {
        return allowInsideOption;
    }

    /**
     * The melting warning is added first and depends on `sizeOption` from `initOptions`. Builder
     * rows come next, then a gap and the custom rows, with the buttons last.
     */
    @Override
    protected JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel();
        addMeltingWarning(panel);
        optionBuilder.addToPanel(panel);
        productBuilder.addToPanel(panel);
        panel.addGap();

        addGcClampAndTmDiff(panel);
        addAlignmentScores(panel);
        addPolyXOption(panel);
        addInsideOverlapPanel(panel);
        addButtons(panel);
        return panel;
    }
}
