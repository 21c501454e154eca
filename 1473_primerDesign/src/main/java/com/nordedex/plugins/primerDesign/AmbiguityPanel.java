/*
 * Builds the options-panel section for ambiguity and mismatch settings, with rows that depend on
 * whether the primer options are a test task. Outside test tasks it adds a degeneracy row through
 * Primer3Options, but only when the options map has a MAXIMUM_DEGENERACY entry. In test tasks it
 * lays out an enable checkbox, a count spinner and a button that opens a modal dialog holding the
 * mismatch-region spinners. Both paths end with the INVERSE_PRIMERS checkbox. The from and to
 * fields keep the two percent spinners that are placed in that dialog.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

public class AmbiguityPanel extends OptionsPanel {
    private JSpinner from;
    private JSpinner to;

    public AmbiguityPanel(Primer3Options options, HashMap<String, Options.Option> optionsMap) {
        setLayout(new GridBagLayout());
        setBorder(new EmptyBorder(6, 0, 3, 0));
        if (!options.isTestTask()) {
            // Only the presence of the map entry matters here: a missing key leaves the panel
            // without a degeneracy row.
            if ((Options.IntegerOption) optionsMap.get("MAXIMUM_DEGENERACY") != null) {
                options.addDegeneracyRow(this, false);
            }
        } else {
            // The preferred size of a three-column text field becomes the fixed size of every
            // spinner, so they line up at the same narrow width.
            Dimension preferredSize = new JTextField(3).getPreferredSize();
            // The dialog panel is built once, and the same instance is shown each time the button
            // is pressed.
            final JPanel mismatchOptionsPanel = getMismatchOptionsPanel(optionsMap, preferredSize);

            // The cast needs the option's component to be a JSpinner. Setting both the preferred
            // and the minimum size keeps the layout from shrinking it below three columns.
            JSpinner spinnerComp = (JSpinner) ((Options.IntegerOption) optionsMap.get("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES")).getComponent();
            spinnerComp.setPreferredSize(preferredSize);
            spinnerComp.setMinimumSize(preferredSize);
            Box box = Box.createHorizontalBox();
            box.add(optionsMap.get("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES_ENABLE").getComponent());
            box.add(spinnerComp);
            box.add(Box.createHorizontalStrut(8));
            final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Mismatch Options", this, Dialogs.DialogIcon.NO_ICON);
            final JButton button = new JButton(new AbstractAction("Mismatch Options") {
                public void actionPerformed(ActionEvent e) {
                    Dialogs.showDialog(dialogOptions, mismatchOptionsPanel);
                }
            });
            button.setToolTipText("Control the region where mismatches occur in your primers");
            // The button starts disabled, and the direct listener call below sets its real state.
            button.setEnabled(false);
            box.add(button);
            addSpanningComponent(box);

            // Keeps the button enabled only while the enable checkbox option reads true.
            SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    button.setEnabled((Boolean) ((Options.BooleanOption) optionsMap.get("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES_ENABLE")).getValue());
                }
            };
            optionsMap.get("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES_ENABLE").addChangeListener(listener);
            // Called once directly so the button matches the option's current value before any
            // change event fires.
            listener.objectChanged();
        }

        // Added on both branches, left-aligned and spanning the full row.
        JCheckBox c = (JCheckBox)optionsMap.get("INVERSE_PRIMERS").getComponent();
        addSpanningComponent(c, false, GridBagConstraints.WEST);
        c.setToolTipText(PrimerSettingDescriptions.getDescription("INVERSE_PRIMERS"));
    }


    /**
     * Stacks three rows in a 3x1 grid: the limit-region checkbox, then "from % and to % of primer
     * length", then an empty row. It assigns the from and to fields as a side effect. The grid
     * sits at NORTH of a BorderLayout, so any extra dialog height stays below the rows.
     */
    private JPanel getMismatchOptionsPanel(HashMap<String, Options.Option> optionsMap, Dimension spinnerPreferredSize) {
        JPanel panel = new JPanel(new BorderLayout());
        JPanel subpanel1 = new JPanel(new GridLayout(3, 1));
        JPanel subpanel5 = new JPanel(new FlowLayout());
        JPanel subpanel2 = new JPanel(new FlowLayout());
        JPanel subpanel3 = new JPanel(new FlowLayout());
        subpanel5.add(((Options.BooleanOption) optionsMap.get("LIMIT_MISMATCH_REGION")).getComponent());
        subpanel2.add(from = (JSpinner) ((Options.IntegerOption) optionsMap.get("MISMATCHES_FROM_PERCENT")).getComponent());
        from.setPreferredSize(spinnerPreferredSize);
        from.setMinimumSize(spinnerPreferredSize);
        subpanel2.add(new JLabel("% and "));

        subpanel2.add(to = (JSpinner) ((Options.IntegerOption) optionsMap.get("MISMATCHES_TO_PERCENT")).getComponent());
        to.setPreferredSize(spinnerPreferredSize);
        to.setMinimumSize(spinnerPreferredSize);
        subpanel2.add(new JLabel("% of primer length."));
        subpanel1.add(subpanel5);
        subpanel1.add(subpanel2);
        subpanel1.add(subpanel3);

        panel.add(subpanel1, BorderLayout.NORTH);
        return panel;
    }
}
