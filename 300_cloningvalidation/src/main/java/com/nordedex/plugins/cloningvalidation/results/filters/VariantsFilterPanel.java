/*
 * Builds the variants section of the results filter: "Without variants" or "With variants" radio
 * buttons, plus an indented include/exclude silent mutations pair that appears only while "With
 * variants" is selected. Item listeners rebuild the options panel and call filterChanged.
 * applyFilter turns the current selection into a variants filter on the view. buildPanel creates
 * every component, so it must run before the layout methods or onComponentAdded.
 */
package com.nordedex.plugins.cloningvalidation.results.filters;

import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.plugins.cloningvalidation.results.CloningValidationResultsPanel;
import com.nordedex.plugins.cloningvalidation.results.CloningValidationResultsView;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class VariantsFilterPanel extends FilterPanel {

    JRadioButton withoutVariantsButton;
    JRadioButton withVariantsButton;

    JPanel optionsPanel;

    JLabel variantsLabel;

    JRadioButton includeSilentButton;
    JRadioButton excludeSilentButton;
    JPanel silentOptionsPanel;

    /**
     * Read in onComponentAdded to decide whether "With variants" is disabled and the zero-variants
     * alert is shown.
     */
    boolean hasVariants;
    
    AlertPanel alertPanel;

    public VariantsFilterPanel(CloningValidationResultsPanel resultsPane, boolean hasVariants) {
        super(resultsPane);
        this.hasVariants = hasVariants;
    }

    @Override
    protected JPanel buildPanel() {

        variantsLabel = new JLabel("VARIANTS");
        variantsLabel.setForeground(UI.General.getTextSecondaryColor());
        optionsPanel = new JPanel();
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));

        ButtonGroup variantsGroup = new ButtonGroup();

        withoutVariantsButton = new JRadioButton("Without variants");
        withVariantsButton = new JRadioButton("With variants");

        variantsGroup.add(withoutVariantsButton);
        variantsGroup.add(withVariantsButton);

        withoutVariantsButton.setSelected(true); //without variants is the default

        includeSilentButton = new JRadioButton("Include silent mutations");
        excludeSilentButton = new JRadioButton("Exclude silent mutations");

        ButtonGroup silentMutationsGroup = new ButtonGroup();
        silentMutationsGroup.add(includeSilentButton);
        silentMutationsGroup.add(excludeSilentButton);

        includeSilentButton.setSelected(true);

        silentOptionsPanel = new JPanel();
        silentOptionsPanel.setLayout(new BoxLayout(silentOptionsPanel, BoxLayout.X_AXIS));

        includeSilentButton.setAlignmentX(0);
        excludeSilentButton.setAlignmentX(0);

        final JPanel silentOptionsPanelRight = new JPanel();
        silentOptionsPanelRight.setLayout(new BoxLayout(silentOptionsPanelRight, BoxLayout.Y_AXIS));
        silentOptionsPanelRight.add(includeSilentButton);
        silentOptionsPanelRight.add(excludeSilentButton);
        // The 10-pixel rigid area before the buttons indents the silent options under "With
        // variants".
        silentOptionsPanel.add(Box.createRigidArea(new Dimension(10,0)));
        silentOptionsPanel.add(silentOptionsPanelRight);
        silentOptionsPanel.setAlignmentX(0);

        // Listeners are added only after the default selections, so those setSelected calls fire
        // no item events. Deselecting this button collapses the silent options through
        // layoutVariantsOff.
        withVariantsButton.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    layoutVariantsOn();
                } else {
                    layoutVariantsOff();
                }
            }
        });

        // Only selection is handled here, because deselecting this button is covered by the other
        // listener through layoutVariantsOn.
        withoutVariantsButton.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    filterChanged();
                }
            }
        });



        // BoxLayout lines up children by alignmentX, so every row uses left alignment, the same
        // value as the 0 used above.
        withoutVariantsButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        withVariantsButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        variantsLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        alertPanel = new AlertPanel();
        alertPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Starts collapsed to match the default selection, which also calls filterChanged once
        // while building.
        layoutVariantsOff();

        return optionsPanel;
    }

    @Override
    protected boolean canApply() {
        // Every combination of selections is valid, so the filter can always be applied.
        return true;
    }

    /**
     * Clears the panel and re-adds the rows in a fixed order: heading, 10-pixel gap, both choice
     * buttons, then the alert panel.
     */
    private void layoutVariantsOff() {
        optionsPanel.removeAll();
        optionsPanel.add(variantsLabel);
        optionsPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        optionsPanel.add(withoutVariantsButton);
        optionsPanel.add(withVariantsButton);
        optionsPanel.add(alertPanel);
        refreshPanel();
        filterChanged();
    }

    private void layoutVariantsOn() {

        optionsPanel.removeAll();
        // Reuses layoutVariantsOff for the base rows, then appends the silent options below the
        // alert panel.
        layoutVariantsOff();
        optionsPanel.add(silentOptionsPanel);
        refreshPanel();
        filterChanged();
    }

    @Override
    protected void applyFilter(CloningValidationResultsView view) {
        // The silent-mutation buttons have no listener and are read only here. For example, "With
        // variants" with "Exclude silent mutations" gives WithVariantsFilter(false).
        if(withoutVariantsButton.isSelected()) {
            view.setVariantsFilter(new CloningValidationResultsView.WithoutVariantsFilter());
        } else {
            view.setVariantsFilter(new CloningValidationResultsView.WithVariantsFilter(includeSilentButton.isSelected()));
        }
    }

    @Override
    protected void removeFilter(final CloningValidationResultsView view) {
        view.setVariantsFilter(null);
    }

    @Override
    public void onComponentAdded(final JComponent component) {
        // With no variants, only the default "Without variants" remains selectable.
        if(!hasVariants) {
            withVariantsButton.setEnabled(false);
            alertPanel.showAlert("0 variants detected", null, AlertPanel.AlertLevel.INFO);
        }
        super.onComponentAdded(component);
    }
}
