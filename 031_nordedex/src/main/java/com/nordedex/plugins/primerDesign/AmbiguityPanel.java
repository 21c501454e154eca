/*
 * Lays out a Swing panel of Primer3 controls whose contents depend on whether the options are in
 * testing mode. Every control comes from the option map passed in, so the panel only arranges and
 * sizes components that the options already own. In non-testing mode, row 0 holds the degeneracy
 * checkbox and spinner. In testing mode, row 1 holds the non-matching-sequence controls and a
 * button. The button opens a separate dialog for the mismatch-region percentages, and it is
 * enabled only while its checkbox option is on. The inverse-primers checkbox goes on row 2 in both
 * modes.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

/**
 * Controls the ambiguity, mismatch and inverse primer options of Primer3.
 */
public class AmbiguityPanel extends OptionsPanel{

    /**
     * Spinners for the percentage window where mismatches are limited; they are assigned only in
     * testing mode and stay null otherwise.
     */
    private JSpinner from;
    private JSpinner to;

    /**
     * Looks up controls by fixed key, so the map must contain every key that the chosen branch
     * uses, plus INVERSE_PRIMERS in both modes. The integer keys must map to IntegerOption and
     * LIMIT_MISMATCH_REGION to BooleanOption, or the casts fail.
     */
    public AmbiguityPanel(Primer3Options options, final HashMap<String, Options.Option> optionsMap) {
        super();
        setLayout(new GridBagLayout());
        this.setBorder(new EmptyBorder(6,0,3,0));

        GridBagConstraints gbc = new GridBagConstraints();

        // Testing mode replaces the degeneracy controls with the mismatch controls, so only one of
        // the two groups is ever added.
        if(!options.isTesting()){
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.WEST;
            JComponent primersWithAmbiguityCodeCheckBox = optionsMap.get("MAXIMUM_DEGENERACY_ENABLE").getComponent();
            add(primersWithAmbiguityCodeCheckBox, gbc);

            // A throwaway three-column text field supplies a preferred size, giving the spinner
            // roughly three characters of width instead of its default.
            JTextField widthTestField = new JTextField(3);
            Options.IntegerOption maximumDegeneracyOption = (Options.IntegerOption)optionsMap.get("MAXIMUM_DEGENERACY");
            JSpinner maximumDegeneracySpinner = maximumDegeneracyOption.getComponent();
            maximumDegeneracySpinner.setPreferredSize(widthTestField.getPreferredSize());
            maximumDegeneracySpinner.setMinimumSize(widthTestField.getPreferredSize());
            gbc.gridx = 1;
            gbc.anchor = GridBagConstraints.CENTER;
            add(maximumDegeneracySpinner, gbc);
        } else {
            // This panel is never added to the main layout; the dialog opened by the button below
            // displays it.
            final JPanel limitMismatchWindowPanel = new JPanel(new BorderLayout());
            JPanel headerPanel = new JPanel(new GridLayout(2,1));
            JPanel spinnerPanel = new JPanel(new FlowLayout());
            spinnerPanel.add(((Options.BooleanOption)optionsMap.get("LIMIT_MISMATCH_REGION")).getComponent());
            JPanel spinnerRow = new JPanel(new FlowLayout());
            JTextField minimiseMismatchesField = new JTextField(3);
            Options.IntegerOption fromPercent = (Options.IntegerOption)optionsMap.get("MISMATCHES_FROM_PERCENT");
            from = fromPercent.getComponent();
            from.setPreferredSize(minimiseMismatchesField.getPreferredSize());
            from.setMinimumSize(minimiseMismatchesField.getPreferredSize());
            spinnerRow.add(from);
            spinnerRow.add(new JLabel("% and "));
            Options.IntegerOption toPercent = (Options.IntegerOption)optionsMap.get("MISMATCHES_TO_PERCENT");
            to = toPercent.getComponent();
            to.setPreferredSize(minimiseMismatchesField.getPreferredSize());
            to.setMinimumSize(minimiseMismatchesField.getPreferredSize());
            spinnerRow.add(to);
            spinnerRow.add(new JLabel("% of primer length."));
            headerPanel.add(spinnerPanel);
            headerPanel.add(spinnerRow);
            limitMismatchWindowPanel.add(headerPanel, BorderLayout.NORTH);

            JTextField widthTestField = new JTextField(3);
            Options.IntegerOption maximumNonMatchingOption = (Options.IntegerOption)optionsMap.get("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES");
            JSpinner maximumNonMatchingSpinner = maximumNonMatchingOption.getComponent();

            maximumNonMatchingSpinner.setPreferredSize(widthTestField.getPreferredSize());
            maximumNonMatchingSpinner.setMinimumSize(widthTestField.getPreferredSize());
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.anchor = GridBagConstraints.WEST;
            add(optionsMap.get("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES_ENABLE").getComponent(), gbc);

            gbc.gridx = 1;
            gbc.anchor = GridBagConstraints.CENTER;
            add(maximumNonMatchingSpinner, gbc);

            // The dialog options are built once and reused on every click, with this panel as the
            // dialog's owner.
            final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Mismatch Options", this, Dialogs.DialogIcon.NO_ICON);
            AbstractAction action = new AbstractAction("Mismatch Options") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Dialogs.showDialog(dialogOptions, limitMismatchWindowPanel);
                }
            };

            final JButton mismatchOptionTrigger = new JButton(action);
            mismatchOptionTrigger.setToolTipText("Control the region where mismatches occur in your primers");

            gbc.gridx = 2;
            gbc.anchor = GridBagConstraints.EAST;
            add(mismatchOptionTrigger, gbc);

            // Starts disabled, but the listener call below immediately replaces this with the
            // checkbox option's current value.
            mismatchOptionTrigger.setEnabled(false);
            SimpleListener listener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    boolean enabled = (Boolean)optionsMap.get("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES_ENABLE").getValue();
                    mismatchOptionTrigger.setEnabled(enabled);
                }
            };
            optionsMap.get("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES_ENABLE").addChangeListener(listener);
            // Runs the listener once by hand so the button matches the stored option value before
            // any change event fires.
            listener.objectChanged();
        }

        // The cast requires the INVERSE_PRIMERS component to be a JCheckBox; row 2 sits below both
        // row 0 and row 1, whichever branch ran.
        JCheckBox inverseCheckBox = (JCheckBox)optionsMap.get("INVERSE_PRIMERS").getComponent();
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.anchor = GridBagConstraints.WEST;
        add(inverseCheckBox, gbc);
        inverseCheckBox.setToolTipText(OptionHelp.getTooltip("INVERSE_PRIMERS"));
    }

}
