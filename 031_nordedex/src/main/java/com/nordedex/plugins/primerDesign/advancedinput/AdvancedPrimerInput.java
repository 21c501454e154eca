/*
 * Primer variant of the advanced panel, with keys prefixed "PRIMER_". On top of the inherited
 * size/Tm/GC groups it adds a product Tm group, a max Tm difference and GC clamp row, and the
 * shared hairpin, dimer and poly-X rows with a 3' end stability spinner. It then adds an
 * allow-inside checkbox with a penalty spinner and a bottom row holding the weights and salt
 * concentration buttons. The penalty spinner's enablement follows the checkbox through the
 * reDisable hook.
 */
package com.nordedex.plugins.primerDesign.advancedinput;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.primerDesign.ObjectivePrimerInput;
import com.nordedex.plugins.primerDesign.Primer3Options;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class AdvancedPrimerInput extends AdvancedInput {
    private final Options.BooleanOption allowInsideOption;
    private final Options.DoubleOption insideTargetPenOption;

    public AdvancedPrimerInput(Primer3Options options, HashMap<String, Options.Option> alternativeOptions) {
        super("Primer", "primer", new ObjectivePrimerInput(alternativeOptions), options);
        setBorder(new EmptyBorder(3, 0, 3, 0));

        // Builder for the product group, using "PRODUCT_" where the inherited groups use an empty
        // string.
        OptionSetBuilder primer3Options = new OptionSetBuilder(options, this, type, "PRODUCT_");
        // All three defaults are 0, which the description marks as "do not specify"; the short
        // overload gives disabled values of ±1,000,000.0.
        addDoubleOptions(primer3Options, "Product Tm", "TM",
                "product Tm",
                new OptionDescriptor("melting point (deg. celcius) the product can have; 0 indicates do not specify",
                        false, type), 0, 0, 0);
        addGap();
        addGcClampAndMaxTmDiffPanel(options);

        // Runs after super(), so the addExtraOption override below fills in the poly-X row.
        addPrimerDimerHairpinAndPolyX(options);

        // Both options are added directly on options rather than through
        // addIntegerOption/addDoubleOption, so the testing-mode rule in enableAppropriately does
        // not reach them.
        allowInsideOption = options.addBooleanOption("ALLOW_INSIDE",
                "Allow primers inside target with penalty:", false);
        insideTargetPenOption =
                options.addDoubleOption(commonStart() + "INSIDE_PENALTY", "", 1d, 0d, Double.MAX_VALUE);
        addAllowInsidePanel(options);

        JPanel bottomPanel = new GPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        bottomPanel.add(getObjectiveButton());
        bottomPanel.add(new JButton(options.getSaltConcentrationAction()));
        addSpanningComponent(bottomPanel);
    }

    @Override
    public void reDisableAnythingThatShouldBeDisabled() {
        // Also called from the superclass constructor through the enabledness listener, before
        // these fields are assigned; the null check skips that early call. After a global enable,
        // the penalty spinner is switched back off unless the checkbox value is true.
        if (insideTargetPenOption != null) {
            ((JSpinner) insideTargetPenOption.getComponent()).setEnabled((Boolean)allowInsideOption.getValue());
        }
    }

    private void addAllowInsidePanel(Primer3Options options) {
        // Disabled values: checkbox unchecked and a penalty of zero.
        setDisabledValue(allowInsideOption, false);
        setDisabledValue(insideTargetPenOption, 0.0);
        allowInsideOption.addDependent(insideTargetPenOption, true);

        JCheckBox allowInsideCheckBox = ((JCheckBox) allowInsideOption.getComponent());
        allowInsideOption.setDescription("Allow primers to overlap the target region");

        JPanel panel = new GPanel(new FlowLayout(FlowLayout.RIGHT));
        panel.add(allowInsideCheckBox);
        panel.add(getSpinnerSetSizeAndAddDescription(options, insideTargetPenOption.getName(),
                "Penalty given to a primer which overlaps the target based on the extent of the overlap"));
        addSpanningComponent(panel);
    }

    private void addGcClampAndMaxTmDiffPanel(Primer3Options options) {
        // Key "PRIMER_GC_CLAMP", default 0, range 0–150, disabled at 0.
        Options.IntegerOption optGCClamp = addIntegerOption(options, commonStart() + "GC_CLAMP", "", 0, 0, 150);
        setDisabledValue(optGCClamp, 0);

        // Key "PRIMER_MAX_DIFF_TM", default 100, disabled at 1,000,000.0.
        Options.DoubleOption optMaxDiff = addDoubleOption(options, commonStart() + "MAX_DIFF_TM", "", 100, 0,
                Double.MAX_VALUE);
        setDisabledValue(optMaxDiff, 1000000.0);

        JPanel panel = new GPanel(new BorderLayout(3, 0));
        JSpinner gcClampSpinner = getSpinnerSetSizeAndAddDescription(options, optGCClamp.getName(),
                "Primers must have this number of consecutive Gs and Cs at the 3' end");
        JSpinner maxTmDiffSpinner = getSpinnerSetSizeAndAddDescription(options, optMaxDiff.getName(),
                "<html>Maximum difference (deg. celcius) between<br>the forward and reverse primer melting points</html>");
        // Layout: the max Tm difference spinner goes WEST, the GC clamp label CENTER and its
        // spinner EAST; the row is labelled "Max Tm Difference:".
        panel.add(maxTmDiffSpinner, BorderLayout.WEST);

        JLabel gcClampLabel = new GLabel("GC Clamp:", SwingConstants.RIGHT);
        gcClampLabel.setToolTipText(gcClampSpinner.getToolTipText());
        panel.add(gcClampLabel, BorderLayout.CENTER);
        panel.add(gcClampSpinner, BorderLayout.EAST);

        JComponent maxTmLabel = addComponentWithLabel("Max Tm Difference:", panel, true);
        maxTmLabel.setToolTipText(maxTmDiffSpinner.getToolTipText());
    }

    @Override
    protected String commonStart() {
        return "PRIMER_";
    }

    @Override
    protected double selfAnyDefault() {
        // Defaults 8 and 3 become the defaults of PRIMER_SELF_ANY and PRIMER_SELF_END.
        return 8;
    }

    @Override
    protected double selfEndDefault() {
        return 3;
    }

    @Override
    protected void addExtraOption(Primer3Options options, JPanel panel) {
        Options.DoubleOption optEndStability = addDoubleOption(options,
                commonStart() + "MAX_END_STABILITY", "", 9, 0, Double.MAX_VALUE);
        setDisabledValue(optEndStability, 1000000.0);
        Options.Option opt = options.getOption(optEndStability.getName());
        JSpinner endStabilitySpinner = (JSpinner)opt.getComponent();
        setPreferredSize(endStabilitySpinner);

        JLabel endStabilityLabel = new GLabel("Max 3' Stability:", SwingConstants.RIGHT);
        endStabilityLabel.setToolTipText(endStabilitySpinner.getToolTipText());
        panel.add(endStabilityLabel, BorderLayout.CENTER);
        panel.add(endStabilitySpinner, BorderLayout.EAST);
    }

    public Options.BooleanOption getAllowInsideOption() {
        return allowInsideOption;
    }
}
