/*
 * Primer version of AdvancedInput using PRIMER_ keys. Beyond the shared options it adds a product
 * Tm range, a GC clamp, a maximum Tm difference, 3' end stability, and an allow-inside-target
 * checkbox with a penalty. The constructor registers these after super has built the shared ones,
 * and createPanel lays every group out top to bottom, ending with the button row. The checkbox and
 * penalty are registered on the Options passed in, not on this object, though their components are
 * shown in this panel.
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

public class AdvancedPrimerInput extends AdvancedInput{
    /**
     * Both live on the caller's Options, yet their disabled values are recorded in this object's
     * validWhenDisabled list.
     */
    private final Options.BooleanOption allowInsideOption;
    private final Options.DoubleOption insideTargetPenOption;

    private IntegerOption gcClampOption;
    private DoubleOption tmMaxDiffOption;
    private DoubleOption endStabilityOption;
    /**
     * A second adder with key prefix PRODUCT_, giving keys such as PRIMER_PRODUCT_MIN_TM; its rows
     * come after the main ranges.
     */
    private RangeOptionAdder productTmAdder;

    /**
     * Product Tm defaults to 0/0/0, and the shorter addDoubleOptions gives it disabled values of
     * -1000000 and 1000000.
     */
    public AdvancedPrimerInput(Options options, List<AbstractButton> buttons, boolean disable){
        super("primer", buttons, disable);
        productTmAdder = new RangeOptionAdder(this, "PRODUCT_", disable);
        addDoubleOptions(productTmAdder, "Product Tm", "TM", "product Tm", new OptionDescriber("melting point (deg. celcius) the product can have; 0 indicates do not specify", false, type), 0, 0, 0);

        addGcClampAndMaxTmDiffOptions(disable);

        // PRIMER_MAX_END_STABILITY has default 9.0, no upper limit, and 1000000.0 when disabled;
        // it is enabled directly rather than by the OPT_ rule.
        endStabilityOption = addDoubleOption(commonStart() + "MAX_END_STABILITY", "", 9.0, 0.0, Double.MAX_VALUE);
        setDisabledValue(endStabilityOption, 1000000.0);
        endStabilityOption.setEnabled(!disable);

        // The penalty is made a dependent of the checkbox for the value true. When disabled, the
        // checkbox reports false and the penalty reports 0.0.
        allowInsideOption = options.addBooleanOption("ALLOW_INSIDE", "Allow primers inside target with penalty:", false);
        insideTargetPenOption = options.addDoubleOption(commonStart() + "INSIDE_PENALTY", "", 1.0, 0.0, Double.MAX_VALUE);
        setDisabledValue(allowInsideOption, false);
        setDisabledValue(insideTargetPenOption, 0.0);
        allowInsideOption.addDependent(insideTargetPenOption, true);
        allowInsideOption.setDescription("Allow primers to overlap the target region");
    }

    /**
     * Shows the checkbox and penalty spinner right-aligned in one spanning row; the cast requires
     * the boolean option's component to be a JCheckBox.
     */
    private void addAllowInsidePanel(OptionsPanel optionsPanel) {
        JCheckBox allowPrimersInsideCheckBox = (JCheckBox)allowInsideOption.getComponent();
        JPanel checkPanel = new GPanel(new FlowLayout(FlowLayout.RIGHT));
        checkPanel.add(allowPrimersInsideCheckBox);
        checkPanel.add(getSpinnerSetSizeAndAddDescription(insideTargetPenOption, "Penalty given to a primer which overlaps the target based on the extent of the overlap"));
        optionsPanel.addSpanningComponent(checkPanel);
    }

    /**
     * PRIMER_GC_CLAMP has default 0, limits 0 to 150, and 0 when disabled. PRIMER_MAX_DIFF_TM has
     * default 100.0 and 1000000.0 when disabled.
     */
    private void addGcClampAndMaxTmDiffOptions(boolean disable) {
        gcClampOption = addIntegerOption(commonStart() + "GC_CLAMP", "", 0, 0, 150);
        setDisabledValue(gcClampOption, 0);
        gcClampOption.setEnabled(!disable);

        tmMaxDiffOption = addDoubleOption(commonStart() + "MAX_DIFF_TM", "", 100.0, 0.0, Double.MAX_VALUE);
        setDisabledValue(tmMaxDiffOption, 1000000.0);
        tmMaxDiffOption.setEnabled(!disable);
    }

    /**
     * The row label "Max Tm Difference:" belongs to the west spinner, while the GC clamp label and
     * spinner take the centre and east; each label follows its own spinner's enabled state.
     */
    private void addGcClampAndMaxTmDiffPanel(OptionsPanel optionsPanel) {
        //Min GC Clamp, Max Diff TMs
        GPanel gcClampMaxDiffTmPanel = new GPanel(new BorderLayout(3,0));
        JSpinner minGcClampSpinner = getSpinnerSetSizeAndAddDescription(gcClampOption, "Primers must have this number of consecutive Gs and Cs at the 3' end");
        JSpinner maxDiffTmSpinner = getSpinnerSetSizeAndAddDescription(tmMaxDiffOption, "<html>Maximum difference (deg. celcius) between" +
                "<br>the forward and reverse primer melting points</html>");
        gcClampMaxDiffTmPanel.add(maxDiffTmSpinner, BorderLayout.WEST);
        JLabel gcClampLabel = new GLabel("GC Clamp:", SwingConstants.RIGHT);
        addListenerToSyncEnableStateWithComponent(minGcClampSpinner, gcClampLabel);        
        gcClampLabel.setToolTipText(minGcClampSpinner.getToolTipText());
        gcClampMaxDiffTmPanel.add(gcClampLabel, BorderLayout.CENTER);
        gcClampMaxDiffTmPanel.add(minGcClampSpinner, BorderLayout.EAST);
        JLabel maxTmDiffLabel = optionsPanel.addComponentWithLabel("Max Tm Difference:", gcClampMaxDiffTmPanel, true);
        addListenerToSyncEnableStateWithComponent(maxDiffTmSpinner, maxTmDiffLabel);
        maxTmDiffLabel.setToolTipText(maxDiffTmSpinner.getToolTipText());
    }

    @Override
    protected String commonStart() {
        return "PRIMER_";
    }

    @Override
    protected double selfAnyDefault() {
        return 8;
    }

    @Override
    protected double selfEndDefault() {
        return 3;
    }

    @Override
    protected void addExtraComponent(JPanel polyXPanel) {
        JSpinner maxEndStabilitySpinner = (JSpinner)endStabilityOption.getComponent();
        setPreferredSize(maxEndStabilitySpinner);
        JLabel endStabilityLabel = new GLabel("Max 3' Stability:", SwingConstants.RIGHT);
        endStabilityLabel.setToolTipText(maxEndStabilitySpinner.getToolTipText());
        polyXPanel.add(endStabilityLabel, BorderLayout.CENTER);
        polyXPanel.add(maxEndStabilitySpinner, BorderLayout.EAST);
        addListenerToSyncEnableStateWithComponent(maxEndStabilitySpinner, endStabilityLabel);
    }

    public Options.BooleanOption getAllowInsideOption() {
        return allowInsideOption;
    }

    @Override
    protected JPanel createPanel() {
        OptionsPanel optionsPanel;
        optionsPanel = new OptionsPanel();

        addTmCalculationWarning(optionsPanel);

        rangeAdder.addRows(optionsPanel);
        productTmAdder.addRows(optionsPanel);

        optionsPanel.addGap();
        addGcClampAndMaxTmDiffPanel(optionsPanel);
        addPrimerDimerHairpinComponents(optionsPanel);
        addPolyXPanel(optionsPanel);

        addAllowInsidePanel(optionsPanel);

        addButtonPanel(optionsPanel);
        return optionsPanel;
    }
}
