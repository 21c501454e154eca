/*
 * Abstract options set holding penalty weights that steer which candidates of one primer type are
 * picked. The constructor takes a list of option prefixes and asks the subclass, per prefix index,
 * whether that prefix weights the product. It then adds less-than and greater-than double options
 * for each prefix, lets the subclass add extras, and finally attaches descriptions to every
 * option. createPanel lays these out as paired rows per prefix, with subclass hooks for divider
 * labels and extra section rows, plus a help button.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;

/**
 * Options class used for holding the weighting options of each primer type.
 */

abstract class WeightingOptions extends Options {

    /**
     * Key suffixes appended to a prefix; LT and GT name the penalty used when a candidate falls
     * below or above the optimal value.
     */
    private final static String TM_LT_KEY = "_WT_TM_LT";
    private final static String TM_GT_KEY = "_WT_TM_GT";
    private final static String SIZE_LT_KEY = "_WT_SIZE_LT";
    private final static String SIZE_GT_KEY = "_WT_SIZE_GT";
    private final static String GC_PERCENT_LT_KEY = "_WT_GC_PERCENT_LT";
    private final static String GC_PERCENT_GT_KEY = "_WT_GC_PERCENT_GT";

    private final String primerType;
    private final static String LT_SUFFIX = "_LT";
    private final static String GT_SUFFIX = "_GT";

    private final String[] optionPrefixes;

    /**
     * The abstract isProductWeight and addExtraOptions run from here, before the subclass
     * constructor body, so implementations cannot rely on subclass instance fields being set.
     */
    WeightingOptions(String primerType, String... options) {
        this.primerType = primerType;
        this.optionPrefixes = options;

        addOptionsForPrefixes(options);

        // Runs after addExtraOptions, so options added by the subclass also receive descriptions.
        for(Option option : getOptions()) {
            option.setDescription(PrimerOptionDescriptions.getDescription(option.getName()));
        }
    }

    private void addOptionsForPrefixes(String... prefixes) {
        int i = 0;
        for (String prefix : prefixes) {
            // i is the prefix's position in the array, which is the index the subclass hooks
            // receive.
            addOptionsForPrefix(prefix, isProductWeight(i));
            i++;
        }
        addExtraOptions();
    }

    private void addOptionsForPrefix(String prefix, boolean isWeightOnProduct) {
        // Primer weights default to 1.0 and product weights to 0.0, all limited to zero or more.
        // Product prefixes get only Tm and size weights, with no GC pair.
        addDoubleOption(buildOptionName(prefix, isWeightOnProduct, TM_LT_KEY), "", isWeightOnProduct ? 0.0 : 1.0, 0.0, Double.MAX_VALUE);
        addDoubleOption(buildOptionName(prefix, isWeightOnProduct, TM_GT_KEY), "", isWeightOnProduct ? 0.0 : 1.0, 0.0, Double.MAX_VALUE);
        addDoubleOption(buildOptionName(prefix, isWeightOnProduct, SIZE_LT_KEY), "", isWeightOnProduct ? 0.0 : 1.0, 0.0, Double.MAX_VALUE);
        addDoubleOption(buildOptionName(prefix, isWeightOnProduct, SIZE_GT_KEY), "", isWeightOnProduct ? 0.0 : 1.0, 0.0, Double.MAX_VALUE);
        if(!isWeightOnProduct) {
            // GC weights default to 0 and are capped at 100; buildOptionName is skipped since a
            // non-product name needs no rewrite.
            addDoubleOption(prefix + GC_PERCENT_LT_KEY, "", 0.0, 0.0, 100.0);
            addDoubleOption(prefix + GC_PERCENT_GT_KEY, "", 0.0, 0.0, 100.0);
        }
    }

    private String buildOptionName(String prefix, boolean isWeightOnProduct, String key) {
        String productPrefix = "";
        if(isWeightOnProduct) {
            productPrefix = "_PRODUCT";
        }
        // For prefix "P" and key "_WT_TM_LT" on a product, this gives "P_WT_PRODUCT_TM_LT".
        // replace rewrites every occurrence of "WT", including any inside the prefix.
        return (prefix + key).replace("WT", "WT" + productPrefix);
    }

    /**
     * @param index The index of the prefix in the options array
     * @return True if options with this prefix are product weights
     */
    protected abstract boolean isProductWeight(int index);

    /**
     * Called once, after every prefix's options exist and before descriptions are assigned.
     */
    protected abstract void addExtraOptions();

