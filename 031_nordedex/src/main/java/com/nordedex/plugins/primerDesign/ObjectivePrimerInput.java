/*
 * Builds a form of spinners for Primer3 penalty weights, split into individual-primer and
 * primer-pair sections. Each spinner belongs to a DoubleOption found by its Primer3 tag name in
 * the map passed in. Spinners are resized to a common width, and most are then paired in rows. In
 * each paired row, the below-optimal weight sits on the left and the above-optimal weight on the
 * right. The row label and the "Greater than:" label copy the tooltips of the spinners they
 * describe. The spinners are also collected into the components array in a fixed order.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;

/**
 * Options allowing users to view and change the objective penalties for primer characteristics used in primer design.
 */
public class ObjectivePrimerInput extends OptionsPanel{

    /**
     * Holds 18 spinners, in the order set in the constructor, for any code in this package that
     * reads or walks them.
     */
    JSpinner[] components;

    /**
     * Keys into the option map for individual-primer weights; the values are Primer3 tag names.
     */
    public static final String TM_LT = "PRIMER_WT_TM_LT";
    public static final String TM_GT = "PRIMER_WT_TM_GT";
    public static final String SIZE_LT = "PRIMER_WT_SIZE_LT";
    public static final String SIZE_GT = "PRIMER_WT_SIZE_GT";
    public static final String GC_PERCENT_LT = "PRIMER_WT_GC_PERCENT_LT";
    public static final String GC_PERCENT_GT = "PRIMER_WT_GC_PERCENT_GT";
    public static final String COMPL_ANY = "PRIMER_WT_COMPL_ANY";
    public static final String COMPL_END = "PRIMER_WT_COMPL_END";
    public static final String NUM_NS = "PRIMER_WT_NUM_NS";
    public static final String END_STABILITY = "PRIMER_WT_END_STABILITY";

    /**
     * Keys for the pair weights, looked up in the same map as the individual-primer keys.
     */
    public static final String PAIR_PRODUCT_SIZE_LT = "PRIMER_PAIR_WT_PRODUCT_SIZE_LT";
    public static final String PAIR_PRODUCT_SIZE_GT = "PRIMER_PAIR_WT_PRODUCT_SIZE_GT";
    public static final String PAIR_PRODUCT_TM_LT = "PRIMER_PAIR_WT_PRODUCT_TM_LT";
    public static final String PAIR_PRODUCT_TM_GT = "PRIMER_PAIR_WT_PRODUCT_TM_GT";
    public static final String PAIR_DIFF_TM = "PRIMER_PAIR_WT_DIFF_TM";
    public static final String PAIR_COMPL_ANY = "PRIMER_PAIR_WT_COMPL_ANY";
    public static final String PAIR_COMPL_END = "PRIMER_PAIR_WT_COMPL_END";
    public static final String PAIR_PR_PENALTY = "PRIMER_PAIR_WT_PR_PENALTY";
    public static final String PAIR_IO_PENALTY = "PRIMER_PAIR_WT_IO_PENALTY";

