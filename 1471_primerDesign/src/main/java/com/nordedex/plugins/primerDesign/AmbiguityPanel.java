/*
 * Builds the Swing options panel for primer ambiguity and mismatch settings from components
 * already owned by the supplied option map. Outside test mode it adds a degeneracy row through the
 * options object, and only when a maximum-degeneracy option exists. In test mode it builds a row
 * with an enable checkbox, a spinner for non-matching sequences and a button that opens the
 * mismatch-region settings in a dialog. The button is enabled only while the enable option is
 * true. Both modes end with the inverse-primers checkbox, so every key read in the chosen mode
 * must be in the map, or the component lookup fails with a NullPointerException.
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
    /**
     * Assigned only inside getMismatchOptionsPanel, so they stay null when the panel is built
     * outside test mode.
     */
    private JSpinner from;
    private JSpinner to;

    public AmbiguityPanel(final Primer3Options options, final HashMap<String, Options.Option> optionMap) {
        setLayout(new GridBagLayout());
        setBorder(new EmptyBorder(6, 0, 3, 0));

        if(!options.isTestMode()) {
            // The cast of a missing entry is still null, so the degeneracy row is skipped when the
            // map has no maximum-degeneracy option.
            if((Options.IntegerOption)optionMap.get("MAXIMUM_DEGENERACY") != null) {
                options.addDegeneracyRow(this, false);
            }
        }
        else {
            // Sizes every spinner here to the width of a three-column text field, so it stays
            // narrow instead of stretching with the layout.
            final Dimension preferredSize = new JTextField(3).getPreferredSize();

            // Built once, before the button exists, and the same panel is shown each time the
            // dialog opens, so edits made in it go straight to the shared option components.
            final JPanel mismatchOptionsPanel = getMismatchOptionsPanel(optionMap, preferredSize);

            JSpinner maxNonMatching = (JSpinner)((Options.IntegerOption)optionMap.get("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES")).getComponent();
            maxNonMatching.setPreferredSize(preferredSize);
            maxNonMatching.setMinimumSize(preferredSize);

            Box spinnerAndButtonPanel = Box.createHorizontalBox();
            spinnerAndButtonPanel.add(optionMap.get("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES_ENABLE").getComponent());
            spinnerAndButtonPanel.add(maxNonMatching);
            spinnerAndButtonPanel.add(Box.createHorizontalStrut(8));

            final Dialogs.DialogOptions dialogOption = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Mismatch Options", this, Dialogs.DialogIcon.NO_ICON);
            JButton button = new JButton(new AbstractAction("Mismatch Options") {
                public void actionPerformed(ActionEvent e) {
                    Dialogs.showDialog(dialogOption, mismatchOptionsPanel);
                }
            });
            button.setToolTipText("Control the region where mismatches occur in your primers");
            // Starts disabled; the call to the listener below sets the real state from the enable
            // option.
            button.setEnabled(false);
            spinnerAndButtonPanel.add(button);

            addSpanningComponent(spinnerAndButtonPanel);

            final JButton finalButton = button;
            SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    finalButton.setEnabled((Boolean) ((Options.BooleanOption)optionMap.get("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES_ENABLE")).getValue());
                }
            };

            optionMap.get("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES_ENABLE").addChangeListener(listener);
            // Run once by hand because the listener only reacts to later changes, and without this
            // the button would stay disabled even when the option starts enabled.
            listener.objectChanged();
        }

        // Added in both modes, after the mode-specific rows, so it is always the last row of the
        // panel.
        JCheckBox inverseForPcr = (JCheckBox)optionMap.get("INVERSE_PRIMERS").getComponent();
        addSpanningComponent(inverseForPcr, false, GridBagConstraints.WEST);

        inverseForPcr.setToolTipText(Primer3Descriptions.getDescription("INVERSE_PRIMERS"));
    }

    /**
     * Lays out three rows in a single-column grid: the limit-region checkbox, the from/to percent
     * spinners with their labels, and the annotate-mismatches checkbox. Placing the grid at the
     * north of a border layout keeps the rows at their preferred height inside the dialog.
     */
    private JPanel getMismatchOptionsPanel(HashMap<String, Options.Option> optionMap, Dimension preferredSize) {
        JPanel panelMismatches = new JPanel(new BorderLayout());


        JPanel genericOptions = new JPanel(new GridLayout(3,1));
        
        JPanel panelMatch = new JPanel(new FlowLayout());
        JPanel panelSpinners = new JPanel(new FlowLayout());
        JPanel panelAnnotate = new JPanel(new FlowLayout());

        panelMatch.add(((Options.BooleanOption)optionMap.get("LIMIT_MISMATCH_REGION")).getComponent());

        from = (JSpinner)((Options.IntegerOption)optionMap.get("MISMATCHES_FROM_PERCENT")).getComponent();
        from.setPreferredSize(preferredSize);
        from.setMinimumSize(preferredSize);
        panelSpinners.add(from);
        panelSpinners.add(new JLabel("% and "));
        to = (JSpinner)((Options.IntegerOption)optionMap.get("MISMATCHES_TO_PERCENT")).getComponent();
        to.setPreferredSize(preferredSize);
        to.setMinimumSize(preferredSize);
        panelSpinners.add(to);
        panelSpinners.add(new JLabel("% of primer length."));

        panelAnnotate.add(((Options.BooleanOption)optionMap.get("ANNOTATE_MISMATCHES")).getComponent());

        genericOptions.add(panelMatch);
        genericOptions.add(panelSpinners);
        genericOptions.add(panelAnnotate);

        panelMismatches.add(genericOptions, BorderLayout.NORTH);

        return panelMismatches;
    }
}