    @Override
    protected final JPanel createPanel() {
        final GPanel panel = new GPanel(new BorderLayout());
        panel.add(buildOptionsPanel(), BorderLayout.CENTER);
        GButton explanation = new GButton(new AbstractAction("Explain these options") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The panel is passed as the dialog's owner, which is why it is declared final.
                Dialogs.showMessageDialog(getExplanationText(), "Weights Help", panel, Dialogs.DialogIcon.INFORMATION);
            }
        });
        GPanel explainPanel = new GPanel();
        explainPanel.add(explanation);
        panel.add(explainPanel, BorderLayout.SOUTH);
        return panel;
    }

    protected final JPanel buildOptionsPanel() {
        OptionsPanel optionsPanel = new OptionsPanel();

        // Used only as a width reference: every option component, including extras, takes the
        // width of a six-column text field but keeps its own height, so the spinners line up.
        GTextField field = new GTextField(6);
        for (Option o : getOptions()) {
            JComponent component = o.getComponent();
            component.setPreferredSize(new Dimension(
                    (int)field.getPreferredSize().getWidth(),
                    (int)component.getPreferredSize().getHeight()
            ));
        }

        int i = 0;
        for (String prefix : optionPrefixes) {
            final String dividerLabel = getDividerLabel(i);
            if (dividerLabel != null) {
                optionsPanel.addDividerWithLabel(dividerLabel);
            }

            // The base name gets _LT or _GT appended in addLessThanGreaterThanRow. For a product
            // prefix "P", "P_WT_PRODUCT_TM" becomes "P_WT_PRODUCT_TM_LT", the same name the
            // constructor built.
            addLessThanGreaterThanRow(buildOptionName(prefix, isProductWeight(i), "_WT_TM"), "Tm", optionsPanel);

            // Product prefixes do have size weights but get no size row here; only primer prefixes
            // show size and %GC rows.
            if(!isProductWeight(i)) {
                addLessThanGreaterThanRow(buildOptionName(prefix, isProductWeight(i), "_WT_SIZE"), "size", optionsPanel);
            }

            if(!isProductWeight(i)) {
                addLessThanGreaterThanRow(buildOptionName(prefix, isProductWeight(i), "_WT_GC_PERCENT"), "%GC", optionsPanel);
            }

            // Post-increment hands the subclass the current prefix index, then advances it for the
            // next prefix.
            addSectionOptions(optionsPanel, i++);
        }

        return optionsPanel;
    }

    protected abstract String getDividerLabel(int index);

    protected abstract void addSectionOptions(OptionsPanel optionsPanel, int i);

    private String getExplanationText() {
        return "Use " + primerType + " picking weights to adjust the criteria by which the best " + primerType + " sequences " +
                "are chosen.\n\nEach parameter (such as GC%) is assigned a penalty weight which determines its " +
                "importance relative to other options. A higher weight means candidate " + primerType + "s will be more " +
                "heavily penalized for non-optimal values and therefore less likely to be chosen.\n\nSome options have " +
                "\"less than\" and \"greater than\" weights which are the penalty weights used when the candidate " + primerType + " " +
                "is less than or more than the optimal value respectively. Other parameters can only vary in one " +
                "direction so only have one penalty weight option (such as hairpin score " +
                "for which 0 is optimal).";
    }

    private void addLessThanGreaterThanRow(String prefix, String name, OptionsPanel optionsPanel) {

        Option lessThanO = getOption(prefix + LT_SUFFIX);
        Option greaterThanO = getOption(prefix + GT_SUFFIX);
        // Relies on a DoubleOption's component being a JSpinner.
        JSpinner lessThan = (JSpinner) ((Options.DoubleOption)lessThanO).getComponent();
        JSpinner greaterThan = (JSpinner) ((Options.DoubleOption)greaterThanO).getComponent();

        GPanel weightPanel = new GPanel(new BorderLayout(3, 0));
        weightPanel.add(lessThan, BorderLayout.WEST);
        JLabel greaterThanLabel = new GLabel("Greater than:", SwingConstants.RIGHT);
        // The inline label shows the same tooltip as the spinner it names.
        greaterThanLabel.setToolTipText(greaterThan.getToolTipText());
        weightPanel.add(greaterThanLabel, BorderLayout.CENTER);
        weightPanel.add(greaterThan, BorderLayout.EAST);

        // The row label names the less-than spinner on the left, and the inline label names the
        // greater-than spinner on the right. The row takes its tooltip from the less-than spinner.
        optionsPanel.addComponentWithLabel("Less than optimal " + name + ":", weightPanel, true).setToolTipText(lessThan.getToolTipText());
    }

    /**
     * Builds a row for one option and an optional second option beside it. When the second option
     * is not found, only the primary component is placed in the row.
     */
    protected void addOptionRow(OptionsPanel optionsPanel, String primaryOptionName, String greaterThanOptionName) {
        Option primaryOption = getOption(primaryOptionName);
        Option greaterThanO = getOption(greaterThanOptionName);
        
        GPanel weightPanel = new GPanel(new BorderLayout(3, 0));
        weightPanel.add(primaryOption.getComponent(), BorderLayout.WEST);
        if(greaterThanO != null) {
            JLabel greaterThanLabel = new GLabel(greaterThanO.getLabel(), SwingConstants.RIGHT);
            greaterThanLabel.setToolTipText(greaterThanO.getComponent().getToolTipText());
            weightPanel.add(greaterThanLabel, BorderLayout.CENTER);
            weightPanel.add(greaterThanO.getComponent(), BorderLayout.EAST);
        }

        optionsPanel.addComponentWithLabel(primaryOption.getLabel(), weightPanel, true).setToolTipText(primaryOption.getComponent().getToolTipText());
    }
}
