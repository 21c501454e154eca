/*
 * Options for finding restriction sites, built on the shared enzyme table with no preselected
 * enzyme-set documents. The options are reported invalid when no enzyme is selected. The main
 * panel holds the enzyme chooser, the length and hit filters and a live count. The advanced panel
 * shows the table with a button for saving the chosen enzymes.
 */
package com.nordedex.plugins.restrictionAnalysis.options;

import com.nordedex.components.OptionsPanel;
import com.nordedex.plugins.restrictionAnalysis.RestrictionAnalysisPlugin;

import java.awt.BorderLayout;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class RestrictionSiteFinderOptions extends RestrictionAnalysisOptions {

    public RestrictionSiteFinderOptions() {
        super(Collections.emptyList());
    }

    @Override
    public String verifyOptionsAreValid() {
        // An empty selection yields an error message; null is returned when at least one enzyme is
        // selected.
        if(getSelectedEnzymeSet().isEmpty()) {
            return "You must select at least one restriction enzyme to use.";
        } else {
            return null;
        }
    }

    public synchronized JPanel createAdvancedPanel() {
        final JScrollPane p = new JScrollPane(enzymeTable);
        final JPanel pl = new JPanel(new BorderLayout());
        final JPanel bl = new JPanel();
        final JButton saveButton = new JButton("Save Selected Enzymes", RestrictionAnalysisPlugin.enzymeSetIcon.getIcon16());
        // The save button is enabled only for a partial selection; because allSelected counts the
        // unfiltered list, it is also enabled when every visible row is selected but some enzymes
        // are filtered out.
        ListSelectionListener listener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent listSelectionEvent) {

                final boolean enabled;
                synchronized(RestrictionSiteFinderOptions.this) {
                    enabled = !(noneSelected() || allSelected());
                }
                saveButton.setEnabled(enabled);
            }
        };
        this.enzymeTable.getSelectionModel().addListSelectionListener(listener);
        // The direct call sets the button's initial state.
        listener.valueChanged(null);

        saveButton.addActionListener(new RestrictionSiteFinderOptions$SaveEnzymesAction(this));
        pl.add(p, BorderLayout.CENTER);
        bl.add(saveButton);
        pl.add(bl, BorderLayout.SOUTH);
        return pl;
    }

    @Override
    public JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel();

        panel.addComponentWithLabel(this.candidateEnzymesOption.getLabel(), this.candidateEnzymesOption.getComponent(), false);
        panel.addSeparator();
        panel.addComponentWithAlignment(this.createCutterPanel(), false, 17);

        // Create the hitters panel
        panel.addComponentWithAlignment(this.createHitterPanel(), false, 17);
        final JLabel countLabel = new JLabel();
        countLabel.setBorder(new EmptyBorder(5, 0, 0, 0));
        // Shows how many rows are selected, updated on every selection change and once straight
        // away, e.g. "1 enzyme selected" or "4 enzymes selected".
        final ListSelectionListener listener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent listSelectionEvent) {
                final int numSelected = getSelectedCount();
                String nEnzymes = numSelected == 1 ? "" : "s";
                countLabel.setText(numSelected + " enzyme" + nEnzymes + " selected");
            }
        };
        this.enzymeTable.getSelectionModel().addListSelectionListener(listener);
        listener.valueChanged(null);
        panel.addComponentWithAlignment(countLabel, false, 10);

        return panel;
    }
}