    public ObjectivePrimerInput(HashMap<String, Options.Option> optionsMap) {
        super();

        ArrayList<JSpinner> jSpinners = new ArrayList<JSpinner>();
        // Each lookup assumes the key is present and holds a DoubleOption; a missing key fails
        // with a NullPointerException here.
        JSpinner val0 = (JSpinner) ((Options.DoubleOption) optionsMap.get(TM_LT)).getComponent();
        JSpinner val1 = (JSpinner) ((Options.DoubleOption) optionsMap.get(TM_GT)).getComponent();
        JSpinner val2 = (JSpinner) ((Options.DoubleOption) optionsMap.get(SIZE_LT)).getComponent();
        JSpinner val3 = (JSpinner) ((Options.DoubleOption) optionsMap.get(SIZE_GT)).getComponent();
        JSpinner val4 = (JSpinner) ((Options.DoubleOption) optionsMap.get(GC_PERCENT_LT)).getComponent();
        JSpinner val5 = (JSpinner) ((Options.DoubleOption) optionsMap.get(GC_PERCENT_GT)).getComponent();
        JSpinner val6 = (JSpinner) ((Options.DoubleOption) optionsMap.get(COMPL_ANY)).getComponent();
        JSpinner val7 = (JSpinner) ((Options.DoubleOption) optionsMap.get(COMPL_END)).getComponent();
        JSpinner val8 = (JSpinner) ((Options.DoubleOption) optionsMap.get(END_STABILITY)).getComponent();

        JSpinner val9 = (JSpinner) ((Options.DoubleOption) optionsMap.get(PAIR_PRODUCT_SIZE_LT)).getComponent();
        JSpinner val10 = (JSpinner) ((Options.DoubleOption) optionsMap.get(PAIR_PRODUCT_SIZE_GT)).getComponent();
        // In the pair section, val11 holds the product Tm above-optimal weight and val12 the
        // below-optimal weight, which is the reverse of the LT-then-GT numbering used elsewhere.
        JSpinner val11 = (JSpinner) ((Options.DoubleOption) optionsMap.get(PAIR_PRODUCT_TM_GT)).getComponent();
        JSpinner val12 = (JSpinner) ((Options.DoubleOption) optionsMap.get(PAIR_PRODUCT_TM_LT)).getComponent();
        JSpinner val13 = (JSpinner) ((Options.DoubleOption) optionsMap.get(PAIR_COMPL_ANY)).getComponent();
        JSpinner val14 = (JSpinner) ((Options.DoubleOption) optionsMap.get(PAIR_COMPL_END)).getComponent();
        JSpinner val15 = (JSpinner) ((Options.DoubleOption) optionsMap.get(PAIR_DIFF_TM)).getComponent();
        JSpinner val16 = (JSpinner) ((Options.DoubleOption) optionsMap.get(PAIR_PR_PENALTY)).getComponent();
        JSpinner val17 = (JSpinner) ((Options.DoubleOption) optionsMap.get(PAIR_IO_PENALTY)).getComponent();

        // Serves only as a ruler: its six-column preferred width becomes the width of every
        // spinner.
        GTextField typicalTextFieldForSizing = new GTextField(6);
        // Sizes every option in the map, not just the 18 above, so every value in the map must be
        // a DoubleOption; otherwise toArray throws ArrayStoreException.
        for(Options.DoubleOption o : optionsMap.values().toArray(new Options.DoubleOption[0])){
            JSpinner j = o.getComponent();
            // Only the width is replaced; each spinner keeps its own preferred height. Setting the
            // maximum size to the same value stops layouts from stretching it wider.
            j.setPreferredSize(new Dimension((int)typicalTextFieldForSizing.getPreferredSize().getWidth(), (int)j.getPreferredSize().getHeight()));
            j.setMaximumSize(new Dimension((int)typicalTextFieldForSizing.getPreferredSize().getWidth(), (int)j.getPreferredSize().getHeight()));
        }

        // For the size and GC pairs the order is GT then LT (val3, val2 and val5, val4), while the
        // Tm pair stays LT then GT; pair entries follow the val numbering.
        components = new JSpinner[]{val0, val1, val3, val2, val5, val4, val6, val7, val8, val9, val10, val11, val12, val13, val14, val15, val16, val17};


        // Individual primer rows come before the pair divider, so the two sections appear in this
        // order.
        addDividerWithLabel("Individual Primer Penalty Weights");

        // The row pattern is: the below-optimal spinner in WEST, a right-aligned label in CENTER
        // that takes the extra space, then the above-optimal spinner in EAST, with a 3-pixel
        // horizontal gap.
        GPanel primerTmPenalty = new GPanel(new BorderLayout(3,0));
        primerTmPenalty.add(val0, BorderLayout.WEST);
        JLabel greaterThan1 = new GLabel("Greater than:", SwingConstants.RIGHT);
        greaterThan1.setToolTipText(val1.getToolTipText());
        primerTmPenalty.add(greaterThan1, BorderLayout.CENTER);
        primerTmPenalty.add(val1, BorderLayout.EAST);
        JComponent jComponent = addComponentWithLabel("Less than optimal Tm:", primerTmPenalty, true);
        jComponent.setToolTipText(val0.getToolTipText());

        GPanel innerPanel2 = new GPanel(new BorderLayout(3,0));
        innerPanel2.add(val2, BorderLayout.WEST);
        JLabel greaterThan2 = new GLabel("Greater than:", SwingConstants.RIGHT);
        greaterThan2.setToolTipText(val3.getToolTipText());
        innerPanel2.add(greaterThan2, BorderLayout.CENTER);
        innerPanel2.add(val3, BorderLayout.EAST);
        JComponent jComponent2 = addComponentWithLabel("Less than optimal size:", innerPanel2, true);
        jComponent2.setToolTipText(val2.getToolTipText());

        GPanel innerPanel3 = new GPanel(new BorderLayout(3,0));
        innerPanel3.add(val4, BorderLayout.WEST);
        JLabel greaterThan3 = new GLabel("Greater than:", SwingConstants.RIGHT);
        greaterThan3.setToolTipText(val5.getToolTipText());
        innerPanel3.add(greaterThan3, BorderLayout.CENTER);
        innerPanel3.add(val5, BorderLayout.EAST);
        JComponent jComponent3 = addComponentWithLabel("Less than optimal %GC:", innerPanel3, true);
        jComponent3.setToolTipText(val4.getToolTipText());
        
        GPanel innerPanel4 = new GPanel(new BorderLayout(3, 0));
        innerPanel4.add(val6, BorderLayout.WEST);
        // Here the left spinner is COMPL_ANY, shown as "Hairpin Score", and the right spinner is
        // COMPL_END, shown as "Primer-Dimer Score".
        JLabel greaterThan4 = new GLabel("Primer-Dimer Score:",SwingConstants.RIGHT);
        greaterThan4.setToolTipText(val7.getToolTipText());
        innerPanel4.add(greaterThan4, BorderLayout.CENTER);
        innerPanel4.add(val7, BorderLayout.EAST);
        JComponent jComponent4 = addComponentWithLabel("Hairpin Score:",innerPanel4,true);
        jComponent4.setToolTipText(val6.getToolTipText());

        // The end-stability spinner sits alone in a BorderLayout panel, so its row lines up with
        // the paired rows above.
        GPanel innerPanel5 = new GPanel(new BorderLayout(3, 0));
        innerPanel5.add(val8, BorderLayout.WEST);
        JComponent jComponent5 = addComponentWithLabel("3' Stability:",innerPanel5,true);
        jComponent5.setToolTipText(val8.getToolTipText());

        addDividerWithLabel("Primer Pair Penalty Weights");

        // The product Tm row takes its left spinner from PAIR_PRODUCT_TM_LT (val12) and its right
        // spinner from PAIR_PRODUCT_TM_GT (val11), matching the other rows' below/above pattern.
        GPanel pairPrimerTmPenalty = new GPanel(new BorderLayout(3, 0));
        pairPrimerTmPenalty.add(val12, BorderLayout.WEST);
        JLabel pairGreaterThan1 = new GLabel("Greater than:",SwingConstants.RIGHT);
        pairGreaterThan1.setToolTipText(val11.getToolTipText());
        pairPrimerTmPenalty.add(pairGreaterThan1, BorderLayout.CENTER);
        pairPrimerTmPenalty.add(val11, BorderLayout.EAST);
        JComponent jComponent6 = addComponentWithLabel("Less than optimal product Tm:",pairPrimerTmPenalty,true);
        jComponent6.setToolTipText(val12.getToolTipText());

        GPanel innerPanel6 = new GPanel(new BorderLayout(3,0));
        innerPanel6.add(val9, BorderLayout.WEST);
        JLabel pairGreaterThan2 = new GLabel("Greater than:", SwingConstants.RIGHT);
        pairGreaterThan2.setToolTipText(val10.getToolTipText());
        innerPanel6.add(pairGreaterThan2, BorderLayout.CENTER);
        innerPanel6.add(val10, BorderLayout.EAST);
        JComponent jComponent7 = addComponentWithLabel("Less than optimal product Size:", innerPanel6, true);
        jComponent7.setToolTipText(val9.getToolTipText());

        GPanel innerPanel7 = new GPanel(new BorderLayout(3, 0));
        innerPanel7.add(val13, BorderLayout.WEST);
        JLabel pairGreaterThan4 = new GLabel("Primer-Dimer Score:",SwingConstants.RIGHT);
        pairGreaterThan4.setToolTipText(val14.getToolTipText());
        innerPanel7.add(pairGreaterThan4, BorderLayout.CENTER);
        innerPanel7.add(val14, BorderLayout.EAST);
        JComponent jComponent8 = addComponentWithLabel("Hairpin Score:",innerPanel7,true);
        jComponent8.setToolTipText(val13.getToolTipText());

        // Pairs the primer-penalty weight with the probe (IO) penalty weight on one row.
        GPanel innerPanel8 = new GPanel(new BorderLayout(3, 0));
        innerPanel8.add(val16, BorderLayout.WEST);
        JLabel pairGreaterThan5 = new GLabel("DNA Probe penalty:",SwingConstants.RIGHT);
        pairGreaterThan5.setToolTipText(val17.getToolTipText());
        innerPanel8.add(pairGreaterThan5, BorderLayout.CENTER);
        innerPanel8.add(val17, BorderLayout.EAST);
        JComponent jComponent9 = addComponentWithLabel("Primer Penalty:",innerPanel8,true);
        jComponent9.setToolTipText(val16.getToolTipText());

        // The Tm-difference spinner is passed directly, with no wrapping panel, and with false as
        // the last argument, unlike the paired rows, which pass true.
        JComponent jComponent10 = addComponentWithLabel("Melting Point Diff:", val15, false);
        jComponent10.setToolTipText(val15.getToolTipText());

    }
}
