/*
 * Builds a smaller penalty-weight form for probe (IO) characteristics, following the same pattern
 * as the primer form. Seven DoubleOption spinners are looked up by Primer3 tag name and given a
 * common four-column width. Three of them are paired in below/above-optimal rows, with the hairpin
 * weight on a row of its own. The spinners are also recorded in the components array.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;

/**
 * Options allowing users to view and change the objective penalties for DNA Probe characteristics, used in primer design.
 */
public class ObjectiveProbeInput extends OptionsPanel {

    /**
     * Seven spinners in the order assigned in the constructor.
     */
    JSpinner[] components;

    /**
     * Keys into the option map; the values are Primer3 probe tag names.
     */
    public static final String TM_LT = "PRIMER_IO_WT_TM_LT";
    public static final String TM_GT = "PRIMER_IO_WT_TM_GT";
    public static final String SIZE_LT = "PRIMER_IO_WT_SIZE_LT";
    public static final String SIZE_GT = "PRIMER_IO_WT_SIZE_GT";
    public static final String GC_PERCENT_LT = "PRIMER_IO_WT_GC_PERCENT_LT";
    public static final String GC_PERCENT_GT = "PRIMER_IO_WT_GC_PERCENT_GT";
    public static final String COMPL_ANY = "PRIMER_IO_WT_COMPL_ANY";
    public static final String NUM_NS = "PRIMER_IO_WT_NUM_NS";

    public ObjectiveProbeInput(HashMap<String, Options.Option> optionsMap) {
        super();
        JSpinner val0 = (JSpinner) ((Options.DoubleOption) optionsMap.get(TM_LT)).getComponent();
        JSpinner val1 = (JSpinner) ((Options.DoubleOption) optionsMap.get(TM_GT)).getComponent();
        JSpinner val2 = (JSpinner) ((Options.DoubleOption) optionsMap.get(SIZE_LT)).getComponent();
        JSpinner val3 = (JSpinner) ((Options.DoubleOption) optionsMap.get(SIZE_GT)).getComponent();
        JSpinner val4 = (JSpinner) ((Options.DoubleOption) optionsMap.get(GC_PERCENT_LT)).getComponent();
        JSpinner val5 = (JSpinner) ((Options.DoubleOption) optionsMap.get(GC_PERCENT_GT)).getComponent();
        JSpinner val6 = (JSpinner) ((Options.DoubleOption) optionsMap.get(COMPL_ANY)).getComponent();


        // Gives four-column width, narrower than the six columns in the primer form. Only the
        // preferred size is set here, with no maximum size.
        GTextField typicalTextFieldForSizing = new GTextField(4);
        // The map's values must all be DoubleOption, or toArray throws ArrayStoreException, and
        // every value in the map is resized, including ones not laid out below.
        for(Options.DoubleOption o : optionsMap.values().toArray(new Options.DoubleOption[0])){
            JSpinner j = o.getComponent();
            j.setPreferredSize(new Dimension((int)typicalTextFieldForSizing.getPreferredSize().getWidth(), (int)j.getPreferredSize().getHeight()));
        }

        // The size and GC pairs are stored GT-first (val3, val2, val5, val4), while the Tm pair is
        // LT-first.
        components = new JSpinner[] {val0, val1, val3, val2, val5, val4, val6};

        // layout components
        GPanel primerTmPenalty = new GPanel(new BorderLayout(3, 0));
        primerTmPenalty.add(val0, BorderLayout.WEST);
        JLabel greaterThan1 = new GLabel("Greater than:", SwingConstants.RIGHT);
        greaterThan1.setToolTipText(val1.getToolTipText());
        primerTmPenalty.add(greaterThan1, BorderLayout.CENTER);
        primerTmPenalty.add(val1, BorderLayout.EAST);
        JComponent jComponent = addComponentWithLabel("Less than optimal Tm:", primerTmPenalty, true);
        jComponent.setToolTipText(val0.getToolTipText());

        GPanel innerPanel2 = new GPanel(new BorderLayout(3, 0));
        innerPanel2.add(val2, BorderLayout.WEST);
        JLabel greaterThan2 = new GLabel("Greater than:", SwingConstants.RIGHT);
        greaterThan2.setToolTipText(val3.getToolTipText());
        innerPanel2.add(greaterThan2, BorderLayout.CENTER);
        innerPanel2.add(val3, BorderLayout.EAST);
        JComponent jComponent2 = addComponentWithLabel("Less than optimal Size:", innerPanel2, true);
        jComponent2.setToolTipText(val2.getToolTipText());

        GPanel innerPanel3 = new GPanel(new BorderLayout(3, 0));
        innerPanel3.add(val4, BorderLayout.WEST);
        JLabel greaterThan3 = new GLabel("Greater than:", SwingConstants.RIGHT);
        greaterThan3.setToolTipText(val5.getToolTipText());
        innerPanel3.add(greaterThan3, BorderLayout.CENTER);
        innerPanel3.add(val5, BorderLayout.EAST);
        JComponent jComponent3 = addComponentWithLabel("Less than optimal %GC:", innerPanel3, true);
        jComponent3.setToolTipText(val4.getToolTipText());

        // The COMPL_ANY spinner is added alone, with false as the last argument, as the final row.
        JComponent jComponent4 = addComponentWithLabel("Hairpin Score:", val6, false);
        jComponent4.setToolTipText(val6.getToolTipText());

    }
}
