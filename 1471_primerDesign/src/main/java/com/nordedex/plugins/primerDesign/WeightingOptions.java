/*
 * Defines penalty-weight options for one or more groups of oligo parameters and lays them out in a
 * panel. The constructor adds Tm, size, %GC and complementarity weights for each prefix in order,
 * lets the subclass add extra options, then sets descriptions by option name. Subclasses decide
 * for each group index whether the weights apply to the pair product and whether a primer-dimer
 * option exists. createWeightsPanel rebuilds the same keys from the same prefixes and indices to
 * place each option in a row, so the two must agree. A help button explains the weights using the
 * type text.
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
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

/**
 * Penalty weight options for primer or probe picking, laid out as rows of "less than" / "greater than" spinners.
 */
abstract class WeightingOptions extends Options {

    /**
     * Key suffixes that are appended to a prefix. For pair-product groups, getStandardOptionKey
     * rewrites "WT" as "WT_PRODUCT".
     */
    public static final String TM_LT = "_WT_TM_LT";
    public static final String TM_GT =  "_WT_TM_GT";
    public static final String SIZE_LT =  "_WT_SIZE_LT";
    public static final String SIZE_GT =  "_WT_SIZE_GT";
    public static final String GC_PERCENT_LT =  "_WT_GC_PERCENT_LT";
    public static final String GC_PERCENT_GT = "_WT_GC_PERCENT_GT" ;
    public static final String COMPL_ANY =  "_WT_COMPL_ANY";
    public static final String COMPL_END = "_WT_COMPL_END" ;

    private String type;

    /**
     * Kept so that createWeightsPanel walks the groups in the same order, with the same indices,
     * as the constructor did.
     */
    private String[] optionPrefixes;

    /**
     *
     * @param type the kind of oligo these weights apply to, used in the help message
     */
    WeightingOptions(final String type, String... optionPrefixes) {
        this.type = type;
        this.optionPrefixes = optionPrefixes;
        addOptions(optionPrefixes);

        // Runs after addExtraOptions, so subclass options also get descriptions.
        for (Option option : getOptions()) {
            option.setDescription(PrimerOptionDescriptions.getDescription(option.getName()));
        }
    }

    private void addOptions(String... optionPrefixes) {
        int index=0;
        for(String prefix : optionPrefixes) {
            // The loop index is what forPairProduct and shouldIncludePrimerDimerPenaltyOption
            // receive, so group 0 is the first prefix.
            addStandardOptions(prefix, forPairProduct(index), shouldIncludePrimerDimerPenaltyOption(index));
            index++;
        }
        addExtraOptions();
    }

    private void addStandardOptions(String prefix, boolean forPairProduct, boolean shouldDisplayPrimerPair) {
        
        // Tm and size weights default to 0 for the pair product and to 1 for individual oligos.
        // Every weight has a lower bound of 0.
        addDoubleOption(getStandardOptionKey(prefix, forPairProduct, TM_LT), "", forPairProduct ? 0d : 1d, 0d, Double.MAX_VALUE);

        addDoubleOption(getStandardOptionKey(prefix, forPairProduct, TM_GT), "", forPairProduct ? 0d : 1d, 0d, Double.MAX_VALUE);

        addDoubleOption(getStandardOptionKey(prefix, forPairProduct, SIZE_LT),"", forPairProduct ? 0d : 1d,  0d,  Double.MAX_VALUE);
        addDoubleOption(getStandardOptionKey(prefix, forPairProduct, SIZE_GT), "", forPairProduct ? 0d : 1d,  0d,  Double.MAX_VALUE);

        // %GC weights exist only for individual oligos and are capped at 100.
        if(!forPairProduct) {
            addDoubleOption(prefix + GC_PERCENT_LT, "", 0d,  0d,  100d);
            addDoubleOption(prefix + GC_PERCENT_GT, "", 0d,  0d,  100d);
        }

        // Complementarity keys never get the WT_PRODUCT rewrite. COMPL_END is added only when the
        // subclass asks for it, and addComponentRowForPenaltyOptions handles its absence.
        addDoubleOption(prefix + COMPL_ANY, "Hairpin Score:", 0d,  0d,  Double.MAX_VALUE);
        if(shouldDisplayPrimerPair) {
            addDoubleOption(prefix + COMPL_END, "Primer-Dimer Score:", 0d, 0d, Double.MAX_VALUE);
        }
    }

    /**
     * Example: prefix "PRIMER_PAIR" with TM_LT for a pair product gives
     * "PRIMER_PAIR_WT_PRODUCT_TM_LT".
     */
    private String getStandardOptionKey(String prefix, boolean forPairProduct, String suffix) {
        String key = prefix + suffix;
        if (forPairProduct) {
            key = key.replace("WT", "WT_PRODUCT");
        }
        return key;
    }
    
    /**
     * @param index the index of the loop. ie 0 for the first weight options, 1 for the second
     * @return true if the weight options at the given index apply to the pair product
     */
    protected abstract boolean forPairProduct(int index);

    /**
     *
     * @param index the index of the loop. ie 0 for the first weight options, 1 for the second
     * @return true if the primer-dimer penalty option should be included
     */
    protected abstract boolean shouldIncludePrimerDimerPenaltyOption(int index);

    /**
     * Adds any options beyond the standard weight options.
     */
    protected abstract void addExtraOptions();

