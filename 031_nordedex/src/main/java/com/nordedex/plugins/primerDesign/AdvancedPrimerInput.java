/*
 * Builds a settings panel of spinners for primer size, melting temperature, GC content, product
 * melting temperature and several score and penalty limits. It also adds a checkbox for letting
 * primers overlap the target region and a button that opens a weights dialog. The constructor
 * pulls each spinner out of the option map by key and narrows every integer and double spinner to
 * one common width. It then lays the spinners out row by row, grouping min, optimal and max, and
 * exposes all of them through the components array. The weights dialog always receives the
 * ObjectivePrimerInput built once in the constructor from ht, which getObjectiveInput returns.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.components.Dialogs;
import com.nordedex.components.GButton;
import com.nordedex.components.GLabel;
import com.nordedex.components.GPanel;
import com.nordedex.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Panel for advanced primer design options.
 */
public class AdvancedPrimerInput extends OptionsPanel {

    /**
     * Holds every spinner looked up from options2, but not in on-screen order: size is stored as
     * min, max, optimal, and the product spinners as max, min, optimal. Any code that indexes into
     * this array must follow the array's order.
     */
    public JSpinner[] components;

    /**
     * Checkbox taken from the allowInside option's component; it shares a right-aligned row with
     * the inside-penalty spinner.
     */
    public JCheckBox allowInside;

    /**
     * Built once per panel from ht; every click on the weights button passes this same instance to
     * the dialog.
     */
    private ObjectivePrimerInput objectiveInput;

