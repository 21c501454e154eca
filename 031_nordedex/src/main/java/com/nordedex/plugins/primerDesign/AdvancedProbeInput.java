/*
 * Builds the DNA probe settings panel: size, melting temperature and GC rows of min, optimal and
 * max spinners, a hairpin and primer-dimer row, a poly-X row, and a button for a weights dialog.
 * The constructor fetches each spinner from opts by its PRIMER_INTERNAL_OLIGO_ key. It gives every
 * integer and double spinner a common width and a description from Tooltips, then adds the rows.
 * The ObjectiveProbeInput built from ht in the constructor is what the weights dialog receives,
 * reached through getObjectiveInput.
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
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSpinner;

/**
 * Panel for advanced DNA Probe design options.
 */
public class AdvancedProbeInput extends OptionsPanel {
    /**
     * The twelve spinners looked up from opts. Size, Tm and GC are stored as min, max, optimal
     * rather than in on-screen order, so any code that indexes into this array must follow this
     * order.
     */
    public JSpinner[] components;
    /**
     * One instance per panel; every click of the weights button passes this same object.
     */
    private ObjectiveProbeInput objectiveInput;
    /**
     * opts must map each key below to an option of the type it is cast to, and ints and dubs must
     * hold only integer and double options; otherwise the casts throw.
     */
    public AdvancedProbeInput(HashMap opts, ArrayList ints, ArrayList dubs, HashMap ht) {
        this.objectiveInput = new ObjectiveProbeInput(ht);
        JSpinner min_size = ((Options.IntegerOption) opts.get("PRIMER_INTERNAL_OLIGO_MIN_SIZE")).getComponent();
        JSpinner max_size = ((Options.IntegerOption) opts.get("PRIMER_INTERNAL_OLIGO_MAX_SIZE")).getComponent();
        JSpinner opt_size = ((Options.IntegerOption) opts.get("PRIMER_INTERNAL_OLIGO_OPT_SIZE")).getComponent();
        JSpinner maxPolyX = ((Options.IntegerOption) opts.get("PRIMER_INTERNAL_OLIGO_MAX_POLY_X")).getComponent();

        JSpinner min_tm = ((Options.DoubleOption) opts.get("PRIMER_INTERNAL_OLIGO_MIN_TM")).getComponent();
        JSpinner opt_tm = ((Options.DoubleOption) opts.get("PRIMER_INTERNAL_OLIGO_OPT_TM")).getComponent();
        JSpinner max_tm = ((Options.DoubleOption) opts.get("PRIMER_INTERNAL_OLIGO_MAX_TM")).getComponent();
        JSpinner min_gc = ((Options.DoubleOption) opts.get("PRIMER_INTERNAL_OLIGO_MIN_GC")).getComponent();
        JSpinner opt_gc = ((Options.DoubleOption) opts.get("PRIMER_INTERNAL_OLIGO_OPT_GC_PERCENT")).getComponent();
        JSpinner max_gc = ((Options.DoubleOption) opts.get("PRIMER_INTERNAL_OLIGO_MAX_GC")).getComponent();
        JSpinner selfAny = ((Options.DoubleOption) opts.get("PRIMER_INTERNAL_OLIGO_SELF_ANY")).getComponent();
        JSpinner selfEnd = ((Options.DoubleOption) opts.get("PRIMER_INTERNAL_OLIGO_SELF_END")).getComponent();
        // Only measured: its 6-column preferred width becomes the width of every spinner.
        GTextField text = new GTextField(6);
        // Each integer option is resized first and then given a description looked up in Tooltips
        // by the option's name.
        for (Object o : ints) {
            JSpinner spinner = ((Options.IntegerOption) ((Options.Option) o)).getComponent();
            // Capping the maximum width as well stops BoxLayout rows from widening the spinner;
            // the spinner keeps its own height.
            spinner.setPreferredSize(new Dimension((int) text.getPreferredSize().getWidth(), (int) spinner.getPreferredSize().getHeight()));
            spinner.setMaximumSize(new Dimension((int) text.getPreferredSize().getWidth(), (int) spinner.getPreferredSize().getHeight()));
            ((Options.Option) o).setDescription(Tooltips.getTooltip(((Options.Option) o).getName()));
        }
        Object obj;
        // Same resizing and description lookup for the double options; obj only carries the
        // current element.
        for (Object o : dubs) {
            obj = o;
            JSpinner spinner = ((Options.DoubleOption) (Options.Option) obj).getComponent();
            spinner.setPreferredSize(new Dimension((int) text.getPreferredSize().getWidth(), (int) spinner.getPreferredSize().getHeight()));
            spinner.setMaximumSize(new Dimension((int) text.getPreferredSize().getWidth(), (int) spinner.getPreferredSize().getHeight()));
            ((Options.Option) obj).setDescription(Tooltips.getTooltip(((Options.Option) obj).getName()));
        }
        this.components = new JSpinner[] {min_size, max_size, opt_size, min_tm, opt_tm, max_tm, min_gc, max_gc, opt_gc, selfEnd, selfAny, maxPolyX};
        GPanel lenPanel = new GPanel();
        lenPanel.setLayout(new BoxLayout(lenPanel, BoxLayout.X_AXIS));
        lenPanel.add(min_size);
        // Alignment 4 is SwingConstants.RIGHT, so these labels are right-aligned; each copies the
        // tooltip of the spinner placed after it.
        JLabel optLabel = new GLabel(" Optimal:", 4);
        optLabel.setToolTipText(opt_size.getToolTipText());
        lenPanel.add(optLabel);
        lenPanel.add(opt_size);
        JLabel maxLabel = new GLabel(" Max:", 4);
        maxLabel.setToolTipText(max_size.getToolTipText());
        lenPanel.add(maxLabel);
        lenPanel.add(max_size);
        // The min spinner's tooltip is set on the component returned by this call, since the row
        // has no separate label for it.
        a("Size Min:", lenPanel, true).setToolTipText(min_size.getToolTipText());
        GPanel tmPanel = new GPanel();
        tmPanel.setLayout(new BoxLayout(tmPanel, BoxLayout.X_AXIS));
        tmPanel.add(min_tm);
        optLabel = new GLabel(" Optimal:", 4);
        optLabel.setToolTipText(opt_tm.getToolTipText());
        tmPanel.add(optLabel);
        tmPanel.add(opt_tm);
        maxLabel = new GLabel(" Max:", 4);
        maxLabel.setToolTipText(max_tm.getToolTipText());
        tmPanel.add(maxLabel);
        tmPanel.add(max_tm);
        a("Tm Min:", tmPanel, true).setToolTipText(min_tm.getToolTipText());
        GPanel gcPanel = new GPanel();
        gcPanel.setLayout(new BoxLayout(gcPanel, BoxLayout.X_AXIS));
        gcPanel.add(min_gc);
        optLabel = new GLabel(" Optimal:", 4);
        optLabel.setToolTipText(opt_gc.getToolTipText());
        gcPanel.add(optLabel);
        gcPanel.add(opt_gc);
        maxLabel = new GLabel(" Max:", 4);
        maxLabel.setToolTipText(max_gc.getToolTipText());
        gcPanel.add(maxLabel);
        gcPanel.add(max_gc);
        a("%GC Min:", gcPanel, true).setToolTipText(min_gc.getToolTipText());
        a();
        // BorderLayout with a 3-pixel gap: selfAny sits WEST under the row text, a right-aligned
        // caption carrying selfEnd's tooltip sits in the centre, and selfEnd sits EAST.
        GPanel dimerPanel = new GPanel(new BorderLayout(3, 0));
        dimerPanel.add(selfAny, BorderLayout.WEST);
        JLabel lab = new GLabel("Max Primer-Dimer Score:", 4);
        lab.setToolTipText(selfEnd.getToolTipText());
        dimerPanel.add(lab, BorderLayout.CENTER);
        dimerPanel.add(selfEnd, BorderLayout.EAST);
        a("Max Hairpin Score:", dimerPanel, true).setToolTipText(selfAny.getToolTipText());
        // Only maxPolyX is in this panel, placed WEST, so BorderLayout keeps it at its preferred
        // width instead of filling the row.
        GPanel polyXPanel = new GPanel(new BorderLayout(3, 0));
        polyXPanel.add(maxPolyX, BorderLayout.WEST);
        a("Max Poly-X:", polyXPanel, true).setToolTipText(maxPolyX.getToolTipText());
        JButton weightsButton = new GButton(new AbstractAction("DNA Probe Picking Weights...") {
            public void actionPerformed(ActionEvent e) {
                Object source = e.getSource();
                // The dialog parent is the event source when that source is a Component, otherwise
                // null.
                Component dialogParent = null;
                if (source instanceof Component) {
                    dialogParent = (Component) source;
                }
                Dialogs.a(new Dialogs.DialogOptions(dialogParent, Dialogs.b, "DNA Probe Picking Weights", -1), AdvancedProbeInput.getObjectiveInput(AdvancedProbeInput.this));
            }
        });
        weightsButton.setToolTipText("Change the weight of parameters used to decide which primers and DNA probes are best");
        a(weightsButton, false);
    }

    /**
     * Static accessor used by the weights action; it returns the instance made in the constructor.
     */
    public static ObjectiveProbeInput getObjectiveInput(AdvancedProbeInput input) {
        return input.objectiveInput;
    }
}