    @Override
    protected final JPanel createPanel() {
        final GPanel panel = new GPanel(new BorderLayout());
        panel.add(createWeightsPanel(), BorderLayout.CENTER);

        GButton help = new GButton(new AbstractAction("Explain these options") {
            public void actionPerformed(ActionEvent e) {
                Dialogs.showMessageDialog(getHelpMessage(), "Weights Help", panel, Dialogs.DialogIcon.INFORMATION);
            }
        });
        GPanel panel2 = new GPanel();
        panel2.add(help);
        panel.add(panel2, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Gives every option component the width of a six-column text field so the spinners line up,
     * then adds each group's rows in constructor order.
     */
    protected final JPanel createWeightsPanel() {
        OptionsPanel optionsPanel = new OptionsPanel();

        GTextField textField = new GTextField(6);
        for(Option option : getOptions()) {
            JComponent component = option.getComponent();
            component.setPreferredSize(new Dimension((int)textField.getPreferredSize().getWidth(), (int)component.getPreferredSize().getHeight()));
        }

        int i=0;
        for(String prefix : optionPrefixes) {
            // A divider goes above the group whenever getDividerLabel returns non-null for its
            // index.
            if(getDividerLabel(i) != null) {
                optionsPanel.addDividerWithLabel("Individual Primer Penalty Weights");
            }
            // Passing "_WT_TM" rather than TM_LT lets the row method append _LT and _GT itself.
            // After the pair-product rewrite, this yields the same keys that addStandardOptions
            // created.
            addLtGtPenaltyComponentRow(getStandardOptionKey(prefix, forPairProduct(i), "_WT_TM"), "Tm", optionsPanel);
            addLtGtPenaltyComponentRow(getStandardOptionKey(prefix, forPairProduct(i), "_WT_SIZE"), "size", optionsPanel);
            if(!forPairProduct(i)) {
                addLtGtPenaltyComponentRow(getStandardOptionKey(prefix, forPairProduct(i), "_WT_GC_PERCENT"), "%GC", optionsPanel);
            }
            addComponentRowForPenaltyOptions(optionsPanel, prefix + COMPL_ANY, prefix + COMPL_END);
            // The subclass's components for this group follow its standard rows, and i advances to
            // the next group here.
            addExtraComponents(optionsPanel, i++);
        }

        return optionsPanel;
    }

    /**
     *
     * @param index the index of the loop. ie 0 for the first weight options, 1 for the second
     * @return non-null to add a divider above the group of options for the given index, null for no divider
     */
    protected abstract String getDividerLabel(int index);

    /**
     *
     *
     * @param optionsPanel The OptionsPanel we are building.
     * @param index the index of the loop. ie 0 for the first weight options, 1 for the second
     */
    protected abstract void addExtraComponents(OptionsPanel optionsPanel, int index);

    private String getHelpMessage() {
        StringBuilder message = new StringBuilder();

        message.append("Use ").append(type). append(" picking weights to adjust the criteria by which the best ");
        message.append(type).append(" sequences are chosen.\n\n");

        message.append("Each parameter (such as GC%) is assigned a penalty weight which determines its importance relative to other options. A higher weight means candidate ");
        message.append(type).append("s will be more heavily penalized for non-optimal values and therefore less likely to be chosen.\n\n");

        message.append("Some options have \"less than\" and \"greater than\" weights which are the penalty weights used when the candidate ").append(type).append(" is less than or more than the optimal value respectively. Other parameters can only vary in one direction so only have one penalty weight option (such as hairpin score for which 0 is optimal).");

        return message.toString();
    }

    private static final String LT_SUFFIX = "_LT";
    private static final String GT_SUFFIX = "_GT";

    /**
     * Expects DoubleOptions named name_LT and name_GT whose components are spinners. The less-than
     * spinner sits beside the row label, and the greater-than spinner follows a "Greater than:"
     * label. Each label takes its spinner's tooltip.
     */
    private void addLtGtPenaltyComponentRow(String name, String description, OptionsPanel panel) {
        String ltName = name + LT_SUFFIX;
        String gtName = name + GT_SUFFIX;

        JSpinner ltSpinner = (JSpinner)((DoubleOption)getOption(ltName)).getComponent();
        JSpinner gtSpinner = (JSpinner)((DoubleOption)getOption(gtName)).getComponent();

        GPanel componentsPanel = new GPanel(new BorderLayout(3, 0));
        componentsPanel.add(ltSpinner, BorderLayout.WEST);

        JLabel label = new GLabel("Greater than:", 4);
        label.setToolTipText(gtSpinner.getToolTipText());
        componentsPanel.add(label, BorderLayout.CENTER);

        componentsPanel.add(gtSpinner, BorderLayout.EAST);

        String labelText = "Less than optimal "+description+":";
        JLabel labelLabel= panel.addComponentWithLabel(labelText, componentsPanel, true);
        labelLabel.setToolTipText(ltSpinner.getToolTipText());
    }

    /**
     * When endOption is null, the row shows only the component for anyName, under that option's
     * label.
     */
    protected void addComponentRowForPenaltyOptions(OptionsPanel panel, String anyName, String endName) {

        Option anyOption = getOption(anyName);
        Option endOption = getOption(endName);

        GPanel componentsPanel = new GPanel(new BorderLayout(3, 0));
        componentsPanel.add(anyOption.getComponent(), BorderLayout.WEST);

        if(endOption!=null){
            JLabel label = new GLabel(endOption.getLabel(), 4);
            label.setToolTipText(endOption.getComponent().getToolTipText());
            componentsPanel.add(label, BorderLayout.CENTER);
            componentsPanel.add(endOption.getComponent(), BorderLayout.EAST);
        }

        String labelText = anyOption.getLabel();
        JLabel labelLabel= panel.addComponentWithLabel(labelText, componentsPanel, true);
        labelLabel.setToolTipText(anyOption.getComponent().getToolTipText());
    }
}