    /**
     * options2 must map each PRIMER_ key below to an option of the type it is cast to, or the
     * lookup throws ClassCastException or NullPointerException. options3 must hold only integer
     * options and options4 only double options.
     */
    public AdvancedPrimerInput(
            Options options,
            HashMap options2, ArrayList options3, ArrayList options4, HashMap ht, Options.BooleanOption allowInside) {

        setBorder(new EmptyBorder(3, 0, 3, 0));

        objectiveInput = new ObjectivePrimerInput(ht);

        // Size, poly-X and GC clamp spinners come from integer options; every other spinner comes
        // from a double option.
        JSpinner min_size = ((Options.IntegerOption) options2.get("PRIMER_MIN_SIZE")).getComponent();
        JSpinner max_size = ((Options.IntegerOption) options2.get("PRIMER_MAX_SIZE")).getComponent();
        JSpinner opt_size = ((Options.IntegerOption) options2.get("PRIMER_OPT_SIZE")).getComponent();
        JSpinner maxPolyX = ((Options.IntegerOption) options2.get("PRIMER_MAX_POLY_X")).getComponent();
        JSpinner gcClamp = ((Options.IntegerOption) options2.get("PRIMER_GC_CLAMP")).getComponent();
        JSpinner min_tm = ((Options.DoubleOption) options2.get("PRIMER_MIN_TM")).getComponent();
        JSpinner opt_tm = ((Options.DoubleOption) options2.get("PRIMER_OPT_TM")).getComponent();
        JSpinner max_tm = ((Options.DoubleOption) options2.get("PRIMER_MAX_TM")).getComponent();
        JSpinner maxdiff_tm = ((Options.DoubleOption) options2.get("PRIMER_MAX_DIFF_TM")).getComponent();
        JSpinner product_min_tm = ((Options.DoubleOption) options2.get("PRIMER_PRODUCT_MIN_TM")).getComponent();
        JSpinner product_opt_tm = ((Options.DoubleOption) options2.get("PRIMER_PRODUCT_OPT_TM")).getComponent();
        JSpinner product_max_tm = ((Options.DoubleOption) options2.get("PRIMER_PRODUCT_MAX_TM")).getComponent();
        JSpinner min_gc = ((Options.DoubleOption) options2.get("PRIMER_MIN_GC")).getComponent();
        JSpinner opt_gc = ((Options.DoubleOption) options2.get("PRIMER_OPT_GC_PERCENT")).getComponent();
        JSpinner max_gc = ((Options.DoubleOption) options2.get("PRIMER_MAX_GC")).getComponent();
        JSpinner selfAny = ((Options.DoubleOption) options2.get("PRIMER_SELF_ANY")).getComponent();
        JSpinner selfEnd = ((Options.DoubleOption) options2.get("PRIMER_SELF_END")).getComponent();
        JSpinner insidePenalty = ((Options.DoubleOption) options2.get("PRIMER_INSIDE_PENALTY")).getComponent();
        JSpinner maxEndStability = ((Options.DoubleOption) options2.get("PRIMER_MAX_END_STABILITY")).getComponent();

        // Never added to the panel: only its preferred width for 6 columns is read, to size the
        // spinners below.
        GTextField text = new GTextField(6);

        for (Object option : options3) {
            JSpinner spinner = ((Options.IntegerOption) option).getComponent();
            // Both preferred and maximum width are set to the text field's width while the spinner
            // keeps its own height. Capping the maximum matters because a BoxLayout row would
            // otherwise stretch the spinner to fill free space.
            spinner.setPreferredSize(new Dimension((int) text.getPreferredSize().getWidth(), (int) spinner.getPreferredSize().getHeight()));
            spinner.setMaximumSize(new Dimension((int) text.getPreferredSize().getWidth(), (int) spinner.getPreferredSize().getHeight()));
        }

        // Same width rule for the double-valued spinners, so all spinners in a row line up.
        for (Object option5 : options4) {

            JSpinner spinner = ((Options.DoubleOption) option5).getComponent();
            spinner.setPreferredSize(new Dimension((int) text.getPreferredSize().getWidth(), (int) spinner.getPreferredSize().getHeight()));
            spinner.setMaximumSize(new Dimension((int) text.getPreferredSize().getWidth(), (int) spinner.getPreferredSize().getHeight()));
        }

        // The right-hand side is the allowInside parameter, which shadows the field of the same
        // name; the field receives that option's component.
        this.allowInside = (JCheckBox) allowInside.getComponent();
        allowInside.setDescription("Allow primers to overlap the target region");

        components = new JSpinner[] {
                min_size, max_size, opt_size,
                min_tm, opt_tm, max_tm,
                maxdiff_tm,

                product_max_tm, product_min_tm, product_opt_tm,

                min_gc, max_gc, opt_gc,

                selfEnd, selfAny, maxPolyX,
                insidePenalty, gcClamp,
                maxEndStability
        };

        // Each range row places the min spinner, then an " Optimal:" label and spinner, then a "
        // Max:" label and spinner. Each label copies the tooltip of the spinner right after it, so
        // hovering the label shows that spinner's help.
        GPanel lenPanel = new GPanel();
        lenPanel.setLayout(new BoxLayout(lenPanel, BoxLayout.X_AXIS));
        lenPanel.add(min_size);
        JLabel optLabel = new GLabel(" Optimal:", SwingConstants.RIGHT);
        optLabel.setToolTipText(opt_size.getToolTipText());
        lenPanel.add(optLabel);
        lenPanel.add(opt_size);
        JLabel maxLabel = new GLabel(" Max:", SwingConstants.RIGHT);
        maxLabel.setToolTipText(max_size.getToolTipText());
        lenPanel.add(maxLabel);
        lenPanel.add(max_size);
        // The min spinner's tooltip is set on the component returned by this call, since the row
        // has no separate label for it.
        a("Size Min:", lenPanel, true).setToolTipText(min_size.getToolTipText());

        GPanel tmPanel = new GPanel();
        tmPanel.setLayout(new BoxLayout(tmPanel, BoxLayout.X_AXIS));
        tmPanel.add(min_tm);
        optLabel = new GLabel(" Optimal:", SwingConstants.RIGHT);
        optLabel.setToolTipText(opt_tm.getToolTipText());
        tmPanel.add(optLabel);
        tmPanel.add(opt_tm);
        maxLabel = new GLabel(" Max:", SwingConstants.RIGHT);
        maxLabel.setToolTipText(max_tm.getToolTipText());
        tmPanel.add(maxLabel);
        tmPanel.add(max_tm);
        a("Tm Min:", tmPanel, true).setToolTipText(min_tm.getToolTipText());

        GPanel gcPanel = new GPanel();
        gcPanel.setLayout(new BoxLayout(gcPanel, BoxLayout.X_AXIS));
        gcPanel.add(min_gc);
        optLabel = new GLabel(" Optimal:", SwingConstants.RIGHT);
        optLabel.setToolTipText(opt_gc.getToolTipText());
        gcPanel.add(optLabel);
        gcPanel.add(opt_gc);
        maxLabel = new GLabel(" Max:", SwingConstants.RIGHT);
        maxLabel.setToolTipText(max_gc.getToolTipText());
        gcPanel.add(maxLabel);
        gcPanel.add(max_gc);
        a("%GC Min:", gcPanel, true).setToolTipText(min_gc.getToolTipText());

        GPanel producttmPanel = new GPanel();
        producttmPanel.setLayout(new BoxLayout(producttmPanel, BoxLayout.X_AXIS));
        producttmPanel.add(product_min_tm);
        optLabel = new GLabel(" Optimal:", SwingConstants.RIGHT);
        optLabel.setToolTipText(product_opt_tm.getToolTipText());
        producttmPanel.add(optLabel);
        producttmPanel.add(product_opt_tm);
        maxLabel = new GLabel(" Max:", SwingConstants.RIGHT);
        maxLabel.setToolTipText(product_max_tm.getToolTipText());
        producttmPanel.add(maxLabel);
        producttmPanel.add(product_max_tm);
        a("Product Tm Min:", producttmPanel, true).setToolTipText(product_min_tm.getToolTipText());

        a();

        // Two-value rows use BorderLayout with a 3-pixel horizontal gap: the first spinner sits
        // WEST, a right-aligned caption sits in the centre, and the second spinner sits EAST. The
        // caption carries the EAST spinner's tooltip, and the row's own text describes the WEST
        // spinner.
        GPanel diffPanel = new GPanel(new BorderLayout(3, 0));
        diffPanel.add(maxdiff_tm, BorderLayout.WEST);

        GLabel lab = new GLabel("GC Clamp:", SwingConstants.RIGHT);
        lab.setToolTipText(gcClamp.getToolTipText());
        diffPanel.add(lab, BorderLayout.CENTER);
        diffPanel.add(gcClamp, BorderLayout.EAST);
        a("Max Tm Difference:", diffPanel, true).setToolTipText(maxdiff_tm.getToolTipText());

        // In this row selfAny is placed WEST under the row text, and selfEnd is placed EAST after
        // the centre caption.
        GPanel dimerPanel = new GPanel(new BorderLayout(3, 0));
        dimerPanel.add(selfAny, BorderLayout.WEST);
        lab = new GLabel("Max Primer-Dimer Score:", SwingConstants.RIGHT);
        lab.setToolTipText(selfEnd.getToolTipText());
        dimerPanel.add(lab, BorderLayout.CENTER);
        dimerPanel.add(selfEnd, BorderLayout.EAST);
        a("Max Hairpin Score:", dimerPanel, true).setToolTipText(selfAny.getToolTipText());

        GPanel polyXPanel = new GPanel(new BorderLayout(3, 0));
        polyXPanel.add(maxPolyX, BorderLayout.WEST);
        lab = new GLabel("Max 3' Stability:", SwingConstants.RIGHT);
        lab.setToolTipText(maxEndStability.getToolTipText());
        polyXPanel.add(lab, BorderLayout.CENTER);
        polyXPanel.add(maxEndStability, BorderLayout.EAST);
        a("Max Poly-X:", polyXPanel, true).setToolTipText(maxPolyX.getToolTipText());

        // Right-aligned flow so the checkbox and the penalty spinner sit together at the right
        // edge.
        GPanel insideTargetPanel = new GPanel(new FlowLayout(FlowLayout.RIGHT));
        insideTargetPanel.add(this.allowInside);
        insideTargetPanel.add(insidePenalty);
        a(insideTargetPanel);

        JButton weightsButton = new GButton(new AbstractAction("Primer Picking Weights...") {
            public void actionPerformed(ActionEvent e) {
                // The event source becomes the dialog parent only when it is a Component;
                // otherwise null is passed.
                Object source = e.getSource();
                Component dialogParent = null;
                if (source instanceof Component) {
                    dialogParent = (Component) source;
                }
                // Uses AdvancedPrimerInput.this to reach the outer panel's ObjectivePrimerInput
                // from inside the anonymous action.
                Dialogs.a(new Dialogs.DialogOptions(dialogParent, Dialogs.b, "Primer Picking Weights", -1), getObjectiveInput(AdvancedPrimerInput .this));
            }
        });
        weightsButton.setToolTipText("Change the weight of parameters used to decide which primers and DNA probes are best");
        a(weightsButton, false);
    }

    /**
     * Static accessor used by the weights action; it returns the instance made in the constructor,
     * so it is non-null for any constructed panel.
     */
    public static ObjectivePrimerInput getObjectiveInput(AdvancedPrimerInput input) {
        return input.objectiveInput;
    }
}
